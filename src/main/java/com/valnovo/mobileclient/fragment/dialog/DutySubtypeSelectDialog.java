/*
 * Shows a dialog where a driver picks sub-statuses, exemption switches and an annotation for one
 * duty type, then returns the choices as a serializable DutySelectionData bundle. readArguments
 * fills the driver, duty type, mode and default text from arguments and asks the HOS engine
 * whether inclement weather and short haul can still be used. bindViews finds the views, and
 * setupContent then builds the sub-status radio groups, sets switch visibility and listeners, and
 * adds canned annotations. Each switch listener only writes a boolean field, and buildResult
 * copies those fields. On confirm, isInputValid can show one blocking warning or start an
 * asynchronous location lookup. A local broadcast receiver waits for those dialogs' button results
 * and then re-triggers onPositiveClicked or stores a manually entered state and city.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.adapter.AnnotationAdapter;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.HosSubtype;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.exceptions.EngineDataOutdatedException;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.values.PrePostTripMode;
import com.valnovo.mobileclient.view.StandardCompound;
import com.valnovo.mobileclient.view.StandardInputText;
import com.valnovo.mobileclient.view.StandardRadioButtons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DutySubtypeSelectDialog extends BaseDialog {
    private static final String TAG = "com.valnovo.mobileclient.fragment.dialog.r";

    private StandardInputText annotationInput;
    private TextWatcher annotationWatcher;
    private StandardCompound inclementWeatherSwitch;
    private StandardCompound shortHaulSwitch;
    private StandardCompound outsideVehicleModeSwitch;
    private StandardCompound seatPassengerSwitch;
    private StandardCompound sleeperBerthSwitch;
    private StandardCompound deferringCanadaSwitch;
    private TextView sleeperBerthDescription;
    private StandardCompound oilfieldSwitch;
    private StandardRadioButtons eldSubStatusButtons;
    private StandardRadioButtons clientSubStatusButtons;
    private View subStatusSeparator;
    private TextView customerStatusesLabel;
    private TextView noDriverWarning;
    /**
     * Null until readArguments fills it; together with dutyType, mode, trueForVehicles and
     * defaultText, null means "not read yet", so restored values are never overwritten.
     */
    private Driver driver;
    private DutyType dutyType;
    private Boolean trueForVehicles;
    private RecyclerView cannedAnnotationList;
    private PrePostTripMode mode;
    private String defaultText;
    /**
     * Both allowance flags are computed once in readArguments and stay false when there is no
     * driver, engine or rule set.
     */
    boolean inclementWeatherAllowed;
    boolean shortHaulAllowed;
    /**
     * These exemption flags change only through their switch listeners, and buildResult copies
     * them as they are; a switch with no listener leaves its flag false.
     */
    boolean inclementWeather;
    boolean outsideVehicleMode;
    boolean shortHaul;
    boolean seatPassenger;
    boolean deferringOffDuty;
    boolean splitSleeper;
    boolean oilfield;
    /**
     * Both selected ids use 0 to mean the default first option; otherwise they hold the HOS id of
     * the chosen subtype.
     */
    int selectedSubtypeId;
    int selectedEldSubtypeId;
    boolean eldCompliant;
    /**
     * Allows only one blocking warning per confirm attempt; the broadcast receiver resets it when
     * a warning is dismissed without its button.
     */
    private boolean alertShown;
    private String annotationText;
    /**
     * Stay null until the add-location dialog returns; if either is non-null, isLocationMissing
     * treats the location as entered by hand.
     */
    public String state;
    public String city;
    private int clientSelectedIndex;
    private int eldSelectedIndex;
    /**
     * Option positions are offset by one from these lists because position 0 is always the default
     * text, so position p maps to element p-1.
     */
    private List<HosSubtype> clientSubtypes;
    private List<HosSubtype> eldSubtypes;
    private String[] cannedMessages;
    private AnnotationAdapter cannedAdapter;

    /**
     * Tells BaseDialog which content layout to inflate and that the title view is custom.
     */
    public DutySubtypeSelectDialog() {
        contentLayoutId = R.layout.dialog_duty_subtype_select;
        useCustomTitle = true;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_DUTY_SUBTYPE_SELECT;
    }

    @Override
    public void bindViews(View contentView) {
        annotationInput = contentView.findViewById(R.id.annotation_edit_text);
        inclementWeatherSwitch = contentView.findViewById(R.id.inclement_weather_switch);
        outsideVehicleModeSwitch = contentView.findViewById(R.id.outside_vehicle_mode_switch);
        shortHaulSwitch = contentView.findViewById(R.id.shorthaul_switch);
        seatPassengerSwitch = contentView.findViewById(R.id.seat_passenger_exemption_switch);
        sleeperBerthSwitch = contentView.findViewById(R.id.sleeper_berth_provision_switch);
        sleeperBerthDescription = contentView.findViewById(R.id.sleeper_berth_provision_description);
        deferringCanadaSwitch = contentView.findViewById(R.id.deferring_canada_exemption_switch);
        oilfieldSwitch = contentView.findViewById(R.id.oilfield_exemption_switch);
        subStatusSeparator = contentView.findViewById(R.id.sub_status_separator);
        eldSubStatusButtons = contentView.findViewById(R.id.duty_sub_status_radio_buttons_eld);
        clientSubStatusButtons = contentView.findViewById(R.id.duty_sub_status_radio_buttons_client);
        customerStatusesLabel = contentView.findViewById(R.id.customerStatusesLabel);
        cannedAnnotationList = contentView.findViewById(R.id.canned_annotation_container);
        noDriverWarning = contentView.findViewById(R.id.no_driver_warning);
    }

    @Override
    public void readArguments(Bundle freshArgs) {
        // Each field is filled only while still null, so calling this again after a restore keeps
        // values that are already set.
        if (freshArgs != null) {
            if (driver == null) {
                // Bundle.getLong returns 0 when the key is absent.
                driver = DriverSession2.getDriverByLegacyId(freshArgs.getLong("DRIVER_SERVER_SIDE_ID"));
            }

            if (dutyType == null) {
                dutyType = DutyType.fromValue(freshArgs.getInt("DUTY_TYPE"));
                // The title is built only in the same pass that first sets dutyType, so it always
                // matches the duty type.
                titleText = getString(R.string.dialog_duty_subtypes_title, dutyType.getHumanName());
            }

            if (mode == null) {
                mode = (PrePostTripMode) freshArgs.getSerializable("MODE");
            }

            // Bundle.getBoolean yields false when the key is missing, so after this line the field
            // is non-null whenever arguments were given.
            if (trueForVehicles == null) {
                trueForVehicles = freshArgs.getBoolean("TRUE_FOR_VEHICLES");
            }

            if (defaultText == null) {
                defaultText = freshArgs.getString("DEFAULT_TEXT");
            }
        }

        // Without a driver or an engine, the allowance flags and eldCompliant keep their default
        // false.
        if (driver == null) {
            return;
        }

        final long now = System.currentTimeMillis();
        final HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getEngineEvents(driver);

        if (engineEvents == null) {
            return;
        }

        // The engine is moved forward to the current time before it is queried, so the allowance
        // answers reflect the present log state.
        engineEvents.advanceTo(System.currentTimeMillis());
        final RuleSet ruleSet = driver.getRuleSet();
        if (ruleSet != null) {
            inclementWeatherAllowed = engineEvents.canUseInclementWeather(now, ruleSet.getRulesetServerId());
            shortHaulAllowed = engineEvents.canUseShortHaul(now, ruleSet.getRulesetServerId());
        }
        eldCompliant = driver.isELDCompliance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match those read in readArguments, so a recreated dialog restores itself.
        // trueForVehicles is unboxed here, so it must be non-null, and driver and dutyType must
        // also be set.
        outState.putLong("DRIVER_SERVER_SIDE_ID", driver.getServerSideId());
        outState.putInt("DUTY_TYPE", dutyType.getValue());
        outState.putBoolean("TRUE_FOR_VEHICLES", trueForVehicles);
        outState.putSerializable("MODE", mode);
        outState.putString("DEFAULT_TEXT", defaultText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setupContent() {
        createTitleView();
        findErrorOffset();
        // Canned messages are offered unless the mode is pre-trip or post-trip; a null mode counts
        // as showing them.
        setupCannedMessages(!PrePostTripMode.PRE_TRIP.equals(mode) && !PrePostTripMode.POST_TRIP.equals(mode));
    }

    public void createTitleView() {
        // Builds the client sub-status group with defaultText at position 0 and one entry per
        // subtype. For example, if the duty type's default subtype id matches the second subtype,
        // clientSelectedIndex becomes 2 and selectedSubtypeId becomes that id.
        clientSubtypes = driver.getHosSubTypesClient(dutyType);

        if (ClientUtils.isNotEmpty(clientSubtypes)) {
            ArrayList<String> options = new ArrayList<>();
            options.add(defaultText);
            for (HosSubtype subtype : clientSubtypes) {
                options.add(subtype.getDescription());
                if( subtype.getHosId() == dutyType.getDefaultSubtypeId() ) {
                    clientSelectedIndex = options.size() - 1;
                    selectedSubtypeId = subtype.getHosId();
                }
            }
            clientSubStatusButtons.buildGroupFromList(options);
            // Receives the index of the preselected option, which stays 0 when no subtype matched
            // the default id.
            clientSubStatusButtons.setBackgroundErrorOnUiThread(clientSelectedIndex);
            clientSubStatusButtons.setOnCheckedChangeListener(this::onClientSubtypeSelected);
        }
        else {
            // With no client subtypes, the group, its separator and its label are all hidden.
            clientSubStatusButtons.setVisibility(View.GONE);
            subStatusSeparator.setVisibility(View.GONE);
            customerStatusesLabel.setVisibility(View.GONE);
        }

        // ELD sub-statuses are offered only for off duty and on duty; every other duty type hides
        // that group and the customer label.
        if (dutyType == DutyType.OFF_DUTY || dutyType == DutyType.ON_DUTY) {
            eldSubtypes = driver.getHosSubTypesELD(dutyType);

            if (ClientUtils.isNotEmpty(eldSubtypes)) {
                ArrayList<Option> options = new ArrayList<>();
                options.add(new Option(defaultText, defaultText));
                for (HosSubtype subtype : eldSubtypes) {
                    // Only when the driver has a positive yard-move speed limit does the entry
                    // whose description is exactly "Yard Moves" get extra information text with
                    // that limit. Every other entry is a plain option.
                    if (driver.getMaxYMSpeedInMph() > 0 && subtype.getDescription().equals("Yard Moves")) {
                        options.add(new Option(subtype.getDescription(),
                                subtype.getDescription(),
                                true,
                                getString(R.string.yard_moves_over_max_ym_mph_information, driver.getMaxYMSpeedInMph())
                        ));
                    } else {
                        options.add(new Option(subtype.getDescription(), subtype.getDescription()));
                    }
                    if( subtype.getHosId() == dutyType.getDefaultSubtypeId() ) {
                        eldSelectedIndex = options.size() - 1;
                        selectedEldSubtypeId = subtype.getHosId();
                    }
                }
                // ELD options are built from Option objects so that the yard-moves entry can carry
                // its information text; the client group uses plain strings.
                eldSubStatusButtons.buildGroup(options);
                eldSubStatusButtons.setBackgroundErrorOnUiThread(eldSelectedIndex);
                eldSubStatusButtons.setOnCheckedChangeListener(this::onEldSubtypeSelected);
            } else {
                eldSubStatusButtons.setVisibility(View.GONE);
                customerStatusesLabel.setVisibility(View.GONE);
            }
        } else {
            eldSubStatusButtons.setVisibility(View.GONE);
            customerStatusesLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Position 0 resets the id to 0. Only other positions update clientSelectedIndex, using the
     * position-minus-one mapping into clientSubtypes.
     */
    private void onClientSubtypeSelected(int position, Option item) {
        if( position == 0 ) {
            selectedSubtypeId = 0;
        }
        else {
            selectedSubtypeId = clientSubtypes.get(position-1).getHosId();
            clientSelectedIndex = position;
        }
    }
    /**
     * Uses the same position-minus-one mapping as the client handler, but into eldSubtypes.
     */
    private void onEldSubtypeSelected(int position, Option item) {
        if( position == 0 ) {
            selectedEldSubtypeId = 0;
        }
        else {
            selectedEldSubtypeId = eldSubtypes.get(position - 1).getHosId();
            eldSelectedIndex = position;
        }
    }


    /**
     * Sets visibility, enablement and listeners of the exemption switches from the duty type and
     * rule set, then presets the annotation. Without a rule set it returns at once, so no switch
     * gets a listener and every flag stays false.
     */
    private void findErrorOffset() {
        RuleSet rules = driver.getRuleSet();
        if (rules == null) {
            return;
        }

        final HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getEngineEvents(driver);

        if (dutyType == DutyType.ON_DUTY || dutyType == DutyType.OFF_DUTY) {
            // Outside-vehicle mode is offered only to ELD-compliant drivers on on-duty or off-duty
            // status.
            if (eldCompliant) {
                outsideVehicleModeSwitch.setVisibility(View.VISIBLE);
                outsideVehicleModeSwitch.setOnCheckedChangeListener(this::onOutsideVehicleModeChanged);
            } else {
                outsideVehicleModeSwitch.setVisibility(View.GONE);
            }
        } else {
            outsideVehicleModeSwitch.setVisibility(View.GONE);
        }

        if (dutyType == DutyType.ON_DUTY || dutyType == DutyType.DRIVING) {
            // When the engine reports that the exemption cannot be used now, the switch is
            // disabled with an "already used" hint and gets no listener, so inclementWeather
            // cannot become true.
            if (!inclementWeatherAllowed) {
                inclementWeatherSwitch.setEnabled(false);
                inclementWeatherSwitch.setInfoOnDisabled(R.string.already_used);
            }
            else {
                inclementWeatherSwitch.setOnCheckedChangeListener(this::onInclementWeatherChanged);
            }

            // Short haul is hidden unless the rule set supports it, and disabled when the engine
            // says it cannot be used now.
            if (!rules.isShorthaul()) {
                shortHaulSwitch.setVisibility(View.GONE);
            } else {
                if (!shortHaulAllowed) {
                    shortHaulSwitch.setEnabled(false);
                    shortHaulSwitch.setInfoOnDisabled(R.string.already_used);
                } else {
                    shortHaulSwitch.setOnCheckedChangeListener(this::onShortHaulChanged);
                }
            }
        } else {
            inclementWeatherSwitch.setVisibility(View.GONE);
            shortHaulSwitch.setVisibility(View.GONE);
        }

        // This listener is attached for every duty type; visibility is decided separately below
        // and by the split-sleeper preference.
        sleeperBerthSwitch.setOnCheckedChangeListener(this::onSplitSleeperChanged);
        if (dutyType == DutyType.SLEEPER || dutyType == DutyType.OFF_DUTY) {
            if (!rules.isOilfield()) {
                oilfieldSwitch.setVisibility(View.GONE);
            } else {
                oilfieldSwitch.setOnCheckedChangeListener(this::onOilfieldChanged);
            }

            if (!rules.isSeatPassenger()) {
                seatPassengerSwitch.setVisibility(View.GONE);
            } else {
                seatPassengerSwitch.setOnCheckedChangeListener(this::onSeatPassengerChanged);
            }
        } else {
            oilfieldSwitch.setVisibility(View.GONE);
            seatPassengerSwitch.setVisibility(View.GONE);
            sleeperBerthSwitch.setVisibility(View.GONE);
            sleeperBerthDescription.setVisibility(View.GONE);
        }
        // The planning preference overrides the duty-type rule: without it, the sleeper berth
        // switch and its description are hidden even for sleeper or off duty.
        if (!AppPreferences.getInstance().isPlanningSplitSleeper()) {
            sleeperBerthSwitch.setVisibility(View.GONE);
            sleeperBerthDescription.setVisibility(View.GONE);
        }

        // Offered only on a Canadian rule set and only while the engine allows deferring off-duty
        // time now. Without an engine, the switch is hidden.
        if (rules.isCanadian() && engineEvents != null && engineEvents.canDeferCanadianOffDuty(System.currentTimeMillis(), rules.getRulesetServerId())) {
            deferringCanadaSwitch.setVisibility(View.VISIBLE);
            deferringCanadaSwitch.setOnCheckedChangeListener(this::onCompoundChanged);
        } else {
            deferringCanadaSwitch.setVisibility(View.GONE);
        }
        // Pre-trip and post-trip modes preset both the visible text and annotationText. ANY shows
        // whatever annotationText already holds, and any other mode leaves the input unchanged.
        if(mode == PrePostTripMode.POST_TRIP){
            annotationInput.setText("Post-Trip annotation");
            annotationText = "Post-Trip annotation";
        } else if (mode == PrePostTripMode.PRE_TRIP) {
            annotationInput.setText("Pre-Trip annotation");
            annotationText = "Pre-Trip annotation";
        } else if(mode == PrePostTripMode.ANY) {
            annotationInput.setText(annotationText);
        }
        // Each edit strips leading whitespace before storing the value, so "  fuel" is kept as
        // "fuel". The positive button is enabled only while the input validates, and the dialog
        // must already be an AlertDialog for the cast to work.
        annotationInput.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(String value) {
                value = value.replaceAll("^\\s+", ""); // Delete all whitespace at the beginning
                final Button alertDialogButton = ((AlertDialog) dialog)
                        .getButton(DialogInterface.BUTTON_POSITIVE);
                if (annotationInput.validate()) {
                    alertDialogButton.setEnabled(true);
                } else {
                    alertDialogButton.setEnabled(false);
                }
                annotationText = value;
            }
        });
    }

    /**
     * These handlers only copy switch state into the matching field that buildResult reads.
     */
    private void onOutsideVehicleModeChanged(CompoundButton button, boolean isChecked) {
        outsideVehicleMode = isChecked;
    }

    private void onInclementWeatherChanged(CompoundButton button, boolean isChecked) {
        inclementWeather = isChecked;
    }

    private void onShortHaulChanged(CompoundButton button, boolean isChecked) {
        shortHaul = isChecked;
    }

    private void onSplitSleeperChanged(CompoundButton button, boolean isChecked) {
        splitSleeper = isChecked;
    }

    private void onOilfieldChanged(CompoundButton button, boolean isChecked) {
        oilfield = isChecked;
    }

    private void onSeatPassengerChanged(CompoundButton button, boolean isChecked) {
        seatPassenger = isChecked;
    }

    private void onCompoundChanged(CompoundButton button, boolean isChecked) {
        deferringOffDuty = isChecked;
    }

    @Override
    protected boolean isInputValid() {
        Log.i(TAG, "Validating dialog");
        final HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getActiveEngineEvents();
        if (engineEvents == null) {
            noDriverWarning.setVisibility(View.VISIBLE);
            return false;
        }
        noDriverWarning.setVisibility(View.GONE);

        // A remaining time of exactly 0 counts as exhausted, the same as a negative value.
        if (!alertShown && dutyType == DutyType.DRIVING && engineEvents.getRemainingDrivingTime() <= 0L) {
            alertShown = true;
            EventBroadcaster.showInfoDialog(DialogInfoType.ALERT_ABOUT_NO_DRIVING_TIME);
            return false;
        }
        if (!alertShown && dutyType == DutyType.DRIVING && engineEvents.getRemainingDailyOnDutyTime() <= 0L) {
            alertShown = true;
            EventBroadcaster.showInfoDialog(DialogInfoType.ALERT_ABOUT_NO_ON_DUTY_DAILY_TIME);
            return false;
        }
        if (!alertShown && dutyType == DutyType.DRIVING && engineEvents.getRemainingWeeklyOnDutyTime(System.currentTimeMillis()) <= 0L) {
            alertShown = true;
            EventBroadcaster.showInfoDialog(DialogInfoType.ALERT_ABOUT_NO_ON_DUTY_WEEKLY_TIME);
            return false;
        }
        if (!alertShown && dutyType == DutyType.DRIVING && engineEvents.getTimeUntilRestBreak() <= 0L) {
            alertShown = true;
            EventBroadcaster.showInfoDialog(DialogInfoType.ALERT_ABOUT_REST_BREAK_TO_SHORT);
            return false;
        }
        if (!alertShown && isDriverSleeperAfterSeat()) {
            alertShown = true;
            EventBroadcaster.showInfoDialog(DialogInfoType.WARN_ABOUT_SLEEPER_AFTER_SEAT_PASSENGER);
            return false;
        }

        // Runs last and may start a background lookup; it returns false while that lookup decides
        // whether to confirm or ask for a location.
        return !isLocationMissing();
    }

    @Override
    protected Bundle buildResult() {
        DutySelectionData data = new DutySelectionData();
        data.dutyType = dutyType;
        data.selectedSubtypeId = selectedSubtypeId;
        data.selectedSubtypeIdELD = selectedEldSubtypeId;
        data.annotationText = annotationText;
        data.inclementWeather = inclementWeather;
        data.outsideVehicleMode = outsideVehicleMode;
        data.shortHaul = shortHaul;
        data.seatPassenger = seatPassenger;
        data.deferringOffDuty = deferringOffDuty;
        data.oilfield = oilfield;
        data.splitSleeper = splitSleeper;
        data.trueForVehicles = trueForVehicles;
        data.mode = mode;
        data.state = state;
        data.city = city;

        Bundle bundle = new Bundle();
        bundle.putSerializable(DutySelectionData.dutySelectionBundleKey, data);
        return bundle;
    }

    @Override
    protected Bundle getCancelResult() {
        // Cancelling broadcasts the countdown-interrupted event before returning the default
        // cancel result.
        EventBus.sendBroadcast("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED", new Object[0]);
        return super.getCancelResult();
    }

    @Override
    protected void onBackgroundDismissed() {
        // Dismissing by tapping the background sends the same interruption event as cancelling.
        EventBus.sendBroadcast("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED", new Object[0]);
    }

    /**
     * There are three cases. If state or city is already set, this returns false. If GPS is
     * unreliable and no location is set, it starts LocationLookupTask and returns true, so
     * confirmation waits. Otherwise it returns false.
     */
    private boolean isLocationMissing() {
        boolean alreadyAddedGpsLocation = state != null || city != null;
        boolean locationFromGpsIsIncorrect = !alreadyAddedGpsLocation && GpsLocationService.isGpsUnreliable();

        if (!alreadyAddedGpsLocation && locationFromGpsIsIncorrect) {
            Log.i(TAG, "We will look for location from ECU");
            new LocationLookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else if (alreadyAddedGpsLocation) {
            Log.i(TAG, "Location was inserted manually");
            return false;
        } else {
            Log.i(TAG, "We have correct location from ECU/GPS");
            return false;
        }
    }

    /**
     * Checked only when the seat-passenger exemption is on; isInputValid has already made sure the
     * active engine is non-null before calling this.
     */
    private boolean isDriverSleeperAfterSeat() {
        return seatPassenger
                && DriverSession2.getActiveEngineEvents().isSleeperAfterSeatPassenger();
    }

    /**
     * Inner, non-static task, so it can call onPositiveClicked on this dialog. A result of true
     * means the add-location dialog must be shown.
     */
    @SuppressLint("StaticFieldLeak")
    public class LocationLookupTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Checks if there is correct location from ECU
         *
         * @return True if we need to show {@link DialogType#DIALOG_ADD_LOCATION} otherwise False
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Renames the worker thread so log lines show the task's class name.
            Thread.currentThread().setName(this.getClass().getSimpleName());
            // When the feature flag says to ignore the ECU location, the task skips waiting and
            // asks for a manual location.
            if (FeatureFlags.shouldIgnoreEcuLocation()) {
                Log.i(TAG, "Location from ECU ignored - credentialUtils for ignoring");
                return true;
            }
            try {
                // Progress is shown before the possibly long wait; onLocationChecked hides it for
                // every result.
                EventBroadcaster.sendProgress(ProgressType.WAITING_FOR_ENGINE_DATA);
                // After waiting for an engine-data snapshot, GPS reliability is checked again.
                // Outdated engine data is treated the same as an unreliable location.
                EngineDataCache.getInstance().waitForSnapshot();
                if (GpsLocationService.isGpsUnreliable()) {
                    Log.w(TAG, "Location from ECU was found but isn't correct");
                    return true;
                }

                Log.i(TAG, "Location from ECU found");
                return false;
            } catch (EngineDataOutdatedException e) {
                Log.w(TAG, "Engine data outdated after checking for location");
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLocationChecked(result);
        }

        /**
         * Runs on the main thread after the background work. It either opens the add-location
         * dialog, whose result comes back through the receiver, or confirms this dialog directly.
         */
        protected void onLocationChecked(Boolean needShowAddLocationDialog) {
            EventBroadcaster.hideProgress(ProgressType.WAITING_FOR_ENGINE_DATA);

            if (needShowAddLocationDialog) {
                EventBroadcaster.sendDialogShow(DialogType.DIALOG_ADD_LOCATION, null);
            } else {
                onPositiveClicked();
            }
        }
    }


    /**
     * Only on-duty and off-duty have canned message arrays. Other duty types get null, and
     * together with a false show flag that hides the list.
     */
    private void setupCannedMessages(boolean show){
        Context context = cannedAnnotationList.getContext();
        switch (dutyType){
            case ON_DUTY:
                cannedMessages = context.getResources().getStringArray(R.array.annotations_canned_messages_on_duty);
                break;
            case OFF_DUTY:
                cannedMessages = context.getResources().getStringArray(R.array.annotations_canned_messages_off_duty);
                break;
            default:
                cannedMessages = null;
        }
        if( ClientUtils.isNotEmpty(cannedMessages) && show ) {
            // The canned messages scroll sideways in a single row.
            cannedAnnotationList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            createCannedAdapter();
            cannedAnnotationList.setVisibility(View.VISIBLE);
        } else {
            cannedAnnotationList.setVisibility(View.GONE);
        }
    }

    private void createCannedAdapter(){
        // Arrays.asList gives a fixed-size list view over cannedMessages; tapping an item calls
        // setAnnotationText with its title.
        List<String> list = Arrays.asList(cannedMessages);
        cannedAdapter = new AnnotationAdapter(
                list,
                ThemeResources.getThemeDimension(cannedAnnotationList.getContext(), R.attr.dialogPreferredPadding));
        cannedAnnotationList.setAdapter(cannedAdapter);
        cannedAdapter.setOnSelectedListener(this::setAnnotationText);
    }
    /**
     * Created when the context is ready and cleared when the dialog closes.
     */
    private BroadcastReceiver infoReceiver;
    @Override
    protected void onContextReady(Context context) {
        infoReceiver = createReceiver();
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(infoReceiver, new IntentFilter("DIALOG_BUTTON_ACTION"));
    }
    @Override
    protected void onDialogClosed() {
        EventBus.unregisterReceiver(infoReceiver);
        infoReceiver = null;
    }
    private BroadcastReceiver createReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent carries either a warning info type or a custom dialog type; the info
                // type is checked first.
                DialogInfoType infoType = (DialogInfoType) intent.getSerializableExtra("DIALOG_INFO_TYPE");
                DialogType dialogType = (DialogType) intent.getSerializableExtra("DIALOG_CUSTOM_TYPE");
                Bundle returnedBundle = intent.getBundleExtra("DIALOG_BUNDLE");
                boolean btnClicked = intent.getBooleanExtra("DIALOG_ACTION", false);

                if (infoType != null) {
                    switch (infoType) {
                        case ALERT_ABOUT_NO_ON_DUTY_DAILY_TIME:
                        case ALERT_ABOUT_NO_ON_DUTY_WEEKLY_TIME:
                        case ALERT_ABOUT_NO_DRIVING_TIME:
                        case ALERT_ABOUT_REST_BREAK_TO_SHORT:
                        case WARN_ABOUT_SLEEPER_AFTER_SEAT_PASSENGER:
                            // Confirming a warning continues the confirmation. Dismissing it
                            // clears alertShown, so the next confirm attempt runs the warnings
                            // again.
                            if (btnClicked) {
                                onPositiveClicked();
                            } else {
                                alertShown = false;
                            }
                            break;
                    }
                } else if (dialogType != null) {
                    switch (dialogType) {
                        case DIALOG_ADD_LOCATION:
                            // Only a confirmed add-location result is used. The stored state and
                            // city make isLocationMissing return false, and the dialog then
                            // confirms again.
                            if (btnClicked) {
                                DutySubtypeSelectDialog.this.state = returnedBundle.getString("STATE_ARG");
                                DutySubtypeSelectDialog.this.city = returnedBundle.getString("CITY_ARG");
                                Log.i(TAG, "Got location from Add Location Dialog [" + state + "] [" + city + "]");
                                onPositiveClicked();
                            }
                            break;
                    }
                }
            }
        };
    }
    /**
     * The previous one-shot watcher is removed before setText so that the programmatic text does
     * not clear the new selection. annotationText is assigned after setText, so the canned title
     * is stored exactly as given.
     */
    private void setAnnotationText(int position, String title){
        if(annotationWatcher != null)
            annotationInput.getEditText().removeTextChangedListener(annotationWatcher);
        annotationInput.setText(title);
        annotationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // The watcher removes itself on the first change, so only the first user edit
                // after choosing a canned message clears the adapter's selection.
                annotationInput.getEditText().removeTextChangedListener(annotationWatcher);
                cannedAdapter.clearSelection();
            }
        };
        annotationText = title;
        annotationInput.getEditText().addTextChangedListener(annotationWatcher);
    }
}
