/*
 * Opens Manage logs, picks the day row that reads Not certified, certifies it through the
 * confirmation dialog, and checks both the certification request and the row's status afterward.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;


import com.brisazo.fieldwarrior.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J10, certifying logs: in Manage logs the driver certifies today's logs, agrees to the
 * certification statement, and the day shows as certified; the stand-in receives the certification.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CertifyTest {

    @Test
    public void driverCertifiesTheDay() throws Exception {
        Activity menu = AppStartTest.startAndLogIn();
        AppStartTest.clickDrawerRow(menu, "Manage logs");
        AppStartTest.runFor(2000);

        // The day row still reading Not certified is the one to certify; null means no such row is
        // shown.
        View day = AppStartTest.findRow(AppStartTest.shownList(menu), "Not certified");
        assertNotNull("the day's certification is not offered", day);
        day.findViewById(R.id.certify_text_view).performClick();
        AppStartTest.runFor(1000);
        // button1 is the dialog's positive button; its text is checked before the click, so a
        // different dialog fails here instead of certifying silently.
        TextView agree = ShadowDialog.getLatestDialog().findViewById(android.R.id.button1);
        assertEquals("Agree", agree.getText().toString());
        agree.performClick();

        // Waits for the certification request naming the truck, then gives the list 3 s to redraw.
        AppStartTest.awaitRequest("GPS.ANDROID_INSERTELDCERTIFICATION", "Truck 101");
        AppStartTest.runFor(3000);
        AppStartTest.saveScreen(menu, "certified");
        // The row is looked up again after the redraw, this time by the Certify text.
        TextView state = AppStartTest.findRow(AppStartTest.shownList(menu), "Certify").findViewById(R.id.status_text_view);
        // the carrier's suggestion still waits in the day: "Certified Contains edits"
        assertTrue(state.getText().toString(), state.getText().toString().startsWith("Certified"));
    }
}
