/*
 * Service base that, on API 21 or newer, starts the rolling buffer recorder when the service is
 * created if its feature flag is on, and stops it when the service is destroyed if it is still
 * recording, leaving the rest of the lifecycle to the parent service.
 */
package com.valnovo.mobileclient.base;

import android.annotation.SuppressLint;
import android.os.Build;

import com.brisazo.rollingbuffer.RollingBufferRecorder;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.data.SocketResponse;
import com.valnovo.mobileclient.service.DiagnosticService;

@SuppressLint("Registered")
public abstract class BufferedService extends DiagnosticService {

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    com.brisazo.flags.FeatureFlags.isRollingBufferEnabled()) {
            RollingBufferRecorder.startRecording();
        }
    }

    @Override
    public void onDestroy() {
        // The stop checks isRecording rather than the feature flag, so a recording that was
        // started is stopped even if the flag has changed since onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                RollingBufferRecorder.isRecording()) {
            RollingBufferRecorder.stopRecording();
        }
        super.onDestroy();
    }

    public static void handleRequest(SocketRequest request) {
    }

    public static void handleResponse(SocketRequest request, SocketResponse response) {
    }
}
