/*
 * Drives the logged-in app under Robolectric into the hours-of-service summary and checks both of
 * its tab pages. The test opens the HOS screen, records one minute On Duty, then opens the
 * summary. On the status page, a recursive walk that skips hidden views gathers the remaining-time
 * values in screen order, so the asserts depend on the order in which the layout lists the limits.
 * On the recap page, the test finds today's row by its date label and reads the on-duty total
 * beside it. An image of each page is saved.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.findView;
import static com.valnovo.mobileclient.AppStartTest.logOnDutyMinute;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.saveScreen;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.google.android.material.tabs.TabLayout;
import com.valnovo.mobileclient.utils.DateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** J11: a minute On Duty, then from the HOS screen the driver opens the summary: the limits left, then the recap of the days. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SummaryTest {

    /** The texts of the shown views with the id, in the screen's order. */
    private static void shownTexts(View view, int id, List<String> texts) {
        // A matching view's text is taken and its children are not searched. isShown is false for
        // a view whose own visibility or any ancestor's is not VISIBLE, so a hidden view and
        // everything under it is skipped. This keeps texts on the tab page that is not showing out
        // of the list.
        if (view.isShown() && view.getId() == id) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownTexts(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    @Test
    public void summaryShowsTheLimitsLeftAndTheRecap() throws Exception {
        Activity menu = startAndLogIn();
        menu.findViewById(R.id.toolbar_hos_button).performClick();
        runFor(2000);
        logOnDutyMinute(menu);
        menu.findViewById(R.id.hos_summary_screen).performClick();
        runFor(3000);
        View screen = menu.getWindow().getDecorView();
        saveScreen(menu, "summary");

        // the status page: each limit with the time left of it; the minute On Duty counts in the 14-hour window
        // and the 70-hour cycle, not in the driving time or the driving before a break
        assertNotNull(findView(screen, "Status summary"));
        List<String> left = new ArrayList<>();
        shownTexts(screen, R.id.remaining_time_value, left);
        // Index 0 is the first limit shown. The pattern accepts either of two minute values, so
        // the check does not depend on the exact moment the screen was drawn.
        assertTrue("left: " + left, left.get(0).matches("13h 5[78]m"));
        // Entries 1 to 3 are fixed values. The 70-hour cycle, less about two minutes, is 69h 58m;
        // shown in days and whole hours that is 2d 21h (2 × 24 + 21). The driving limits stay
        // whole. subList(1, 4) throws if fewer than four values are shown.
        assertEquals(Arrays.asList("2d 21h", "11h 0m", "8h 0m"), left.subList(1, 4));

        // the recap page lists the days of the cycle, today's first
        TabLayout pages = menu.findViewById(R.id.tab_layout);
        // Tab index 1 is the recap. Clicking the tab's own view switches pages as a tap would, and
        // the three-second run lets the page load before it is searched.
        pages.getTabAt(1).view.performClick();
        runFor(3000);
        saveScreen(menu, "summary-recap");
        // Today's row is found by its label, formatted as "MMM dd" from the current date, so the
        // recap must use the same format and clock. The assert below treats null as not found.
        View today = findView(menu.getWindow().getDecorView(), DateFormatter.formatDate("MMM dd", new Date()));
        assertNotNull("today is not in the recap", today);
        // The on-duty total is looked up among the children of the date label's parent, so the row
        // layout must keep both views under one parent.
        String onDuty = ((TextView) ((View) today.getParent()).findViewById(R.id.summary_on_duty)).getText().toString();
        // The logged minute plus the seconds the runs took shows as 1m or 2m and some seconds,
        // e.g. "1m 12s".
        assertTrue("today's on-duty total is " + onDuty, onDuty.matches("[12]m [0-9]+s"));
    }
}
