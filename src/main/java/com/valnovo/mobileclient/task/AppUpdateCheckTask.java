/*
 * Checks in the background whether a newer app version is published and shows a dialog with the
 * outcome. A constructor reads the installed version code from the package manager. startCheck
 * then either skips the run or starts doInBackground on the thread pool. doInBackground reads one
 * integer from the first URL and compares it with the installed code. The Boolean result has three
 * states: true means newer, false means up to date and the caller asked to be told, and null means
 * nothing to show. onPostExecute passes it to showUpdateDialog on the UI thread.
 */
package com.valnovo.mobileclient.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.flags.FeatureFlags;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.values.UpdateContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class AppUpdateCheckTask extends AsyncTask<String, String, Boolean> {

    private static final String LOG_TAG = "com.valnovo.mobileclient.task.f";
    /**
     * Stays false with the one-argument constructor, so an up-to-date result turns into null and
     * no dialog appears.
     */
    private boolean notifyIfUpToDate;

    /**
     * Stays 0 when the context is null or the package lookup fails; startCheck treats 0 as "do not
     * check" in the main-app context.
     */
    private int versionCode;

    public AppUpdateCheckTask(Context context) {
        super();
        loadVersionCode(context);
    }

    public AppUpdateCheckTask(final Context context, final boolean notifyIfUpToDate) {
        super();
        loadVersionCode(context);
        this.notifyIfUpToDate = notifyIfUpToDate;
    }

    private void loadVersionCode(final Context context) {
        if (context != null) {
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(LOG_TAG, "package not found", e);
            }
        }
    }

    /**
     * Protected so a subclass can report another context; only MAIN_APP gets the update-available
     * dialog, while the up-to-date dialog shows for any context.
     */
    protected UpdateContext getUpdateContext() {
        return UpdateContext.MAIN_APP;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Log.i(LOG_TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        // A null result here leads to no dialog at all.
        if (FeatureFlags.isUpdateCheckDisabled()) {
            return null;  // update check disabled
        }

        Integer availableVersionCode;
        try {
            // Only the first parameter is read as the endpoint.
            URL endpoint = new URL(params[0]);
            BufferedReader read = new BufferedReader(new InputStreamReader(endpoint.openStream()));
            // The first response line must be a plain integer; a missing or non-numeric line
            // throws, and the catch below leads to a null result.
            availableVersionCode = Integer.valueOf(read.readLine());
            Log.i(getClass().getName(), "Upgrade code " + availableVersionCode
                    + " downloaded from url: " + endpoint + ", mine is: " + versionCode);

            // Example: installed 41, server 42 gives true; server 41 gives false only when
            // notifyIfUpToDate is set, otherwise null.
            if (availableVersionCode > versionCode) return true;
            if (notifyIfUpToDate) return false;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Boolean finalResult) {
        showResult(finalResult);
    }

    protected void showResult(Boolean finalResult) {
        Log.i(LOG_TAG, "Async finished");
        showUpdateDialog(finalResult, getUpdateContext());
    }

    private void showUpdateDialog(final Boolean shouldUpdate, final UpdateContext context) {
        // equals on the constant handles a null result without unboxing it.
        if (Boolean.TRUE.equals(shouldUpdate)) {
            if (context == UpdateContext.MAIN_APP) {
                EventBroadcaster.showInfoDialog(DialogInfoType.UPDATE_APP_AVAILABLE);
            }
        } else if (Boolean.FALSE.equals(shouldUpdate)) {
            EventBroadcaster.showInfoDialog(DialogInfoType.NO_UPDATE_APP_AVAILABLE);
        }
    }

    public void startCheck(String apkUrl, String deviceUrl) {
        // A version code of 0 means the installed version could not be read, so any published code
        // would look newer.
        if (getUpdateContext() == UpdateContext.MAIN_APP && versionCode == 0) {
            return;
        }

        Log.i(LOG_TAG, "Async requested [" + Thread.currentThread().getName() + "]");
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apkUrl, deviceUrl);
    }
}
