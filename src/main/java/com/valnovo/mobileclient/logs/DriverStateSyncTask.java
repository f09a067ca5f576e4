/*
 * Copies the events and, off the UI thread, finds the newest duty event that has a duty type. It
 * stores that type on the driver when it differs, then broadcasts the recalculation on the main
 * thread.
 */
package com.valnovo.mobileclient.logs;

import android.os.AsyncTask;
import android.util.Log;

import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.utils.EventBroadcaster;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs after a driver's HOS engine has recalculated: the stored driver takes the duty type of the
 * newest duty event of the engine's log, then listeners are told the engine was recalculated.
 */
class DriverStateSyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = DriverStateSyncTask.class.getName();

    private final Driver driver;
    private final List<ELEventFinal> events;

    DriverStateSyncTask(Driver driver, List<ELEventFinal> events) {
        this.driver = driver;
        // copied, the engine keeps changing its own list
        this.events = new ArrayList<>(events);
    }

    @Override
    protected Void doInBackground(Void... params) {
        Thread.currentThread().setName(getClass().getSimpleName());
        ELEventFinal newest = null;
        // Uses >= so that among events with equal timestamps the last one in the list wins.
        for (ELEventFinal event : events) {
            if (event.isDutyEvent() && event.getDutyType() != null
                    && (newest == null || event.getTimestamp() >= newest.getTimestamp())) {
                newest = event;
            }
        }
        // Compares with the duty type from the server, not with a locally stored one; when they
        // match, nothing is saved.
        if (newest != null && newest.getDutyType() != driver.getDutyTypeFromServer()) {
            driver.setDutyType(newest.getDutyType());
            driver.save();
            Log.i(TAG, "driver " + driver.getId() + " stored as " + newest.getDutyType());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Sent even when nothing was saved, so listeners hear of every recalculation.
        EventBroadcaster.sendEngineRecalculated(driver.getId(), true);
    }
}
