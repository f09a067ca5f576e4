/*
 * Re-uploads a driver's event log entries to the server. The pre-execute step shows a progress
 * indicator. The background step finds the driver, waits until the driver's log engine is
 * initialized and keeps its logs in a field. On the main thread one upload request is dispatched
 * per event, each carrying the previous event's duty type.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.logs.EventLogUploader;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;

import java.util.List;

public class ResyncLogsTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "com.valnovo.mobileclient.task.n";

    private String driverKey;
    private long driverId;
    private List<ELEventFinal> eventList;

    @Override
    protected Void doInBackground(Void... params) {
        return loadEvents(params);
    }

    @Override
    protected void onPostExecute(Void ignored) {
        sendEvents(ignored);
    }

    @Override
    protected void onPreExecute() {
        EventBroadcaster.sendProgress(ProgressType.RESYNC_LOGS);
        super.onPreExecute();
    }

    protected Void loadEvents(Void... params) {
        Log.i(TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        Driver driver = DriverSession2.getDriverByLegacyId(driverId);
        HosLogEngine<ELEventFinal, Driver> ElEngine = DriverSession2.getEngineEvents(driver);
        // With no engine the event list stays null, so sendEvents hides the progress and
        // dispatches nothing.
        if (ElEngine == null) {
            Log.i(TAG, "ElEngine id is null");
            return null;
        }

        // Polls once a second until the engine is initialized; an interrupt only cuts the current
        // sleep short.
        while (!ElEngine.isInitialized()) {
            Log.i(TAG, "ElEngine is not initialized, postponed resync");
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
            }
        }

        // Kept in a field so that sendEvents can read it on the main thread.
        eventList = ElEngine.getLogsCopy();
        return null;
    }

    protected void sendEvents(Void ignored) {
        if (ClientUtils.isEmpty(eventList)) {
            Log.e(TAG, "resendHosLogsFirstStep: EldLogs list is empty! there is nothing to sync");
            EventBroadcaster.hideProgress(ProgressType.RESYNC_LOGS);
            return;
        }
        // The event count tells the progress display how many uploads follow.
        EventBroadcaster.sendProgressUpdate(ProgressType.RESYNC_LOGS, eventList.size());

        // The first event has no predecessor, so it gets null; each later event gets the duty type
        // of the one before it. Events A, B and C receive null, A's type and B's type.
        DutyType prevEventDutyType = null;
        for (ELEventFinal event : eventList) {
            RequestDispatcher.forNoDriver(EventLogUploader.createRequest(driverKey, event, prevEventDutyType, "RESYNC_LOGS_OPERATION_CONTEXT", true)).dispatch();
            prevEventDutyType = event.getDutyType();
        }
        Log.i(TAG, "Async finished");
    }

    public void startResync(String driverKey, Long driverId) {
        // A null id returns before execute, so onPreExecute never runs and no progress is shown.
        if (driverId == null) {
            Log.i(TAG, "driver id is null");
            return;
        }
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");

        this.driverKey = driverKey;
        this.driverId = driverId;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
