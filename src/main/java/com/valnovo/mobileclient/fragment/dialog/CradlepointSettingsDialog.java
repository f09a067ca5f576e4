/*
 * Edits the Cradlepoint password, output IP, output port and show-all-access-points flag held in
 * app preferences. setupContent loads the stored values into the views and attaches input
 * listeners, and buildResult writes all four back. Validation checks the IP field through its own
 * rules and the port field against a digits-only pattern.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.StandardCompound;
import com.valnovo.mobileclient.view.StandardInputText;

import java.util.regex.Pattern;

/**
 * Dialog for Cradlepoint settings.
 */
public final class CradlepointSettingsDialog extends BaseDialog {

    private StandardInputText passwordInput;

    private StandardInputText ipInput;

    private StandardInputText portInput;

    private StandardCompound showAllAccessPoints;

    /**
     * Matches one to five digits; since matches() requires the whole text to fit, 8080 passes
     * while 123456 or 80a fails.
     */
    private Pattern portPattern = Pattern.compile("(?:\\d{1,5})");

    /**
     * Creates new Cradlepoint Settings Dialog.
     */
    public CradlepointSettingsDialog() {
        contentLayoutId = R.layout.dialog_fragment_cradlepoint_settings;
        titleResId = R.string.cradlepoint_settings;
        negativeButtonResId = 0;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_CRADLEPOINT_SETTINGS;
    }

    @Override
    protected Bundle buildResult() {
        AppPreferences.getInstance().setCradlepointPass(passwordInput.getText());
        AppPreferences.getInstance().setCradlepointOutputIp(ipInput.getText());
        // The port pattern accepts at most five digits, so any text it allows parses within int
        // range.
        AppPreferences.getInstance().setCradlepointOutputPort(Integer.parseInt(portInput.getText()));
        AppPreferences.getInstance().setCradlepointShowingAp(showAllAccessPoints.isChecked());
        return null;
    }

    @Override
    public void bindViews(View v) {
        passwordInput = (StandardInputText) v.findViewById(R.id.password_edit_text);
        ipInput = (StandardInputText) v.findViewById(R.id.ip_edit_text);
        portInput = (StandardInputText) v.findViewById(R.id.port_edit_text);
        showAllAccessPoints = (StandardCompound) v.findViewById(R.id.show_all_accesspoints);
        super.bindViews(v);
    }

    @Override
    public void setupContent() {
        passwordInput.setText(AppPreferences.getInstance().getCradlepointPass());
        ipInput.setText(AppPreferences.getInstance().getCradlepointOutputIp());
        // The stored int port is turned into text for the input by concatenating it with an empty
        // string.
        portInput.setText(AppPreferences.getInstance().getCradlepointOutputPort() + "");
        showAllAccessPoints.setChecked(AppPreferences.getInstance().isCradlepointShowingAp());
        attachInputListener(passwordInput);
        attachInputListener(ipInput);
        attachInputListener(portInput);
    }

    @Override
    protected boolean isInputValid() {
        // Until okRequested is set, the fields are not checked and the input counts as invalid.
        if (!okRequested) {
            return false;
        }

        boolean valid = true;

        valid &= ipInput.validate();

        // A blank port and a badly formatted port get different errors, and a valid port has its
        // error cleared.
        if (ClientUtils.isBlank(portInput.getText())) {
            portInput.setError(R.string.field_cannot_be_empty);
            valid = false;
        } else if (!portPattern.matcher(portInput.getText()).matches()) {
            portInput.setError(portInput.getContext().getString(R.string.wrong_format));
            valid = false;
        } else {
            portInput.clearError();
        }

        return valid;
    }
}
