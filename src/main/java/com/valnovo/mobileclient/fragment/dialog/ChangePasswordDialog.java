/*
 * Changes a driver's password after checking the typed current password against the driver's
 * stored salted hash. readArguments picks the driver from DRIVER_ID_ARG and falls back to the
 * current session driver. It also sets cancelability from NOT_CANCELABLE_ARG and builds the title
 * from the driver's name. Validation requires both new-password fields to pass their own checks
 * and to match, and the current password to be correct. buildResult sends the change through
 * FleetServerRequests, and cancelling shows a toast that the password was not changed.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.utils.TripleDesCipher;
import com.valnovo.mobileclient.view.StandardInputText;
import com.brisazo.util.ToastHelper;

/**
 * This dialog provides interface for changing password for one certain driver.
 */
public final class ChangePasswordDialog extends BaseDialog {

    private StandardInputText currentPasswordInput;

    private StandardInputText newPasswordInput;

    private StandardInputText confirmPasswordInput;

    private Driver driver;

    /**
     * Creates new Change Password Dialog.
     */
    public ChangePasswordDialog() {
        cancelable = false;
        contentLayoutId = R.layout.dialog_fragment_change_password;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_CHANGE_PASSWORD;
    }

    @Override
    public void readArguments(Bundle arguments) {
        if (arguments != null) {

            if (driver == null && arguments.containsKey("DRIVER_ID_ARG")) {
                driver = DriverSession2.getDriverByLegacyId(arguments.getLong("DRIVER_ID_ARG"));
            }

            // NOT_CANCELABLE_ARG is inverted into cancelable; with no arguments at all the dialog
            // is cancelable.
            cancelable = !arguments.getBoolean("NOT_CANCELABLE_ARG", false);
        } else {
            cancelable = true;
        }

        if (driver == null) {
            driver = DriverSession2.getCurrentDriver();
        }

        // A non-cancelable dialog gets no negative button resource.
        if (!cancelable) {
            negativeButtonResId = 0;
        }

        if (driver != null) {
            // Without a driver the title is left unchanged.
            titleText = getString(R.string.change_password_for_user, driver.getFullName());
        }
    }

    @Override
    public void setupContent() {
        attachInputListener(newPasswordInput);
        attachInputListener(confirmPasswordInput);
    }

    @Override
    protected Bundle buildResult() {
        // Sends the typed current and new password together with the driver; no result bundle is
        // returned.
        FleetServerRequests.changePassword(currentPasswordInput.getText(), newPasswordInput.getText(), driver);
        return null;
    }

    @Override
    protected Bundle getCancelResult() {
        ToastHelper.showToastRes(getActivity(), R.string.password_not_changed);
        return super.getCancelResult();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A missing driver is saved as id 0, and cancelability is saved inverted to match how
        // readArguments reads NOT_CANCELABLE_ARG.
        outState.putLong("DRIVER_ID_ARG", driver != null ? driver.getId() : 0);
        outState.putSerializable("NOT_CANCELABLE_ARG", !cancelable);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void bindViews(View v) {
        currentPasswordInput = (StandardInputText) v.findViewById(R.id.dialogFragmentCurrentPassword);
        newPasswordInput = (StandardInputText) v.findViewById(R.id.dialogFragmentNewPassword);
        confirmPasswordInput = (StandardInputText) v.findViewById(R.id.dialogFragmentConfirmNewPassword);
        super.bindViews(v);
    }

    @Override
    protected boolean isInputValid() {
        if (!okRequested) {
            return false;
        }

        // The typed current password is hashed with the driver's salt and compared to the stored
        // hash. With no driver, the current password counts as incorrect.
        boolean currentPasswordIsCorrect = driver != null && TripleDesCipher.sha256Base64(currentPasswordInput.getText(), driver.getSalt()).equals(driver.getPassword());

        boolean valid = true;
        valid &= newPasswordInput.validate();
        valid &= confirmPasswordInput.validate();

        // The mismatch check is skipped when the confirm field already shows an error from its own
        // validation, so that error is not replaced.
        if (!confirmPasswordInput.isError() && !newPasswordInput.getText().equals(confirmPasswordInput.getText())) {
            confirmPasswordInput.setError(R.string.change_password_new_passwrod_not_match);
            valid = false;
        }
        // The current-password error is set or cleared on every validation, so correcting the
        // password removes the message.
        if (!currentPasswordIsCorrect) {
            currentPasswordInput.setError(R.string.change_password_old_password_no_valid);
            valid = false;
        } else {
            currentPasswordInput.clearError();
        }

        return valid;
    }
}
