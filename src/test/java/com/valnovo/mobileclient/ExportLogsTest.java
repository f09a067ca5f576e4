/*
 * Opens the export dialog from the drawer and checks three submissions. The first, with no method
 * ticked, must leave the dialog open. The second, with web services ticked, sends method 1 with
 * its comment and closes the dialog. The third, in a fresh dialog with e-mail ticked, sends method
 * 2. openExport checks the dialog's title so that later lookups target the right dialog, and tick
 * clicks a method row's container.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.view.StandardInputText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J14, exporting logs: from the drawer the driver asks for an export with no method ticked and is
 * refused, then exports by web service, then again from the drawer by e-mail; the stand-in
 * receives each request with its method (1 web service, 2 e-mail) and comment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportLogsTest {

    @Test
    public void driverExportsHisLogs() throws Exception {
        Activity menu = AppStartTest.startAndLogIn();
        Dialog export = openExport(menu);
        ((StandardInputText) export.findViewById(R.id.comment)).getEditText().setText("Roadside check");
        export.findViewById(android.R.id.button1).performClick();
        AppStartTest.runFor(500);
        // A dialog still showing is how the refusal shows; the request is not checked at this
        // point.
        assertTrue("an export with no method went through", export.isShowing());

        tick(export, R.id.web_services);
        export.findViewById(android.R.id.button1).performClick();
        AppStartTest.awaitRequest("GPS.android_requesteldtransmission", "1", "Roadside check");
        AppStartTest.runFor(1000);
        // The dialog closes after a successful export, so a new one has to be opened for the
        // e-mail run.
        assertFalse(export.isShowing());

        export = openExport(menu);
        tick(export, R.id.email);
        ((StandardInputText) export.findViewById(R.id.comment)).getEditText().setText("For the safety office");
        export.findViewById(android.R.id.button1).performClick();
        AppStartTest.awaitRequest("GPS.android_requesteldtransmission", "2", "For the safety office");
    }

    private static Dialog openExport(Activity menu) throws InterruptedException {
        AppStartTest.clickDrawerRow(menu, "Export logs");
        AppStartTest.runFor(500);
        // The most recent dialog is taken, and its title is checked so that a different dialog is
        // not mistaken for the export one.
        Dialog export = ShadowDialog.getLatestDialog();
        assertEquals("Choose export method", ((TextView) export.findViewById(R.id.alertTitle)).getText().toString());
        return export;
    }

    private static void tick(Dialog export, int method) throws InterruptedException {
        // Each method row's clickable part is its horizontal_contener.
        export.findViewById(method).findViewById(R.id.horizontal_contener).performClick();
        AppStartTest.runFor(200);
    }
}
