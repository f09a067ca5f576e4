/*
 * Non-cancelable dialog in which the driver picks one of four duty statuses. bindViews finds the
 * four option views and four matching current-status markers, and readArguments takes the current
 * type from the session. setupContent then tints the options, wires their click handlers and
 * reveals the marker of the current type. A click stores the chosen type, broadcasts a duty-type
 * change request and dismisses, while cancel and background dismissal post a countdown-interrupted
 * event instead.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.util.EventBus;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ThemeResources;

/**
 * The Class DutyTypeSelectDialog.
 */
public final class DutyTypeSelectDialog extends BaseDialog {

    // dialog UI items

    /**
     * The off duty.
     */
    private TextView offDutyView;

    /**
     * The sleeper.
     */
    private TextView sleeperView;

    /**
     * The driving.
     */
    private TextView drivingView;

    /**
     * The on duty.
     */
    private TextView onDutyView;

    /**
     * The on duty current view.
     */
    private TextView onDutyCurrentView;

    /**
     * The driving current view.
     */
    private TextView drivingCurrentView;

    /**
     * The sleeper current view.
     */
    private TextView sleeperCurrentView;

    /**
     * The off duty current view.
     */
    private TextView offDutyCurrentView;

    // dialog arguments

    /**
     * The duty type.
     */
    private DutyType dutyType;

    /**
     * Instantiates a new duty type select dialog.
     */
    public DutyTypeSelectDialog() {
        titleResId = R.string.dialog_duty_type_title;
        contentLayoutId = R.layout.dialog_duty_type_select;
        cancelable = false;
        // Resource id 0 for the positive button, the same value ExemptRulesetPromptDialog uses to
        // leave out its cancel button.
        positiveButtonResId = 0;
        useCustomTitle = true;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_DUTY_TYPE_SELECT;
    }

    @Override
    public void bindViews(View layout) {
        offDutyView = layout.findViewById(R.id.offDuty);
        sleeperView = layout.findViewById(R.id.sleeper);
        drivingView = layout.findViewById(R.id.driving);
        onDutyView = layout.findViewById(R.id.onDuty);

        offDutyCurrentView = layout.findViewById(R.id.offDutyCurrent);
        sleeperCurrentView = layout.findViewById(R.id.sleeperCurrent);
        drivingCurrentView = layout.findViewById(R.id.drivingCurrent);
        onDutyCurrentView = layout.findViewById(R.id.onDutyCurrent);

        super.bindViews(layout);
    }

    /**
     * Applies one color to all four option icons; setupContent calls it with the theme's
     * icon_color attribute.
     */
    public void postScrollToOffset(final int color) {
        // tint the top compound drawable of each duty option
        tintDrawable(offDutyView, 1, color);
        tintDrawable(sleeperView, 1, color);
        tintDrawable(drivingView, 1, color);
        tintDrawable(onDutyView, 1, color);
    }

    private void tintDrawable(TextView textView, int drawableIndex, int color) {
        // Index 1 of getCompoundDrawables is the top drawable, and SRC_IN recolors the icon while
        // keeping its alpha shape.
        Drawable drawable = textView.getCompoundDrawables()[drawableIndex];
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void readArguments(Bundle args) {
        // The args bundle is not read: the value comes only from the session, and a dutyType
        // already set on this instance is kept.
        if (dutyType == null) {
            if (DriverSession2.getEffectiveDutyType() == null) {
                ToastHelper.showToastForContextRes(getContext(), R.string.duty_status_invalid);
                // Without an effective duty type in the session, a toast is shown, the dialog is
                // closed and dutyType stays null.
                closeDialog();
                return;
            } else {
                dutyType = DriverSession2.getEffectiveDutyType();
            }
        }
    }

    @Override
    public void setupContent() {
        postScrollToOffset(ThemeResources.getThemeColor(requireContext(), R.attr.icon_color));

        // Each option's handler maps to one DutyType: off duty, sleeper, driving and on duty, in
        // that order.
        offDutyView.setOnClickListener(this::findAlertDialogLayout);
        sleeperView.setOnClickListener(this::getScrollOverflow);
        drivingView.setOnClickListener(this::fixScrollHeight);
        onDutyView.setOnClickListener(this::fixContentHeight);
        // Only the marker of the current duty type is made visible; the other markers keep their
        // layout visibility.
        getViewForType(dutyType).setVisibility(View.VISIBLE);
    }

    private void findAlertDialogLayout(View view) {
        selectDutyType(DutyType.OFF_DUTY);
    }

    private void getScrollOverflow(View view) {
        selectDutyType(DutyType.SLEEPER);
    }

    private void fixScrollHeight(View view) {
        selectDutyType(DutyType.DRIVING);
    }

    private void fixContentHeight(View view) {
        selectDutyType(DutyType.ON_DUTY);
    }

    /**
     * Stores the choice, asks EventBroadcaster for the duty change, then dismisses the dialog.
     */
    private void selectDutyType(DutyType dutyType) {
        this.dutyType = dutyType;
        EventBroadcaster.requestDutyTypeChange(dutyType);
        dismiss();
    }

    /**
     * Maps a duty type to its current-status marker; any type outside the four cases yields null.
     */
    private View getViewForType(DutyType dutyType) {
        switch (dutyType) {
            case DRIVING:
                return drivingCurrentView;
            case ON_DUTY:
                return onDutyCurrentView;
            case SLEEPER:
                return sleeperCurrentView;
            case OFF_DUTY:
                return offDutyCurrentView;
            default:
                return null;
        }
    }

    @Override
    protected Bundle getCancelResult() {
        // Posts the countdown-interrupted event before building the default cancel result.
        EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
        return super.getCancelResult();
    }

    @Override
    protected void onBackgroundDismissed() {
        // Dismissal from the background posts the same interruption event as cancel but builds no
        // cancel result.
        EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
    }
}
