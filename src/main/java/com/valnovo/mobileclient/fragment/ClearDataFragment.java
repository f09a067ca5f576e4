/*
 * Lets a driver whose profile allows it wipe the app's local data. A click on the clear-data row
 * shows a confirmation dialog. A positive CLEAR_APP_DATA answer shows a progress indicator and
 * hands off to FleetServerRequests.clearAppData. clearAppData runs the wipe on an AsyncTask in
 * three steps: it stops the engine data service on the main thread, clears preferences, sessions
 * and the ORM database in the background, then hides the progress indicator and finishes the host
 * activity.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.service.EngineDataService_;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.utils.SequenceIdGenerator;
import com.valnovo.mobileclient.view.StandardAbstract;
import com.brisazo.util.SharedPrefs;
import com.orm.SchemaGenerator;
import com.orm.SugarContext;
import com.orm.SugarDb;

public class ClearDataFragment extends BaseFragment {
    public static final String TAG = "com.valnovo.mobileclient.fragment.bd";

    protected StandardAbstract clearDataRow;

    /**
     * Returns a DataManagementFragment, not an instance of this class, and marks it to be kept
     * across configuration changes.
     */
    public static Fragment createInstance() {
        Fragment f = new DataManagementFragment();
        f.setRetainInstance(true);
        return f;
    }

    /**
     * The row is shown and wired only when a driver is logged in and that driver's
     * isCleaningAppData flag is set. With no driver, or without the flag, it is hidden.
     */
    protected void setupPullToRefresh() {
        Driver driver = DriverSession2.getCurrentDriver();

        if (driver != null && driver.isCleaningAppData()) {
            clearDataRow.setVisibility(View.VISIBLE);
            clearDataRow.setOnClickListener(view -> onClearDataClick(view));
        } else {
            clearDataRow.setVisibility(View.GONE);
        }
    }

    private void onClearDataClick(View view) {
        EventBroadcaster.showInfoDialogInContext(getActivity(), DialogInfoType.CLEAR_APP_DATA);
    }

    /**
     * A null context, any type other than CLEAR_APP_DATA and a negative answer are all ignored.
     */
    protected void onDialogResult(DialogInfoType dialogInfoContext, boolean buttonPositive) {
        if (dialogInfoContext != null) {
            switch (dialogInfoContext) {
                case CLEAR_APP_DATA:
                    if (buttonPositive) {
                        EventBroadcaster.sendProgress(ProgressType.CLEARING_APP_DATA);
                        FleetServerRequests.clearAppData();
                    }
                    break;
            }
        }
    }

    /**
     * The anonymous task holds a reference to this fragment so its callbacks can reach
     * getActivity, which is what the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    protected void clearAppData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // getActivity is null if the fragment is detached when the task starts, and then
                // the service stop is skipped.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.stopService(new Intent(activity, EngineDataService_.class));
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                Thread.currentThread().setName("onClearAppDataRequestSend");
                try {
                    // Waits five seconds before wiping. If the thread is interrupted, the stack
                    // trace is printed and the wipe still goes ahead.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Clears, in this order, the SharedPrefs store, the app preferences, the sequence
                // counter and the COPILOT_KEY preference file, and then drops all driver sessions.
                SharedPrefs.instance.getPrefs().edit().clear().apply();

                AppPreferences.getInstance().clearAllPreferences();
                SequenceIdGenerator.resetSequence();

                FieldWarriorApplication.getAppContext().getSharedPreferences("COPILOT_KEY",
                        Context.MODE_PRIVATE).edit().clear().apply();

                DriverSessionHolder.INSTANCE.clearAllSessions();

                // The ORM context is terminated before the tables are dropped and initialised
                // again before createDatabase, so the database comes back with its schema but no
                // rows. One SchemaGenerator serves both steps.
                SugarContext.terminate();
                SchemaGenerator orm = new SchemaGenerator(FieldWarriorApplication.getAppContext());
                orm.deleteTables(new SugarDb(FieldWarriorApplication.getAppContext()).getDB());
                SugarContext.init(FieldWarriorApplication.getAppContext());
                orm.createDatabase(new SugarDb(FieldWarriorApplication.getAppContext()).getDB());
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // Runs on the main thread after the wipe. The activity is finished only if the
                // fragment is still attached.
                EventBroadcaster.hideProgress(ProgressType.CLEARING_APP_DATA);
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }.execute();
    }
}
