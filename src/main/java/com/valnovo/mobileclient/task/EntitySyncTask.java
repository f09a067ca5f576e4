/*
 * Replaces a driver's generated reports with those in the given rows, off the main thread.
 * startEntitySync keeps the rows and the driver id and starts the task on the thread pool. The
 * background step calls deleteAllForDriver and then builds and refreshes one report per row,
 * holding a lock shared by all instances around each of the two phases.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.data.entity.GeneratedReport2;
import com.valnovo.mobileclient.utils.ListValues;

import java.util.List;

public class EntitySyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "com.valnovo.mobileclient.task.t";

    private long driverId;
    private List<List<String>> rows;

    /**
     * Static, so the delete or create phases of two task instances never overlap. Because the
     * phases are separate blocks, another task can still run between them.
     */
    private static final Object lock = new Object();

    @Override
    protected Void doInBackground(Void... params) {
        return saveEntitiesInBackground(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onEntitiesSaved(aVoid);
    }

    protected final Void saveEntitiesInBackground(Void... params) {
        Log.i(TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        synchronized (lock) {
            GeneratedReport2.Companion.deleteAllForDriver(driverId);
        }
        synchronized (lock) {
            for (List<String> row : rows) {
                // Column 1 is read as an int, column 2 as a string and column 0 as a duration in
                // milliseconds; the last argument is fixed at 0.
                GeneratedReport2 report = new GeneratedReport2(
                        ListValues.getInt(row, 1),
                        driverId,
                        ListValues.getString(row, 2),
                        ListValues.getDurationMillis(row, 0),
                        0L);
                report.refresh();
            }
        }
        return null;
    }

    protected void onEntitiesSaved(Void aVoid) {
        Log.i(TAG, "Async finished");
    }

    public void startEntitySync(List<List<String>> rows, long driverId) {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");

        this.rows = rows;
        this.driverId = driverId;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
