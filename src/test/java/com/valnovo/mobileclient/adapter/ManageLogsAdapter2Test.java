/*
 * Builds an adapter input with one unassigned group, keyed 2 (two days back), holding one blank
 * event. The test checks that loadGroups turns it into an event row that points to that same event
 * object. The assigned groups are passed empty, so only the unassigned path is exercised.
 */
package com.valnovo.mobileclient.adapter;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import com.valnovo.mobileclient.domain.ELEventFinal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8's list: the unassigned groups come keyed by their day (0 today), one for each day with events. */
@RunWith(RobolectricTestRunner.class)
public class ManageLogsAdapter2Test {

    @Test
    public void unassignedDrivingOfAnEarlierDayIsListed() {
        Context context = RuntimeEnvironment.getApplication();
        ELEventFinal driving = new ELEventFinal();
        ManageLogsAdapter2.EventGroup twoDaysAgo = new ManageLogsAdapter2.EventGroup();
        twoDaysAgo.addEvent(driving);
        SparseArray<ManageLogsAdapter2.EventGroup> unassigned = new SparseArray<>();
        unassigned.append(2, twoDaysAgo);

        boolean listed = false;
        // Rows are compared by identity (==), so a row holding a copy of the event would not
        // count.
        for (ManageLogsAdapter2.LogRow row : new ManageLogsAdapter2(context, null, null).loadGroups(context, new SparseArray<>(), unassigned)) {
            listed |= row.type == ManageLogsAdapter2.LogRow.EVENT_ROW && row.event == driving;
        }
        assertTrue("the unassigned driving of two days ago is not listed", listed);
    }
}
