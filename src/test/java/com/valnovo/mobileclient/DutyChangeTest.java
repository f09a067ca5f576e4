/*
 * Puts the truck at a fixed position, then changes the duty status twice on the HOS screen and
 * checks that each change reaches the server with the city and state nearest that position. The
 * first change goes through the On Duty sub-status dialog, whose OK button tracks the length of
 * the annotation. The second change goes through changeDutyStatus. After each request the selected
 * tab must match the status: index 3 for On Duty and 0 for Off Duty.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.changeDutyStatus;
import static com.valnovo.mobileclient.AppStartTest.findView;
import static com.valnovo.mobileclient.AppStartTest.standAt;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brisazo.fieldwarrior.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** J5: the driver changes the duty status on the HOS screen; each change reaches the fleet server with the nearest place. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DutyChangeTest {

    @Test
    public void manualChangesReachTheFleetServerWithTheNearestPlace() throws Exception {
        Activity menu = startAndLogIn();
        menu.findViewById(R.id.toolbar_hos_button).performClick();
        runFor(2000);
        // the truck stands at the Newark yard; the app trusts a GPS fix once a second one follows
        standAt(40.7357, -74.1724);

        // On Duty with an annotation: one longer than its 60 characters disables OK
        TabLayout tabs = menu.findViewById(R.id.duty_status_tab_layout);
        // Tab 3 is On Duty. Clicking the tab's view, rather than selecting the tab in code, goes
        // through the app's click handling, and that opens the sub-status dialog.
        tabs.getTabAt(3).view.performClick();
        runFor(1000);
        AlertDialog subtypes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(subtypes.isShowing());
        assertTrue(findView(subtypes.getWindow().getDecorView(), "On Duty sub-status") != null);
        EditText annotation = (EditText) findView(subtypes.getWindow().getDecorView(), null);
        Button ok = subtypes.getButton(AlertDialog.BUTTON_POSITIVE);
        // This annotation has 70 characters, over the limit of 60, so OK must be disabled; the
        // half-second run lets the app react to the edit before the button is checked.
        annotation.setText("Waiting at the dock for the load to be released by the shipping office");
        runFor(500);
        assertFalse("OK takes a 70-character annotation", ok.isEnabled());
        annotation.setText("Pre-trip inspection");
        runFor(500);
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The request carries the status ON, the annotation, and the place resolved from the
        // position set above.
        awaitRequest("GPS.android_inserteldhosstatus", "ON", "Pre-trip inspection", "Newark", "NJ");
        runFor(2000);
        assertEquals(3, tabs.getSelectedTabPosition());

        // and back Off Duty
        changeDutyStatus(menu, "Off Duty");
        // The Off Duty request is matched on status and place only, with no annotation.
        awaitRequest("GPS.android_inserteldhosstatus", "OFF", "Newark", "NJ");
        runFor(2000);
        assertEquals(0, tabs.getSelectedTabPosition());
        // The first tab's custom view shows the status name in its primary text.
        assertEquals("Off Duty", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.primary)).getText().toString());
    }
}
