/*
 * Lets the current driver switch the ascBackdating flag on through the start option or off through
 * the end option. Each handler saves the driver and posts ASC_BACKDATING_CHANGED only when the
 * value actually changes. Both handlers dismiss the dialog in every case, including when there is
 * no current driver.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.view.View;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.session.DriverSession2;

public final class BackdatingDialog extends BaseDialog {

    private View startOption, endOption;

    public BackdatingDialog() {
        titleResId = R.string.asc_backdating_dialog_title;
        contentLayoutId = R.layout.dialog_fragment_asc_backdating;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_BACKDATING_DIALOG;
    }

    @Override
    public void bindViews(View dialogView) {
        // Here super.bindViews runs before the option lookups, unlike the other dialogs here.
        super.bindViews(dialogView);
        startOption = dialogView.findViewById(R.id.asc_backdating_option_start);
        endOption = dialogView.findViewById(R.id.asc_backdating_option_end);
    }

    @Override
    public void setupContent() {
        startOption.setOnClickListener(this::fixScrollHeight);
        endOption.setOnClickListener(this::fixContentHeight);

    }

    private void fixScrollHeight(View view) {
        final Driver driver = DriverSession2.getCurrentDriver();

        if (driver != null) {
            // The save and the event happen only on a real change, so choosing the current setting
            // posts nothing.
            if (!driver.ascBackdating) {
                driver.ascBackdating = true;
                driver.saveThatDriver();

                EventBus.post("ASC_BACKDATING_CHANGED");
            }
        }

        // The dialog is dismissed whether or not a driver was found or changed.
        dismiss();
    }

    private void fixContentHeight(View view) {
        final Driver driver = DriverSession2.getCurrentDriver();

        if (driver != null) {
            // The mirror of the start option: only a true flag is cleared, saved and announced.
            if (driver.ascBackdating) {
                driver.ascBackdating = false;
                driver.saveThatDriver();

                EventBus.post("ASC_BACKDATING_CHANGED");
            }
        }

        dismiss();
    }
}
