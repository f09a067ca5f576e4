/*
 * Singleton whose update and socket-response hooks only write a debug log line; no OTA check,
 * start or abort takes place.
 */
package com.valnovo.mobileclient.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.data.SocketResponse;

/**
 * Updates manager
 */
public final class UpdatesHelper {

    private static final String logTag = "com.valnovo.mobileclient.utils.u";

    /**
     * Instance of UpdatesHelper class
     */
    private static final UpdatesHelper INSTANCE = new UpdatesHelper();

    /**
     * Returns the single instance built when the class loads; the private constructor blocks any
     * other.
     */
    public static UpdatesHelper getInstance() {
        return INSTANCE;
    }

    private UpdatesHelper() {
        super();
    }

    /**
     * Always returns true after logging; the request and response are never read.
     */
    public boolean onSocketResponse(SocketRequest request, SocketResponse response) {
        Log.d(logTag, "onSocketResponse: UpdatesHelper discarded");
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    public void checkPendingOtaUpdate() {
        Log.d(logTag, "testIfThereIsPendingOTAUpdate: discarded");
    }

    public void initializeOtaUpgrade() {
        Log.d(logTag, "initializeUpgradeOTA: discarded");
    }

    public void abortOtaUpdate() {
        Log.d(logTag, "abortUpdateOTA: discarded");
    }
}
