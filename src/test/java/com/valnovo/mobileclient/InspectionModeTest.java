/*
 * Checks inspection mode under Robolectric. It logs eight duty changes and waits until the status
 * requests for all of them have been recorded. It then opens inspection mode, picks today's row
 * and waits for the day's report. It scrolls the list until the more-events button is laid out and
 * opens the screen that button starts; that screen must list more than ten items. The order
 * matters: inspection mode is opened only after every change is recorded, and the more-events
 * intent is caught after the click and built by hand.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.awaitRequest;
import static com.valnovo.mobileclient.AppStartTest.changeDutyStatus;
import static com.valnovo.mobileclient.AppStartTest.findShown;
import static com.valnovo.mobileclient.AppStartTest.findView;
import static com.valnovo.mobileclient.AppStartTest.standAt;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.saveScreen;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static com.valnovo.mobileclient.AppStartTest.waitForStartedActivity;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.AppBarActivity_;
import com.valnovo.mobileclient.utils.DateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

/** J12: at a roadside inspection the driver opens inspection mode, today's day with its events, and all of them on the more-events screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InspectionModeTest {

    @Test
    public void todaysEventsAndTheMoreEventsScreen() throws Exception {
        Activity menu = startAndLogIn();
        menu.findViewById(R.id.toolbar_hos_button).performClick();
        runFor(2000);
        // A position is set before the duty changes are made.
        standAt(40.7357, -74.1724);
        // a day of duty changes: more events than the day's grid holds
        for (int i = 0; i < 4; i++) {
            changeDutyStatus(menu, "On Duty");
            changeDutyStatus(menu, "Off Duty");
        }
        // each change waits for engine data before it is sent: all eight reach the server
        for (int i = 0; i < 240 && AppStartTest.received("GPS.android_inserteldhosstatus").size() < 8; i++) {
            runFor(1000);
        }
        awaitRequest("GPS.android_inserteldhosstatus", "OFF");

        menu.findViewById(R.id.hos_inspection_mode).performClick();
        runFor(3000);
        String today = DateFormatter.formatDate("MMM dd, yyyy", new Date());
        // findView returns the view holding today's text; climbing its parents until the parent is
        // a RecyclerView yields the row itself.
        View day = findView(menu.getWindow().getDecorView(), today);
        assertNotNull("today is not listed", day);
        while (!(day.getParent() instanceof RecyclerView)) {
            day = (View) day.getParent();
        }
        RecyclerView rows = (RecyclerView) day.getParent();
        // the day of the unassigned driving the server holds comes first, the driver's own days follow
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (findView(rows.getChildAt(i), today) != null) {
                day = rows.getChildAt(i);
            }
        }
        day.performClick();
        runFor(3000);
        // Waits for the day's report to show before the screen is saved.
        AppStartTest.awaitView(menu, "Smith, John");
        saveScreen(menu, "inspection-today");

        // the day's events follow its report; the grid ends with the button to the rest
        View more = null;
        // Scrolls one position at a time with 200 ms per step, at most once per adapter item,
        // because findShown only finds views that are laid out.
        for (int position = 0; more == null && position < rows.getAdapter().getItemCount(); position++) {
            rows.scrollToPosition(position);
            runFor(200);
            more = findShown(rows, R.id.more_events_button);
        }
        assertNotNull("no more-events button under today's events", more);
        assertNotNull(findShown(rows, R.id.events_container));
        more.performClick();

        // The click only records the intent to start the activity, so it is fetched here and the
        // activity is built from it with buildActivity and setup.
        Intent moreScreen = waitForStartedActivity(RuntimeEnvironment.getApplication(), AppBarActivity_.class);
        assertNotNull("the more-events screen did not open", moreScreen);
        Activity events = Robolectric.buildActivity(AppBarActivity_.class, moreScreen).setup().get();
        runFor(2000);
        saveScreen(events, "inspection-more-events");
        View screen = events.getWindow().getDecorView();
        assertNotNull(findView(screen, "Event logs"));
        assertNotNull(findView(screen, today));
        RecyclerView list = (RecyclerView) findShown(screen, R.id.recycler_view);
        assertTrue("the more-events screen lists nothing", list.getAdapter().getItemCount() > 10);
    }
}
