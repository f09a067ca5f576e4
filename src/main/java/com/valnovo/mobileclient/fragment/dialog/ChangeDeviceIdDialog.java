/*
 * Lets the user enter a new device id, stores it lowercased in app preferences and returns it in
 * the result bundle under NEW_DEVICE_ID. The id starts from the stored preference and is replaced
 * by an INPUTED_DEVICE_ID_ARG value when one is present. A text listener keeps it in step with the
 * input field, so onSaveInstanceState saves what was last typed. Cancelling shows a toast saying
 * the id was not changed.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.StandardInputText;

/**
 * This dialog is used for changing the id of device.
 */
public final class ChangeDeviceIdDialog extends BaseDialog {

    private StandardInputText deviceIdInput;
    /**
     * Current text of the input; seeded from preferences in the constructor and overridden by
     * readArguments.
     */
    private String deviceId;

    /**
     * Creates new Change Device ID Dialog.
     */
    public ChangeDeviceIdDialog() {
        contentLayoutId = R.layout.dialog_fragment_change_device_id;
        titleResId = R.string.dialog_fragment_change_device_id_label;
        positiveButtonResId = R.string.dialog_fragment_change_device_id_positive_button;

        cancelable = false;
        deviceId = AppPreferences.getInstance().getDeviceId();
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_CHANGE_DEVICE_ID;
    }

    @Override
    protected Bundle buildResult() {
        // Because of the lowercasing, typed text AB12 is stored, shown in the toast and returned
        // as ab12.
        String deviceId = deviceIdInput.getText().toLowerCase();
        AppPreferences.getInstance().setDeviceId(deviceId);
        ToastHelper.showToastForContext(getContext(), getString(R.string.dialog_fragment_change_device_id_toast) + "\n" + deviceId);

        Bundle result = new Bundle();
        result.putString("NEW_DEVICE_ID", deviceId);
        return result;
    }

    @Override
    protected Bundle getCancelResult() {
        ToastHelper.showToastRes(getActivity(), R.string.device_id_notChanged);
        return super.getCancelResult();
    }

    @Override
    public void bindViews(View view) {
        deviceIdInput = (StandardInputText) view.findViewById(R.id.dialog_change_device_id_input);
        super.bindViews(view);
    }

    @Override
    public void readArguments(Bundle arguments) {
        if (arguments != null) {
            if (arguments.containsKey("INPUTED_DEVICE_ID_ARG")) {
                deviceId = arguments.getString("INPUTED_DEVICE_ID_ARG");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("INPUTED_DEVICE_ID_ARG", deviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setupContent() {
        deviceIdInput.setText(deviceId);
        deviceIdInput.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(String text) {
                // Each edit updates the value to be saved and re-runs validation so the field's
                // error display follows the text; the returned flag is ignored here.
                deviceId = text;
                isInputValid();
            }
        });

        deviceIdInput.setOnEditorActionListener((textView, actionId, event) -> onEditorAction(textView, actionId, event));
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The keyboard's Go action acts like the positive button; other actions return false so
        // the input handles them normally.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            onPositiveClicked();
            return true;
        }
        return false;
    }

    @Override
    protected boolean isInputValid() {
        // Until okRequested is set, the field is not validated or marked, and the input counts as
        // invalid.
        if (!okRequested) {
            return false;
        }

        boolean valid = true;

        valid &= deviceIdInput.validate();

        return valid;
    }
}
