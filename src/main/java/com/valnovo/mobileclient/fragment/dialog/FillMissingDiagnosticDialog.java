/*
 * Presents a non-cancelable dialog in which a driver completes the missing fields of a logged
 * event and saves the result. readArguments resolves shared state: the target event (passed in or
 * looked up by transfer id), its current active version, the missing-diagnostic event, primEvent
 * (the copy that collects edits) and the driver's cars. It may also record a diagnostic and close
 * at once. setupContent then binds the header fields and, through bindFieldsForEventType, the
 * fields for the event type, locking values the active target already has and wiring listeners
 * that write user input into primEvent. buildResult hands target, active target and primEvent to
 * the save routine, and a local broadcast receiver feeds the create-vehicle dialog's result back
 * into the vehicle list.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.logs.AbstractEventDM;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.StandardAbstract;
import com.valnovo.mobileclient.view.StandardCalendarView;
import com.valnovo.mobileclient.view.StandardDropDown;
import com.valnovo.mobileclient.view.StandardInputText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Relies on BaseDialog for the okRequested flag, closeDialog and the base bindViews and
 * buildResult steps it calls at the end of its own overrides.
 */
public class FillMissingDiagnosticDialog extends BaseDialog {

    private StandardInputText sequenceIdInput;
    private StandardDropDown eventTypeDropDown;
    private StandardDropDown eventCodeDropDown;
    private StandardCalendarView timestampView;
    private StandardInputText annotationInput;
    private StandardAbstract localIdView;
    private StandardAbstract driverView;
    private StandardAbstract locationView;
    private StandardDropDown malfunctionDropDown;
    private StandardDropDown diagnosticDropDown;
    private StandardInputText checksumInput;
    private StandardInputText lastValidCoordinateInput;
    private StandardDropDown dmCodeDropDown;
    private StandardInputText vehicleMilesInput;
    private StandardInputText engineHoursInput;
    private StandardDropDown stateDropDown;
    private StandardInputText cityInput;
    private StandardInputText timeZoneInput;
    private StandardInputText recordStatusInput;
    private StandardInputText originInput;
    private StandardInputText latitudeInput;
    private StandardInputText longitudeInput;
    private StandardInputText driverIdInput;
    private StandardInputText motorCarrierInput;
    private StandardDropDown vehicleDropDown;
    /**
     * When true, buildResult replaces primEvent's location with the current GPS location before
     * saving; it starts false.
     */
    private boolean useCurrentLocation;

    /**
     * Cars of the current driver, loaded in readArguments while the list is empty; the vehicle
     * dropdown is built from it and the create-vehicle receiver appends to it.
     */
    private List<Car> cars;

    /**
     * Event whose missing data is being filled; it comes from the arguments or is looked up by
     * transferId, and several bind methods check its values to decide whether a field may be
     * edited.
     */
    private ELEventFinal targetEvent;
    /**
     * Current active version of targetEvent from findCurrentActiveTarget; its values fill and lock
     * the shown fields and seed primEvent. It is not put into the saved state and is recomputed
     * from targetEvent while null.
     */
    private ELEventFinal activeTargetEvent;
    /**
     * Event that gathers the driver's input; every field listener writes here, and buildResult
     * saves it together with the target and active target.
     */
    private ELEventFinal primEvent;
    /**
     * Diagnostic event from the arguments; it supplies the server miles and engine hours offered
     * by the fill buttons and decides whether submitDiagnosticEvent records anything.
     */
    private ELEventFinal missingDiagnosticEvent;

    /**
     * Zero means unset: onSaveInstanceState writes it only when non-zero, and readArguments reads
     * it only when no target event was passed.
     */
    private long transferId;

    /**
     * Fill-from-server buttons are inflated once and kept, so rebinding fields after an event-type
     * change reuses them instead of adding a second button to the row.
     */
    private Button vehicleMilesFillButton;
    private Button engineHoursFillButton;

    /**
     * Receiver for create-vehicle results, created in onContextReady and released in
     * onDialogClosed.
     */
    private BroadcastReceiver vehicleDialogReceiver;

    /**
     * Used with matches(), so the whole text must be one digit from 0 to 6: "4" passes, "7" and
     * "12" fail.
     */
    private final Pattern distancePattern = Pattern.compile("[0-6]");
    /**
     * Accepts exactly 4 to 9, 10 or 11 with no leading zero: "5" and "11" pass, "3", "04" and "12"
     * fail.
     */
    private final Pattern timeZonePattern = Pattern.compile("^(1[0-1]|[4-9])$");

    /**
     * Sets the base dialog's title, content layout and save button text, and marks the dialog
     * non-cancelable and retained.
     */
    public FillMissingDiagnosticDialog() {
        titleResId = R.string.log_review;
        contentLayoutId = R.layout.dialog_fill_missing_diagnostic;
        positiveButtonResId = R.string.save;
        cancelable = false;
        retainInstance = true;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_FILL_MISSINGS_DIAGNOSTIC;
    }

