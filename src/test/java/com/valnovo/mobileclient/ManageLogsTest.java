/*
 * Runs through the Manage logs screen under Robolectric, using AppStartTest to click, wait and
 * check requests. It accepts a suggested log, a transferred log and the unassigned driving, each
 * confirmed by its request. It adds a Sleeper log through the floating button's dialog, then edits
 * that log and annotates the Driving log through each row's popup menu. At the end neither the
 * unassigned nor the transferred rows may remain. writeNote picks a row's menu item with menuOf
 * and confirms the dialog that opens. menuOf finds the popup's ListView, directly or with
 * firstList, and clicks the item whose title matches. Every step waits for its request and then
 * runs a few seconds so the list is current before the next row is looked up.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.view.StandardInputText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J8, managing ELD logs: the driver opens Manage logs from the drawer, answers the unassigned
 * driving of his truck, the log his carrier suggests and the log his co-driver transferred to him,
 * adds a Sleeper log, edits it and annotates the driving he took on; the stand-in receives each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageLogsTest {

    @Test
    public void driverManagesHisLogs() throws Exception {
        Activity menu = AppStartTest.startAndLogIn();
        AppStartTest.clickDrawerRow(menu, "Manage logs");
        AppStartTest.runFor(2000);
        AppStartTest.saveScreen(menu, "manage-logs");

        // the On Duty log the carrier suggests, opened and accepted
        AppStartTest.findRow(AppStartTest.shownList(menu), "Authenticated user").performClick();
        AppStartTest.runFor(500);
        // The list is fetched fresh for each lookup, because accepting a log can rebuild it.
        AppStartTest.findRow(AppStartTest.shownList(menu), "Added by Dana Dispatcher").findViewById(R.id.accept_button).performClick();
        AppStartTest.awaitRequest("GPS.ANDROID_ACCEPTHOSSUGGESTION", "5101");
        AppStartTest.runFor(2000);

        // the log Maria Lee transferred, accepted
        AppStartTest.findRow(AppStartTest.shownList(menu), "Transferred by Maria").findViewById(R.id.accept_button).performClick();
        AppStartTest.awaitRequest("GPS.ANDROID_HOSCOMPLETETRANSFER", "1", "7001");
        AppStartTest.runFor(2000);

        // the unassigned driving of Truck 101 (before the suggested log), taken on
        View unassigned = AppStartTest.findRow(AppStartTest.shownList(menu), "Unassigned logs");
        assertNotNull("the unassigned logs are not listed", unassigned);
        // The accept control is looked for inside the row whose text contains "Accept".
        AppStartTest.findRow(AppStartTest.shownList(menu), "Accept").findViewById(R.id.accept_text_view).performClick();
        AppStartTest.awaitRequest("gps.android_ACCEPTUNNASIGNEDLOG", "6001");
        AppStartTest.runFor(2000);

        // a Sleeper log added with its place and a note
        AppStartTest.findShown(menu.getWindow().getDecorView(), R.id.floating_action_button).performClick();
        AppStartTest.runFor(1000);
        // The add dialog is the latest dialog recorded; its fields are filled through its decor
        // view.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppStartTest.choose(dialog, R.id.status_drop_down, "Sleeper");
        type(dialog, R.id.city_edit_text, "Newark");
        AppStartTest.choose(dialog, R.id.state_drop_down, "New Jersey");
        type(dialog, R.id.annotation_edit_text, "Sleeper berth rest");
        dialog.findViewById(android.R.id.button1).performClick();
        // The request must carry the city, the state as its abbreviation, the status code "SB" and
        // the note, along with the other values listed.
        AppStartTest.awaitRequest("GPS.android_inserteldhosstatus", "Newark", "NJ", "SB", "Sleeper berth rest", "-1000");
        AppStartTest.runFor(3000);

        // the Sleeper log edited (its note changed), and the driving he took on annotated
        writeNote(menu, "Sleeper", "Edit log", "Sleeper berth, long rest", "SB");
        writeNote(menu, "Driving", "Add annotation", "Drove the truck to the yard", "D");
        AppStartTest.saveScreen(menu, "manage-logs-done");

        // nothing is left to answer
        assertNull(AppStartTest.findRow(AppStartTest.shownList(menu), "Unassigned logs"));
        assertNull(AppStartTest.findRow(AppStartTest.shownList(menu), "Transferred by Maria"));
    }


    /** Picks the item of the log row's menu and confirms the dialog it opens with the note; the stand-in receives the log with it. */
    private static void writeNote(Activity menu, String row, String item, String note, String duty) throws InterruptedException {
        // The dialog filled is the latest one, which the menu item just opened; the status request
        // must carry the duty code and the note.
        menuOf(AppStartTest.shownList(menu), row, item);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(dialog, R.id.annotation_edit_text, note);
        dialog.findViewById(android.R.id.button1).performClick();
        AppStartTest.awaitRequest("GPS.android_inserteldhosstatus", duty, note);
        // Three seconds let the list refresh before the next row is looked up.
        AppStartTest.runFor(3000);
    }

    /** Opens the menu of the log row that shows the text and picks the item with the title, as the driver does. */
    private static void menuOf(RecyclerView logs, String text, String title) throws InterruptedException {
        View row = AppStartTest.findRow(logs, text);
        assertNotNull("no log row " + text, row);
        row.findViewById(R.id.more_vert_button).performClick();
        AppStartTest.runFor(500);
        // The menu is taken from the popup Robolectric recorded most recently for the application.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("the log's menu did not open", popup);
        // The popup's list is taken by android.R.id.list when present, and otherwise is the first
        // ListView found by firstList.
        ListView items = (ListView) popup.getContentView().findViewById(android.R.id.list) != null
                ? popup.getContentView().findViewById(android.R.id.list) : firstList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // contentEquals compares the title as a CharSequence, so styled titles still match.
            if (title.contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                // The child at i is passed as the item view, which matches position i only while
                // the list is not scrolled.
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                AppStartTest.runFor(1000);
                return;
            }
        }
        // Reached only when no item's title matches.
        throw new AssertionError("the log's menu has no " + title);
    }

    /**
     * Searches depth first in child order and returns the first ListView found, or null when there
     * is none.
     */
    private static ListView firstList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = firstList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void type(View dialog, int field, String text) throws InterruptedException {
        ((StandardInputText) dialog.findViewById(field)).getEditText().setText(text);
        AppStartTest.runFor(200);
    }
}
