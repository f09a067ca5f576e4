/*
 * Deletes leftover upgrade packages from the downloads directory in the background. start launches
 * the task, and deleteOldApks lists the directory through OldApkFilter and removes each match.
 * Files that cannot be deleted are logged, and any exception is reported instead of being thrown.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.reporting.ErrorReporter;
import com.brisazo.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class DeleteOldApkTask extends AsyncTask {
    private static final String TAG = "com.valnovo.mobileclient.task.d";
    private final OldApkFilter apkFilter = new OldApkFilter();


    @Override
    protected Object doInBackground(Object[] args) {
        return deleteOldApks((Void[]) args);
    }

    @Override
    protected void onPostExecute(Object result) {
        onDeleteFinished((Void) result);
    }

    protected Void deleteOldApks(Void... voids) {
        Log.i(TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());
        try {
            File downloadsDir = FileUtils.getDownloadsDir();
            File[] oldApkFiles = downloadsDir.listFiles(apkFilter);
            // listFiles returns null when the directory cannot be listed, and in that case nothing
            // is deleted.
            if (oldApkFiles != null) {
                for (File apkFile : oldApkFiles) {
                    Log.i(TAG, "FileName:" + apkFile.getName() + " is probably old apk, deleting!");
                    if (!apkFile.delete()) {
                        Log.e(TAG, "FileName:" + apkFile.getName() + " deleting failed");
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return null;
    }

    protected void onDeleteFinished(Void result) {
        Log.i(TAG, "Async finished");
    }


    public void start() {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");
        this.execute(new Void[0]);
    }

    private static class OldApkFilter implements FileFilter {
        /**
         * Matches names that end in one of the two prefixes, then a run of digits and dots, then
         * the extension. Example: field-warrior-upgrade-4.2.apk matches, while
         * field-warrior-upgrade-beta.apk does not.
         */
        private Pattern pattern = Pattern.compile(".*(" + "field-warrior-upgrade-" + "|" + "sygic-upgrade-" + ")" + "[\\d\\.]+" + ".apk");

        @Override
        public boolean accept(File file) {
            return pattern.matcher(file.getName()).matches();
        }
    }
}
