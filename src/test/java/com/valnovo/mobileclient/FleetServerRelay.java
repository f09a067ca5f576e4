/*
 * Forwards TCP over loopback between the app and the test server, so tests can cut the server off
 * and bring it back. start records the target port and opens a listener on a free port; that port
 * is kept, so a close followed by open binds the same port again. Each accepted connection gets
 * its own outbound socket and two daemon threads, each copying bytes one way, which share a
 * counter that closes both sockets when both directions have ended. All state is static, so there
 * is a single relay for the whole JVM.
 */
package com.valnovo.mobileclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A loopback relay between the app and the fleet server stand-in, passing each connection's bytes
 * both ways. Closed, the server is unreachable as when it is down (connections refused) while the
 * stand-in keeps its data; opened again, on the same port, it is back.
 */
final class FleetServerRelay {
    private static ServerSocket listener;
    /**
     * port is 0 until the first open, which tells bind to pick a free port; afterwards it holds
     * that port for reopening.
     */
    private static int port, target;

    /** Starts relaying to the stand-in's port; returns the port the app is to use. */
    static synchronized int start(int standInPort) throws IOException {
        target = standInPort;
        // Reset to 0, so start always takes a fresh free port even if a relay ran before.
        port = 0;
        open();
        return port;
    }

    static synchronized void open() throws IOException {
        ServerSocket socket = new ServerSocket();
        // Reuse address lets open bind the same port again right after close, while old
        // connections on it may still linger.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        port = socket.getLocalPort();
        listener = socket;
        daemon(() -> {
            try {
                while (true) {
                    // accept throws once the listener is closed, which ends this loop through the
                    // outer catch; connections already being relayed carry on.
                    Socket app = socket.accept();
                    daemon(() -> {
                        try {
                            Socket server = new Socket(InetAddress.getLoopbackAddress(), target);
                            AtomicInteger ended = new AtomicInteger();
                            daemon(() -> pump(server, app, ended));
                            pump(app, server, ended);
                        } catch (IOException down) {
                            close(app);
                        }
                    });
                }
            } catch (IOException closed) {
                // the relay was closed
            }
        });
    }

    static synchronized void close() throws IOException {
        listener.close();
    }

    /** Copies from one socket to the other until the end of its stream, then ends the other's output; the last of the two closes both. */
    private static void pump(Socket from, Socket to, AtomicInteger ended) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            // read returns -1 at the end of the stream and never 0 for a non-empty buffer, so the
            // loop ends only at the end of the stream or on an error.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            // Half-closing passes the end of the stream on, while the other direction can still
            // carry data.
            to.shutdownOutput();
        } catch (IOException gone) {
            // either side went away
        }
        // Each direction counts once, whether it ended normally or by error; the second to finish
        // closes both sockets, so no socket closes while the other direction is still copying.
        if (ended.incrementAndGet() == 2) {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        // Daemon threads do not keep the JVM alive after the tests finish.
        thread.setDaemon(true);
        thread.start();
    }
}
