/*
 * Logs in, logs out from the drawer with the AppStartTest helpers, and checks that both the duty
 * status request and the logout request carry the session id of the login. The id is read while
 * logged in, before logOut runs.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.logOut;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;

import android.app.Activity;

import com.valnovo.mobileclient.session.DriverSession2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J4: the driver logs out from the drawer; the logout stages run to the login screen and the server is told. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoutTest {

    @Test
    public void logoutRunsItsStagesToTheLoginScreen() throws Exception {
        Activity menu = startAndLogIn();
        // Read before logging out; both requests awaited below are matched against it.
        String session = DriverSession2.getSessionId();

        // "Log out driver", the logout confirmed and off duty chosen, to the login screen
        logOut(menu);

        // the status went out once the app had given up waiting for engine data (no device), then the logout
        awaitRequest("GPS.android_inserteldhosstatus", session);
        awaitRequest("GPS.ANDROID_LOGOUT", session);
    }
}
