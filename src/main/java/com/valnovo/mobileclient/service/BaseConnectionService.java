/*
 * Abstract service on the buffered base whose members all give fixed defaults: each query returns
 * false, zero or null, and each action does nothing. Subclasses can override the instance methods,
 * but the static ones always keep these results.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.content.Context;

import com.valnovo.mobileclient.base.BufferedService;
import com.valnovo.mobileclient.data.Transport;

@SuppressLint("Registered")
public abstract class BaseConnectionService extends BufferedService {

    /**
     * Shared static flag that starts false; nothing in this class changes it.
     */
    public static boolean serviceEnabled = false;

    public static int readTcpLoop() {
        return 0;
    }

    public static void recordValue(Integer res) {
    }

    public static boolean cancelDiagnosticNotification(Context context) {
        return false;
    }

    public static void cancelMalfunctionNotification(Context context) {
    }

    protected boolean isRecentlyConnecting() {
        return false;
    }

    /**
     * @return null
     */
    public Transport checkWifiConnection() {
        return null;
    }

    protected void connectToCradlepoint(final String ipAddress) {
    }

    /**
     * @return false
     */
    public boolean restartListeningIfIdle() {
        return false;
    }
}
