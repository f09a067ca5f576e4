/*
 * Seeds the server with a DVIR header and one defect line for the driver, makes the app fetch DVIR
 * history through the Settings refresh, then confirms the defect's repair in Last DVIR and opens
 * the report. The seeded rows are tied together by id: the detail row's second column points at
 * header 900, and the header names form 501 and truck 101. The history request and the correction
 * request carry truck 101. The repair is confirmed first, so the report is opened only after the
 * correction request has been sent.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * J17, the last DVIR and a repair: the server holds Truck 101's report of an hour ago with the brakes
 * defective; the driver refreshes forms and DVIRs from Settings and opens Last DVIR, where the app asks
 * him to confirm repairs; he marks the brakes repaired (the stand-in receives it) and opens the report.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DvirHistoryTest {

    @Test
    public void driverConfirmsARepair() throws Exception {
        Activity menu = AppStartTest.startAndLogIn();
        View root = menu.getWindow().getDecorView();
        // The rows are added after login, so the app sees them only when it fetches the history
        // again, which the Settings refresh below triggers.
        AppStartTest.addServerRow("dvirs jsmith '900','now-60t','1','','501','','101','','','John Smith'");
        AppStartTest.addServerRow("dvirdetails jsmith '901','900','1','','Pedal soft','1',''");

        AppStartTest.clickDrawerRow(menu, "Settings");
        AppStartTest.runFor(1000);
        AppStartTest.findShown(root, R.id.refresh_forms_and_dvirs).findViewById(R.id.horizontal_contener).performClick();
        AppStartTest.runFor(500);
        // The refresh raises info dialogs; they are confirmed so that the history request goes
        // out.
        AppStartTest.confirmInfoDialogs();
        AppStartTest.awaitRequest("GPS.ANDROID_GETDVIRHISTORY", "101");
        AppStartTest.runFor(2000);

        // the history lists the report, and the app asks for the brakes' repair to be confirmed
        AppStartTest.clickDrawerRow(menu, "Last DVIR");
        AppStartTest.runFor(2000);
        assertNotNull("the report is not listed", AppStartTest.findView(root, "Truck inspection"));
        // Opening Last DVIR with an open defect raises the repair question; confirming it brings
        // up the list of issues.
        AppStartTest.confirmInfoDialogs();
        AppStartTest.runFor(2000);
        RecyclerView issues = (RecyclerView) AppStartTest.findShown(root, R.id.recycler_view);
        // Clicking the Brakes row's container marks the brake defect as repaired before Done is
        // pressed.
        AppStartTest.findRow(issues, "Brakes").findViewById(R.id.horizontal_contener).performClick();
        AppStartTest.runFor(500);
        AppStartTest.saveScreen(menu, "dvir-confirmation");
        AppStartTest.findShown(root, R.id.fragment_form_list_done_button).performClick();
        AppStartTest.awaitRequest("GPS.ANDROID_DVIRISSUE_CORRECTED", "1", "101");

        // the report opens read-only with the defect and its comment
        AppStartTest.runFor(2000);
        // The drawer row is clicked again after the correction to get back to the history list,
        // from which the report is opened.
        AppStartTest.clickDrawerRow(menu, "Last DVIR");
        AppStartTest.runFor(2000);
        AppStartTest.clickText(menu, "Truck inspection");
        // The report opens in its own full-screen activity; openFullScreen gives its controller,
        // and get() gives the activity whose views are searched.
        Activity report = AppStartTest.openFullScreen(RuntimeEnvironment.getApplication()).get();
        AppStartTest.saveScreen(report, "dvir-last");
        assertNotNull("the defect's comment is not shown", AppStartTest.awaitView(report, "Pedal soft"));
    }
}
