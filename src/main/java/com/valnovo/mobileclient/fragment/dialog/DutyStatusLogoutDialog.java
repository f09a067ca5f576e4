/*
 * Shown at logout so the driver can stay in the current status, or switch to off or on duty with
 * optional customer and ELD subtypes. The constructor clears both logout progress indicators and
 * loads the remembered choice from preferences. setupContent builds the status group, and its
 * listener fills the two subtype groups and records the selection fields. When confirmed,
 * buildResult either logs out directly through the driver's ExitController if nothing would
 * change, or shows progress and starts a ChangeDutyStatusTask flagged as a logout. Every lookup
 * goes through driverSideId.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.HosSubtype;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.task.ChangeDutyStatusTask;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.view.StandardRadioButtons;

import java.util.ArrayList;
import java.util.List;

public final class DutyStatusLogoutDialog extends BaseDialog {

    /**
     * Remains null until off or on duty is picked, and is not reset when stay is picked.
     */
    private DutyType dutyType;
    /**
     * These lists back the subtype groups. The subtype listeners index into them, offset by one.
     */
    private List<HosSubtype> clientSubtypes;
    private List<HosSubtype> eldSubtypes;

    /**
     * These are indices into the status group: 0 stays in the current status, 1 is off duty, 2 is
     * on duty. -1 means nothing is preselected.
     */
    private int selectedDutyStatus;
    /**
     * Zero stands for the default entry at the top of each subtype group.
     */
    private int selectedSubtypeId;
    private int selectedSubtypeIdELD;

    public StandardRadioButtons dutyStatusRadioButtons;
    public StandardRadioButtons eldSubStatusRadioButtons;
    public StandardRadioButtons customerSubStatusRadioButtons;
    public View eldSeparator;
    public View customerSeparator;

    /**
     * The legacy local id used to resolve the driver, the HOS engine and the exit controller.
     */
    private long driverSideId;

    public DutyStatusLogoutDialog() {
        EventBroadcaster.hideProgress(ProgressType.SESSION_LOGOUT);
        EventBroadcaster.hideProgress(ProgressType.SESSION_LOGOUT_OFFLINE);

        contentLayoutId = R.layout.dialog_fragment_logout_duty_status_change;

        titleResId = R.string.change_duty_status;
        cancelable = false;

        negativeButtonResId = 0;

        // When nothing is stored, the default of 1 preselects off duty. A stored -1 leaves the
        // group unchecked unless readArguments overrides it.
        selectedDutyStatus = SharedPrefs.getPrefs().getInt("DEFAULT_DUTY_STATUS_AFTER_LOGOUT_PREF", 1);
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_LOGOUT_DUTY_STATUS_CHANGE;
    }

    @Override
    public void readArguments(Bundle args) {
        if (args != null) {
            // Falls back to the current value when the key is absent. onSaveInstanceState writes
            // the same key.
            driverSideId = args.getLong("DRIVER_LOCAL_SIDE_ID", driverSideId);

            // set duty-off for eld exempt drivers
            Driver current = DriverSession2.getDriverByLegacyId(driverSideId);
            // This only fires for a stored preference of -1, because the constructor's default is
            // already 1.
            if (current != null && current.isExempt() && selectedDutyStatus == -1) {
                selectedDutyStatus = 1; // duty off
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saved) {
        saved.putLong("DRIVER_LOCAL_SIDE_ID", driverSideId);
        super.onSaveInstanceState(saved);
    }

    @Override
    public void bindViews(View container) {
        dutyStatusRadioButtons = container.findViewById(R.id.duty_status_radio_buttons);
        eldSeparator = container.findViewById(R.id.separator_eld);
        customerSeparator = container.findViewById(R.id.separator_customer);
        eldSubStatusRadioButtons = container.findViewById(R.id.select_eld_sub_status_view);
        customerSubStatusRadioButtons = container.findViewById(R.id.select_customer_sub_status_view);

        super.bindViews(container);
    }

    @Override
    protected Bundle buildResult() {
        // Stay counts as current. A new off or on choice also counts when its duty type and both
        // subtype ids equal the last log. For example, a last log of OFF_DUTY with ids 0/0,
        // against off duty with both default entries and no preselected default subtype, logs out
        // without writing a new status.
        boolean isCurrent = (selectedDutyStatus == 0);
        HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(DriverSession2.getDriverByLegacyId(driverSideId));
        // With no engine, only the stay index decides.
        if (engine != null) {
            ELEventFinal lastEvent = engine.getLastLog();
            if (lastEvent != null &&
                    dutyType == lastEvent.getDutyType() &&
                    selectedSubtypeId == lastEvent.getSubtypeId() &&
                    selectedSubtypeIdELD == lastEvent.getSubtypeIdELD()) {
                isCurrent = true;
            }
        }


        if (isCurrent) {
            // The current-status path skips the duty change task and drives the exit controller's
            // stages directly in this order.
            getExitController().formatElapsed();
            getExitController().logout(getActivity(), ExitController.Stage.CHANGE_DUTY_STATUS_RESPONSE);
            getExitController().logout(getActivity(), ExitController.Stage.CHANGE_DUTY_STATUS);
        } else {
            // The constructor hides both progress types, so a recreated dialog clears whichever
            // one was shown here.
            if(FragmentHostActivity.keepAlive) {
                EventBroadcaster.sendProgress(ProgressType.SESSION_LOGOUT);
            } else {
                EventBroadcaster.sendProgress(ProgressType.SESSION_LOGOUT_OFFLINE);
            }

            startLogoutTask();
        }

        // The logout side effects above run before the base result is built.
        return super.buildResult();
    }

    private ExitController getExitController() {
        return DriverSession2.getExitController(driverSideId);
    }

    private void startLogoutTask() {
        Driver driver = DriverSession2.getDriverByLegacyId(driverSideId);
        // If the id no longer resolves to a driver, no task starts.
        if (driver == null) return;

        // Sends the chosen duty type and both subtype ids, marked as a manual change and a logout.
        new ChangeDutyStatusTask()
                .setManualChange(true)
                .setDutyType(dutyType)
                .setDriver(driver)
                .setSubtypeId(selectedSubtypeId)
                .setSubtypeIdEld(selectedSubtypeIdELD)
                .setLogout(true)
                .start();
    }

    @Override
    public void setupContent() {
        // This needs bindViews to have run first. The item order fixes the 0, 1, 2 indices stored
        // in selectedDutyStatus and the preference.
        final Context context = dutyStatusRadioButtons.getContext();
        final String[] items = new String[] {
                context.getString(R.string.stay_in_current_status),
                context.getString(R.string.off_duty),
                context.getString(R.string.on_duty)
        };

        dutyStatusRadioButtons.buildGroupFromArray(items);
        dutyStatusRadioButtons.setOnCheckedChangeListener((index, option) -> onDutyStatusChanged(index, option));

        // setBackgroundErrorOnUiThread checks that child and so fires the listener, which fills the
        // subtype lists for the restored choice.
        if (selectedDutyStatus >= 0) {
            dutyStatusRadioButtons.setBackgroundErrorOnUiThread(selectedDutyStatus);
        }
    }

    /**
     * Stores the index first, because updateSubStatuses branches on it.
     */
    private void onDutyStatusChanged(int index, Option option) {
        this.selectedDutyStatus = index;
        updateSubStatuses(dutyStatusRadioButtons.getContext());
    }

    /**
     * Stay hides both subtype groups. Off or on rebuilds each group from the driver's subtypes for
     * that duty type, with a default entry in front, and hides a group whose list is empty.
     */
    private void updateSubStatuses(Context context) {
        Driver driver = DriverSession2.getDriverByLegacyId(driverSideId);
        if (driver == null) return;

        // 0 = stay in current
        // 1 = off duty
        // 2 = on duty ...
        if (selectedDutyStatus == 0) {
            eldSeparator.setVisibility(View.GONE);
            customerSeparator.setVisibility(View.GONE);

            eldSubStatusRadioButtons.setVisibility(View.GONE);
            customerSubStatusRadioButtons.setVisibility(View.GONE);
        } else {
            dutyType = selectedDutyStatus == 1 ? DutyType.OFF_DUTY : DutyType.ON_DUTY;

            final String defaultText = context.getString(R.string.default_text);
            // This holds the row to preselect. Row 0 is the default entry, so subtype k sits at
            // row k+1.
            int position = 0;

            clientSubtypes = driver.getHosSubTypesClient(dutyType);
            eldSubtypes = driver.getHosSubTypesELD(dutyType);

            if (ClientUtils.isNotEmpty(clientSubtypes)) {
                customerSeparator.setVisibility(View.VISIBLE);
                customerSubStatusRadioButtons.setVisibility(View.VISIBLE);

                List<String> subtypes = new ArrayList<>();
                subtypes.add(defaultText);
                position = 0;
                for (HosSubtype subtype : clientSubtypes) {
                    subtypes.add(subtype.getDescription());
                    // For example, with subtypes hosId 5 and 7 and a default subtype id of 7, the
                    // rows are default, 5, 7, so position becomes 2 and selectedSubtypeId becomes
                    // 7. With no match, position stays 0 and the id keeps its earlier value.
                    if (subtype.getHosId() == dutyType.getDefaultSubtypeId()) {
                        position = subtypes.size()-1;
                        selectedSubtypeId = subtype.getHosId();
                    }
                }

                customerSubStatusRadioButtons.buildGroupFromList(subtypes);
                customerSubStatusRadioButtons.setBackgroundErrorOnUiThread(position);
                // The id for the preselected row is already set by the loop above.
                customerSubStatusRadioButtons.setOnCheckedChangeListener((index, option) -> onCustomerSubtypeChanged(index, option));
            } else {
                customerSeparator.setVisibility(View.GONE);
                customerSubStatusRadioButtons.setVisibility(View.GONE);
            }

            if (ClientUtils.isNotEmpty(eldSubtypes)) {
                eldSeparator.setVisibility(View.VISIBLE);
                eldSubStatusRadioButtons.setVisibility(View.VISIBLE);

                List<String> subtypes = new ArrayList<>();
                subtypes.add(defaultText);
                position = 0;

                for (HosSubtype subtype : eldSubtypes) {
                    subtypes.add(subtype.getDescription());
                    // Same default matching as the customer group, but it writes the ELD subtype
                    // id.
                    if (subtype.getHosId() == dutyType.getDefaultSubtypeId()) {
                        position = subtypes.size() - 1;
                        selectedSubtypeIdELD = subtype.getHosId();
                    }
                }

                eldSubStatusRadioButtons.buildGroupFromList(subtypes);
                eldSubStatusRadioButtons.setBackgroundErrorOnUiThread(position);
                eldSubStatusRadioButtons.setOnCheckedChangeListener((index, option) -> onEldSubtypeChanged(index, option));
            } else {
                eldSeparator.setVisibility(View.GONE);
                eldSubStatusRadioButtons.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Row 0 maps to the default id 0. Other rows shift down by one, so row 2 reads clientSubtypes
     * index 1.
     */
    private void onCustomerSubtypeChanged(int index, Option option) {
        if (index == 0) {
            selectedSubtypeId = 0;
        } else {
            selectedSubtypeId = clientSubtypes.get(index - 1).getHosId();
        }
    }

    /**
     * Uses the same row-to-index shift as the customer listener, applied to the ELD list.
     */
    private void onEldSubtypeChanged(int index, Option option) {
        if (index == 0) {
            selectedSubtypeIdELD = 0;
        } else {
            selectedSubtypeIdELD = eldSubtypes.get(index - 1).getHosId();
        }
    }
}
