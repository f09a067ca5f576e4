/*
 * Lets the user add a new duty-status log or edit an existing one by filling in a working event,
 * primaryEvent, that every widget writes into. readArguments resolves the driver, the edited event
 * and the working event from a Bundle. bindViews finds the widgets, and setupContent fills them
 * and attaches listeners through initViews, which therefore needs both of those steps to have run
 * first. Each listener updates primaryEvent and reruns isInputValid, which checks the start time
 * against the HOS engine and also checks city, state and annotation. buildResult sets the end
 * time, clears exemption flags that don't fit the final duty type and packs both events into a
 * Bundle, while vehicle and trailer creation run in child dialogs whose answers arrive through a
 * local broadcast receiver.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.EventBus;
import com.brisazo.util.ToastHelper;
import com.brisazo.util.DateFormatter;
import com.valnovo.mobileclient.adapter.AnnotationAdapter;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.HosSubtype;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.logs.EventLogQuery;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.StandardAbstract;
import com.valnovo.mobileclient.view.StandardCalendarView;
import com.valnovo.mobileclient.view.StandardCompound;
import com.valnovo.mobileclient.view.StandardDropDown;
import com.valnovo.mobileclient.view.StandardInputText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class AddLogDialog extends BaseDialog {
    /**
     * Working event that every widget edits and that buildResult returns as EVENT_PRIM; when
     * editing it is the object produced by copyOrCreateEvent, so the stored event itself is not
     * changed here.
     */
    private ELEventFinal primaryEvent;
    /**
     * Stored event being edited, or null when adding; whether it is null is what createTitleView
     * tests to choose between edit and add behaviour throughout the dialog.
     */
    private ELEventFinal editedEvent;
    /**
     * Set by updateAdjacentEvents from HosLogEngine.findLogAt; isInputValid only checks whether it
     * is null.
     */
    private ELEventFinal nextEvent;
    private ELEventFinal previousEvent;

    private Driver driver;
    private List<Car> cars;
    private List<Trailer> trailers;
    /**
     * Built in initViews from the usa_states array; its order must match the state drop-down,
     * because syncLocation reads it by the selected position.
     */
    private List<Option> stateOptions;

    private StandardDropDown vehicleDropDown;
    private StandardDropDown trailerDropDown;
    private StandardDropDown eldOptionsDropDown;
    private StandardDropDown statusDropDown;
    private StandardDropDown stateDropDown;
    private StandardDropDown customerSubtypeDropDown;
    private StandardCalendarView startCalendarView;

    private StandardInputText cityText;
    private StandardAbstract nextEventInfo;
    private StandardAbstract previousEventInfo;
    /**
     * Compared in syncLocation with the current "city, state" text to decide whether an edited
     * event gets a manual location; it is only captured when readArguments builds primaryEvent
     * itself.
     */
    private String originalAddress; // presents state and city
    /**
     * Baseline for isAnnotationValid, stored as an empty string when the event had no annotation
     * so it can be compared with equals.
     */
    private String originalAnnotation;
    private StandardInputText annotationText;
    /**
     * One-shot watcher that onCannedMessageSelected installs after filling in a canned text; the
     * first later edit clears the adapter's selection and removes the watcher.
     */
    private TextWatcher annotationWatcher;
    private String[] cannedMessages;

    private RecyclerView cannedAnnotationList;

    private AnnotationAdapter cannedAdapter;

    /**
     * Listens for results from the create-vehicle and hitch-trailer dialogs; it is created in
     * onContextReady and dropped in onDialogClosed.
     */
    private BroadcastReceiver dialogReceiver;

    /**
     * Exemption toggles; each one is shown, enabled and checked from the rule set and duty type by
     * updateExemptions, updateOilfield or initViews, and each writes its own flag into
     * primaryEvent.
     */
    private StandardCompound shortHaulException;
    private StandardCompound harshWeatherExemption;
    private StandardCompound outsideVehicleModeException;
    private StandardCompound seatPassengerExemption;
    private StandardCompound oilfieldExemption;
    private StandardCompound deferringCanadaExemption;
    private StandardCompound withSplitSleeper;

    /**
     * The dialog uses the add-log layout and is not cancelable, so it closes only through its
     * buttons.
     */
    public AddLogDialog() {
        contentLayoutId = R.layout.dialog_fragment_add_log;
        cancelable = false;
    }

    @Override
    public void readArguments(Bundle args) {
        if (args != null) {
            if (driver == null) {
                driver = Driver.getDriverByServerSideId(args.getInt("DRIVER_SERVER_SIDE_ID"));
            }

            if (editedEvent == null) {
                editedEvent = (ELEventFinal) args.getSerializable("EDITED_EVENT");
                if (editedEvent == null) {
                    // A missing id reads back as -1, so only ids of zero or more are looked up.
                    long id = args.getLong("EDITED_EVENT_ID", -1L);
                    if (id >= 0) {
                        editedEvent = ELEventFinal.findByLocalId(id);
                    }
                }
            }

            if (primaryEvent == null) {
                primaryEvent = (ELEventFinal) args.getSerializable("EVENT_PRIM");
            }
        }

        // Without a driver in the arguments, the session's current driver is used; later code such
        // as onSaveInstanceState and findErrorOffset expects driver to be set.
        driver = driver != null ? driver : DriverSession2.getCurrentDriver();

        // Only when no working event arrived in the arguments is one built here and are the
        // address and annotation baselines captured.
        if (primaryEvent == null) {
            primaryEvent = copyOrCreateEvent(editedEvent, driver);
            originalAddress = primaryEvent.getAddress();
            originalAnnotation = primaryEvent.getAnnotation() != null ? primaryEvent.getAnnotation() : "";
        }

        // An event without a rule set takes the AOBRD rule set id of the event's own driver, which
        // updateExemptions and updateOilfield then read.
        if (primaryEvent.getRuleset() == null) {
            primaryEvent.setRuleSetId(primaryEvent.getDriver().getAobrdrulesetId());
        }

        // The vehicle and trailer lists are loaded only while empty, so entries added by the
        // broadcast receiver are kept.
        if (ClientUtils.isEmpty(cars) && driver != null) {
            cars = Car.getAll(driver.getId());
        }

        if (ClientUtils.isEmpty(trailers) && driver != null) {
            trailers = Trailer.getAllTrailers(driver.getId());
        }

        // Editing gives the "edit log" title and a "save" button; adding gives "add log" and
        // "add".
        titleResId = createTitleView() ? R.string.edit_log : R.string.add_log;
        positiveButtonResId = createTitleView() ? R.string.save : R.string.add;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("DRIVER_SERVER_SIDE_ID", driver.getServerSideId());
        if (editedEvent != null) {
            outState.putLong("EDITED_EVENT_ID", editedEvent.getId());
        }

        if (primaryEvent != null) {
            outState.putSerializable("EVENT_PRIM", primaryEvent);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * True exactly when an existing event is being edited; many methods use it to separate edit
     * behaviour from add behaviour.
     */
    private boolean createTitleView() {
        return editedEvent != null;
    }

    @Override
    public void setupContent() {
        initViews();
    }

    /**
     * Returns the engine's first log after the working start time, passing editedEvent along, or
     * null when the driver has no engine.
     */
    private ELEventFinal handleBackgroundClick() {
        final HosLogEngine<ELEventFinal, Driver> hosEngine = DriverSession2.getEngineEvents(driver);
        if (hosEngine == null) return null;
        return hosEngine.getLogAfter(primaryEvent.getTimestamp(), editedEvent);
    }

    @Override
    protected Bundle buildResult() {
        ELEventFinal oldEvent = handleBackgroundClick();

        if (oldEvent != null) {
            primaryEvent.setEndTimestamp(oldEvent.getTimestamp());
        } else {
            primaryEvent.setEndTimestamp(System.currentTimeMillis());
        }

        // A newly added log has no real coordinates, so latitude and longitude are set to -1 and
        // the location is marked as manual.
        if (!createTitleView()) {
            // Add log
            primaryEvent.setLat(-1);
            primaryEvent.setLon(-1);
            primaryEvent.setManualLocation(true);
        }

        // Clearing here means the result never carries an exemption flag that doesn't fit the duty
        // type finally chosen, even if the user toggled it earlier under another status.
        resetInvalidExceptions();

        // ITS_NEW_EVENT is the inverse of createTitleView, so the receiver can tell an added log
        // from an edited one.
        return ClientUtils.toBundle(
                "EDITED_EVENT", editedEvent,
                "EVENT_PRIM", primaryEvent,
                "ITS_NEW_EVENT", !createTitleView()
        );
    }

    @Override
    public void bindViews(View root) {
        // All widgets are looked up before super.bindViews runs, so anything the base class
        // triggers after binding already finds them set.
        statusDropDown = root.findViewById(R.id.status_drop_down);
        eldOptionsDropDown = root.findViewById(R.id.eld_options_drop_down);
        vehicleDropDown = root.findViewById(R.id.vehicle_list_drop_down);
        trailerDropDown = root.findViewById(R.id.trailer_list_drop_down);
        customerSubtypeDropDown = root.findViewById(R.id.customer_substatuses_drop_down);
        startCalendarView = root.findViewById(R.id.start_date_and_time_calendar_view);
        nextEventInfo = root.findViewById(R.id.next_event_info);
        previousEventInfo = root.findViewById(R.id.previous_event_info);
        cityText = root.findViewById(R.id.city_edit_text);
        stateDropDown = root.findViewById(R.id.state_drop_down);
        annotationText = root.findViewById(R.id.annotation_edit_text);
        shortHaulException = root.findViewById(R.id.hours_short_haul_exception);
        harshWeatherExemption = root.findViewById(R.id.harsh_weather_exemption);
        outsideVehicleModeException = root.findViewById(R.id.outside_vehicle_mode_exception);
        seatPassengerExemption = root.findViewById(R.id.seat_passenger_exemption);
        oilfieldExemption = root.findViewById(R.id.oilfield_exemption);
        deferringCanadaExemption = root.findViewById(R.id.deferring_canada_exemption_switch);
        withSplitSleeper = root.findViewById(R.id.with_split_sleeper);

        cannedAnnotationList = root.findViewById(R.id.canned_log_annotation_container);

        super.bindViews(root);
    }

    @Override
    protected boolean isInputValid() {
        if (!okRequested) {
            return false;
        }

        boolean isValid = true;
        // While a driver switch is pending, choosing Driving (compared by position, see
        // buildDutyOptions) is rejected when no log follows the chosen start time.
        if (DriverSession2.isDriverSwitchPending() &&
                statusDropDown.getSelectedPosition() == DutyType.DRIVING.countPresentBefore() &&
                nextEvent == null) {

            statusDropDown.setError(R.string.status_error_in_presenter_mode);
            isValid = false;
        } else {
            statusDropDown.clearError();
        }

        // every check runs so that each field shows its own error
        isValid &= scheduleScrollToError();
        isValid &= annotationText.validate();
        isValid &= cityText.validate();
        isValid &= stateDropDown.validate();
        isValid &= isAnnotationValid();

        return isValid;
    }

    /**
     * When editing, the copy gets sequence id -42, and its origin is set to 2 unless the original
     * is a driving event. A driving copy keeps its origin, so isEldDrivingEvent gives the same
     * answer for the copy as for the original, which is what locks the status drop-down. When
     * adding, a duty-event template for the driver is created instead.
     */
    private ELEventFinal copyOrCreateEvent(ELEventFinal originalEvent, Driver driver) {
        ELEventFinal event;

        if (originalEvent != null) {
            event = originalEvent.copy();
            event.setSequenceId(-42);
            if (originalEvent.getDutyType() != DutyType.DRIVING) {
                event.setOrigin(2);
            }
        } else {
            event = ELEventFinal.createDutyEventTemplate(driver);
        }
        return event;
    }

    /**
     * A null input becomes an empty string. Leading whitespace is stripped, and then each of three
     * phrases, split into words, is passed to ClientUtils.replaceWordsNonBreaking; for example, "
     * late start" becomes "late start" before that step.
     */
    private String sanitizeAnnotation(String input) {
        final String[] wrapped = {input != null ? input : ""};

        wrapped[0] = wrapped[0].replaceAll("^\\s+", "");
        wrapped[0] = ClientUtils.replaceWordsNonBreaking(wrapped[0], "inclement weather".split(" "));
        wrapped[0] = ClientUtils.replaceWordsNonBreaking(wrapped[0], "16h shorthaul exception".split(" "));
        wrapped[0] = ClientUtils.replaceWordsNonBreaking(wrapped[0], "adverse conditions".split(" "));
        return wrapped[0];
    }

    /**
     * Uses the exempt flag of the edited event's rule set when there is one, otherwise the
     * driver's; initViews makes the annotation required only when this returns false.
     */
    private boolean findErrorOffset() {
        if (editedEvent != null && editedEvent.getRuleset() != null) {
            return editedEvent.getRuleset().isExempt();
        } else {
            return driver.isExempt();
        }
    }

    /**
     * For an ELD driving event being edited, any change to the start time is an error. If the time
     * is unchanged, the calendar is locked and only shows driving_event_error as a description.
     * Other events keep the calendar enabled and have the change listener attached again on every
     * call. The result then depends on fixLayoutHeight and finally on the calendar's own
     * validation.
     */
    private boolean scheduleScrollToError() {
        if (isEldDrivingEvent(editedEvent)) {
            if (isTimestampChanged()) {
                startCalendarView.setEnabled(true);
                startCalendarView.clearError();
                startCalendarView.setError(R.string.driving_event_error);
                return false;
            }
            startCalendarView.setEnabled(false);
            startCalendarView.clearError();
            startCalendarView.setDescription(R.string.driving_event_error);
        } else {
            startCalendarView.setEnabled(true);
            startCalendarView.setCalendarChangeListener(this::onCalendarChanged);
        }
        if (!fixLayoutHeight()) {
            return false;
        }
        return startCalendarView.validate();
    }

    /**
     * The new time is written first, because updateAdjacentEvents and fixLayoutHeight both read
     * primaryEvent's timestamp; the error from fixLayoutHeight appears even before okRequested is
     * set.
     */
    private void onCalendarChanged(Calendar calendar) {
        primaryEvent.setTimestamp(calendar.getTimeInMillis());
        updateAdjacentEvents();
        fixLayoutHeight();
        isInputValid();
    }

    /**
     * Fails only when isTimestampAvailable rejects the working start time and that time is new or
     * differs from the edited event's; in that case the calendar is enabled and shows
     * driving_event_error.
     */
    private boolean fixLayoutHeight() {
        final boolean isOk = !isTimestampAvailable(primaryEvent.getTimestamp());
        if (isOk && isTimestampChanged()) {
            startCalendarView.setEnabled(true);
            startCalendarView.clearError();
            startCalendarView.setError(R.string.driving_event_error);
            return false;
        }
        return true;
    }

    /**
     * Constrains times that fall right after an ELD driving log. With no engine, or when the log
     * before is not an ELD driving log, any time passes. A driving log whose driver is null
     * rejects every time.
     */
    private boolean isTimestampAvailable(Long timestamp) {
        final HosLogEngine<ELEventFinal, Driver> hosEngine = DriverSession2.getEngineEvents(driver);
        final ELEventFinal beforeLog = hosEngine != null ? hosEngine.getLogBefore(timestamp) : null;
        if (isEldDrivingEvent(beforeLog)) {
            final Driver beforeDriver = beforeLog.getDriver();
            if (beforeDriver == null) {
                return false; // no driver - disabled log adding
            }

            // Events found inside the driving log push the threshold later: the new time must then
            // be more than 61 minutes after the latest of them rather than after the log's start.
            final List<ELEventFinal> drivings = EventLogQuery.findTypeTwoEventsBetween(beforeDriver, beforeLog.getTimestamp(), beforeLog.getEndTimestamp());
            if (ClientUtils.isEmpty(drivings)) {
                // allowed only after one hour plus one minute from the start of the driving log
                return beforeLog.getTimestamp() + 3600000L + 60000L < timestamp;
            }

            // Sorted ascending, so the last element is the latest event.
            Collections.sort(drivings, AddLogDialog::compareByTimestamp);
            return drivings.get(drivings.size() - 1).getTimestamp() + 3600000L + 60000L < timestamp;
        }
        return true; // default
    }

    /**
     * Orders events by start time, ascending, from the difference of their timestamps narrowed to
     * int.
     */
    private static int compareByTimestamp(ELEventFinal e1, ELEventFinal e2) {
        return (int) (e1.getTimestamp() - e2.getTimestamp());
    }

    /**
     * A new log always counts as changed, so for new logs the checks in scheduleScrollToError and
     * fixLayoutHeight apply to any unavailable time.
     */
    private boolean isTimestampChanged() {
        if (editedEvent == null) {
            return true;
        }
        return primaryEvent.getTimestamp() != editedEvent.getTimestamp();
    }

    /**
     * When required, the annotation must be non-null and differ from originalAnnotation. For a new
     * log whose template had no annotation, the baseline is "", so any non-empty text passes. The
     * change_annotation_prompt error is set only when editing; a new log with unchanged text
     * returns false here without setting an error of its own.
     */
    private boolean isAnnotationValid() {
        // not required -> no error
        if (!annotationText.isRequired()) {
            return true;
        }

        // required -> set proper state
        boolean isOk = false;
        if (primaryEvent.getAnnotation() != null) {
            isOk = !primaryEvent.getAnnotation().equals(originalAnnotation);
            if (createTitleView()) {
                if (primaryEvent.getAnnotation().equals(originalAnnotation)) {
                    annotationText.setError(R.string.change_annotation_prompt);
                }
            }
        }
        return isOk;
    }

    /**
     * Each usa_states entry is split on "-", the first part becoming the option value and the
     * second its label; for example, "X-Y" gives value "X" and label "Y". An entry without "-"
     * would fail the parts[1] access.
     */
    private List<Option> buildDialog(Context context) {
        String[] rawStateOptions = context.getResources().getStringArray(R.array.usa_states);
        List<Option> options = new ArrayList<>();
        for (String rawOption : rawStateOptions) {
            String[] parts = rawOption.split("-");
            options.add(new Option(parts[0], parts[1]));
        }
        return options;
    }

    /**
     * Returns an empty list when the driver has no cars, which also leaves out the create-new
     * entry. Otherwise it lists every car with a non-blank name and adds the create-new entry
     * last. Option values are empty, so selections are matched by label.
     */
    private List<Option> buildVehicleOptions(Context context) {
        if (ClientUtils.isEmpty(cars)) {
            return new ArrayList<>();
        } else {
            List<Option> options = new ArrayList<>();
            for (Car car : cars) {
                if (ClientUtils.isNotBlank(car.getName())) {
                    options.add(new Option("", car.getName()));
                }
            }
            options.add(new Option("", context.getResources().getString(R.string.create_new_vehicle)));
            return options;
        }
    }

    /**
     * Always has at least two entries: "no trailer" first, then each trailer with a non-blank
     * name, and "create new trailer" last.
     */
    private List<Option> buildTrailerOptions(Context context) {
        List<Option> options = new ArrayList<>();
        options.add(new Option("", context.getResources().getString(R.string.no_trailer)));
        if (trailers != null) {
            for (Trailer trailer : trailers) {
                if (ClientUtils.isNotBlank(trailer.getName())) {
                    options.add(new Option("", trailer.getName()));
                }
            }
        }
        options.add(new Option("", context.getResources().getString(R.string.create_new_trailer)));
        return options;
    }

    /**
     * Linear search returning the first car whose name equals the given label, or null, in which
     * case onVehicleSelected shows a toast.
     */
    private Car findCarByName(String name) {
        for (Car car : cars) {
            if (car.getName().equals(name)) {
                return car;
            }
        }
        return null;
    }

    /**
     * Only on-duty and off-duty have canned annotations; every other duty type sets cannedMessages
     * to null and hides the list.
     */
    private void updateCannedMessages() {
        final Context context = cannedAnnotationList.getContext();

        switch (primaryEvent.getDutyType()) {
            case ON_DUTY:
                cannedMessages = context.getResources().getStringArray(R.array.annotations_canned_messages_on_duty);
                break;
            case OFF_DUTY:
                cannedMessages = context.getResources().getStringArray(R.array.annotations_canned_messages_off_duty);
                break;
            default:
                cannedMessages = null;
                break;
        }

        // hide or expand
        if (ClientUtils.isNotEmpty(cannedMessages)) {
            // A fresh horizontal layout manager and adapter are set each time the duty type
            // changes, replacing the previous ones.
            cannedAnnotationList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            setupCannedAdapter();
            cannedAnnotationList.setVisibility(View.VISIBLE);
        } else {
            cannedAnnotationList.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter's item padding comes from the theme's dialogPreferredPadding attribute, and its
     * selection callback routes into onCannedMessageSelected.
     */
    private void setupCannedAdapter() {
        List<String> messages = Arrays.asList(cannedMessages);
        cannedAdapter = new AnnotationAdapter(messages, ThemeResources.getThemeDimension(cannedAnnotationList.getContext(), R.attr.dialogPreferredPadding));
        cannedAnnotationList.setAdapter(cannedAdapter);
        cannedAdapter.setOnSelectedListener(this::onCannedMessageSelected);
    }

    /**
     * The old watcher is removed first so filling in the canned text does not clear the selection
     * that was just made. The new watcher is attached only after setText and syncAnnotation, so it
     * reacts only to a later user edit. That edit clears the adapter's selection and removes the
     * watcher, which makes it fire once.
     */
    private void onCannedMessageSelected(int position, String message) {
        if (annotationWatcher != null) {
            annotationText.getEditText().removeTextChangedListener(annotationWatcher);
        }
        annotationText.setText(message);
        annotationWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                annotationText.getEditText().removeTextChangedListener(annotationWatcher);
                cannedAdapter.clearSelection();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        };
        syncAnnotation();
        annotationText.getEditText().addTextChangedListener(annotationWatcher);
        isInputValid();
    }

    /**
     * For each exemption, the rule set decides visibility; only the outside-vehicle toggle depends
     * on the duty type alone. A visible toggle is enabled when the edited event already uses the
     * exemption or the engine reports it as available at the start time, and otherwise it is
     * disabled with already_used. Hidden toggles are unchecked.
     */
    private void updateExemptions() {
        RuleSet ruleset = primaryEvent.getRuleset();
        final HosLogEngine<ELEventFinal, Driver> hosEngine = DriverSession2.getEngineEvents(driver);

        if (ruleset != null && ruleset.isSeatPassenger() && primaryEvent.getDutyType() == DutyType.OFF_DUTY) {
            seatPassengerExemption.setVisibility(View.VISIBLE);
            seatPassengerExemption.setChecked(primaryEvent.isSeatPassenger());
        } else {
            seatPassengerExemption.setVisibility(View.GONE);
            seatPassengerExemption.setChecked(false);
        }

        if (ruleset != null && ruleset.isAdverseConditions()) {
            harshWeatherExemption.setVisibility(View.VISIBLE);
            harshWeatherExemption.setChecked(primaryEvent.isAdverseConditions());

            if ((editedEvent != null && editedEvent.isAdverseConditions()) || (hosEngine != null && hosEngine.isAdverseAvailable(primaryEvent.getTimestamp(), primaryEvent.getRuleSetId()))) {
                harshWeatherExemption.setEnabled(true);
                harshWeatherExemption.clearError();
            } else {
                harshWeatherExemption.setEnabled(false);
                harshWeatherExemption.setDescription(R.string.already_used);
            }
        } else {
            harshWeatherExemption.setVisibility(View.GONE);
            harshWeatherExemption.setChecked(false);
        }

        if (primaryEvent.getDutyType() == DutyType.OFF_DUTY || primaryEvent.getDutyType() == DutyType.ON_DUTY) {
            outsideVehicleModeException.setVisibility(View.VISIBLE);
            outsideVehicleModeException.setChecked(primaryEvent.isOutsideVehicleMode());
        } else {
            outsideVehicleModeException.setVisibility(View.GONE);
            outsideVehicleModeException.setChecked(false);
        }

        if (ruleset != null && ruleset.isShorthaul()) {
            shortHaulException.setVisibility(View.VISIBLE);
            shortHaulException.setChecked(primaryEvent.isExceed16hrUsed());

            if ((editedEvent != null && editedEvent.isExceed16hrUsed()) || (hosEngine != null && hosEngine.isShorthaulAvailable(primaryEvent.getTimestamp(), primaryEvent.getRuleSetId()))) {
                shortHaulException.setEnabled(true);
                shortHaulException.clearError();
            } else {
                shortHaulException.setEnabled(false);
                shortHaulException.setDescription(R.string.already_used);
            }
        } else {
            shortHaulException.setVisibility(View.GONE);
            shortHaulException.setChecked(false);
        }

        if (ruleset != null && ruleset.isCanadian()) {
            deferringCanadaExemption.setVisibility(View.VISIBLE);
            deferringCanadaExemption.setChecked(primaryEvent.isDeferringOffduty());

            if ((editedEvent != null && editedEvent.isDeferringOffduty()) || (hosEngine != null && hosEngine.isDeferAvailable(primaryEvent.getTimestamp(), primaryEvent.getRuleSetId()))) {
                deferringCanadaExemption.setEnabled(true);
                deferringCanadaExemption.clearError();
            } else {
                deferringCanadaExemption.setEnabled(false);
                deferringCanadaExemption.setDescription(R.string.already_used);
            }
        } else {
            deferringCanadaExemption.setVisibility(View.GONE);
            deferringCanadaExemption.setChecked(false);
        }
    }

    /**
     * Each neighbour row is hidden when the engine has no matching log and otherwise shows
     * "<status name> <formatted time>". The result of findLogAt is kept in nextEvent for the check
     * in isInputValid.
     */
    private void updateAdjacentEvents() {
        final HosLogEngine<ELEventFinal, Driver> hosEngine = DriverSession2.getEngineEvents(driver);
        nextEvent = hosEngine != null ? hosEngine.findLogAt(primaryEvent.getTimestamp()) : null;
        if (nextEvent == null) {
            // hide
            nextEventInfo.setVisibility(View.GONE);
        } else {
            // show and update description
            nextEventInfo.setVisibility(View.VISIBLE);
            nextEventInfo.setDescription(nextEvent.getDutyTypeHumanReadableName() + " " + DateFormatter.format(nextEvent.getTimestamp()));
        }

        previousEvent = hosEngine != null ? hosEngine.findLogAtOrBefore(primaryEvent.getTimestamp()) : null;
        if (previousEvent == null) {
            // hide
            previousEventInfo.setVisibility(View.GONE);
        } else {
            // show and update description
            previousEventInfo.setVisibility(View.VISIBLE);
            previousEventInfo.setDescription(previousEvent.getDutyTypeHumanReadableName() + " " + DateFormatter.format(previousEvent.getTimestamp()));
        }
    }

    /**
     * The list always starts with "Default", so a size above 1 means the driver has at least one
     * client subtype for this status. Both listener pairs, the ones set here and the ones set in
     * initViews, write the same field.
     */
    private void updateSubtypes() {
        List<Option> clientSubtypes = buildClientSubtypeOptions(driver, primaryEvent.getDutyTypeHumanReadableName());
        if (clientSubtypes.size() > 1) {
            // Populate Customer Subtypes
            customerSubtypeDropDown.setSpinnerOptions(clientSubtypes);
            customerSubtypeDropDown.setVisibility(View.VISIBLE);
            customerSubtypeDropDown.setSelection(findClientSubtypeOption(driver, primaryEvent.getSubtypeId()).getDescription());
            customerSubtypeDropDown.setOnItemSelectedListener(this::onCustomerSubtypeSelected);
        } else {
            customerSubtypeDropDown.setVisibility(View.GONE);
        }
        eldOptionsDropDown.setOnItemSelectedListener(this::onEldSubtypeSelected);
    }

    private void onCustomerSubtypeSelected(String value, int selectedPosition) {
        primaryEvent.setSubtypeId(findSubtypeId(value, primaryEvent.getDutyType()));
        isInputValid();
    }

    private void onEldSubtypeSelected(String value, int selectedPosition) {
        primaryEvent.setSubtypeIdELD(findEldSubtypeId(value));
        isInputValid();
    }

    /**
     * Matches ignoring case by upper-casing both sides, and returns 0 when there is no driver or
     * no match; "Default" itself never matches, so picking it gives 0.
     */
    private int findEldSubtypeId(String value) {
        if (driver == null) {
            return 0;
        }
        final List<HosSubtype> subtypes = driver.getHosSubtypesELD();
        for (HosSubtype item : subtypes) {
            if (item.getDescription().toUpperCase().equals(value.toUpperCase())) {
                return item.getHosId();
            }
        }
        return 0;
    }

    /**
     * Same lookup as findEldSubtypeId, but over the driver's client subtypes for the given duty
     * type.
     */
    private int findSubtypeId(String value, DutyType type) {
        if (driver == null) {
            return 0;
        }
        List<HosSubtype> subtypes = driver.getHosSubTypesClient(type);

        for (HosSubtype item : subtypes) {
            if (item.getDescription().toUpperCase().equals(value.toUpperCase())) {
                return item.getHosId();
            }
        }
        return 0;
    }

    private void syncAnnotation() {
        primaryEvent.setAnnotation(sanitizeAnnotation(annotationText.getText()));
    }

    /**
     * A selected position of -1 gives an empty state. The text "city, state" (for example
     * "Springfield, IL") is compared with originalAddress, and an edit that changes it clears the
     * coordinates to -1 and marks the location as manual. City and state are stored separately in
     * every case.
     */
    private void syncLocation() {
        String state = "";
        if (stateDropDown.getSelectedPosition() >= 0) {
            state = stateOptions.get(stateDropDown.getSelectedPosition()).getValue();
        }

        String address = cityText.getText() + ", " + state;

        if (createTitleView() && !originalAddress.equals(address)) {
            primaryEvent.setLat(-1);
            primaryEvent.setLon(-1);
            primaryEvent.setManualLocation(true);
        }

        primaryEvent.setCity(cityText.getText());
        primaryEvent.setState(state);
    }

    /**
     * The order (Off Duty, Sleeper, Driving, On Duty) fixes the drop-down positions that the
     * Driving check in isInputValid compares against.
     */
    private List<Option> buildDutyOptions() {
        List<Option> options = new ArrayList<>();
        options.add(new Option("", DutyType.OFF_DUTY.getHumanName()));
        options.add(new Option("", DutyType.SLEEPER.getHumanName()));
        options.add(new Option("", DutyType.DRIVING.getHumanName()));
        options.add(new Option("", DutyType.ON_DUTY.getHumanName()));
        return options;
    }

    /**
     * Starts with "Default" (value ""), then adds each ELD subtype whose status name equals the
     * given status, using the HOS id as the value.
     */
    private List<Option> buildEldSubtypeOptions(Driver driver, String status) {
        final ArrayList<Option> options = new ArrayList<>();
        options.add(new Option("", "Default"));
        final List<HosSubtype> subtypes = driver.getHosSubtypesELD();
        for (HosSubtype subtype : subtypes) {
            if (subtype.getStatus().getHumanName().equals(status)) {
                options.add(new Option(String.valueOf(subtype.getHosId()), subtype.getDescription()));
            }
        }
        return options;
    }

    private List<Option> buildClientSubtypeOptions(Driver driver, String status) {
        final ArrayList<Option> options = new ArrayList<>();
        options.add(new Option("", "Default"));
        final List<HosSubtype> subtypes = driver.getHosSubtypesClient();
        for (HosSubtype subtype : subtypes) {
            if (subtype.getStatus().getHumanName().equals(status)) {
                options.add(new Option(String.valueOf(subtype.getHosId()), subtype.getDescription()));
            }
        }
        return options;
    }

    /**
     * Matches the stored id either exactly or after subtracting 20000 from a subtype's id; for
     * example, a stored 5 selects a subtype with id 20005. Without a match it returns the
     * "Default" option so the drop-down still has a valid selection.
     */
    private Option findEldSubtypeOption(Driver driver, int eldSubtypeId) {
        final List<HosSubtype> subtypes = driver.getHosSubtypesELD();
        for (HosSubtype item : subtypes) {
            if (item.getHosId() == eldSubtypeId) {
                return new Option(String.valueOf(item.getHosId()), item.getDescription());
            } else if (item.getHosId() - 20000 == eldSubtypeId) {
                return new Option(String.valueOf(item.getHosId()), item.getDescription());
            }
        }
        return new Option("", "Default");
    }

    private Option findClientSubtypeOption(Driver driver, int subtypeId) {
        final List<HosSubtype> subtypes = driver.getHosSubtypesClient();
        for (HosSubtype item : subtypes) {
            if (item.getHosId() == subtypeId) {
                return new Option(String.valueOf(item.getHosId()), item.getDescription());
            }
        }
        return new Option("", "Default");
    }

    /**
     * A label that matches none of the four literals yields null, which onStatusSelected would
     * store as the duty type.
     */
    public DutyType parseDutyType(String humanName) {
        switch (humanName) {
            case "Off Duty":
                return DutyType.OFF_DUTY;
            case "Driving":
                return DutyType.DRIVING;
            case "Sleeper":
                return DutyType.SLEEPER;
            case "On Duty":
                return DutyType.ON_DUTY;
            default:
                return null;
        }
    }

    /**
     * The drop-down is selected by the event's status name. ELD driving events get a disabled
     * drop-down and no listener, so their status cannot change.
     */
    private void updateStatusDropDown() {
        statusDropDown.setSpinnerOptions(buildDutyOptions());
        statusDropDown.setSelection(primaryEvent.getDutyTypeHumanReadableName());

        if (isEldDrivingEvent(primaryEvent)) { // render disabled
            statusDropDown.setEnabled(false);
        } else { // render enabled
            statusDropDown.setEnabled(true);
            statusDropDown.setOnItemSelectedListener(this::onStatusSelected);
        }
    }

    /**
     * Order matters: the duty type is set first because every update after it reads primaryEvent's
     * duty type. The ELD subtype is reset from the first option, which is always "Default" with an
     * empty value, so it always becomes 0. The client subtype id is not reset here.
     */
    private void onStatusSelected(String newStatus, int selectedPosition) {
        primaryEvent.setDutyType(parseDutyType(newStatus));
        updateEldOptions(newStatus);
        List<Option> eldSubtypes = buildEldSubtypeOptions(driver, newStatus);
        String subtypeId = eldSubtypes.get(0).getValue();
        if (ClientUtils.isNotBlank(subtypeId)) {
            primaryEvent.setSubtypeIdELD(Integer.parseInt(subtypeId));
        } else {
            primaryEvent.setSubtypeIdELD(0);
        }
        updateOilfield();
        updateExemptions();
        updateCannedMessages();
        updateSubtypes();
        isInputValid();
    }

    /**
     * The drop-down is shown only when the status has at least one ELD subtype besides "Default".
     */
    private void updateEldOptions(String status) {
        List<Option> eldSubtypes = buildEldSubtypeOptions(driver, status);
        eldOptionsDropDown.setSpinnerOptions(eldSubtypes);
        if (ClientUtils.isNotEmpty(eldSubtypes) && eldSubtypes.size() > 1) {
            eldOptionsDropDown.setVisibility(View.VISIBLE);
        } else {
            eldOptionsDropDown.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null driving event whose origin is 1; such events lock the status and,
     * when editing, the start time.
     */
    private boolean isEldDrivingEvent(ELEventFinal event) {
        return event != null && event.getDutyType() == DutyType.DRIVING && event.getOrigin() == 1;
    }

    private void initViews() {
        // stateOptions must exist before the state drop-down and syncLocation use it.
        stateOptions = buildDialog(vehicleDropDown.getContext());

        vehicleDropDown.setSpinnerOptions(buildVehicleOptions(vehicleDropDown.getContext()));
        vehicleDropDown.setSelection(primaryEvent.getCarName());

        trailerDropDown.setSpinnerOptions(buildTrailerOptions(trailerDropDown.getContext()));
        trailerDropDown.setSelection(primaryEvent.getTrailerName());

        stateDropDown.setSpinnerOptions(stateOptions);

        String initialFullState = primaryEvent.getStateFromAddress();

        // The event's state matches an option by value or by label, ignoring case. When none
        // matches, the whole address goes into the city field so no text is lost; otherwise only
        // the city part goes there.
        boolean valueFound = false;
        for (Option option : stateOptions) {
            if (option.getValue().equalsIgnoreCase(initialFullState) || option.getDescription().equalsIgnoreCase(initialFullState)) {
                stateDropDown.setSelection(option.getDescription());
                valueFound = true;
                break;
            }
        }

        if (!valueFound) {
            cityText.setText(primaryEvent.getAddress());
        } else {
            cityText.setText(primaryEvent.getCityFromAddress());
        }


        updateEldOptions(primaryEvent.getDutyTypeHumanReadableName());

        eldOptionsDropDown.setSelection(findEldSubtypeOption(driver, primaryEvent.getSubtypeIdELD()).getDescription());
        updateSubtypes();

        startCalendarView.setDate(new Date(primaryEvent.getTimestamp()));
        if (ClientUtils.isBlank(primaryEvent.getAnnotation())) {
            annotationText.getEditText().setHint(R.string.provide_annotation_hint);
        } else {
            annotationText.setText(primaryEvent.getAnnotation());
        }

        // The annotation is required unless findErrorOffset reports an exempt rule set or driver.
        annotationText.setRequired(!findErrorOffset());

        // Exemptions and status are filled before listeners are attached below, so setting the
        // initial selections does not write back into primaryEvent.
        updateExemptions();
        updateStatusDropDown();

        vehicleDropDown.setOnItemSelectedListener(this::onVehicleSelected);
        trailerDropDown.setOnItemSelectedListener(this::onTrailerSelected);
        eldOptionsDropDown.setOnItemSelectedListener(this::onEldSubtypeChanged);
        customerSubtypeDropDown.setOnItemSelectedListener(this::onCustomerSubtypeChanged);

        cityText.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(String text) {
                syncLocation();
                isInputValid();
            }
        });
        stateDropDown.setOnItemSelectedListener(this::onDropDownChanged);

        annotationText.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(String text) {
                syncAnnotation();
                isInputValid();
            }
        });

        shortHaulException.setOnCheckedChangeListener(this::onExceed16hrChanged);
        deferringCanadaExemption.setOnCheckedChangeListener(this::onDeferringChanged);
        harshWeatherExemption.setOnCheckedChangeListener(this::onAdverseChanged);
        outsideVehicleModeException.setOnCheckedChangeListener(this::onOutsideVehicleChanged);
        // The split-sleeper toggle exists only when the preference is on; otherwise it stays
        // hidden with no listener.
        if (AppPreferences.getInstance().isPlanningSplitSleeper()) {
            withSplitSleeper.setOnCheckedChangeListener(this::onSplitSleeperChanged);
        } else {
            withSplitSleeper.setVisibility(View.GONE);
        }
        seatPassengerExemption.setOnCheckedChangeListener(this::onSeatPassengerChanged);
        updateOilfield();
        updateAdjacentEvents();
        // Run once here so an ELD driving event shows its locked calendar from the start, and the
        // calendar listener is attached.
        scheduleScrollToError();
        updateSplitSleeper();
        updateCannedMessages();
    }


    /**
     * Choosing "create new vehicle" opens the child dialog, whose result comes back through
     * dialogReceiver. Any other label copies the car's name, server id and VIN into the event, or
     * shows a toast if no car has that name.
     */
    private void onVehicleSelected(String value, int selectedPosition) {
        if (value.equals(trailerDropDown.getContext().getResources().getString(R.string.create_new_vehicle))) {
            // create new vehicle flow
            DialogManager.showDialog(trailerDropDown.getContext(), DialogType.DIALOG_CREATE_VEHICLE);
        } else {
            Car car = findCarByName(value);
            if (car != null) {
                primaryEvent.setCarName(car.getName());
                primaryEvent.setCarId(car.getServerId());
                primaryEvent.setVin(car.getVin());
            } else {
                ToastHelper.showToastForContextRes(vehicleDropDown.getContext(), R.string.car_not_found);
            }
        }
    }

    /**
     * "No trailer" stores an empty trailer number, "create new trailer" opens the hitch dialog,
     * and any other label is stored as the trailer number.
     */
    private void onTrailerSelected(String value, int selectedPosition) {
        Context context = trailerDropDown.getContext();
        if (value.equals(context.getResources().getString(R.string.no_trailer))) {
            primaryEvent.setTrailerNumber("");
        } else if (value.equals(context.getResources().getString(R.string.create_new_trailer))) {
            // create new trailer flow
            DialogManager.showDialog(trailerDropDown.getContext(), DialogType.DIALOG_HITCH_TRAILER);
        } else {
            primaryEvent.setTrailerNumber(value);
        }
    }

    private void onEldSubtypeChanged(String value, int selectedPosition) {
        primaryEvent.setSubtypeIdELD(findEldSubtypeId(value));
        isInputValid();
    }

    private void onCustomerSubtypeChanged(String value, int selectedPosition) {
        primaryEvent.setSubtypeId(findSubtypeId(value, primaryEvent.getDutyType()));
        isInputValid();
    }

    private void onDropDownChanged(String newState, int selectedPosition) {
        syncLocation();
        isInputValid();
    }

    /**
     * Each toggle handler writes one flag and revalidates; a flag left set for a duty type it does
     * not fit is cleared later by resetInvalidExceptions.
     */
    private void onExceed16hrChanged(CompoundButton buttonView, boolean isChecked) {
        primaryEvent.setExceed16hrUsed(isChecked);
        isInputValid();
    }

    private void onDeferringChanged(CompoundButton buttonView, boolean isChecked) {
        primaryEvent.setDeferringOffduty(isChecked);
        isInputValid();
    }

    private void onAdverseChanged(CompoundButton buttonView, boolean isChecked) {
        primaryEvent.setAdverseConditions(isChecked);
        isInputValid();
    }

    private void onOutsideVehicleChanged(CompoundButton buttonView, boolean isChecked) {
        primaryEvent.setOutsideVehicleMode(isChecked);
        isInputValid();
    }

    private void onSplitSleeperChanged(CompoundButton buttonView, boolean isChecked) {
        primaryEvent.setIsPlanningSplitSleeper(isChecked);
        isInputValid();
    }

    private void onSeatPassengerChanged(CompoundButton buttonView, boolean isChecked) {
        primaryEvent.setSeatPassenger(isChecked);
        isInputValid();
    }

    /**
     * The toggle is synced only for off-duty and sleeper; for other types it is left as is, and
     * buildResult clears the flag anyway.
     */
    private void updateSplitSleeper() {
        if (primaryEvent.getDutyType() == DutyType.OFF_DUTY || primaryEvent.getDutyType() == DutyType.SLEEPER) {
            withSplitSleeper.setChecked(primaryEvent.isPlanningSplitSleeper());
        }
    }

    /**
     * Allowed duty types per flag: seat passenger and oilfield only with Off Duty; adverse
     * conditions and the 16-hour exception with Driving or On Duty; outside vehicle mode with Off
     * Duty or On Duty; split sleeper with Off Duty or Sleeper.
     */
    private void resetInvalidExceptions() {
        if (primaryEvent.isSeatPassenger() && primaryEvent.getDutyType() != DutyType.OFF_DUTY)
            primaryEvent.setSeatPassenger(false);
        if (primaryEvent.isAdverseConditions() && primaryEvent.getDutyType() != DutyType.DRIVING && primaryEvent.getDutyType() != DutyType.ON_DUTY)
            primaryEvent.setAdverseConditions(false);
        if (primaryEvent.isExceed16hrUsed() && primaryEvent.getDutyType() != DutyType.DRIVING && primaryEvent.getDutyType() != DutyType.ON_DUTY)
            primaryEvent.setExceed16hrUsed(false);
        if (primaryEvent.isOilfieldException() && primaryEvent.getDutyType() != DutyType.OFF_DUTY)
            primaryEvent.setOilfieldException(false);
        if (primaryEvent.isOutsideVehicleMode() && primaryEvent.getDutyType() != DutyType.OFF_DUTY && primaryEvent.getDutyType() != DutyType.ON_DUTY)
            primaryEvent.setOutsideVehicleMode(false);
        if (primaryEvent.isPlanningSplitSleeper() && primaryEvent.getDutyType() != DutyType.OFF_DUTY && primaryEvent.getDutyType() != DutyType.SLEEPER)
            primaryEvent.setIsPlanningSplitSleeper(false);
    }

    /**
     * Shown only for an oilfield rule set with Off Duty. Otherwise the listener is detached before
     * unchecking, so the uncheck does not go through onCompoundChanged, and the flag is cleared on
     * the event directly.
     */
    private void updateOilfield() {
        RuleSet ruleset = primaryEvent.getRuleset();
        if (ruleset != null && ruleset.isOilfield() && primaryEvent.getDutyType() == DutyType.OFF_DUTY) {
            oilfieldExemption.setVisibility(View.VISIBLE);
            oilfieldExemption.setChecked(primaryEvent.isOilfieldException());
            oilfieldExemption.setOnCheckedChangeListener(this::onCompoundChanged);
        } else {
            oilfieldExemption.setVisibility(View.GONE);
            oilfieldExemption.setOnCheckedChangeListener(null);
            oilfieldExemption.setChecked(false);
            primaryEvent.setOilfieldException(false);
        }
    }

    private void onCompoundChanged(CompoundButton buttonView, boolean isChecked) {
        primaryEvent.setOilfieldException(isChecked);
        isInputValid();
    }


    @Override
    protected void onContextReady(Context context) {
        dialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DialogType type = (DialogType) intent.getSerializableExtra("DIALOG_CUSTOM_TYPE");
                Bundle payload = intent.getBundleExtra("DIALOG_BUNDLE");
                boolean result = intent.getBooleanExtra("DIALOG_ACTION", false);

                if (type != null) {
                    switch (type) {
                        case DIALOG_HITCH_TRAILER:
                            if (result) {
                                Trailer trailer = (Trailer) payload.getSerializable("TRAILER_ARG");
                                if (trailer == null) {
                                    return;
                                }
                                // A trailer not yet in the list (by equals) is added, saved and
                                // the options rebuilt before selecting it. On cancel the previous
                                // trailer is selected again, because the drop-down still shows the
                                // create-new entry.
                                if (!trailers.contains(trailer)) {
                                    trailers.add(trailer);
                                    trailer.save();
                                    trailerDropDown.setSpinnerOptions(buildTrailerOptions(trailerDropDown.getContext()));
                                }
                                primaryEvent.setTrailerNumber(trailer.getName());
                                trailerDropDown.setSelection(primaryEvent.getTrailerNumber());
                            } else {
                                trailerDropDown.setSelection(primaryEvent.getTrailerNumber());
                            }
                            break;
                        case DIALOG_CREATE_VEHICLE:
                            if (result) {
                                Car car = (Car) payload.getSerializable("CAR_ARG");
                                if (car == null) {
                                    return;
                                }
                                // The new car is appended without a duplicate check, the options
                                // are rebuilt and the car is selected before saving; on cancel the
                                // previous car is selected again.
                                primaryEvent.setCarName(car.getName());
                                primaryEvent.setCarId(car.getServerId());
                                primaryEvent.setVin(car.getVin());

                                cars.add(car);
                                vehicleDropDown.setSpinnerOptions(buildVehicleOptions(vehicleDropDown.getContext()));
                                vehicleDropDown.setSelection(car.getName());
                                car.save();
                            } else {
                                vehicleDropDown.setSelection(primaryEvent.getCarName());
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(dialogReceiver, new IntentFilter("DIALOG_BUTTON_ACTION"));
    }

    @Override
    protected void onDialogClosed() {
        EventBus.unregister(dialogReceiver);
        dialogReceiver = null;
    }
}
