/*
 * Drives the co-driver flow through the drawer and its login dialog: a refused password, a full
 * login, two driver switches from the HOS card, and a logout confirmed by her password. Each step
 * that can recreate the screen goes through followRestart, and menu is replaced by the activity it
 * returns. DriverSessionHolder.INSTANCE is read directly to check who is co-driver and who drives.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.awaitDialog;
import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.clickDrawerRow;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.saveScreen;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valnovo.mobileclient.AppStartTest.findShown;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** J3: a co-driver logs in from the drawer (a wrong password refused first), takes the wheel and is logged out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoDriverTest {

    /**
     * Opens the co-driver dialog from the drawer, fills the login mlee with the given password and
     * submits; callers wait for the outcome themselves.
     */
    private static void logInCoDriver(Activity menu, String password) throws InterruptedException {
        clickDrawerRow(menu, menu.getString(R.string.login_codriver));
        DialogFragment dialog = awaitDialog(menu, DialogType.DIALOG_LOGIN_CODRIVER);
        ((EditText) dialog.getDialog().findViewById(R.id.login_edit_text)).setText("mlee");
        ((EditText) dialog.getDialog().findViewById(R.id.password_edit_text)).setText(password);
        dialog.getDialog().findViewById(R.id.login_codriver_button).performClick();
    }

    @Test
    public void coDriverRefusedThenLoggedInSwitchedAndLoggedOut() throws Exception {
        Activity menu = startAndLogIn();

        // a wrong password: the server refuses it and the app says so
        logInCoDriver(menu, "wrong");
        // Submitting can recreate the screen; the test follows that before checking that the login
        // request reached the server.
        menu = AppStartTest.followRestart(menu, 3000);
        awaitRequest("androidlogin", "mlee", "wrong");
        String refusal = menu.getString(R.string.login_fault_wrong_password_info);
        // Up to 100 rounds of 100 ms for the refusal toast.
        for (int i = 0; i < 100 && !refusal.equals(ShadowToast.getTextOfLatestToast()); i++) {
            runFor(100);
        }
        saveScreen(menu, "codriver-refused");
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        assertNull("a refused co-driver was logged in", DriverSession2.getSessionDriver());
        // the screen takes the driver's look again
        menu = AppStartTest.followRestart(menu, 3000);

        // the right one: Maria Lee joins as co-driver and goes through her login stages
        logInCoDriver(menu, "trucker2");
        menu = AppStartTest.followRestart(menu, 3000);
        awaitRequest("androidlogin", "mlee", "trucker2");
        // Fills the login stages shown for the co-driver; menu is then read back from menuScreen,
        // because the screen may have been replaced meanwhile.
        AppStartTest.fillLoginForm(menu.getApplication());
        menu = AppStartTest.menuScreen.get();
        DriverSessionHolder drivers = DriverSessionHolder.INSTANCE;
        // Up to 900 rounds of 100 ms until a co-driver is held and every driver has finished
        // logging in.
        for (int i = 0; i < 900 && !(drivers.getCoDriver() != null && drivers.isAllLogged()); i++) {
            menu = AppStartTest.followRestart(menu, 100);
        }
        menu = AppStartTest.followRestart(menu, 3000);
        saveScreen(menu, "codriver-in");
        assertTrue("the co-driver did not finish her login", drivers.isAllLogged());
        assertEquals("mlee", drivers.getCoDriver().getLogin());
        // Her id is kept so that her session can be looked up before the logout.
        Long maria = drivers.getCoDriver().getId();

        // she takes the wheel from the HOS card's switch button, then hands it back
        menu.findViewById(R.id.toolbar_hos_button).performClick();
        runFor(1500);
        // The same switch button toggles the driving driver: the first click gives the wheel to
        // mlee, the second gives it back to jsmith.
        findShown(menu.getWindow().getDecorView(), R.id.hos_switch_driver_button).performClick();
        menu = AppStartTest.followRestart(menu, 3000);
        assertEquals("mlee", drivers.getDrivingDriver().getLogin());
        findShown(menu.getWindow().getDecorView(), R.id.hos_switch_driver_button).performClick();
        menu = AppStartTest.followRestart(menu, 3000);
        assertEquals("jsmith", drivers.getDrivingDriver().getLogin());

        // "Log out co-driver": her password confirms it and her session is ended at the server
        String session = drivers.getSessionId(maria);
        clickDrawerRow(menu, menu.getString(R.string.logout_codriver));
        DialogFragment dialog = awaitDialog(menu, DialogType.DIALOG_LOGIN_CODRIVER);
        ((EditText) dialog.getDialog().findViewById(R.id.password_edit_text)).setText("trucker2");
        dialog.getDialog().findViewById(R.id.login_codriver_button).performClick();
        // her duty status to leave, off duty as offered; the status and the logout go once the engine-data waits are over
        DialogFragment duty = awaitDialog(menu, DialogType.DIALOG_LOGOUT_DUTY_STATUS_CHANGE);
        ((AlertDialog) duty.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 600 rounds of 100 ms for the logout request to be received.
        for (int i = 0; i < 600 && AppStartTest.received("GPS.ANDROID_LOGOUT").isEmpty(); i++) {
            menu = AppStartTest.followRestart(menu, 100);
        }
        // The logout request has to carry her session, not the driver's.
        awaitRequest("GPS.ANDROID_LOGOUT", session);
        saveScreen(menu, "codriver-out");
        assertNull("the co-driver is still held", drivers.getCoDriver());
        assertEquals("jsmith", drivers.getDrivingDriver().getLogin());
    }
}
