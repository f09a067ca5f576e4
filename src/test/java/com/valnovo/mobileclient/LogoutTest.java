package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.clickDrawerRow;
import static com.valnovo.mobileclient.AppStartTest.confirmInfoDialogs;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.LoginActivity_;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.session.DriverSession2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** J4: the driver logs out from the drawer; the logout stages run to the login screen and the server is told. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoutTest {

    @Test
    public void logoutRunsItsStagesToTheLoginScreen() throws Exception {
        Activity menu = startAndLogIn();
        String session = DriverSession2.getSessionId();

        // "Log out driver", then "Do you want to log out?" answered Yes
        clickDrawerRow(menu, menu.getString(R.string.logout_driver));
        confirmInfoDialogs();

        // the duty status to leave the driver in, off duty as the dialog offers it
        DialogFragment duty = null;
        for (int i = 0; i < 100 && (duty == null || duty.getDialog() == null); i++) {
            runFor(100);
            duty = (DialogFragment) ((AppCompatActivity) menu).getSupportFragmentManager()
                    .findFragmentByTag(DialogType.DIALOG_LOGOUT_DUTY_STATUS_CHANGE.getTag());
        }
        assertNotNull("the logout asked for no duty status", duty);
        runFor(300);
        ((AlertDialog) duty.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the status goes out once the app has given up waiting for engine data (no device), then the logout event and the logout
        runFor(20000);
        awaitRequest("GPS.android_inserteldhosstatus", session);
        runFor(20000);
        awaitRequest("GPS.ANDROID_LOGOUT", session);
        assertNotNull("the logout did not open the login screen",
                AppStartTest.waitForStartedActivity(RuntimeEnvironment.getApplication(), LoginActivity_.class));
        assertTrue("the main screen stayed", menu.isFinishing());
    }
}
