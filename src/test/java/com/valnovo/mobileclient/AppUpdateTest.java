/*
 * Starts an update host as a separate java process, logs in through the app under Robolectric, and
 * waits until the app shows a dialog holding its new-version text. A daemon thread copies the
 * host's output lines into a list, so the test can also check that the host was asked for the
 * version file. The host process is destroyed after the test.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.findView;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.brisazo.fieldwarrior.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J37: at the login's update check the update host offers a newer version; the app says so. The beta check is answered too. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppUpdateTest {

    private Process host;

    @After
    public void stopHost() {
        host.destroy();
    }

    @Test
    public void loginOffersTheNewerVersion() throws Exception {
        host = new ProcessBuilder("java", "stubs/updatehost/UpdateHost.java", "8080").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(host.getInputStream()));
        // Blocks until the host prints its first line, so the app's update check is not sent
        // before the host is listening; stderr comes through the same stream.
        assertTrue(out.readLine().startsWith("update host listening"));
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // Drains the rest of the output, so the host's writes do not stall on a full pipe, and
        // keeps each line the host reports.
        Thread reader = new Thread(() -> out.lines().forEach(asked::add));
        reader.setDaemon(true);
        reader.start();

        Activity menu = startAndLogIn();
        awaitRequest("GPS.android_checkforbeta");
        String offer = menu.getString(R.string.new_version);
        Dialog dialog = null;
        // Up to 150 rounds of 200 ms: ends once the latest dialog shows and holds a view with the
        // offer text; the assignment inside the condition keeps that dialog for the assertion.
        for (int i = 0; i < 150 && !((dialog = ShadowDialog.getLatestDialog()) != null && dialog.isShowing()
                && findView(dialog.getWindow().getDecorView(), offer) != null); i++) {
            runFor(200);
        }
        assertNotNull("the update was not offered", findView(dialog.getWindow().getDecorView(), offer));
        assertTrue(asked.contains("REQ GET /update/version.txt"));
    }
}
