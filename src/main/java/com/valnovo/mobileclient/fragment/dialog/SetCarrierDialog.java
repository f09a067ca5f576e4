/*
 * Lets the user enter a custom carrier name and DOT number. On OK it stores a new Carrier in
 * CarrierHolder and posts CARRIER_CHANGED; on cancel it shows a toast saying the carrier was not
 * changed.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.model.Carrier;
import com.valnovo.mobileclient.session.CarrierHolder;
import com.valnovo.mobileclient.view.StandardInputText;

public final class SetCarrierDialog extends BaseDialog {
    private StandardInputText carrierNameInput;
    private StandardInputText dotNumberInput;

    public SetCarrierDialog() {
        contentLayoutId = R.layout.dialog_fragment_set_custom_carrier;
        titleResId = R.string.dialog_fragment_set_custom_carrier_label;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_SET_CARRIER;
    }

    @Override
    protected Bundle buildResult() {
        Carrier carrier = new Carrier(carrierNameInput.getText(), dotNumberInput.getText());
        CarrierHolder.setCarrier(carrier);

        EventBus.post("CARRIER_CHANGED");
        // No result bundle is returned, because the change is published through CarrierHolder and
        // the event instead.
        return null;
    }

    @Override
    protected Bundle getCancelResult() {
        ToastHelper.showToastForContextRes(getContext(), R.string.carrier_not_changed);

        return super.getCancelResult();
    }

    @Override
    public void bindViews(View parentView) {
        super.bindViews(parentView);
        carrierNameInput = (StandardInputText) parentView.findViewById(R.id.dialogFragmentSetCarrierName);
        dotNumberInput = (StandardInputText) parentView.findViewById(R.id.dialogFragmentSetDotNumber);
    }

    @Override
    public void setupContent() {
        attachInputListener(carrierNameInput);
        attachInputListener(dotNumberInput);
    }

    @Override
    protected boolean isInputValid() {
        // Until OK is requested the input counts as invalid. After that, both fields are validated
        // with &= rather than &&, so the second validate call runs even when the first one fails.
        if (!okRequested) return false;

        boolean valid = true;
        valid &= carrierNameInput.validate();
        valid &= dotNumberInput.validate();

        return valid;
    }
}
