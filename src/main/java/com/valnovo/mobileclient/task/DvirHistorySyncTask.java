/*
 * Saves a driver's filled DVIR reports, received as string rows, into local storage off the main
 * thread and then reports completion. startDvirHistorySync keeps the rows, driver id, template id
 * and source type in fields and starts the task on the thread pool. The background step turns the
 * rows into issue objects, groups them into reports and saves only the reports not already stored.
 * On the main thread a per-driver download success is broadcast, and both DVIR history stages are
 * marked on the login controller if one exists.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.dvir.DvirReportFilled;
import com.valnovo.mobileclient.model.dvir.DvirIssueFilledFromDB;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;

import java.util.Collection;
import java.util.List;

public class DvirHistorySyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "com.valnovo.mobileclient.task.r";

    private long driverId;
    private long templateId;
    private List<List<String>> filledRows;
    private int sourceType;

    @Override
    protected Void doInBackground(Void... params) {
        return saveFilledReportsInBackground(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onDvirHistorySynced(aVoid);
    }

    protected final Void saveFilledReportsInBackground(Void... params) {
        Log.i(TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        // Rows are parsed with the source type and template id; toReports then gathers the issues
        // into report objects.
        List<DvirIssueFilledFromDB> dvirIssuesFromServer = DvirIssueFilledFromDB.fromRows(filledRows, sourceType, templateId);
        Collection<DvirReportFilled> itemsToSave = DvirIssueFilledFromDB.toReports(dvirIssuesFromServer);

        for (DvirReportFilled dvir : itemsToSave) {
            // Reports that existInSugarORM reports as stored are skipped, so repeated rows are not
            // saved twice; the others are saved with argument 0.
            if (!dvir.existInSugarORM()) {
                dvir.saveFilledForm(0);
            }
        }
        return null;
    }

    protected void onDvirHistorySynced(Void aVoid) {
        EventBroadcaster.sendDownloadSuccessForDriver(DataType.LAST_DVIR, driverId);

        LoginController loginController = DriverSession2.getLoginController(driverId);
        // Without a controller, only the broadcast above takes place.
        if (loginController != null) {
            loginController.markStageCompleted(LoginController.Stage.DVIR_HISTORY_SAVE);
            loginController.markStageCompleted(LoginController.Stage.DVIR_HISTORY_LATE_DOWNLOAD);
        }
        Log.i(TAG, "Async finished");
    }

    public void startDvirHistorySync(List<List<String>> filledRows, long driverId, long templateId, int sourceType) {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");

        this.filledRows = filledRows;
        this.driverId = driverId;
        this.templateId = templateId;
        this.sourceType = sourceType;

        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
