/*
 * Sends bytes over one TCP socket, connecting to the first reachable entry in an ordered host list
 * parsed from "host:port" strings. connect tries each host with a 5-second timeout and throws once
 * all fail. send writes to the current socket, reconnecting first if no stream is available, and
 * records in lastWriteOk whether the write succeeded. A SocketException from a stream getter
 * closes and nulls the socket so the next send reconnects. The queue, resend and raw-frame
 * operations only log or return fixed values.
 */
package com.valnovo.mobileclient.data;

import android.util.Log;

import com.valnovo.mobileclient.utils.ClientUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Transport over plain TCP sockets, trying each configured host in turn.
 */
public class SocketTransport implements Transport {

    private static final String TAG = "com.valnovo.mobileclient.data.c";

    /**
     * Host entries to which we make attempts to reconnect
     */
    private final List<HostEntry> hosts = new ArrayList<>();
    /**
     * Accepts a lowercase name of letters, digits, dots and hyphens, a colon, then digits;
     * uppercase letters or spaces make an entry malformed.
     */
    private static final Pattern HOST_PATTERN = Pattern.compile("([a-z.0-9\\-]+):(\\d+)");

    private Socket socket;

    private boolean lastWriteOk = true;

    /**
     * Create the socket.
     *
     * @param hostStrings List of strings in format (host:port)
     */
    public SocketTransport(String... hostStrings) {
        // Throws on an empty list, skips malformed entries with a warning, and throws again if
        // none survive.
        if (ClientUtils.isEmpty(hostStrings)) {
            throw new IllegalArgumentException("Hosts list is empty!");
        }

        for (String hostString : hostStrings) {
            Matcher matcher = HOST_PATTERN.matcher(hostString);
            if (matcher.matches()) {
                hosts.add(new HostEntry(matcher));
            } else {
                Log.w(TAG, "One of host strings malformed: " + hostString + ", ignoring");
            }
        }

        if (ClientUtils.isEmpty(hosts)) {
            throw new IllegalArgumentException("All hosts are not correct!");
        }
    }

    private class HostEntry {

        private final String host;
        private final Integer port;

        HostEntry(Matcher matcher) {
            host = matcher.group(1);
            // A port with too many digits for an int throws here; an out-of-range port that fits
            // fails later in toSocketAddress, inside connect's try, so that host is skipped.
            port = Integer.valueOf(matcher.group(2));
        }

        SocketAddress toSocketAddress() {
            return new InetSocketAddress(host, port);
        }
    }

    /**
     * Static, so one flag pauses connect for every instance; it is polled once a second before
     * each host attempt.
     */
    public static boolean connectPaused = false;

    @Override
    public void connect() throws IOException {
        for (HostEntry host : hosts) {
            try {
                // wait while connecting is paused
                while (connectPaused) {
                    Thread.sleep(1000);
                }
                socket = new Socket();
                socket.connect(host.toSocketAddress(), 5000);
                Log.d(TAG, "Connected to " + host);
                return;
            } catch (Exception ex) {
                Log.w(TAG, "Error creating socket connection to " + host + ", trying fallbacks until exhausted");
            }
        }
        throw new IOException("All Hosts not responding");
    }

    @Override
    public void disconnect() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            // Null when connect has never assigned a socket, or after a lost socket was cleared.
            return (socket != null) ? socket.getInputStream() : null;
        } catch (SocketException ex) {
            return handleSocketLost(ex);
        }
    }

    /**
     * Generic return type so the same null can stand in for either stream type.
     */
    private <T> T handleSocketLost(SocketException ex) {
        Log.w(TAG, "Lost the socket!", ex);
        try {
            socket.close();
        } catch (Exception e) {
            // ignored
        } finally {
            socket = null;
        }
        return null;
    }

    /**
     * SneakyThrows lets the rethrown IOException escape although send declares no checked
     * exception.
     */
    @SneakyThrows
    @Override
    public String send(byte[] data) {
        try {
            OutputStream os = getOutputStream();
            if (os == null) {
                // reconnect swallows its own errors, so the stream is checked for null again
                // before writing.
                reconnect();
                os = getOutputStream();
            }
            if (os == null) {
                throw new IOException("Cannot write to a null stream");
            }
            os.write(data);
            os.flush();
            lastWriteOk = true;
            return null;
        } catch (IOException ex) {
            lastWriteOk = false;
            throw ex;
        }
    }

    private OutputStream getOutputStream() throws IOException {
        try {
            return (socket != null) ? socket.getOutputStream() : null;
        } catch (SocketException ex) {
            return handleSocketLost(ex);
        }
    }

    /**
     * Disconnect and connect failures are only logged; callers detect failure through the stream
     * still being null.
     */
    private void reconnect() {
        try {
            disconnect();
        } catch (Exception ex) {
            Log.d(TAG, "Error closing socket");
        }
        try {
            connect();
        } catch (Exception ex) {
            Log.w(TAG, "Error creating socket");
        }
    }

    @Override
    public void resend(String queueName) {
        Log.w(TAG, "Resend not implemented");
    }

    @Override
    public void sendRawFrame(byte[] binaryCode) {
        Log.w(TAG, "Sending raw frames not implemented");
    }

    @Override
    public boolean isLastWriteOk() {
        return lastWriteOk;
    }

    @Override
    public boolean canResend(String queueName) {
        return false;
    }

    @Override
    public boolean hasStored(String queueName) {
        return false;
    }

    @Override
    public boolean isConnected() {
        // Always false, whatever state the socket is in.
        return false;
    }

    @Override
    public String getName() {
        return "Sockets";
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean isLocal() {
        return false;
    }
}
