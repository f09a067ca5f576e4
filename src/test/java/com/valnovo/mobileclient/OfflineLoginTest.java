/*
 * Logs in once online, logs out and closes the server relay, then tries the login screen twice. A
 * wrong password must produce the wrong-password toast. The right one must end in a session whose
 * id starts with "Local session". Both waits poll with runFor until the condition holds or the
 * loop bound runs out, and the assertion after each loop reports a timeout.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.session.DriverSession2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * J2 offline: with the fleet server unreachable, a driver who logged in on this device before logs
 * in with the password the app keeps: a wrong one is refused, the right one reaches the main menu
 * in a local session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineLoginTest {

    @Test
    public void offlineLoginRefusesWrongPasswordThenReachesMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity login = logOut(startAndLogIn());
        FleetServerRelay.close();

        logIn(login, "jsmith", "wrong", "ACME");
        String refusal = app.getString(R.string.login_fault_wrong_password_info);
        // Polls at most 120 × 500 ms = 60 s of run time for the refusal toast.
        for (int i = 0; i < 120 && !refusal.equals(ShadowToast.getTextOfLatestToast()); i++) {
            runFor(500);
        }
        saveScreen(login, "offline-refused");
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());

        runFor(1000);
        logIn(login, "jsmith", "trucker1", "ACME");
        // the app tries the server until it gives up on it (at most 30 s after its last provider switch) and logs in locally
        for (int i = 0; i < 360 && !String.valueOf(DriverSession2.getSessionId()).startsWith("Local session"); i++) {
            runFor(500);
        }
        // The loop above allows up to 360 × 500 ms = 180 s. String.valueOf turns a null session id
        // into "null", so waiting on it never throws.
        assertTrue(String.valueOf(DriverSession2.getSessionId()).startsWith("Local session"));
        reachMainMenu(app, login, false);
    }
}
