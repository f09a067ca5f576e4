package com.valnovo.mobileclient.data;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstraction over the connection to the server, remote or local.
 */
public interface Transport {

    void connect() throws IOException;

    void disconnect() throws IOException;

    InputStream getInputStream() throws IOException;

    /**
     * Send the given bytes to the server.
     *
     * @param data Bytes to send.
     */
    String send(byte[] data);

    /**
     * @param queueName
     */
    void resend(String queueName);

    /**
     * @param queueName
     * @return true if messages of that queue can be resent
     */
    public boolean canResend(final String queueName);

    /**
     * @param queueName
     * @return true if there is any message stored for sending
     */
    boolean hasStored(String queueName);

    /**
     * @param binaryCode the bytes of the frame to send.
     */
    void sendRawFrame(byte[] binaryCode);


    /**
     * Report the state of the connection.
     *
     * @return True if connected, otherwise false.
     */
    boolean isConnected();


    /**
     * Report the state of the last write.
     *
     * @return True if the last write was ok, otherwise false.
     */
    boolean isLastWriteOk();

    String getName();

    void reset();

    /**
     * True for a transport that only serves local cached data.
     */
    boolean isLocal();
}
