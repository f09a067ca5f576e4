/*
 * A fixed informational dialog with a title and layout about malfunctions, with no arguments or
 * result of its own.
 */
package com.valnovo.mobileclient.fragment.dialog;

import com.brisazo.fieldwarrior.R;

public final class MalfunctionInfoDialog extends BaseDialog {

    public MalfunctionInfoDialog() {
        titleResId = R.string.info_malfunctions;
        contentLayoutId = R.layout.dialog_fragment_malfunction_info;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_MALFUNCTION_INFO;
    }

}