    /**
     * Assigns every widget field before the base implementation runs; latitudeInput and
     * longitudeInput are only ever hidden and filled in resetFieldsFromActive.
     */
    @Override
    public void bindViews(final View fragmentView) {
        locationView = fragmentView.findViewById(R.id.missing_location);
        localIdView = fragmentView.findViewById(R.id.missing_localid);
        driverView = fragmentView.findViewById(R.id.missing_driver);
        driverIdInput = fragmentView.findViewById(R.id.missing_driver_id);
        vehicleDropDown = fragmentView.findViewById(R.id.missing_vehicle_name);
        motorCarrierInput = fragmentView.findViewById(R.id.missing_motor_carrier);
        sequenceIdInput = fragmentView.findViewById(R.id.missing_sequence_id);
        eventTypeDropDown = fragmentView.findViewById(R.id.missing_event_type);
        eventCodeDropDown = fragmentView.findViewById(R.id.missing_event_code);
        timestampView = fragmentView.findViewById(R.id.missing_timestamp);
        annotationInput = fragmentView.findViewById(R.id.missing_annotation);
        recordStatusInput = fragmentView.findViewById(R.id.missing_event_record_status);
        originInput = fragmentView.findViewById(R.id.missing_event_origin);
        malfunctionDropDown = fragmentView.findViewById(R.id.missing_malfunction_status);
        diagnosticDropDown = fragmentView.findViewById(R.id.missing_diagnostic_status);
        stateDropDown = fragmentView.findViewById(R.id.missing_state_drop_down);
        checksumInput = fragmentView.findViewById(R.id.missing_checksum);
        latitudeInput = fragmentView.findViewById(R.id.missing_latitude);
        longitudeInput = fragmentView.findViewById(R.id.missing_longitude);
        lastValidCoordinateInput = fragmentView.findViewById(R.id.missing_last_valid_coordinate);
        dmCodeDropDown = fragmentView.findViewById(R.id.dm_code_drop_down);
        vehicleMilesInput = fragmentView.findViewById(R.id.missing_vehicle_miles);
        engineHoursInput = fragmentView.findViewById(R.id.missing_engine_hour);
        cityInput = fragmentView.findViewById(R.id.missing_city_edit_text);
        timeZoneInput = fragmentView.findViewById(R.id.missing_time_zone);

        super.bindViews(fragmentView);
    }

    /**
     * Stores the events under the same keys readArguments reads from its bundle; activeTargetEvent
     * is left out because readArguments derives it from the target.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (targetEvent != null) {
            outState.putSerializable("TARGET_EVENT", targetEvent);
        }

        if (primEvent != null) {
            outState.putSerializable("TARGET_EVENT_PRIM", primEvent);
        }

        if (missingDiagnosticEvent != null) {
            outState.putSerializable("MISSING_DIAGNOSTIC_EVENT", missingDiagnosticEvent);
        }

        if (transferId != 0) {
            outState.putLong("TARGET_TRANSFER_ID", transferId);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Each field is filled only while still null, so values already held by this instance are
     * kept. Order matters: missingDiagnosticEvent is read before submitDiagnosticEvent
     * dereferences it, and primEvent falls back last.
     */
    @Override
    public void readArguments(final Bundle arguments) {
        Driver currentDriver = DriverSession2.getCurrentDriver();
        if (arguments != null) {

            if (missingDiagnosticEvent == null) {
                missingDiagnosticEvent = (ELEventFinal) arguments.getSerializable("MISSING_DIAGNOSTIC_EVENT");
            }

            if (targetEvent == null) {
                targetEvent = (ELEventFinal) arguments.getSerializable("TARGET_EVENT");

                // no serialized target: look it up by transfer id for the current driver
                if (currentDriver != null && targetEvent == null) {
                    // transferId is read only on this path, so when a serialized target is passed
                    // it keeps its current value, 0 on a new instance.
                    transferId = arguments.getLong("TARGET_TRANSFER_ID");
                    ELEventFinal diagnosticTarget = AbstractEventDM.getTargetForTransferId(currentDriver, transferId);
                    targetEvent = diagnosticTarget;
                }
            }

            // The active target is resolved once; if it has no missing fields,
            // submitDiagnosticEvent can close the dialog here before any view is bound.
            if (activeTargetEvent == null && targetEvent != null) {
                activeTargetEvent = targetEvent.findCurrentActiveTarget();
                submitDiagnosticEvent(activeTargetEvent, missingDiagnosticEvent);
            }

            if (primEvent == null) {
                primEvent = (ELEventFinal) arguments.getSerializable("TARGET_EVENT_PRIM");
            }
        }

        // Cars are loaded only while the list is empty and a driver is logged in; with no current
        // driver nothing is loaded.
        if (ClientUtils.isEmpty(cars) && currentDriver != null) {
            cars = Car.getAll(currentDriver.getId());
        }

        // Runs even without arguments: a target supplies its own prim via getPrimFrom, otherwise a
        // duty-event template for the current driver is used.
        if (primEvent == null) {
            if (targetEvent != null) {
                primEvent = targetEvent.getPrimFrom();
            } else {
                primEvent = ELEventFinal.createDutyEventTemplate(currentDriver);
            }
        }
    }

    /**
     * Records the missing-data diagnostic and closes the dialog when the active target has no missing fields.
     */
    private void submitDiagnosticEvent(final ELEventFinal activeTargetEvent, final ELEventFinal missingDiagnosticEvent) {
        // Returns without recording anything when the missing-diagnostic event already carries a
        // cleared DM event local id.
        if (missingDiagnosticEvent.getClearedDMEventLocalId() != null) {
            return;
        }
        List<?> missingFields = DiagnosticService.getMissingFields(activeTargetEvent);
        if (ClientUtils.isEmpty(missingFields)) {
            // The new diagnostic is stamped with the current time and tied to the active target
            // and transferId, which is non-zero only when the target was looked up by id.
            DiagnosticService.createMissingDiagnostic(
                    4, System.currentTimeMillis(),
                    activeTargetEvent, transferId);
            closeDialog();
        }
    }

    /**
     * Header fields are bound first; bindFieldsForEventType then resets and shows the
     * type-specific fields, and runs again whenever the user picks an event type.
     */
    @Override
    public void setupContent() {
        createTitleView();
        bindFieldsForEventType();
    }

    /**
     * Returns false without validating until the positive button has set okRequested, so listeners
     * that call this earlier show no errors. After that, &= is used instead of && so every widget
     * runs validate and shows its own error even after an earlier one fails, whether the widget is
     * shown or hidden.
     */
    @Override
    protected boolean isInputValid() {
        if (!okRequested) {
            return false;
        }
        boolean valid = true;
        valid &= sequenceIdInput.validate();
        valid &= vehicleDropDown.validate();
        valid &= timestampView.validate();
        valid &= eventTypeDropDown.validate();
        valid &= eventCodeDropDown.validate();
        valid &= annotationInput.validate();

        valid &= malfunctionDropDown.validate();
        valid &= diagnosticDropDown.validate();
        valid &= stateDropDown.validate();
        valid &= dmCodeDropDown.validate();
        valid &= motorCarrierInput.validate();

        valid &= recordStatusInput.validate();
        valid &= originInput.validate();
        valid &= checksumInput.validate();
        valid &= latitudeInput.validate();
        valid &= longitudeInput.validate();
        valid &= lastValidCoordinateInput.validate();
        valid &= vehicleMilesInput.validate();
        valid &= engineHoursInput.validate();
        valid &= cityInput.validate();
        valid &= timeZoneInput.validate();

        return valid;
    }

