/*
 * Shows the app version with a status suffix on a LineProgressView, plus a click action that
 * matches the status. On attach it registers two local broadcast receivers and calls
 * loadVersionState. That method reads versionName from the package manager and uses
 * Update.getLastIncompleteUpdate() to pick one of three states: in progress, finished, or check
 * for updates. Progress broadcasts switch the view to the in-progress state and push the value. An
 * "APP_IS_UP_TO_DATE" broadcast switches it back to the check state. Each state replaces the click
 * listener set by the one before.
 */
package com.valnovo.mobileclient.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.domain.Update;
import com.valnovo.mobileclient.utils.UpdatesHelper;

public class VersionNumberView extends LineProgressView {
    private String versionName;
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the "PROGRESS" extra is treated as progress 0.
            double progress = intent.getDoubleExtra("PROGRESS", 0);
            showUpdateProgress(progress);
        }
    };
    private BroadcastReceiver updateUpToDateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCheckForUpdates();
        }
    };

    public VersionNumberView(Context context) {
        super(context);
    }

    public VersionNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VersionNumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * versionName must be loaded first because every state label is built from it.
     */
    private void loadVersionState() {
        try {
            if (getContext() != null) {
                PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                versionName = pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Update lastIncompleteUpdate = Update.getLastIncompleteUpdate();
        // An unfinished update that is no longer in progress is shown as finished; clicking it
        // calls checkPendingOtaUpdate.
        if (lastIncompleteUpdate != null) {
            if (lastIncompleteUpdate.isInProgress()) {
                showUpdateProgress(lastIncompleteUpdate.getProgress());
            } else {
                setDescription(versionName + " (" + loadString(R.string.update_finished) + ")");
                setOnClickListener(v -> {
                    openUpdateFinishedDialog(v);
                });
            }
        } else {
            showCheckForUpdates();
        }
    }

    private static void openUpdateFinishedDialog(View v) {
        UpdatesHelper.getInstance().checkPendingOtaUpdate();
    }

    /**
     * Runs on every progress broadcast and resets both the label and the listener each time. A
     * click aborts the OTA update.
     */
    private void showUpdateProgress(double progress) {
        setDescription(versionName + " (" + loadString(R.string.update_in_progress) + ")");
        setOnClickListener(v -> {
            onUpdateProgressClick(v);
        });
        setProgress(progress);
    }

    private static void onUpdateProgressClick(View v) {
        UpdatesHelper.getInstance().abortOtaUpdate();
    }

    private void showCheckForUpdates() {
        hideProgress2();
        // A click in this state posts "VERSION_NUMBER_OPTION_SELECTED" on EventBus.
        setDescription(versionName + " (" + loadString(R.string.check_for_updates) + ")");
        setOnClickListener(v -> {
            onCheckForUpdatesClick(v);
        });
    }

    private static void onCheckForUpdatesClick(View v) {
        EventBus.post("VERSION_NUMBER_OPTION_SELECTED");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both receivers are registered on the application context's LocalBroadcastManager before
        // the initial state is loaded.
        LocalBroadcastManager.getInstance(FieldWarriorApplication.getAppContext()).registerReceiver(progressReceiver, new IntentFilter("UPDATE_DOWNLOADING_PROGRESS"));
        LocalBroadcastManager.getInstance(FieldWarriorApplication.getAppContext()).registerReceiver(updateUpToDateReceiver, new IntentFilter("APP_IS_UP_TO_DATE"));
        loadVersionState();
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.unregisterReceiver(progressReceiver);
        EventBus.unregisterReceiver(updateUpToDateReceiver);
        super.onDetachedFromWindow();
    }
}
