/*
 * Replaces all stored DVIR report and issue templates with ones parsed from server rows, off the
 * main thread. startDvirTemplateSync keeps the rows, driver and pretrip flag and starts the task
 * on the thread pool. When rows are present, saveTemplates runs inside one Sugar transaction. It
 * deletes the existing templates, merges rows that describe the same dropdown issue, and saves a
 * report template and an issue template built from each merged entry. Afterwards the template
 * download is broadcast, and for a pretrip sync the driver's login controller gets its pretrip
 * template stage marked.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.dvir.DvirIssueTemplate;
import com.valnovo.mobileclient.domain.dvir.DvirReportTemplate;
import com.valnovo.mobileclient.model.InputItem;
import com.valnovo.mobileclient.model.dvir.DvirIssueTemplateFromDB;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.orm.SugarRecord;
import com.orm.SugarTransactionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DvirTemplateSyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "com.valnovo.mobileclient.task.q";

    private boolean isPretrip;
    private Driver driver;
    private List<List<String>> templateRows;

    @Override
    protected Void doInBackground(Void... params) {
        return syncTemplatesInBackground(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onTemplatesSynced(aVoid);
    }

    protected final Void syncTemplatesInBackground(Void... params) {
        Log.i(TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        // With no rows nothing is deleted, so the stored templates stay as they are.
        if (ClientUtils.isNotEmpty(templateRows)) {
            // Delete and save run in one transaction so they take effect together.
            SugarTransactionHelper.doInTransaction(this::saveTemplates);
        }
        return null;
    }

    private void saveTemplates() {
        // deleteAll takes only a class, so templates are cleared for all drivers, not only this
        // one.
        DvirReportTemplate.deleteAll(DvirReportTemplate.class);
        DvirIssueTemplate.deleteAll(DvirIssueTemplate.class);

        int index = 0;
        ArrayList<DvirIssueTemplateFromDB> templates = new ArrayList<>();
        for (List<String> row : templateRows) {
            // The running index passes each row's position in the list to fromRow.
            DvirIssueTemplateFromDB newTemplate = DvirIssueTemplateFromDB.fromRow(row, index++);
            // A row equal to an earlier entry and of dropdown type is merged: its options are
            // added to the earlier entry, skipping duplicates. Two rows for one dropdown with
            // options A,B and B,C give one entry with A,B,C. Equal rows of other types are kept as
            // separate entries.
            if (templates.contains(newTemplate) && newTemplate.getType() == InputItem.InputType.DROPDOWN) {
                DvirIssueTemplateFromDB existingTemplate = templates.get(templates.indexOf(newTemplate));
                for (Option opt : newTemplate.getOptions()) {
                    if (!existingTemplate.getOptions().contains(opt)) {
                        existingTemplate.getOptions().add(opt);
                    }
                }
            }
            else {
                templates.add(newTemplate);
            }
        }

        // Hash sets keep one of each group of templates that compare equal by their equals and
        // hashCode.
        Set<DvirReportTemplate> myTemplates = new HashSet<>();
        Set<DvirIssueTemplate> myIssues = new HashSet<>();
        for (DvirIssueTemplateFromDB template : templates) {
            // Options are saved for an entry before its report and issue templates are built from
            // it.
            template.saveOptions();
            myTemplates.add(new DvirReportTemplate(template));
            myIssues.add(new DvirIssueTemplate(template));
        }
        // Issues are saved before report templates, each set in its own saveInTx call.
        SugarRecord.saveInTx(myIssues);
        SugarRecord.saveInTx(myTemplates);
    }

    protected void onTemplatesSynced(Void aVoid) {
        EventBroadcaster.sendDownloadSuccess(DataType.DVIR_TEMPLATES);
        // Only a pretrip sync marks a login stage; other syncs just broadcast.
        if (isPretrip) {
            LoginController loginController = DriverSession2.getLoginController(driver);
            if (loginController != null) {
                loginController.markStageCompleted(LoginController.Stage.DVIR_TEMPLATES_PRETRIP_SAVE);
            }
        }
        Log.i(TAG, "Async finished");
    }

    public void startDvirTemplateSync(List<List<String>> templateRows, Driver driver, boolean isPretrip) {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");

        this.isPretrip = isPretrip;
        this.driver = driver;
        this.templateRows = templateRows;

        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
