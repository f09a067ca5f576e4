/*
 * Stores form templates for a driver from server rows off the main thread and reports the
 * download. startFormTemplateSync keeps the rows, driver and company and starts the task on the
 * thread pool. The background step parses each row and collects the templates not flagged deleted.
 * For every row it removes stored templates with the same driver and form id, then saves the
 * collected templates in one transaction. The login controller gets its form template stage marked
 * only while it is proceeding.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.form.FormTemplate;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class FormTemplateSyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "com.valnovo.mobileclient.task.s";

    private long driverId;
    private long companyId;
    private List<List<String>> rows;
    /**
     * Created once per task and filled during the background step; it also serves as the lock for
     * the delete and save steps.
     */
    private final List<FormTemplate> templates = new ArrayList<>();

    @Override
    protected Void doInBackground(Void... params) {
        return saveFormTemplatesInBackground(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onFormTemplatesSynced(aVoid);
    }

    protected final Void saveFormTemplatesInBackground(Void... params) {
        Log.i(TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        for (List<String> row : rows) {
            FormTemplate template = FormTemplate.parseResponse(row, companyId);
            template.setDriverId(driverId);

            // A deleted template is not collected, but the stored copies below are still removed,
            // so a deleted row erases that form locally.
            if (!template.isDeleted()) {
                templates.add(template);
            }
            synchronized (templates) {
                // Stored templates with this driver and form id are removed, so the fresh copy
                // replaces them instead of sitting beside them.
                List<FormTemplate> existing = FormTemplate.getById(driverId, template.getFormId());
                for (FormTemplate temp : existing) {
                    temp.delete();
                }
            }
        }
        synchronized (templates) {
            SugarRecord.saveInTx(templates);
        }
        return null;
    }

    protected void onFormTemplatesSynced(Void aVoid) {
        EventBroadcaster.sendDownloadSuccessForDriver(DataType.FORM_TEMPLATES, driverId);
        LoginController loginController = DriverSession2.getLoginController(driverId);

        // Marks the stage only when a controller exists and is proceeding; otherwise only the
        // broadcast goes out.
        if (loginController != null  && loginController.isProceeding()) {
            loginController.markStageCompleted(LoginController.Stage.FORM_TEMPLATES_LOGIN_SAVE);
        }
        Log.i(TAG, "Async finished");
    }

    public void startFormTemplateSync(List<List<String>> rows, long driverId, long companyId) {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");

        this.rows = rows;
        this.driverId = driverId;
        this.companyId = companyId;

        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
