package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.clickDrawerRow;
import static com.valnovo.mobileclient.AppStartTest.findView;
import static com.valnovo.mobileclient.AppStartTest.standAt;
import static com.valnovo.mobileclient.AppStartTest.received;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.saveScreen;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J15: kchen (fleet-data.txt: a Canadian and an exempt rule set, asked at the border) changes his
 * rule set, takes the exemption and crosses into Canada; each rule set reaches the fleet server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RuleSetTest {

    private static void clickRow(Activity menu, String text) throws InterruptedException {
        View row = findView(menu.getWindow().getDecorView(), text);
        assertNotNull(text + " is not listed", row);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        runFor(1000);
    }

    /** The "Change duty status" dialog the rule set opens: the current status kept, OK. */
    private static void stayInCurrentStatus() throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findView(dialog.getWindow().getDecorView(), "Change duty status"));
        findView(dialog.getWindow().getDecorView(), "Stay in current status").performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(2000);
    }

    @Test
    public void ruleSetChangeExemptionAndBorderCrossingReachTheFleetServer() throws Exception {
        Activity menu = startAndLogIn("kchen", "trucker5");

        // the rule sets the driver may take, his own in bold
        clickDrawerRow(menu, "Change rule set");
        saveScreen(menu, "rule-sets");
        for (String name : new String[]{"USA 70 hour / 8 day", "USA 60 hour / 7 day", "Canada Cycle 1 (7 days/70 hours)", "USA exempt (short-haul)"}) {
            assertNotNull(name + " is not listed", findView(menu.getWindow().getDecorView(), name));
        }

        // another cycle: OK with no status picked is refused, then the current status is kept
        clickRow(menu, "USA 60 hour / 7 day");
        AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(1000);
        assertTrue("OK with no status picked closed the dialog", change.isShowing());
        assertNotNull(findView(change.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.field_is_empty)));
        assertEquals(0, received("GPS.android_changeruleset").size());
        stayInCurrentStatus();
        awaitRequest("GPS.android_changeruleset", "2");

        // back on the list, the exemption: its prompt tells the reason
        menu.onBackPressed();
        runFor(2000);
        clickRow(menu, "USA exempt (short-haul)");
        stayInCurrentStatus();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(findView(prompt.getWindow().getDecorView(), "Exempt rule set"));
        assertNotNull(findView(prompt.getWindow().getDecorView(),
                "Your rule set is exempt. Do you want to keep the exemption?\n\n"
                        + RuntimeEnvironment.getApplication().getString(R.string.reason_of_exempt) + "\nShort-haul operation within 150 air miles"));
        awaitRequest("GPS.android_changeruleset", "4");
        ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(1000);
        // exempt, the HOS screen counts no limit down
        menu.findViewById(R.id.toolbar_hos_button).performClick();
        runFor(2000);
        saveScreen(menu, "hos-exempt");
        TextView driving = menu.findViewById(R.id.fragmentRideDetailsDrivingConsecutiveLimitViewWithoutSplitSleeper).findViewById(R.id.hos_time_cell_time_text);
        assertEquals(menu.getString(R.string.not_available), driving.getText().toString());

        // the truck crosses into Windsor, Ontario: the app asks for a Canadian rule set
        standAt(42.3149, -83.0364);
        runFor(1000);
        AlertDialog border = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(border.isShowing());
        assertNotNull(findView(border.getWindow().getDecorView(), "Crossing border"));
        findView(border.getWindow().getDecorView(), "Canada Cycle 1 (7 days/70 hours)").performClick();
        border.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(1000);
        stayInCurrentStatus();
        awaitRequest("GPS.android_changeruleset", "3");
    }
}
