/*
 * Plugs in a simulated USB cable that reports an older firmware, through the UsbCableHost shadow
 * configured on the class, and follows the upgrade from the version report through the bootloader,
 * CRC check and reboot to the success dialog. awaitCable waits for each step on the cable side, in
 * the order the loader runs them. awaitDialog runs the app on and confirms the info dialogs in
 * between until the wanted dialog appears.
 */
package com.valnovo.mobileclient;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.brisazo.fieldwarrior.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J32: a cable with firmware 2.0.752 plugged in: the app's version check finds it older than its
 * own 2.0.760 and offers the upgrade; the driver accepts, and the loader reboots the cable into
 * its bootloader, erases and writes the image, writes the header, has the CRC checked, and reboots
 * the cable into the new firmware; the app reports success.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UsbCableHost.class)
public class FirmwareUpdateTest {

    @Test
    public void olderCableGetsTheAppsFirmware() throws Exception {
        Activity menu = AppStartTest.startAndLogIn();
        // the truck is parked with its engine running
        UsbCableHost.plugIn(menu.getApplication(), "firmware=Ver 2.0.752", "speed=0");
        UsbCableHost.awaitCable("version Ver 2.0.752");
        // The cable's version is reported to the server before any upgrade is offered.
        AppStartTest.awaitRequest("gps.android_insertcableversion", "Ver 2.0.752");

        // the driver confirms the messages shown before it, then accepts the upgrade
        awaitDialog(menu.getString(R.string.fts_upgrade_confirmation)).findViewById(R.id.dialog_info_positive_button).performClick();

        // Each awaitCable waits for the next loader step, so these lines also check that the steps
        // come in this order.
        UsbCableHost.awaitCable("reboot into bootloader");
        UsbCableHost.awaitCable("crc check good");
        UsbCableHost.awaitCable("reboot into application Ver 2.0.760");
        UsbCableHost.awaitCable("session application Ver 2.0.760");
        awaitDialog(menu.getString(R.string.fts_upgrade_successful));
    }

    /** Runs the app until an info dialog says the text, confirming the ones shown before it. */
    private static Dialog awaitDialog(String text) throws InterruptedException {
        // Up to 300 steps of 100 ms, about 30 seconds of app time.
        for (int i = 0; i < 300; i++) {
            AppStartTest.runFor(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                if (AppStartTest.findView(dialog.getWindow().getDecorView(), text) != null) {
                    // The extra half second lets the dialog finish showing before it is used.
                    AppStartTest.runFor(500);
                    return dialog;
                }
                View ok = dialog.findViewById(R.id.dialog_info_positive_button);
                // Other dialogs are confirmed only on every tenth step (i = 9, 19, ...), so each
                // one stays up about a second before it is dismissed.
                if (ok != null && i % 10 == 9) {
                    ok.performClick();
                }
            }
        }
        throw new AssertionError("no dialog says " + text);
    }
}