    /**
     * Needs targetEvent, primEvent and activeTargetEvent from readArguments, since the steps below
     * dereference them.
     */
    private void createTitleView() {

        handleBackgroundClick();

        fixLayoutHeight();

        bindSequenceId();
        bindMotorCarrier();

        bindEventType();
        bindEventCode();
        bindTimestamp();
    }

    /**
     * Hides the local id and location rows; nothing else in this dialog shows them again.
     */
    private void handleBackgroundClick() {
        localIdView.setVisibility(View.GONE);

        locationView.setVisibility(View.GONE);
    }

    /**
     * Shows the driver row. A driver name on primEvent is shown read-only; otherwise the row shows
     * a prompt, and tapping it replaces the text with the legacy driver's full name when there is
     * one. The tap changes only the shown text, not primEvent.
     */
    private void findErrorOffset() {
        final String driverName = primEvent.getDriverName();
        driverView.setVisibility(View.VISIBLE);
        if (ClientUtils.isNotBlank(driverName)) {
            driverView.setDescription(driverName);
            driverView.setEnabled(false);
        } else {
            final Driver legacyDriver = DriverSession2.getLegacyDriver();
            driverView.setDescription(getString(R.string.fill_with_current_driver));
            driverView.setOnClickListener(v -> {
                if (legacyDriver != null) {
                    driverView.setDescription(legacyDriver.getFullName());
                }
            });
        }
    }

    /**
     * Shows primEvent's driver server id as read-only text.
     */
    private void scheduleScrollToError() {
        driverIdInput.setText(String.valueOf(primEvent.getDriverServerId()));
        driverIdInput.setEnabled(false);
        driverIdInput.disableInput();
    }

    /**
     * Whether the vehicle is locked depends on targetEvent's car name, while the shown selection
     * comes from primEvent's car name. With a target car name the list is locked and optional.
     */
    private void fixLayoutHeight() {
        if (ClientUtils.isNotBlank(targetEvent.getCarName())) {
            vehicleDropDown.setSpinnerOptions(buildVehicleOptions());
            vehicleDropDown.setSelection(primEvent.getCarName());
            vehicleDropDown.setRequired(false);
            vehicleDropDown.setEnabled(false);
        } else {
            // Otherwise the vehicle is required and editable. Picking the create-new entry opens
            // the create-vehicle dialog, whose outcome returns through the receiver from
            // onContextReady; picking a car copies its name, server id and VIN into primEvent.
            vehicleDropDown.setRequired(true);
            vehicleDropDown.setEnabled(true);
            vehicleDropDown.setSpinnerOptions(buildVehicleOptions());
            vehicleDropDown.setSelection(primEvent.getCarName());
            vehicleDropDown.setOnItemSelectedListener((name, position) -> {
                // Refreshes error display; before the positive button is pressed this returns
                // false and shows nothing.
                isInputValid();
                if (name.equals(getString(R.string.create_new_vehicle))) {
                    DialogManager.showDialog(getContext(), DialogType.DIALOG_CREATE_VEHICLE);
                } else {
                    // Lookup is by exact name; with no matching car a toast is shown and primEvent
                    // keeps its previous car.
                    Car car = findCarByName(name);
                    if (car != null) {
                        primEvent.setCarName(car.getName());
                        primEvent.setCarId(car.getServerId());
                        primEvent.setVin(car.getVin());
                    } else {
                        ToastHelper.showToastForContextRes(getContext(), R.string.car_not_found);
                    }
                }
            });
        }
    }

    private void bindSequenceId() {
        // Shows the sequence id as upper-case hex padded to four digits: 26 becomes "001A", 255
        // becomes "00FF".
        sequenceIdInput.setText(String.format("%04X", primEvent.getSequenceId()));
        sequenceIdInput.setEnabled(false);
        sequenceIdInput.disableInput();
    }

    private void bindMotorCarrier() {
        // The carrier name comes from the active target, not primEvent, and cannot be edited.
        motorCarrierInput.setText(activeTargetEvent.getCarrierNameForScreens());
        motorCarrierInput.setEnabled(false);
        motorCarrierInput.disableInput();
    }

    /**
     * Clears any text listener before setText, then shows the active target's record status
     * read-only.
     */
    private void bindRecordStatus() {
        recordStatusInput.setVisibility(View.VISIBLE);
        recordStatusInput.setOnTextChangeListener(null);
        recordStatusInput.setText(String.valueOf(activeTargetEvent.getRecordStatus()));
        recordStatusInput.disableInput();
        recordStatusInput.setEnabled(false);
    }

    private void bindOrigin() {
        originInput.setVisibility(View.VISIBLE);
        originInput.setOnTextChangeListener(null);
        originInput.setText(String.valueOf(activeTargetEvent.getOrigin()));
        originInput.setEnabled(false);
        originInput.disableInput();
    }

    /**
     * Labels are indexed from 0 while stored types run 1 to 7, so stored type 3 selects entry 2. A
     * type of 0 or less counts as unset and makes the dropdown required and editable.
     */
    private void bindEventType() {
        eventTypeDropDown.setSpinnerStrings(getEventTypeLabels());
        if (primEvent.getEventType() > 0) {
            //event type is set
            eventTypeDropDown.setSelection(primEvent.getEventType() - 1);
            eventTypeDropDown.setEnabled(false);
            eventTypeDropDown.setRequired(false);
        } else {
            eventTypeDropDown.setEnabled(true);
            eventTypeDropDown.setRequired(true);
            eventTypeDropDown.setOnItemSelectedListener((desc, position) -> {
                // Stores position + 1 and rebinds the type-specific fields, so picking entry 0
                // sets type 1 and shows its fields.
                primEvent.setEventType(position + 1);
                bindFieldsForEventType();
            });
        }
    }

