/*
 * Non-cancelable prompt about exemption from the rule set, with an optional reason. readArguments
 * builds the message text and uses NOT_CANCELABLE to decide whether a cancel button appears, and
 * onSaveInstanceState writes the same keys back. On dismissal, if a driver id is present and that
 * driver's exit controller is at the SHOW_EXEMPT_DIALOG stage, logout continues from that stage.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;

/**
 * Fragment for exempt from ruleset dialog.
 */
public final class ExemptRulesetPromptDialog extends BaseDialog {

    /**
     * The driver id.
     */
    private long driverId = -1;

    /**
     * Reason of exemption from Rule Set.
     */
    private String reason;

    /**
     * Whether the dialog is shown without a cancel button.
     */
    private boolean notCancelable;

    public ExemptRulesetPromptDialog() {
        titleResId = R.string.exempt_ruleset_prompt_title;
        cancelable = false;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_EXEMPT_RULESET_PROMPT;
    }

    @Override
    public void readArguments(Bundle options) {
        if (options != null) {
            messageText = getString(R.string.exempt_ruleset_prompt_content);
            reason = options.getString("REASON");
            if (ClientUtils.isNotBlank(reason)) {
                // With reason "R" the message becomes the prompt text, a blank line, the reason
                // label, a newline and then R; a blank reason adds nothing.
                messageText += "\n\n" + getString(R.string.reason_of_exempt) + "\n";
                messageText += reason;
            }
            notCancelable = options.getBoolean("NOT_CANCELABLE", false);
            driverId = options.getLong("DRIVER_ID", -1);

            if (notCancelable) {
                // 0 removes the cancel button; otherwise the platform's Cancel string is used.
                negativeButtonResId = 0;
            } else {
                negativeButtonResId = android.R.string.cancel;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (driverId >= 0) {
            ExitController logoutController = DriverSession2.getExitController(driverId);
            if (logoutController != null && logoutController.isCurrentStage(ExitController.Stage.SHOW_EXEMPT_DIALOG)) {
                logoutController.logout(getContext(), ExitController.Stage.SHOW_EXEMPT_DIALOG);
            }
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("REASON", reason);
        outState.putLong("DRIVER_ID", driverId);
        outState.putBoolean("NOT_CANCELABLE", notCancelable);
        super.onSaveInstanceState(outState);
    }
}
