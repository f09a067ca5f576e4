package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.findView;
import static com.valnovo.mobileclient.AppStartTest.runFor;
import static com.valnovo.mobileclient.AppStartTest.saveScreen;
import static com.valnovo.mobileclient.AppStartTest.startAndLogIn;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.brisazo.fieldwarrior.R;
import com.google.android.material.tabs.TabLayout;
import com.valnovo.mobileclient.utils.DateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

/** J11: from the HOS screen the driver opens the summary: the limits left, then the recap of the days. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SummaryTest {

    @Test
    public void summaryShowsTheLimitsLeftAndTheRecap() throws Exception {
        Activity menu = startAndLogIn();
        menu.findViewById(R.id.toolbar_hos_button).performClick();
        runFor(2000);
        menu.findViewById(R.id.hos_summary_screen).performClick();
        runFor(3000);
        View screen = menu.getWindow().getDecorView();
        saveScreen(menu, "summary");

        // the status page: each limit with the time left of it, a fresh driver's whole day
        assertNotNull(findView(screen, "Status summary"));
        for (String left : new String[]{"14h 0m", "2d 22h", "11h 0m", "8h 0m"}) {
            assertNotNull(left + " is not shown", findView(screen, left));
        }

        // the recap page lists the days of the cycle, today's first
        TabLayout pages = menu.findViewById(R.id.tab_layout);
        pages.getTabAt(1).view.performClick();
        runFor(3000);
        saveScreen(menu, "summary-recap");
        assertNotNull("today is not in the recap", findView(menu.getWindow().getDecorView(), DateFormatter.formatDate("MMM dd", new Date())));
    }
}
