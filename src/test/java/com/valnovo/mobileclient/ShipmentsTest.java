/*
 * Opens the shipments screen, tries to save the add dialog empty, then fills the document number
 * and shipper and saves. assertRefused is given the empty-field message and the insert request's
 * name. The same dialog is then used for the valid entry, which must reach the server and show on
 * the screen.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.assertRefused;
import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.awaitView;
import static com.valnovo.mobileclient.AppStartTest.clickDrawerRow;
import static com.valnovo.mobileclient.AppStartTest.confirmInfoDialogs;
import static com.valnovo.mobileclient.AppStartTest.openAddDialog;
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

/** J20 shipments from the start: one refused without an identifier, then added, sent and listed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShipmentsTest {

    @Test
    public void shipmentRefusedThenAddedAndListed() throws Exception {
        Activity menu = startAndLogIn();
        clickDrawerRow(menu, menu.getString(R.string.shipments));
        runFor(2000);
        confirmInfoDialogs();

        AlertDialog add = openAddDialog(menu);
        // The same dialog object is filled below, so it must still be open after the refusal.
        assertRefused(add, menu.getString(R.string.field_is_empty), "GPS.ANDROID_INSERT_SHIPMENT");
        type(add.findViewById(R.id.document_number_edit_text), "DOC-501");
        type(add.findViewById(R.id.shipper_edit_text), "Acme Freight");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both field values must appear in the request. awaitView then waits for the document
        // number on the screen.
        awaitRequest("GPS.ANDROID_INSERT_SHIPMENT", "Acme Freight", "DOC-501");
        awaitView(menu, "DOC-501");
        saveScreen(menu, "shipments");
    }
}
