/*
 * Deletes, in the background, every filled DVIR report of one car that is older than ten days.
 * Create the task with the car id and call startDelete once; the UI thread only logs completion.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.valnovo.mobileclient.domain.dvir.DvirReportFilled;
import com.orm.SugarRecord;

import java.util.List;

public class DeleteOldDvirTask extends AsyncTask<Void, String, Void> {

    private static final String LOG_TAG = "com.valnovo.mobileclient.task.l";

    private final long carId;

    public DeleteOldDvirTask(long carId){
        this.carId = carId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.i(LOG_TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        // 10*24*60*60*1000 is 864,000,000 ms, which still fits in an int, so the product is exact
        // before it is subtracted from the long current time.
        long outdatedTrim = System.currentTimeMillis() - (10*24*60*60*1000);
        List<DvirReportFilled> oldDvirs = DvirReportFilled.getLastDvirsByCarIdAndBeforeTime(carId, outdatedTrim);
        // All matched reports are removed in a single transaction.
        SugarRecord.deleteInTx(oldDvirs);

        return null;
    }

    @Override
    protected void onPostExecute(Void finalResult) {
        showResult(finalResult);
    }

    protected void showResult(Void finalResult) {
        Log.i(LOG_TAG, "Async finished");
    }

    public void startDelete() {
        Log.i(LOG_TAG, "Async requested [" + Thread.currentThread().getName() + "]");
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
