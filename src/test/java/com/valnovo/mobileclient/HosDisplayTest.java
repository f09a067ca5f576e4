/*
 * Checks the HOS screen after a minute logged On Duty, under Robolectric. The login and the duty
 * change must raise no info dialog whose title contains "Approaching". The duty chart and its date
 * tabs must stay on today. The duty status tabs must show On Duty selected, with text colours that
 * differ from the strip's fill, and totals in the expected shape. The limit cells must show the
 * time left. The helpers read text from the tab custom views and the limit cells, and collect the
 * titles of the info dialogs now showing; the printed values appear in the test output to help
 * read a failure.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.logOnDutyMinute;
import static com.valnovo.mobileclient.AppStartTest.runDrawn;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.saveScreen;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.view.DutySurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** J7: after a minute On Duty the HOS screen shows today's chart and totals and the limits left, with no warning while every limit is far. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HosDisplayTest {

    /** The titles of the info dialogs shown now. */
    private static String shownInfoTitles() {
        // Goes through every dialog Robolectric recorded as shown and keeps only those still
        // showing that have an info title view, one title per line. It returns an empty string
        // when there are none, so the "Approaching" check passes.
        StringBuilder titles = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.isShowing() ? dialog.findViewById(R.id.dialog_info_title) : null;
            if (title != null) {
                titles.append(title.getText()).append('\n');
            }
        }
        return titles.toString();
    }

    private static String text(TabLayout tabs, int tab, int view) {
        // Reads the text of a view inside the tab's custom view; a tab without a custom view would
        // throw.
        return ((TextView) tabs.getTabAt(tab).getCustomView().findViewById(view)).getText().toString();
    }

    private static String cell(Activity menu, int cell) {
        // Finds the limit cell by its id, then the time text inside it.
        return ((TextView) menu.findViewById(cell).findViewById(R.id.hos_time_cell_time_text)).getText().toString();
    }

    @Test
    public void todaysChartTotalsAndLimitsWithoutFarLimitWarnings() throws Exception {
        Activity menu = startAndLogIn();
        // The first warning check runs right after login, before the HOS screen is opened.
        assertFalse("a limit warning while every limit is far:\n" + shownInfoTitles(), shownInfoTitles().contains("Approaching"));

        menu.findViewById(R.id.toolbar_hos_button).performClick();
        runFor(2000);
        logOnDutyMinute(menu);
        // the chart redraws every second, on the phone and drawn wide for the saved screen
        runDrawn(menu, 3000);
        saveScreen(menu, "hos");
        runDrawn(menu, 2000);
        assertFalse("a limit warning at the change while every limit is far:\n" + shownInfoTitles(), shownInfoTitles().contains("Approaching"));

        // the chart and its date tabs stay on today
        DutySurfaceView chart = menu.findViewById(R.id.fragment_hos_duty_chart);
        // Zero swiped days means the chart has not been moved off today.
        assertEquals(0, chart.getSwipedDays());
        TabLayout days = menu.findViewById(R.id.fragment_hos_duty_chart_date);
        // The date strip selects tab 7, and that tab must be labelled with today's date in "MMM
        // dd" form, so today sits at index 7.
        assertEquals(7, days.getSelectedTabPosition());
        assertEquals(DateFormatter.formatDate("MMM dd", new Date()), ((TextView) days.getTabAt(7).getCustomView()).getText().toString());

        // the status tabs: On Duty selected and legible on the tab strip, today's totals under each
        TabLayout statuses = menu.findViewById(R.id.duty_status_tab_layout);
        assertEquals(3, statuses.getSelectedTabPosition());
        // The strip's fill colour is compared with the label colours of tabs 3 and 0; an equal
        // colour would make the label invisible on the strip.
        int strip = ((MaterialShapeDrawable) statuses.getBackground()).getFillColor().getDefaultColor();
        assertNotEquals(strip, ((TextView) statuses.getTabAt(3).getCustomView().findViewById(R.id.primary)).getCurrentTextColor());
        assertNotEquals(strip, ((TextView) statuses.getTabAt(0).getCustomView().findViewById(R.id.primary)).getCurrentTextColor());
        System.out.println("HOS totals: " + text(statuses, 0, R.id.secondary) + " / " + text(statuses, 3, R.id.secondary));
        // Tab 3 is On Duty; its total must look like "1m 3s" or "2m 15s", which allows for the
        // simulated time run on top of the minute logged. Tab 0's total must not be a whole day,
        // and tab 2 must show "-".
        assertTrue(text(statuses, 3, R.id.secondary).matches("[12]m [0-9]+s"));
        assertNotEquals("24h 0m", text(statuses, 0, R.id.secondary));
        assertEquals("-", text(statuses, 2, R.id.secondary));

        // the limits left after the minute On Duty, as the engine counts them: on duty is no driving
        System.out.println("HOS cells: " + cell(menu, R.id.fragmentRideDetailsDrivingConsecutiveLimitViewWithoutSplitSleeper) + " / "
                + cell(menu, R.id.fragmentRideDetailsOnDutyConsecutiveLimitViewWithoutSplitSleeper) + " / "
                + cell(menu, R.id.fragmentRideDetailsRequiredBreakViewWithoutSplitSleeper) + " / "
                + cell(menu, R.id.fragmentRideDetailsTotalWeeklyHourLimitWithoutSplitSleeper));
        // The driving and break cells stay at whole hours. The on-duty and weekly cells match only
        // 57 or 58 minutes past the hour, which leaves room for the run time on top of the logged
        // minute.
        assertEquals("11h 0m", cell(menu, R.id.fragmentRideDetailsDrivingConsecutiveLimitViewWithoutSplitSleeper));
        assertTrue(cell(menu, R.id.fragmentRideDetailsOnDutyConsecutiveLimitViewWithoutSplitSleeper).matches("13h 5[78]m"));
        assertEquals("8h 0m", cell(menu, R.id.fragmentRideDetailsRequiredBreakViewWithoutSplitSleeper));
        assertTrue(cell(menu, R.id.fragmentRideDetailsTotalWeeklyHourLimitWithoutSplitSleeper).matches("69h 5[78]m"));
    }
}
