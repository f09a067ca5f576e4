/*
 * Logs in, sets On Duty at a fixed spot in Newark, then feeds GPS fixes: two moving fixes must
 * make the app switch to Driving, and zero-speed fixes spread over more than five minutes of clock
 * must start the countdown service. Robolectric only records started services, so the test finds
 * the countdown's intent, runs the service itself, and waits for the countdown to post On Duty.
 * Progress is judged by the duty-status requests the server received and by the selected tab.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.changeDutyStatus;
import static com.valnovo.mobileclient.AppStartTest.gpsFix;
import static com.valnovo.mobileclient.AppStartTest.received;
import static com.valnovo.mobileclient.AppStartTest.standAt;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brisazo.fieldwarrior.R;
import com.google.android.material.tabs.TabLayout;
import com.valnovo.mobileclient.service.AscCountdownService_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J6: the truck moves off with the driver on duty and the app changes to Driving; it stands still
 * for five minutes and the countdown changes the status back to On Duty.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoDutyChangeTest {

    /** How many changes to the duty status the stand-in received from New Jersey (the state's column comes right before the status's). */
    private static long changesTo(String dutyType) {
        // Counts recorded insert requests whose text has the state followed by the quoted status,
        // e.g. 'NJ','ON'; the manual On Duty and the automatic one make two.
        return received("GPS.android_inserteldhosstatus").stream().filter(r -> r.contains("'NJ','" + dutyType + "'")).count();
    }

    @Test
    public void movingDrivesAndStandingStillCountsDownToOnDuty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity menu = startAndLogIn();
        menu.findViewById(R.id.toolbar_hos_button).performClick();
        runFor(2000);
        double latitude = 40.7357, longitude = -74.1724;
        standAt(latitude, longitude);
        changeDutyStatus(menu, "On Duty");
        // Waits for the manual change to reach the server before any fix is sent, so the count of
        // ON changes stands at one when the fixes begin.
        awaitRequest("GPS.android_inserteldhosstatus", "ON", "Newark");

        // the truck moves off at 15 m/s: the app changes to Driving by itself
        for (int i = 0; i < 2; i++) {
            runFor(6000);
            latitude += 0.0008;  // 90 m in 6 s
            // Two fixes 6 s apart at speed 15; the Driving change has to come from these alone.
            gpsFix(latitude, longitude, 15);
        }
        awaitRequest("GPS.android_inserteldhosstatus", "D", "Newark");
        runFor(2000);
        assertEquals(app.getString(R.string.movement_detected, "Driving"), ShadowToast.getTextOfLatestToast());
        TabLayout tabs = menu.findViewById(R.id.duty_status_tab_layout);
        // Tab 2 is the one expected for Driving; tab 3 at the end is the one expected for On Duty.
        assertEquals(2, tabs.getSelectedTabPosition());

        // it stands still for more than five minutes by the device's clock, which stamps the fixes: the countdown to On Duty starts
        runFor(6000);
        for (int i = 0; i < 5; i++) {
            gpsFix(latitude, longitude, 0);
            // Four zero-speed fixes each followed by 80 s and a last one by 2 s: 4 × 80 + 2 = 322
            // s, past five minutes. The wait keys on System.currentTimeMillis, not on a count of
            // runFor calls.
            for (long next = System.currentTimeMillis() + (i < 4 ? 80000 : 2000); System.currentTimeMillis() < next; ) {
                runFor(1000);
            }
        }
        Intent countdown = shadowOf(app).getNextStartedService();
        // Each getNextStartedService call takes the next recorded start; other services are
        // skipped, and null means the countdown's intent was never recorded.
        while (countdown != null && !AscCountdownService_.class.getName().equals(countdown.getComponent().getClassName())) {
            countdown = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the countdown did not start", countdown);
        // Runs the service by hand with the recorded intent and start id 1.
        Robolectric.buildService(AscCountdownService_.class, countdown).create().startCommand(0, 1);
        runFor(1000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("The vehicle has stopped. Your status will change to On Duty in"));

        // the countdown runs out and the app changes to On Duty by itself
        for (long end = System.currentTimeMillis() + 150000; System.currentTimeMillis() < end && changesTo("ON") < 2; ) {
            runFor(1000);
        }
        assertEquals("the countdown did not change the status", 2, changesTo("ON"));
        runFor(2000);
        assertEquals(3, tabs.getSelectedTabPosition());
    }
}
