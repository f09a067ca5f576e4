/*
 * Transport that never contacts a server. getInputStream yields the bytes of a fixed text passed
 * through TripleDesCipher.encrypt, send returns null, the connection methods do nothing, and the
 * status queries report not connected, nothing stored and last write not ok, while isLocal returns
 * true.
 */
package com.valnovo.mobileclient.data;

import com.valnovo.mobileclient.utils.TripleDesCipher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class LocalCacheTransport implements Transport {
    public InputStream getInputStream() {
        String payload = TripleDesCipher.create().encrypt("Using local cache");
        // getBytes() uses the platform default charset.
        return new ByteArrayInputStream(payload.getBytes());
    }

    public String send(byte[] data) {
        return null;
    }

    @Override
    public void connect() {

    }

    @Override
    public void resend(String queueName) {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void sendRawFrame(byte[] binaryCode) {

    }

    @Override
    public boolean canResend(String queueName) {
        return false;
    }

    @Override
    public boolean hasStored(String queueName) {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isLastWriteOk() {
        return false;
    }

    public String getName() {
        return "Local cache";
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean isLocal() {
        return true;
    }
}
