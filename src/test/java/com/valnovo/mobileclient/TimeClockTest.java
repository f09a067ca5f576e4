/*
 * Tests the time clock screen reached from the drawer. One press of the switch clocks in and a
 * second press clocks out. After each press the test waits for the matching server request before
 * reading the timer texts. The patterns require plain minutes and seconds with their unit letters,
 * e.g. "Clocked in for 0m 3s".
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.clickDrawerRow;
import static com.valnovo.mobileclient.AppStartTest.confirmInfoDialogs;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.saveScreen;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J25 time clock from the start: clocked in and out, the timers shown as plain text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeClockTest {

    @Test
    public void clockInAndOutWithPlainTimers() throws Exception {
        Activity menu = startAndLogIn();
        clickDrawerRow(menu, menu.getString(R.string.clock_in_screen));
        runFor(2000);
        // Dialogs the screen opens are dismissed before the switch is pressed.
        confirmInfoDialogs();

        menu.findViewById(R.id.clock_ksw_switch_button).performClick();
        // The same switch view toggles both ways. The request name shows which state a press
        // produced, so waiting for the clock-out name below confirms the second press turned the
        // clock off.
        awaitRequest("gps.ANDROID_CLOCKIN");
        runFor(3000);
        String timer = ((TextView) menu.findViewById(R.id.clock_text_view_timer)).getText().toString();
        String total = ((TextView) menu.findViewById(R.id.clock_text_view_total_time_for_the_day)).getText().toString();
        assertTrue(timer, timer.matches("Clocked in for \\d+m \\d+s"));
        assertTrue(total, total.matches("Total time today \\d+m \\d+s"));
        saveScreen(menu, "time-clock-in");

        menu.findViewById(R.id.clock_ksw_switch_button).performClick();
        awaitRequest("gps.ANDROID_CLOCKOUT");
        runFor(2000);
        // Only the day's total is checked after clocking out; the running timer's text is not read
        // again.
        total = ((TextView) menu.findViewById(R.id.clock_text_view_total_time_for_the_day)).getText().toString();
        assertTrue(total, total.matches("Total time today \\d+m \\d+s"));
        saveScreen(menu, "time-clock-out");
    }
}
