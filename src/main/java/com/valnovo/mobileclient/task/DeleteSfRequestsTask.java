/*
 * Removes old queued SF requests for each given method id, off the UI thread. startDelete stores
 * the ids and starts the task. doInBackground then deletes the ids one at a time, logging how many
 * rows each removed.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.data.entity.QueuedRequest;

import java.util.Arrays;
import java.util.List;

public class DeleteSfRequestsTask extends AsyncTask<Void, String, Void> {

    private static final String LOG_TAG = "com.valnovo.mobileclient.task.k";

    /**
     * Set by startDelete just before execution and read on the worker thread, so startDelete must
     * be the way the task is started.
     */
    private List<String> oldRequestIds;

    @Override
    protected Void doInBackground(Void... voids) {
        Log.i(LOG_TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        for (String id : oldRequestIds) {
            deleteOldRequests(id);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void finalResult) {
        showResult(finalResult);
    }

    protected void showResult(Void finalResult) {
        Log.i(LOG_TAG, "Async finished");
    }

    public void startDelete(String... metodIds) {
        Log.i(LOG_TAG, "Async requested [" + Thread.currentThread().getName() + "]");
        oldRequestIds = Arrays.asList(metodIds);
        // execute() uses AsyncTask's default serial executor, not the thread pool used by the
        // other tasks here.
        this.execute();
    }

    private void deleteOldRequests(String metodId) {
        // A failure for one id is logged and swallowed, so the loop continues with the remaining
        // ids.
        try {
            int delCount = QueuedRequest.SfRequestRepository.deleteOldRequests(metodId);
            Log.i(LOG_TAG, "deleted " + delCount + " old [" + metodId + "] SF requests");
        } catch (Exception e){
            Log.i(LOG_TAG, "Exception occurred", e);
        }
    }
}
