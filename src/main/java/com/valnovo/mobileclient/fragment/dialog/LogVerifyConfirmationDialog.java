/*
 * Asks the driver to agree before logs are verified or certified. readArguments picks the title
 * from the ELD flag and reads the message resource and the event. onSaveInstanceState writes back
 * the same keys so the dialog survives recreation. buildResult returns only the event, the
 * show-all flag and the start time.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.utils.ClientUtils;

public final class LogVerifyConfirmationDialog extends BaseDialog {

    private long startTime;
    private boolean showAll;
    private boolean isEld;
    private ELEventFinal event;

    public LogVerifyConfirmationDialog() {
        positiveButtonResId = R.string.agree;
        negativeButtonResId = R.string.not_ready;
        cancelable = false;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_MANAGE_LOGS_VERIFY_CONFIRMATION;
    }

    @Override
    public void readArguments(Bundle args) {
        if (args != null) {
            // -1 marks a missing start time.
            startTime = args.getLong("START", -1);
            isEld = args.getBoolean("ELD", false);
            showAll = args.getBoolean("ALL", false);

            // Bundle.getInt returns 0 when the key is absent.
            messageResId = args.getInt("DIALOG_MESSAGE");
            event = (ELEventFinal) args.getSerializable("EVENT");

            // set dialog title
            if (isEld) {
                titleResId = R.string.confirm_verify_log_certification_title;
            } else {
                titleResId = R.string.confirm_verify_log_verification_title;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saved) {
        saved.putSerializable("EVENT", event);
        saved.putInt("DIALOG_MESSAGE", messageResId);
        saved.putBoolean("ALL", showAll);
        saved.putBoolean("ELD", isEld);
        saved.putLong("START", startTime);

        super.onSaveInstanceState(saved);
    }

    @Override
    protected Bundle buildResult() {
        // The ELD flag and message are not part of the result.
        return ClientUtils.toBundle(
                "EVENT", event,
                "ALL", showAll,
                "START", startTime
        );
    }

}