    /**
     * The label list is built for the type present when this runs; a type outside 1 to 7 gives a
     * single empty label. The dropdown starts locked and opens only when primEvent reports a
     * missing code.
     */
    private void bindEventCode() {
        int eventType = primEvent.getEventType();
        List<String> eventCodeLabels = getEventCodeLabels(eventType);
        eventCodeDropDown.setEnabled(false);
        eventCodeDropDown.setRequired(false);
        eventCodeDropDown.setSpinnerStrings(eventCodeLabels);
        if (!primEvent.isMissingEventCode()) {
            //event code is set
            eventCodeDropDown.setSelection(toDisplayIndex(eventType, primEvent.getEventCode()));
        } else {
            eventCodeDropDown.setEnabled(true);
            eventCodeDropDown.setRequired(true);
            eventCodeDropDown.setOnItemSelectedListener((desc, position) -> {
                // The listener converts with the eventType read when this method ran; for type 1,
                // entry 0 stores code 1.
                primEvent.setEventCode(toStoredCode(eventType, position));
            });
        }
    }

    private void bindTimestamp() {
        // A timestamp of 0 counts as unset: the picker stays editable and each change is copied
        // into primEvent and revalidated. Otherwise the picker is locked and shows the active
        // target's time.
        if (primEvent.getTimestamp() == 0) {
            timestampView.setCalendarChangeListener(calendar -> {
                primEvent.setTimestamp(timestampView.getTimestamp());
                isInputValid();
            });
        } else {
            timestampView.setEnabled(false);
            timestampView.setTimestamp(activeTargetEvent.getTimestamp());
        }
    }

    /**
     * A null status on the active target means the value is missing, so the dropdown is editable.
     * A known status is shown locked by selecting its String.valueOf text, "true" or "false".
     */
    private void bindMalfunctionStatus() {
        final List<Option> options = buildActiveOptions();
        malfunctionDropDown.setVisibility(View.VISIBLE);
        malfunctionDropDown.setSpinnerOptions(options);
        if (activeTargetEvent.getMalfunctionIndicatorStatus() == null) {
            malfunctionDropDown.setEnabled(true);
            malfunctionDropDown.setOnItemSelectedListener((value, position) -> {
                // Position -1 means nothing is selected and is skipped; otherwise an option value
                // of "1" stores true and "0" stores false.
                if (malfunctionDropDown.getSelectedPosition() > -1) {
                    primEvent.setMalfunctionIndicatorStatus(Boolean.valueOf("1".equals(options.get(malfunctionDropDown
                            .getSelectedPosition()).getValue())));
                    malfunctionDropDown.clearError();
                }
            });
        } else {
            malfunctionDropDown.setOnItemSelectedListener(null);
            malfunctionDropDown.setSelection(String.valueOf(activeTargetEvent.getMalfunctionIndicatorStatus()));
            malfunctionDropDown.setEnabled(false);
        }
    }

    /**
     * Follows the same rules as bindMalfunctionStatus, applied to the diagnostic indicator.
     */
    private void bindDiagnosticStatus() {
        final List<Option> options = buildActiveOptions();
        diagnosticDropDown.setVisibility(View.VISIBLE);
        diagnosticDropDown.setSpinnerOptions(options);
        if (activeTargetEvent.getDiagnosticIndicatorStatus() == null) {
            diagnosticDropDown.setEnabled(true);
            diagnosticDropDown.setOnItemSelectedListener((value, position) -> {
                if (diagnosticDropDown.getSelectedPosition() > -1) {
                    primEvent.setDiagnosticIndicatorStatus(Boolean.valueOf("1".equals(options.get(diagnosticDropDown.
                            getSelectedPosition()).getValue())));
                    diagnosticDropDown.clearError();
                }
            });
        } else {
            diagnosticDropDown.setOnItemSelectedListener(null);
            diagnosticDropDown.setSelection(String.valueOf(activeTargetEvent.getDiagnosticIndicatorStatus()));
            diagnosticDropDown.setEnabled(false);
        }
    }

    private void bindChecksum() {
        checksumInput.setVisibility(View.VISIBLE);
        checksumInput.setEnabled(false);
        // Copies the active target's checksum into primEvent again and shows it; the field gets no
        // listener and stays disabled.
        primEvent.setCheckSum(activeTargetEvent.getCheckSum());
        checksumInput.setText(String.valueOf(activeTargetEvent.getCheckSum()));
    }

