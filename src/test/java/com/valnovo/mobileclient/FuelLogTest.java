/*
 * Checks the fuel log entry flow from the drawer under Robolectric. The add dialog is opened and
 * filled with a fuel type, a price and a state but no volume; the save must be refused with the
 * empty-field message and no insert request. Once the volume is typed and the positive button is
 * pressed, the insert request must carry the parsed values and the new entry must show in the
 * list. Each step waits in simulated time so the dialog's handlers run before the next check.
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
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J22 fuel log from the start: an entry refused without its volume, then added, sent and listed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FuelLogTest {

    @Test
    public void entryRefusedThenAddedAndListed() throws Exception {
        Activity menu = startAndLogIn();
        clickDrawerRow(menu, menu.getString(R.string.fuel_logs));
        runFor(2000);
        // Any info dialogs opened with the screen are confirmed before the add dialog is opened.
        confirmInfoDialogs();
        // a screen opened from the drawer keeps the toolbar with the drawer's menu button
        assertEquals(View.VISIBLE, menu.findViewById(R.id.toolbar).getVisibility());

        AlertDialog add = openAddDialog(menu);
        // diesel, the price and the state; the volume is left out
        RecyclerView fuelTypes = add.findViewById(R.id.fuel_logs_recycler_view);
        // The first row of the fuel type list is clicked; the list check at the end expects
        // "Diesel", so that row must be diesel.
        fuelTypes.getChildAt(0).performClick();
        type(add.findViewById(R.id.fuel_log_add_price), "412.50");
        // the state is picked from the drop-down's list as its item click picks it
        Spinner states = add.findViewById(R.id.dropdown);
        states.performClick();
        runFor(500);
        // Every item of the drop-down is compared by its string form, and setSelection runs on
        // each match, so if a name appeared twice the last one would win.
        for (int i = 0; i < states.getCount(); i++) {
            if ("New Jersey".equals(String.valueOf(states.getItemAtPosition(i)))) {
                states.setSelection(i);
            }
        }
        runFor(500);
        // assertRefused is given the expected message and the request name, because the volume is
        // still empty at this point.
        assertRefused(add, menu.getString(R.string.field_cannot_be_empty), "GPS.ANDROID_INSERTFUELLOG");

        type(add.findViewById(R.id.fuel_log_add_volume), "110");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The price typed as "412.50" is expected as "412.5" and the volume "110" as "110.0", so
        // the request carries parsed numbers; the state goes out as its abbreviation, not the name
        // picked.
        awaitRequest("GPS.ANDROID_INSERTFUELLOG", "412.5", "110.0", "NJ");
        // The list row joins the fuel type and the state abbreviation with a newline.
        awaitView(menu, "Diesel\nNJ");
        saveScreen(menu, "fuel-log");
    }
}
