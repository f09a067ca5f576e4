/*
 * Walks the malfunctions and diagnostics screen under Robolectric. After login the list must show
 * the engine synchronization and missing data diagnostics. Opening the missing data one shows an
 * "Add missing data" row whose edit button opens the "Log review" dialog. The dialog's positive
 * button must keep it open with the empty-field message until the odometer and engine hours are
 * filled. With both filled, it must send the event request with them and close.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.view.StandardInputText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J13, malfunctions and diagnostics: with no engine cable the login leaves two diagnostics; the
 * driver opens them from the drawer, opens the missing data one, is refused a save with the
 * odometer and engine hours left empty, fills them in and the stand-in receives the event's data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MalfunctionsTest {

    @Test
    public void driverFillsTheMissingData() throws Exception {
        Activity menu = AppStartTest.startAndLogIn();
        AppStartTest.clickDrawerRow(menu, "Malfunctions and diagnostics");
        AppStartTest.runFor(2000);
        AppStartTest.saveScreen(menu, "malfunctions");
        // findShown takes the list shown in the menu window, and findRow matches rows by their
        // text.
        RecyclerView diagnostics = (RecyclerView) AppStartTest.findShown(menu.getWindow().getDecorView(), R.id.recycler_view);
        assertNotNull(AppStartTest.findRow(diagnostics, "Engine synchronization diagnostic"));
        View missing = AppStartTest.findRow(diagnostics, "Missing data elements diagnostic");
        assertNotNull("the missing data diagnostic is not listed", missing);

        // The "Add missing data" row is looked for only after this click and a second of simulated
        // time.
        missing.performClick();
        AppStartTest.runFor(1000);
        AppStartTest.findRow(diagnostics, "Add missing data").findViewById(R.id.dm_item_edit_missing_event).performClick();
        AppStartTest.runFor(1000);
        // The review dialog is the latest dialog Robolectric recorded; its title must be "Log
        // review".
        Dialog review = ShadowDialog.getLatestDialog();
        assertEquals("Log review", ((TextView) review.findViewById(R.id.alertTitle)).getText().toString());

        // the login event has no odometer nor engine hours: refused until they are given
        review.findViewById(android.R.id.button1).performClick();
        AppStartTest.runFor(1000);
        // Being refused means the dialog stays open and shows the empty-field message.
        assertTrue(review.isShowing());
        assertNotNull(AppStartTest.findView(review.getWindow().getDecorView(), "Field is empty"));
        ((StandardInputText) review.findViewById(R.id.missing_vehicle_miles)).getEditText().setText("120500");
        ((StandardInputText) review.findViewById(R.id.missing_engine_hour)).getEditText().setText("3500");
        // A short run lets the typed values reach the dialog before the second save.
        AppStartTest.runFor(300);
        review.findViewById(android.R.id.button1).performClick();
        // The values typed as whole numbers are expected as "120500.0" and "3500.0", so the
        // request carries them parsed as decimals.
        AppStartTest.awaitRequest("GPS.android_inserteldevent", "5", "120500.0", "3500.0");
        AppStartTest.runFor(1000);
        assertFalse(review.isShowing());
    }
}
