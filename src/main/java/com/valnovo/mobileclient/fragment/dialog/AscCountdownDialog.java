/*
 * Keeps a non-cancelable prompt on screen while an automatic duty status change counts down. Three
 * local broadcasts drive it once onContextReady registers them: the running one refreshes the
 * message and end time, and the interrupted and elapsed ones close the dialog. The positive button
 * puts the countdown on hold and requests the change to the stored duty type. The neutral one puts
 * it on hold and opens duty type selection, and cancelling or dismissing from the background posts
 * an interruption. End time, message and duty type survive recreation through onSaveInstanceState
 * and readArguments.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;

/**
 * Shows the countdown before the duty status is changed automatically.
 */
public final class AscCountdownDialog extends BaseDialog {

    private BroadcastReceiver runningReceiver;
    private BroadcastReceiver interruptedReceiver;
    private BroadcastReceiver elapsedReceiver;

    /**
     * Epoch milliseconds at which the countdown ends; readArguments treats 0 as not yet set.
     */
    private long endTime;
    /**
     * Duty type the positive button asks for; readArguments fills it only while it is still null.
     */
    private DutyType dutyType;

    /**
     * Creates new ASC Countdown Dialog.
     */
    public AscCountdownDialog() {
        titleResId = R.string.auto_change_status;

        cancelable = false;
        neutralButtonResId = R.string.asc_countdown_select_duty_status;
        negativeButtonResId = R.string.dialog_fragment_on_set_duty_status_manually_negative_button;
        positiveButtonResId = R.string.change_duty_status;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_ASC_COUNTDOWN;
    }

    @Override
    public void setupContent() {
        // An end time already in the past closes the dialog instead of showing the message, and an
        // end time still at 0 counts as past.
        if (endTime < System.currentTimeMillis()) {
            closeDialog();
        } else {
            if (dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).setMessage(messageText);
            }
        }
    }

    @Override
    protected void onContextReady(Context context) {
        runningReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messageText = intent.getStringExtra("MESSAGE");
                // A broadcast without an end time defaults to Long.MAX_VALUE, so setupContent
                // keeps the dialog open rather than closing it.
                endTime = intent.getLongExtra("TIME_OF_END", Long.MAX_VALUE);
                setupContent();
            }
        };

        interruptedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After closing, onDialogClosed runs so the three receiver fields are released.
                closeDialog();
                onDialogClosed();
            }
        };

        elapsedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closeDialog();
                onDialogClosed();
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(runningReceiver, new IntentFilter("com.valnovo.mobileclient.ASC_COUNTDOWN_RUNNING"));
        LocalBroadcastManager.getInstance(context).registerReceiver(interruptedReceiver, new IntentFilter("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(elapsedReceiver, new IntentFilter("com.valnovo.mobileclient.ASC_COUNTDOWN_ELAPSED"));
    }

    @Override
    protected void onDialogClosed() {
        EventBus.unregisterReceiver(runningReceiver);
        EventBus.unregisterReceiver(interruptedReceiver);
        EventBus.unregisterReceiver(elapsedReceiver);

        runningReceiver = null;
        interruptedReceiver = null;
        elapsedReceiver = null;
    }

    @Override
    protected Bundle buildResult() {
        // The countdown is put on hold before the duty type change is requested, and no result
        // bundle is returned.
        EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_ON_HOLD");
        EventBroadcaster.requestDutyTypeChange(dutyType);
        return null;
    }

    @Override
    protected void onNeutral() {
        EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_ON_HOLD");
        DialogManager.showDialog(getActivity(), DialogType.DIALOG_DUTY_TYPE_SELECT);
    }

    @Override
    protected Bundle getCancelResult() {
        EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
        return super.getCancelResult();
    }

    @Override
    protected void onBackgroundDismissed() {
        EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
    }

    @Override
    public void readArguments(Bundle arguments) {
        if (arguments != null) {
            // Each value is taken from the bundle only while still unset, so values already
            // delivered by a running broadcast are not overwritten by older arguments.
            if (endTime == 0) {
                endTime = arguments.getLong("TIME_TO_END");
            }

            if (ClientUtils.isBlank(messageText)) {
                messageText = arguments.getString("MESSAGE");
            }

            if (dutyType == null) {
                dutyType = (DutyType) arguments.getSerializable("DUTY_TYPE");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys readArguments reads, so a recreated dialog gets back its end
        // time, message and duty type.
        outState.putLong("TIME_TO_END", endTime);
        outState.putString("MESSAGE", messageText);
        outState.putSerializable("DUTY_TYPE", dutyType);
        super.onSaveInstanceState(outState);
    }
}
