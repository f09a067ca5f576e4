/*
 * Checks the dash cam under Robolectric. With the rolling buffer flag set in shared preferences
 * before login, RollingBufferRecorder must start recording. A live stream request fetched from the
 * fleet server must then be announced as one local START_DASHCAM_STREAMING broadcast naming the
 * camera. A receiver registered before login collects every broadcast with that action, so none is
 * missed. The flag, the receiver and the login must come in that order.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.rollingbuffer.RollingBufferRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * J33: with the rolling buffer switched on, the dash cam records from the start of the service; the
 * fleet server's live stream notification (code 37) makes the app fetch the request and announce it
 * (START_DASHCAM_STREAMING) with the camera named in it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveStreamTest {

    @Test
    public void rollingBufferRecordsAndLiveStreamRequestIsAnnounced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the flag at once rather than in the background like apply, so it is
        // already stored when the login runs.
        app.getSharedPreferences("FEATURE_FLAGS", Context.MODE_PRIVATE).edit().putBoolean("isRollingBufferEnabled", true).commit();
        List<Intent> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("START_DASHCAM_STREAMING"));

        // rwong's truck has a dash cam the fleet server asks to stream (notification 37)
        AppStartTest.startAndLogIn("rwong", "trucker4");
        // Polls in 100 ms steps for up to five simulated seconds until recording starts.
        for (int i = 0; i < 50 && !RollingBufferRecorder.isRecording(); i++) {
            AppStartTest.runFor(100);
        }
        assertTrue("the rolling buffer is not recording", RollingBufferRecorder.isRecording());

        // the notification rides on the periodic status (!N, every 60 s), the first after the truck is set
        AppStartTest.awaitPeriodicRequest("GPS.android_getlivestreamrequest");
        // Polls up to five simulated seconds after the request is fetched, stopping at the first
        // broadcast.
        for (int i = 0; i < 50 && announced.isEmpty(); i++) {
            AppStartTest.runFor(100);
        }
        // Exactly one broadcast is expected; a repeated announcement would fail here.
        assertEquals("the live stream request was not announced", 1, announced.size());
        assertNotNull(announced.get(0).getExtras());
        // the camera's id, from "FW_" on in the device name cam1_FW_42
        assertEquals("FW_42", announced.get(0).getStringExtra("FILE_PATH_OR_REASON"));
    }
}
