/*
 * Walks the dispatch screens in one session: the assigned list and a stop's detail, the unassigned
 * list where a job and then a route are taken, the taken job's stop driven through en route, start
 * and completion, and a stop the driver adds. Each step clicks through the UI, waits with
 * awaitRequest for the matching request at the server, then checks the screen changed. The steps
 * build on each other's state, so their order is fixed: the job taken from the unassigned list is
 * the one whose stop is later completed. confirmNavigationDeclined answers the question that the
 * en route click raises.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.assertRefused;
import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.awaitView;
import static com.valnovo.mobileclient.AppStartTest.clickText;
import static com.valnovo.mobileclient.AppStartTest.confirmInfoDialogs;
import static com.valnovo.mobileclient.AppStartTest.findShown;
import static com.valnovo.mobileclient.AppStartTest.findView;
import static com.valnovo.mobileclient.AppStartTest.openAddDialog;
import static com.valnovo.mobileclient.AppStartTest.received;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.saveScreen;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static com.valnovo.mobileclient.AppStartTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.brisazo.fieldwarrior.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J19 dispatch from the start: the stops the stand-in assigns and offers are listed, a stop's
 * detail opens, a free job and a free route are taken, the job's stop is driven through en route,
 * start and completion, and a stop the driver adds is listed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DispatchTest {

    @Test
    public void stopsListedActedOnAndAdded() throws Exception {
        Activity menu = startAndLogIn();
        // the new stop the login downloaded is confirmed to the server as received
        awaitRequest("GPS.ANDROID_STOP_TRANSMITTED", "8001");

        menu.findViewById(R.id.toolbar_dispatch_button).performClick();
        runFor(2000);
        // Opening dispatch can raise info dialogs; they are dismissed so that the text lookups
        // below search the list and not a dialog.
        confirmInfoDialogs();
        View root = menu.getWindow().getDecorView();
        // Stop names are matched with their four leading spaces, as they appear in the list rows.
        awaitView(menu, "    Acme Warehouse");
        saveScreen(menu, "dispatch-assigned");

        // the assigned stop's detail
        clickText(menu, "    Acme Warehouse");
        awaitView(menu, "Job JOB-7001");
        assertNotNull(findView(root, "555-0100"));

        // the free job offered to the company is taken from the unassigned list
        menu.findViewById(R.id.toolbar_dispatch_button).performClick();
        runFor(2000);
        clickText(menu, menu.getString(R.string.unassigned));
        awaitView(menu, "JOB-7002");
        saveScreen(menu, "dispatch-unassigned");
        findShown(root, R.id.dispatch_button_accept_job).performClick();
        awaitRequest("GPS.ANDROID_REQUESTJOB", "7002");
        runFor(2000);
        // findShown returns null when no shown view has the id, so a null here means the job left
        // the offered list after the server took the request.
        assertNull("the taken job is still offered", findShown(root, R.id.dispatch_button_accept_job));

        // the free route opens to its stops and is taken with its own accept button
        clickText(menu, "North loop");
        awaitView(menu, "    Rail Yard");
        findShown(root, R.id.stops_button_accept).performClick();
        // Taking the route sends its id, 9, rather than a stop or job number.
        awaitRequest("GPS.ANDROID_REQUESTMANIFEST", "9");
        runFor(2000);
        assertNull("the taken route is still offered", findShown(root, R.id.stops_button_accept));

        // its stop, now assigned, goes en route, starts and completes
        clickText(menu, menu.getString(R.string.assigned));
        clickText(menu, "    Port Terminal");
        awaitView(menu, "Job JOB-7002");
        saveScreen(menu, "dispatch-stop");
        clickText(menu, "En route");
        awaitRequest("GPS.ANDROID_STOP_NAVIGATE", "8002");
        runFor(2000);
        // The en route click raises a navigation question; declining it keeps the app on the stop
        // screen for the Start and Complete steps.
        confirmNavigationDeclined();
        clickText(menu, "Start");
        awaitRequest("GPS.ANDROID_STOP_STARTED", "8002");
        // Once the stop is started, Start and En route are removed, which leaves Complete as the
        // only action.
        assertNull(findView(root, "Start"));
        assertNull(findView(root, "En route"));
        clickText(menu, "Complete");
        awaitRequest("GPS.ANDROID_STOP_COMPLETE", "8002");
        menu.findViewById(R.id.toolbar_dispatch_button).performClick();
        runFor(2000);
        // The other assigned stop must still be listed, so the list has loaded before the absence
        // of the completed stop is asserted.
        awaitView(menu, "    Acme Warehouse");
        assertNull("the completed job is still listed", findView(root, "    Port Terminal"));

        // a stop the driver adds: refused without a name, then sent and listed with the server's job
        AlertDialog add = openAddDialog(menu);
        // assertRefused presses OK with the name still empty, expects the empty-field message, and
        // checks that no INSERTSTOP request was sent.
        assertRefused(add, menu.getString(R.string.field_is_empty), "GPS.ANDROID_INSERTSTOP");
        type(add.findViewById(R.id.dialog_add_stop_name), "Customer Yard");
        type(add.findViewById(R.id.dialog_add_stop_ref_number), "JOB-7003");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitRequest("GPS.ANDROID_INSERTSTOP", "JOB-7003", "Customer Yard");
        awaitView(menu, "JOB-7003");
        awaitView(menu, "    Customer Yard");
        saveScreen(menu, "dispatch-added");
        // Exactly one insert: the refused attempt sent nothing and the accepted one was sent only
        // once.
        assertEquals(1, received("GPS.ANDROID_INSERTSTOP").size());
    }

    /** The app asks before navigating to the stop; the driver declines here (navigation is J34's). */
    private static void confirmNavigationDeclined() throws InterruptedException {
        // getLatestDialog can return a dialog that has already closed, so the assertion also
        // requires it to be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no navigation question", dialog != null && dialog.isShowing());
        assertNotNull(findView(dialog.getWindow().getDecorView(), dialog.getContext().getString(R.string.stop_navigation_confirmation)));
        // The negative button declines navigation; the second of waiting lets the dialog close
        // before the next click.
        dialog.findViewById(R.id.dialog_info_negative_button).performClick();
        runFor(1000);
    }
}
