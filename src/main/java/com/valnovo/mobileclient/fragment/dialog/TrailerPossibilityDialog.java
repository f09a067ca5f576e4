/*
 * Non-cancelable prompt offering to hitch a trailer passed in under TRAILER_ARG. readArguments
 * reads the trailer, onSaveInstanceState writes it back under the same key, and the positive
 * result hitches it to the session's current driver.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.TrailerHitchHelper;

/**
 * Dialog asking whether to hitch the given trailer.
 */
public final class TrailerPossibilityDialog extends BaseDialog {

    /**
     * Trailer to hitch; set once from the arguments and kept across later readArguments calls.
     */
    private Trailer trailer;

    /**
     * Creates new dialog.
     */
    public TrailerPossibilityDialog() {
        titleResId = R.string.hitch_trailer;
        messageResId = R.string.hitch_trailer_possibility_message;
        cancelable = false;
    }

    // ## BaseDialog requirements

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_SELECT_TRAILER_POSSIBILITY;
    }

    @Override
    protected Bundle buildResult() {
        // Hitches for the session's current driver, not for a driver id from the arguments; the
        // null return means no result bundle is produced.
        TrailerHitchHelper.hitchTrailer(DriverSession2.getCurrentDriver(), trailer);
        return null;
    }

    @Override
    public void readArguments(Bundle options) {
        if (trailer == null && options != null) {
            trailer = (Trailer) options.getSerializable("TRAILER_ARG");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("TRAILER_ARG", trailer);
        super.onSaveInstanceState(outState);
    }
}
