package com.valnovo.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;


import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J9, AOBRD logs: a driver who keeps AOBRD logs (rdiaz) opens Manage logs from the drawer, sees her
 * day (its header names the date) and its logs, verifies her On Duty log and agrees to the statement; the stand-in receives the
 * verification and the list stays with the log shown as verified. Her resend of the logs is asked for once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AobrdLogsTest {

    @Test
    public void aobrdDriverVerifiesHerLog() throws Exception {
        Activity menu = AppStartTest.startAndLogIn("rdiaz", "trucker6");
        AppStartTest.clickDrawerRow(menu, "Manage logs");
        AppStartTest.runFor(2000);
        AppStartTest.saveScreen(menu, "aobrd-logs");

        // the day's header names the day, then her two logs
        View header = AppStartTest.findRow(AppStartTest.shownList(menu), "Rosa Diaz");
        assertNotNull("the day of her logs is not listed", header);
        String day = ((TextView) header.findViewById(R.id.label_text)).getText().toString();
        assertTrue("the day's header reads " + day, day.matches("[A-Z][a-z]{2} \\d{2}, \\d{4}"));
        assertNotNull(AppStartTest.findRow(AppStartTest.shownList(menu), "Off Duty"));
        View onDuty = AppStartTest.findRow(AppStartTest.shownList(menu), "On Duty");
        assertNotNull("her On Duty log is not listed", onDuty);

        onDuty.findViewById(R.id.verify_button).performClick();
        AppStartTest.runFor(1000);
        TextView agree = ShadowDialog.getLatestDialog().findViewById(android.R.id.button1);
        assertEquals("Agree", agree.getText().toString());
        agree.performClick();
        AppStartTest.awaitRequest("GPS.ANDROID_VERIFYEVENTLOG");
        AppStartTest.runFor(3000);
        AppStartTest.saveScreen(menu, "aobrd-verified");

        // the list stays, its title and logs shown
        assertNotNull("the list went blank", AppStartTest.findView(menu.getWindow().getDecorView(), "Manage logs"));
        assertNotNull(AppStartTest.findRow(AppStartTest.shownList(menu), "On Duty"));

        // she asks once for her logs to be resent; a later rebuild of the drawer asks for none
        int before = AppStartTest.received("GPS.ANDROID_DOWNLOADELDLOGS").size();
        AppStartTest.clickDrawerRow(menu, "Resend HOS logs");
        for (int i = 0; i < 300 && AppStartTest.received("GPS.ANDROID_DOWNLOADELDLOGS").size() == before; i++) {
            AppStartTest.runFor(100);
        }
        int requested = AppStartTest.received("GPS.ANDROID_DOWNLOADELDLOGS").size();
        assertEquals("her resend was not asked for", before + 1, requested);
        EventBus.post("NON_CERTIFIED_COUNT_CHANGED");
        AppStartTest.runFor(3000);
        assertEquals("the drawer's rebuild resent her logs", requested, AppStartTest.received("GPS.ANDROID_DOWNLOADELDLOGS").size());
    }
}
