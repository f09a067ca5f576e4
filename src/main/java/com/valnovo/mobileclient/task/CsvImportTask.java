/*
 * Imports a CSV table, received as a list of fields, into the local autofill database off the main
 * thread. startCsvImport keeps the fields and the driver id and runs the task on the thread pool.
 * The background step reads the table name, CSV text and download time from positions 0, 1 and 2,
 * records that time for the driver, and splits the text into a header and data lines. It then
 * replaces the named table with them.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.singletons.AutoFillDatabase;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ListValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvImportTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "com.valnovo.mobileclient.task.p";

    private Long driverId;
    private List<String> fields;

    @Override
    protected Void doInBackground(Void... params) {
        return importCsvInBackground(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onImportDone(aVoid);
    }

    protected Void importCsvInBackground(Void... params) {
        Log.i(TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        long downloadTimestamp = ListValues.getDurationMillis(fields, 2);
        String tableName = ListValues.getString(fields, 0);
        String response = ListValues.getString(fields, 1);

        AppPreferences.getInstance().setLastAutoDataDownload(driverId, downloadTimestamp);

        String normalizedCsv = response.replace("\\r\\n", "\r\n");
        String[] split = normalizedCsv.split("\r\n");
        // The first line supplies the column names. A space before a comma is dropped, so "id
        // ,name" yields id and name.
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(split[0].replace(" ,", ",").split(",")));
        // Each line after the header is passed whole as one data row. Text with only a header
        // gives an empty list.
        ArrayList<String> data = new ArrayList<>(Arrays.asList(Arrays.copyOfRange(split, 1, split.length)));

        // DEBUG
        for (String line : split) {
            // Used for logging only; the cells split here are not used by the import.
            String[] fields = line.replace(" ,", ",").split(",");
            for (String s : fields) {
                Log.i("CSV", s + " | ");
            }
            Log.i("CSV", "-------------------------------");
        }
        AutoFillDatabase autoFillDatabase = new AutoFillDatabase(FieldWarriorApplication.getAppContext());
        autoFillDatabase.replaceTable(tableName, columns, data);
        return null;
    }

    protected void onImportDone(Void aVoid) {
        Log.i(TAG, "Async finished");
    }

    public void startCsvImport(List<String> fields, Long driverId) {
        this.fields = fields;
        this.driverId = driverId;

        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