    private void bindLastValidCoordinate() {
        lastValidCoordinateInput.setVisibility(View.VISIBLE);
        // Editable only when the target's distance lies outside 0 to 6. Input must then be one
        // digit per distancePattern: "5" stores 5, while "9" shows an error and stores nothing.
        // Otherwise the known value is shown locked.
        if (targetEvent.getDistanceSinceLastValidCoordinates() < 0.0 || targetEvent.getDistanceSinceLastValidCoordinates() > 6.0) {
            lastValidCoordinateInput.setEnabled(true);
            lastValidCoordinateInput.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
                @Override
                public void onTextValue(final String s) {
                    if (lastValidCoordinateInput.isEmpty()) {
                        lastValidCoordinateInput.setError(R.string.field_is_empty);
                    } else if (distancePattern.matcher(s).matches()) {
                        lastValidCoordinateInput.clearError();
                        // parseInt cannot fail here because the pattern admitted only a single
                        // digit.
                        primEvent.setDistanceSinceLastValidCoordinates(Integer.parseInt(lastValidCoordinateInput.getText()));
                    } else {
                        lastValidCoordinateInput.setError(R.string.there_must_be_number);
                    }
                }
            });
        } else {
            lastValidCoordinateInput.setOnTextChangeListener(null);
            lastValidCoordinateInput.setText(String.valueOf(targetEvent.getDistanceSinceLastValidCoordinates()));
            lastValidCoordinateInput.setEnabled(false);
            lastValidCoordinateInput.disableInput();
        }
    }

    /**
     * Stored codes 1-5 and 11-16 can be shown, so such a code is selected and locked; any other
     * code, including 0, makes the dropdown required. A pick maps back by position: positions 0-4
     * store 1-5 and 5-10 store 11-16, so position 7 stores 13, which toDmIndex turns back into 7.
     */
    private void bindDmCode() {
        dmCodeDropDown.setVisibility(View.VISIBLE);
        dmCodeDropDown.setSpinnerStrings(getDmCodeLabels());
        if (postScrollToOffset(primEvent.getDMCode())) {
            //dm code is set
            dmCodeDropDown.setSelection(toDmIndex(primEvent.getDMCode()));
            dmCodeDropDown.setEnabled(false);
            dmCodeDropDown.setRequired(false);
        } else {
            dmCodeDropDown.setEnabled(true);
            dmCodeDropDown.setRequired(true);
            dmCodeDropDown.setOnItemSelectedListener((name, position) -> {
                if (smoothScrollToOffset(position)) {
                    primEvent.setDMCode(position + 1);
                } else {
                    primEvent.setDMCode(position + 6);
                }
            });
        }
    }

    private void bindVehicleMiles() {
        vehicleMilesInput.setVisibility(View.VISIBLE);
        // Editable when either the target or its active version has zero miles. Required and
        // non-zero checks apply unless primEvent was created under outside mode. Each text change
        // validates and copies the parsed double into primEvent.
        if (targetEvent.getTotalVehicleMiles() == 0 || activeTargetEvent.getTotalVehicleMiles() == 0) {
            vehicleMilesInput.setRequired(!primEvent.isCreatedUnderOutsideMode());
            vehicleMilesInput.setNotZero(!primEvent.isCreatedUnderOutsideMode());
            vehicleMilesInput.setEnabled(true);
            vehicleMilesInput.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
                @Override
                public void onTextValue(final String s) {
                    vehicleMilesInput.validate();
                    primEvent.setTotalVehicleMiles(vehicleMilesInput.getDoubleValue());
                }
            });

            // The fill button shows only when the missing-diagnostic event carries server miles
            // above zero; it is inflated on the first bind and reused later, and a click copies
            // the server value into both primEvent and the field, then validates.
            if (missingDiagnosticEvent != null && missingDiagnosticEvent.getVehicleMilesFromServer() > 0) {
                if (vehicleMilesFillButton == null) {
                    LayoutInflater inflater = (LayoutInflater) vehicleMilesInput.getContext().
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        vehicleMilesFillButton = (Button) inflater.
                                inflate(R.layout.button_flat, null);
                    }
                    vehicleMilesFillButton.setText(R.string.fill_from_server_button_text);
                    vehicleMilesInput.addHorizontalView(vehicleMilesFillButton);
                    vehicleMilesFillButton.setPadding(getDialogPadding(), vehicleMilesFillButton.getPaddingTop(),
                            getDialogPadding(), vehicleMilesFillButton.getPaddingBottom());
                }
                vehicleMilesFillButton.setVisibility(View.VISIBLE);
                vehicleMilesFillButton.setOnClickListener(v -> {
                    primEvent.setTotalVehicleMiles(missingDiagnosticEvent.getVehicleMilesFromServer());
                    vehicleMilesInput.setText("" + missingDiagnosticEvent.getVehicleMilesFromServer());
                    vehicleMilesInput.validate();
                });
            }
        } else {
            // Known miles are shown locked and optional, with the text listener removed.
            vehicleMilesInput.setRequired(false);
            vehicleMilesInput.setOnTextChangeListener(null);
            vehicleMilesInput.setText(String.valueOf(activeTargetEvent.getTotalVehicleMiles()));
            vehicleMilesInput.setEnabled(false);
            vehicleMilesInput.disableInput();
        }
    }

    /**
     * Follows the same rules as bindVehicleMiles, applied to engine hours and the server
     * engine-hour value.
     */
    private void bindEngineHours() {
        engineHoursInput.setVisibility(View.VISIBLE);
        if (targetEvent.getTotalEngineHours() == 0 || activeTargetEvent.getTotalEngineHours() == 0) {
            engineHoursInput.setRequired(!primEvent.isCreatedUnderOutsideMode());
            engineHoursInput.setNotZero(!primEvent.isCreatedUnderOutsideMode());
            engineHoursInput.setEnabled(true);
            engineHoursInput.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
                @Override
                public void onTextValue(final String s) {
                    engineHoursInput.validate();
                    primEvent.setTotalEngineHours(engineHoursInput.getDoubleValue());
                }
            });

            if (missingDiagnosticEvent != null && missingDiagnosticEvent.getEngineHoursFromServer() > 0) {
                if (engineHoursFillButton == null) {
                    LayoutInflater inflater = (LayoutInflater) engineHoursInput.getContext().
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        engineHoursFillButton = (Button) inflater.
                                inflate(R.layout.button_flat, null);
                    }

                    engineHoursFillButton.setText(R.string.fill_from_server_button_text);
                    engineHoursInput.addHorizontalView(engineHoursFillButton);
                    engineHoursFillButton.setPadding(getDialogPadding(), engineHoursFillButton.getPaddingTop(),
                            getDialogPadding(), engineHoursFillButton.getPaddingBottom());
                }

                engineHoursFillButton.setVisibility(View.VISIBLE);
                engineHoursFillButton.setOnClickListener(v -> {
                    primEvent.setTotalEngineHours(missingDiagnosticEvent.getEngineHoursFromServer());
                    engineHoursInput.setText("" + missingDiagnosticEvent.getEngineHoursFromServer());
                    engineHoursInput.validate();
                });
            }
        } else {
            engineHoursInput.setRequired(false);
            engineHoursInput.setOnTextChangeListener(null);
            engineHoursInput.setText(String.valueOf(activeTargetEvent.getTotalEngineHours()));
            engineHoursInput.setEnabled(false);
            engineHoursInput.disableInput();
        }
    }

    private void bindStateAndCity() {
        // The active target's state is compared case-insensitively with each option's code and
        // name, and the first match is selected. A null state matches nothing, since
        // equalsIgnoreCase(null) is false.
        final List<Option> options = buildStateOptions();
        stateDropDown.setSpinnerOptions(options);
        stateDropDown.setVisibility(View.VISIBLE);
        String stateFromAddress = activeTargetEvent.getStateFromAddress();
        for (Option option : options) {
            if (option.getValue().equalsIgnoreCase(stateFromAddress)
                    || option.getDescription().equalsIgnoreCase(stateFromAddress)) {
                stateDropDown.setSelection(option.getDescription());
                break;
            }
        }
        // Editable when either event lacks a state. A pick stores the option's code in primEvent,
        // sets lat and lon to -1 and flags the location as manual.
        if (ClientUtils.isBlank(targetEvent.getStateFromAddress())
                || ClientUtils.isBlank(activeTargetEvent.getStateFromAddress())) {
            stateDropDown.setEnabled(true);
            stateDropDown.setOnItemSelectedListener((desc, position) -> {
                if (stateDropDown.getSelectedPosition() > -1) {
                    primEvent.setState(options.get(stateDropDown.getSelectedPosition()).getValue());
                    stateDropDown.clearError();
                    primEvent.setLat(-1);
                    primEvent.setLon(-1);
                    primEvent.setManualLocation(true);
                }
            });
        } else {
            stateDropDown.setOnItemSelectedListener(null);
            stateDropDown.setEnabled(false);
        }

        cityInput.setVisibility(View.VISIBLE);
        cityInput.setText(activeTargetEvent.getCityFromAddress());
        // Editable under isCityEditable; each non-empty edit stores the text and, as a state pick
        // does, sets lat and lon to -1 with manual location on. An empty field only shows an error
        // and leaves primEvent's city unchanged.
        if (isCityEditable()) {
            cityInput.setEnabled(true);
            cityInput.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
                @Override
                public void onTextValue(final String s) {
                    if (cityInput.isEmpty()) {
                        cityInput.setError(R.string.field_is_empty);
                    } else {
                        cityInput.clearError();
                        primEvent.setCity(cityInput.getText());
                        primEvent.setLat(-1);
                        primEvent.setLon(-1);
                        primEvent.setManualLocation(true);
                    }
                }
            });
        } else {
            cityInput.setOnTextChangeListener(null);
            cityInput.setEnabled(false);
            cityInput.disableInput();
        }
    }

    /**
     * True when either event has a blank address city, or when the active target's city equals the
     * not_accessible resource string.
     */
    private boolean isCityEditable() {
        return ClientUtils.isBlank(targetEvent.getCityFromAddress())
                || ClientUtils.isBlank(activeTargetEvent.getCityFromAddress())
                || (ClientUtils.isEqualSafe(activeTargetEvent.getCity(), getResources().
                getString(R.string.not_accessible)));
    }

    private void bindTimeZone() {
        timeZoneInput.setVisibility(View.VISIBLE);
        // Editable only when the target's offset lies outside 4 to 11; input must then match
        // timeZonePattern, so "7" stores 7 while "3" or "12" shows an error. Otherwise the active
        // target's offset is shown locked.
        if (targetEvent.getTimeZoneOffset() < 4 || targetEvent.getTimeZoneOffset() > 11) {
            timeZoneInput.setFocusable(true);
            timeZoneInput.setEnabled(true);
            timeZoneInput.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
                @Override
                public void onTextValue(final String s) {
                    if (timeZoneInput.isEmpty()) {
                        timeZoneInput.setError(R.string.field_is_empty);
                    } else if (timeZonePattern.matcher(s).matches()) {
                        timeZoneInput.clearError();
                        primEvent.setTimeZoneOffset(Integer.parseInt(timeZoneInput.getText()));
                    } else {
                        timeZoneInput.setError(R.string.there_must_be_number);
                    }
                }
            });
        } else {
            timeZoneInput.setOnTextChangeListener(null);
            timeZoneInput.setText(String.valueOf(activeTargetEvent.getTimeZoneOffset()));
            timeZoneInput.setEnabled(false);
            timeZoneInput.disableInput();
        }
    }

    private void bindNoFields() {
    }

    /**
     * Every optional field is first hidden and reset from the active target, so switching type
     * carries over no value or visibility from the previous type. The switch then shows the fields
     * for types 1 to 7; any other type, including 0, shows none. Type 4, for example, shows only
     * the driver row, the driver id and the time zone.
     */
    private void bindFieldsForEventType() {
        resetFieldsFromActive();
        switch (primEvent.getEventType()) {
            case 1:
                scheduleScrollToError();
                bindVehicleMiles();
                bindEngineHours();
                bindRecordStatus();
                bindOrigin();
                bindNoFields();
                bindStateAndCity();
                bindChecksum();
                bindLastValidCoordinate();
                bindMalfunctionStatus();
                bindDiagnosticStatus();
                break;
            case 2:
                bindVehicleMiles();
                bindEngineHours();
                bindRecordStatus();
                bindOrigin();
                findErrorOffset();
                scheduleScrollToError();
                bindNoFields();
                bindMalfunctionStatus();
                bindChecksum();
                bindLastValidCoordinate();
                bindDiagnosticStatus();
                break;
            case 3:
                bindVehicleMiles();
                bindEngineHours();
                bindRecordStatus();
                bindOrigin();
                findErrorOffset();
                scheduleScrollToError();
                bindNoFields();
                bindStateAndCity();
                bindChecksum();
                bindLastValidCoordinate();
                bindMalfunctionStatus();
                bindDiagnosticStatus();
                break;
            case 4:
                findErrorOffset();
                scheduleScrollToError();
                bindTimeZone();
                break;
            case 5:
                bindEngineHours();
                bindVehicleMiles();
                bindEngineHours();
                findErrorOffset();
                scheduleScrollToError();

                break;
            case 6:
                bindVehicleMiles();
                bindEngineHours();
                findErrorOffset();
                scheduleScrollToError();
                bindNoFields();
                bindLastValidCoordinate();
                break;
            case 7:
                bindVehicleMiles();
                bindEngineHours();
                findErrorOffset();
                scheduleScrollToError();
                bindDmCode();
                break;
            default:
                break;
        }
    }

    /**
     * Hides each optional field, refills its text from activeTargetEvent and copies values from
     * activeTargetEvent into primEvent, so fields the current type keeps hidden are saved with the
     * active target's values. Bind methods called afterwards may overwrite them.
     */
    private void resetFieldsFromActive() {
        recordStatusInput.setVisibility(View.GONE);
        recordStatusInput.setText(String.valueOf(activeTargetEvent.getRecordStatus()));
        primEvent.setRecordStatus(activeTargetEvent.getOrigin());

        originInput.setVisibility(View.GONE);
        originInput.setText(String.valueOf(activeTargetEvent.getOrigin()));
        primEvent.setOrigin(activeTargetEvent.getOrigin());

        malfunctionDropDown.setVisibility(View.GONE);
        primEvent.setMalfunctionIndicatorStatus(activeTargetEvent.getMalfunctionIndicatorStatus());

        diagnosticDropDown.setVisibility(View.GONE);
        primEvent.setDiagnosticIndicatorStatus(activeTargetEvent.getDiagnosticIndicatorStatus());

        checksumInput.setVisibility(View.GONE);
        primEvent.setCheckSum(activeTargetEvent.getCheckSum());

        latitudeInput.setVisibility(View.GONE);
        latitudeInput.setText(String.valueOf(activeTargetEvent.getLat()));
        primEvent.setLat(activeTargetEvent.getLat());

        longitudeInput.setVisibility(View.GONE);
        longitudeInput.setText(String.valueOf(activeTargetEvent.getLon()));
        primEvent.setLon(activeTargetEvent.getLon());

        lastValidCoordinateInput.setVisibility(View.GONE);
        lastValidCoordinateInput.setText(activeTargetEvent.getDistanceSinceLastValidCoordinatesString());
        primEvent.setDistanceSinceLastValidCoordinates(activeTargetEvent.getDistanceSinceLastValidCoordinates());

        vehicleMilesInput.setVisibility(View.GONE);
        vehicleMilesInput.setText(String.valueOf(activeTargetEvent.getTotalVehicleMiles()));
        primEvent.setTotalVehicleMiles(activeTargetEvent.getTotalVehicleMiles());

        engineHoursInput.setVisibility(View.GONE);
        engineHoursInput.setText(activeTargetEvent.getTotalEngineHoursString());
        primEvent.setTotalEngineHours(activeTargetEvent.getTotalEngineHours());

        stateDropDown.setVisibility(View.GONE);
        primEvent.setState(activeTargetEvent.getStateFromAddress());

        cityInput.setVisibility(View.GONE);
        cityInput.setText(activeTargetEvent.getCityFromAddress());
        primEvent.setCity(activeTargetEvent.getCityFromAddress());

        timeZoneInput.setVisibility(View.GONE);
        timeZoneInput.setText(String.valueOf(activeTargetEvent.getTimeZoneOffset()));
        primEvent.setTimeZoneOffset(activeTargetEvent.getTimeZoneOffset());

        dmCodeDropDown.setVisibility(View.GONE);
        primEvent.setDMCode(activeTargetEvent.getDMCode());
    }

    /**
     * Runs on save. The location is replaced with the current GPS fix only when useCurrentLocation
     * is set, and the annotation text is copied in. saveMissingUpdate receives the target, its
     * active version and the edited primEvent together with transferId, then a stub toast shows
     * the three event ids.
     */
    @Override
    protected Bundle buildResult() {
        if (useCurrentLocation) {
            primEvent.setLocation(GpsLocationService.getCurrentLocation());
        }
        primEvent.setAnnotation(annotationInput.getText());
        AbstractEventDM.saveMissingUpdate(targetEvent, activeTargetEvent, primEvent, transferId);
        ToastHelper.showToastStub(getActivity(), "ids " + targetEvent.getId() + "/" + activeTargetEvent.getId() + "/" + primEvent.getId());
        return super.buildResult();
    }

    /**
     * Seven labels; entry i stands for stored event type i + 1.
     */
    private List<String> getEventTypeLabels() {
        return Arrays.asList(getString(R.string.duty_change_event_type),
                getString(R.string.intermediate_event_type),
                getString(R.string.duty_change_with_indication),
                getString(R.string.certification_event_type),
                getString(R.string.login_or_logout_event_type),
                getString(R.string.engine_action_event_type),
                getString(R.string.diagnostic_or_malfunction_event_type));
    }

    /**
     * Label counts per type are 4, 2, 3, 9, 2, 4 and 4 for types 1 to 7; other types get a single
     * empty label so the dropdown always has an entry.
     */
    private List<String> getEventCodeLabels(final int eventType) {
        switch (eventType) {
            case 1:
                return Arrays.asList(getString(R.string.off_duty), getString(R.string.sleeper),
                        getString(R.string.driving), getString(R.string.on_duty));
            case 2:
                return Arrays.asList(getString(R.string.conventional_location_precision),
                        getString(R.string.reduced_location_precision));
            case 3:
                return Arrays.asList(getString(R.string.indicaton_cleared), getString(R.string.cmv_personal_use),
                        getString(R.string.yard_moves));
            case 4:
                return Arrays.asList(getString(R.string.first), getString(R.string.second),
                        getString(R.string.third), getString(R.string.fourth), getString(R.string.fifth),
                        getString(R.string.sixth), getString(R.string.seventh), getString(R.string.eighth),
                        getString(R.string.ninth));
            case 5:
                return Arrays.asList(getString(R.string.login_type), getString(R.string.logout_type));
            case 6:
                return Arrays.asList(getString(R.string.power_up_conventional_location_precision),
                        getString(R.string.power_up_reduced_location_precision),
                        getString(R.string.shut_down_conventional_location_precision),
                        getString(R.string.shut_down_reduced_location_precision));
            case 7:
                return Arrays.asList(getString(R.string.malfunction_logged_event_type),
                        getString(R.string.malfunction_cleared_event_type),
                        getString(R.string.diagnostic_logged_event_type),
                        getString(R.string.diagnostic_cleared_event_type));
            default:
                return Collections.singletonList("");
        }
    }

    /**
     * Eleven labels: five diagnostics at entries 0-4 followed by six compliance entries at 5-10,
     * in the order toDmIndex expects.
     */
    private List<String> getDmCodeLabels() {
        return Arrays.asList(getString(R.string.power_diagnostic),
                getString(R.string.engine_sync_diagnostic),
                getString(R.string.missing_data_diagnostic),
                getString(R.string.data_transfer_diagnostic),
                getString(R.string.unidentified_driver_records_diagnostic),
                getString(R.string.power_compliance),
                getString(R.string.engine_sync_compliance),
                getString(R.string.timing_compliance),
                getString(R.string.position_compliance),
                getString(R.string.data_recording_compliance),
                getString(R.string.data_transfer_compliance));
    }

    /**
     * Types 1, 2, 5, 6 and 7 store codes from 1 and shift down by one; types 3 and 4 store codes
     * from 0 and map directly. For example, type 6 code 4 becomes entry 3.
     */
    private int toDisplayIndex(final int eventType, final int storedCode) {
        switch (eventType) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
                return storedCode - 1;
            default:
                return storedCode;
        }
    }

    /**
     * Inverse of toDisplayIndex: type 6 entry 3 stores 4, and type 4 entry 0 stores 0.
     */
    private int toStoredCode(final int eventType, final int displayIndex) {
        switch (eventType) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
                return displayIndex + 1;
            default:
                return displayIndex;
        }
    }

    // diagnostic codes 1-5 map to entries 0-4, compliance codes 11-16 to the entries after them
    private boolean postScrollToOffset(final int storedDmCode) {
        // Returns false for 0 and for 6 to 10, so such codes leave the dm-code dropdown required
        // and editable.
        return (storedDmCode >= 1 && storedDmCode <= 5) || (storedDmCode >= 11 && storedDmCode <= 16);
    }

    /**
     * True for the first five entries, whose codes are position + 1; bindDmCode adds 6 to every
     * later position.
     */
    private boolean smoothScrollToOffset(final int displayIndex) {
        return displayIndex >= 0 && displayIndex <= 4;
    }

    /**
     * Codes outside 1-5 are shifted down by 6; only codes already accepted by postScrollToOffset
     * are passed in, giving 5 to 10, so 16 gives 10.
     */
    private int toDmIndex(final int storedDmCode) {
        if (storedDmCode >= 1 && storedDmCode <= 5) {
            return storedDmCode - 1;
        } else {
            return storedDmCode - 6;
        }
    }

    /**
     * With no cars the result is empty and has no create-new entry. Otherwise each car with a
     * non-blank name becomes an option with an empty value and the name as text, and the
     * create-new entry goes last; the vehicle listener recognises it by its text.
     */
    private List<Option> buildVehicleOptions() {
        if (ClientUtils.isEmpty(cars)) {
            return new ArrayList<>();
        } else {
            final List<Option> result = new ArrayList<>();
            for (Car car : cars) {
                if (ClientUtils.isNotBlank(car.getName())) {
                    result.add(new Option("", car.getName()));
                }
            }
            result.add(new Option("", getString(R.string.create_new_vehicle)));
            return result;
        }
    }

    /**
     * Case-sensitive, first match wins; returns null when no car has that exact name.
     */
    private Car findCarByName(final String name) {
        for (Car car : cars) {
            if (car.getName().equals(name)) {
                return car;
            }
        }
        return null;
    }

    /**
     * Each array entry is split on hyphens; the first piece becomes the option value and the
     * second its description, so every entry needs a hyphen followed by text.
     */
    private List<Option> buildStateOptions() {
        final String[] stateArray = getStringArray2(R.array.usa_states);
        final List<Option> result = new ArrayList<>();
        for (String stateWithCode : stateArray) {
            final String[] parts = stateWithCode.split("-");
            result.add(new Option(parts[0], parts[1]));
        }
        return result;
    }

    /**
     * The values "0" and "1" are what the status listeners compare against; "1" maps to true.
     */
    private List<Option> buildActiveOptions() {
        final List<Option> result = new ArrayList<>();
        result.add(new Option("0", getString(R.string.not_active)));
        result.add(new Option("1", getString(R.string.active)));
        return result;
    }

    /**
     * Listens on the local broadcast action "DIALOG_BUTTON_ACTION" and ignores every intent not
     * from the create-vehicle dialog. A positive result carrying a car copies its name, server id
     * and VIN into primEvent, appends it to cars, rebuilds and selects it, then saves the car; a
     * missing bundle or car is ignored.
     */
    @Override
    protected void onContextReady(final Context context) {
        vehicleDialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final DialogType dialogType = (DialogType) intent.getSerializableExtra("DIALOG_CUSTOM_TYPE");
                final boolean dialogResult = intent.getBooleanExtra("DIALOG_ACTION", false);

                if (dialogType == null || dialogType != DialogType.DIALOG_CREATE_VEHICLE) {
                    return;
                }

                if (dialogResult) {
                    final Bundle carBundle = intent.getBundleExtra("DIALOG_BUNDLE");
                    if (carBundle == null) {
                        return;
                    }
                    final Car car = (Car) carBundle.getSerializable("CAR_ARG");
                    if (car == null) {
                        return;
                    }
                    primEvent.setCarName(car.getName());
                    primEvent.setCarId(car.getServerId());
                    primEvent.setVin(car.getVin());
                    // Requires cars to be loaded already, as readArguments does when a driver is
                    // logged in.
                    cars.add(car);
                    vehicleDropDown.setSpinnerOptions(buildVehicleOptions());
                    vehicleDropDown.setSelection(car.getName());
                    car.save();
                } else {
                    vehicleDropDown.setSpinnerOptions(buildVehicleOptions());
                    vehicleDropDown.setSelection(primEvent.getCarName());
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(vehicleDialogReceiver,
                new IntentFilter("DIALOG_BUTTON_ACTION"));
    }

    @Override
    protected void onDialogClosed() {
        EventBus.unregister(vehicleDialogReceiver);
        vehicleDialogReceiver = null;
    }
}
