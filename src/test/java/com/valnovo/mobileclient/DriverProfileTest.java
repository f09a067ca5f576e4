/*
 * Checks that the driver profile screen shows the logged-in driver's licence, state, carrier and
 * truck, then changes the password through the Settings dialog. The same dialog serves both
 * attempts: a wrong current password is refused on the device with no request sent. After that,
 * only the current-password field is retyped before OK is pressed, so the new and confirm fields
 * keep the values typed the first time.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.assertRefused;
import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.awaitView;
import static com.valnovo.mobileclient.AppStartTest.clickDrawerRow;
import static com.valnovo.mobileclient.AppStartTest.findShown;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.saveScreen;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static com.valnovo.mobileclient.AppStartTest.type;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.brisazo.fieldwarrior.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** J26: the driver's profile shows his licence, carrier and truck; his password is changed from the settings (a wrong old one refused). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriverProfileTest {

    @Test
    public void profileShownAndPasswordChanged() throws Exception {
        Activity menu = startAndLogIn();

        clickDrawerRow(menu, menu.getString(R.string.driver_profile));
        awaitView(menu, "John Smith");
        awaitView(menu, "S1234567");
        awaitView(menu, "NJ");
        awaitView(menu, "Acme Freight");
        awaitView(menu, "Truck 101");
        saveScreen(menu, "driver-profile");

        // the password: a wrong current one is refused at once, the right one goes to the server
        clickDrawerRow(menu, menu.getString(R.string.settings));
        runFor(1000);
        // The change-password setting is a row; the click goes to its horizontal_contener, the
        // row's clickable part.
        findShown(menu.getWindow().getDecorView(), R.id.change_password).findViewById(R.id.horizontal_contener).performClick();
        runFor(1000);
        // The latest dialog is the one the change-password row has just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.dialogFragmentCurrentPassword), "trucker2");
        type(dialog.findViewById(R.id.dialogFragmentNewPassword), "haul2027");
        type(dialog.findViewById(R.id.dialogFragmentConfirmNewPassword), "haul2027");
        // trucker1 is the current password accepted below, so trucker2 is refused before any
        // request; assertRefused checks the error text and that no CHANGEPASSWORD request was
        // sent.
        assertRefused(dialog, menu.getString(R.string.change_password_old_password_no_valid), "GPS.ANDROID_CHANGEPASSWORD");
        type(dialog.findViewById(R.id.dialogFragmentCurrentPassword), "trucker1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The request carries both the old and the new password.
        awaitRequest("GPS.ANDROID_CHANGEPASSWORD", "trucker1", "haul2027");
        saveScreen(menu, "password-changed");
    }
}
