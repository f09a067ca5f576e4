/*
 * Builds the driver settings screen. setupPullToRefresh fills the rows from AppPreferences,
 * SharedPrefs, static flags and the current driver, and attaches a listener to each one. Most
 * listeners write the new value straight back to the store it was read from. Some also post an
 * EventBus event such as CHANGE_THEME_OF_APP so other parts of the app react. Rows that depend on
 * the driver, feature flags, the build or the SDK level are shown or hidden in the same pass.
 * Dialog answers come back through onDialogResult, and the logs-folder picker returns through
 * onActivityResult under openTreeRequestCode.
 */
package com.valnovo.mobileclient.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.model.Carrier;
import com.valnovo.mobileclient.navigation.NavigationManager;
import com.valnovo.mobileclient.service.CradlepointService;
import com.valnovo.mobileclient.session.CarrierHolder;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.EngineIoSelector;
import com.valnovo.mobileclient.task.UpgradeUpdateTask;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.PhotoUtils;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.values.UpdateContext;
import com.valnovo.mobileclient.view.DutySurfaceView;
import com.valnovo.mobileclient.view.MapDownloadProgress;
import com.valnovo.mobileclient.view.StandardAbstract;
import com.valnovo.mobileclient.view.StandardCompound;
import com.valnovo.mobileclient.view.StandardDropDown;
import com.valnovo.mobileclient.view.StandardSeekBar;
import com.valnovo.mobileclient.view.ViewAnimationHelper;
import com.brisazo.fieldwarrior.R;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.util.EventBus;
import com.brisazo.util.FileUtils;
import com.brisazo.util.SharedPrefs;
import com.brisazo.util.ToastHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The row fields must be bound before setupPullToRefresh runs, because most of them are used there
 * without null checks.
 */
public class SettingsFragment extends SettingsBaseFragment {
    public static final String TAG = "com.valnovo.mobileclient.fragment.bc";

    protected StandardSeekBar storingTimeSeekBar;
    protected StandardDropDown dutyStatusSpinner;
    protected StandardCompound darkThemeToggle;
    protected StandardCompound showGraphWarningsToggle;
    protected StandardAbstract ecuFeedLogRow;
    protected StandardCompound alertSoundToggle;
    protected StandardAbstract connectRow;
    protected StandardAbstract logsDirRow;
    protected ImageView settingsIcon;
    protected StandardSeekBar fontSizeSeekBar;
    protected StandardCompound eldToggle;
    protected StandardAbstract upgradeRow;
    protected StandardCompound autoMapUpdatesToggle;
    protected StandardAbstract betaVersionRow;
    protected MapDownloadProgress mapDownloadProgress;
    protected StandardAbstract clearDataRow;
    StandardCompound violationSoundToggle;
    StandardCompound incabinTtsToggle;
    protected StandardAbstract appVersionRow;
    protected StandardAbstract carrierRow;
    protected StandardAbstract deviceIdRow;
    protected StandardAbstract lastNetworkCallRow;
    protected StandardAbstract passwordRow;
    protected StandardAbstract offlineMapsRow;
    protected StandardCompound animationsToggle;
    protected StandardAbstract backdatingRow;
    /**
     * Together with backdatingIconRow, records which row view already holds the backdating icon,
     * so updateBackdatingRow can tell when a new row view needs its own icon.
     */
    private ImageView backdatingIcon;
    private StandardAbstract backdatingIconRow;

    /**
     * Links the folder picker started from onDialogResult to its result in onActivityResult.
     */
    final int openTreeRequestCode = 20909;
    /**
     * Counts getEmptyView calls. It is never reset, and the check is for equality, so only the
     * tenth call posts the log recorder event.
     */
    private int clickCount = 0;

    public SettingsFragment() {
    }

    /**
     * The returned instance is a SettingsFragmentImpl, not this class, and it is kept across
     * configuration changes.
     */
    public static Fragment createInstance() {
        Fragment f = new SettingsFragmentImpl();
        f.setRetainInstance(true);
        return f;
    }

    protected void setupPullToRefresh() {
        // The storing-time bar gets its defaults first, then the current PhotoUtils.maxAgeDays
        // through setBackgroundErrorOnUiThread. Later changes go through onStoringTimeChanged.
        storingTimeSeekBar.populateDefaults();
        storingTimeSeekBar.setBackgroundErrorOnUiThread(PhotoUtils.maxAgeDays);
        storingTimeSeekBar.setOnSeekBarChangeListener((daysCount, hint) -> onStoringTimeChanged(daysCount, hint));
        appVersionRow.setDescription(AppPreferences.getInstance().getCompanyKey());

        // Read once here. With a null driver, the driver-dependent rows below are hidden or left
        // without click handlers.
        Driver driver = DriverSession2.getCurrentDriver();

        initViews();
        updateCarrierRow();
        populateFontSize();

        String deviceId = AppPreferences.getInstance().getDeviceId();
        // A blank device id shows the not_accessible string instead.
        if (ClientUtils.isBlank(deviceId)) {
            deviceIdRow.setDescription(R.string.not_accessible);
        } else {
            deviceIdRow.setDescription(deviceId);
        }
        // The row is always shown, but only a driver allowed to change the device id gets a click
        // handler that opens the change dialog.
        if (driver != null && driver.isChangeDeviceId()) {
            deviceIdRow.setOnClickListener(view -> onChangeDeviceIdClick(view));
        }

        // Password change is offered only while no driver switch is pending.
        if (!DriverSession2.isDriverSwitchPending()) {
            passwordRow.setVisibility(View.VISIBLE);
            passwordRow.setOnClickListener(v -> onChangePasswordClick(v));
        } else {
            passwordRow.setVisibility(View.GONE);
        }

        // When FieldWarriorApplication.isGarmin() is true, the offline-maps row is hidden and a
        // map-download check event is posted instead.
        if (!FieldWarriorApplication.isGarmin()) {
            offlineMapsRow.setVisibility(View.VISIBLE);
            offlineMapsRow.setOnClickListener(v -> onUpdateActionClick(v));
        } else {
            offlineMapsRow.setVisibility(View.GONE);
            EventBus.post("CHECK_IF_COPILOT_DOWNLOADS_MAP", new Object[0]);
        }

        // Static flags such as ViewAnimationHelper.animationsEnabled are read directly. The
        // listener updates the flag and persists it under SETTINGS_SET_ANIMATIONS_PREF.
        animationsToggle.setChecked(ViewAnimationHelper.animationsEnabled);
        animationsToggle.setOnCheckedChangeListener((compoundButton, value) -> onAnimationsToggled(compoundButton, value));

        // Set up through updateAlertSound, the same method the listener calls, so the icon and the
        // checked state always change together.
        updateAlertSound(AppPreferences.getInstance().isAscSoundEnabled());
        alertSoundToggle.setOnCheckedChangeListener((compoundButton, val) -> onAlertSoundToggled(compoundButton, val));

        updateBackdatingRow();

        // The HOS-in-days toggle appears only for a driver whose isNoElog is false.
        if (driver != null && !driver.isNoElog()) {
            eldToggle.setChecked(AppPreferences.getInstance().isTimeFormatHosInDays());
            eldToggle.setOnCheckedChangeListener((compoundButton, value) -> onEldToggled(compoundButton, value));
            eldToggle.setVisibility(View.VISIBLE);
        } else {
            eldToggle.setVisibility(View.GONE);
        }

        darkThemeToggle.setChecked(AppPreferences.getInstance().isNightMode());
        darkThemeToggle.setOnCheckedChangeListener((compoundButton, value) -> onDarkThemeToggled(compoundButton, value));

        showGraphWarningsToggle.setChecked(DutySurfaceView.flagsEnabled);
        showGraphWarningsToggle.setOnCheckedChangeListener((compoundButton, value) -> onShowGraphWarningsToggled(compoundButton, value));

        // Needs both isViolationSoundAllowed and isNoElog false. Otherwise the toggle is hidden.
        if (driver != null && driver.isViolationSoundAllowed() && !driver.isNoElog()) {
            violationSoundToggle.setChecked(AppPreferences.getInstance().isVoiceOverOnViolations());
            violationSoundToggle.setOnCheckedChangeListener((compoundButton, value) -> onViolationSoundToggled(compoundButton, value));
        } else {
            violationSoundToggle.setVisibility(View.GONE);
        }

        // getUsingIncabinAlertTTS is numeric and compared with 1. Any other value, or no driver,
        // hides the toggle.
        if (driver != null && driver.getUsingIncabinAlertTTS() == 1) {
            incabinTtsToggle.setChecked(AppPreferences.getInstance().isIncabinAlertsTts());
            incabinTtsToggle.setOnCheckedChangeListener((compoundButton, value) -> onIncabinTtsToggled(compoundButton, value));
        } else {
            incabinTtsToggle.setVisibility(View.GONE);
        }

        // Unlike ClearDataFragment, a click here opens the data-management screen rather than the
        // confirmation dialog.
        if (driver != null && driver.isCleaningAppData()) {
            clearDataRow.setVisibility(View.VISIBLE);
            clearDataRow.setOnClickListener(view -> onClearDataClick(view));
        } else {
            clearDataRow.setVisibility(View.GONE);
        }

        // The spinner position is what gets stored: 0 is stay in current status, 1 is off duty, 2
        // is on duty.
        List<String> dutyStatusStrings = Arrays.asList(getString(R.string.stay_in_current_status),
                getString(R.string.off_duty),
                getString(R.string.on_duty));
        dutyStatusSpinner.setSpinnerStrings(dutyStatusStrings);
        // Defaults to 1 when nothing is stored. A stored 0 skips setSelection and
        // setHasEmptyValue(false), so the spinner keeps its empty value.
        final int selectedItem = SharedPrefs.instance.getPrefs().getInt("DEFAULT_DUTY_STATUS_AFTER_LOGOUT_PREF", 1);
        if (selectedItem > 0) {
            dutyStatusSpinner.setHasEmptyValue(false);
            dutyStatusSpinner.setSelection(selectedItem);
        }
        dutyStatusSpinner.setOnItemSelectedListener((item, position) -> onDutyStatusSelected(item, position));

        ecuFeedLogRow.setOnClickListener(view -> onEcuFeedLogClick(view));

        // Hides the backdating row, alert sound toggle, ECU feed log row, duty status spinner and
        // graph warnings toggle when there is no driver or isNoElog is true. Those rows were
        // already wired above either way.
        hideEngineRowsIfNoElog();

        // Shows an empty string until a network call time has been saved. setLastNetworkCall
        // replaces it later.
        lastNetworkCallRow.setDescription(SharedPrefs.instance.getPrefs().getString("SAVED_LAST_NETWORK_CALL_TIME", ""));

        updateConnectionRow();

        // Both rows depend on whether any navigation provider reports support for upgrades or
        // automatic map updates.
        updateUpgradeRow(NavigationManager.getInstance().isAnyProviderUpgradeable());
        updateAutoMapUpdates(NavigationManager.getInstance().isAnyProviderAbleToAutomaticallyUpdateMaps());

        // The beta row is only ever made visible here, never hidden.
        if (ClientUtils.isNotBlank(AppPreferences.getInstance().getBetaVersionLink())) {
            betaVersionRow.setVisibility(View.VISIBLE);
            betaVersionRow.setOnClickListener(view -> onBetaVersionClick(view));
        }

        updateLogsDirRow();
    }

    /**
     * daysCount becomes the new photo age limit and is persisted under
     * TIME_OF_STORING_IMAGES_PREF.
     */
    private static void onStoringTimeChanged(int daysCount, String hint) {
        PhotoUtils.maxAgeDays = daysCount;
        SharedPrefs.instance.getPrefs().edit().putInt("TIME_OF_STORING_IMAGES_PREF", PhotoUtils.maxAgeDays).apply();
    }

    private void onChangeDeviceIdClick(View view) {
        DialogManager.showDialog(getActivity(), DialogType.DIALOG_CHANGE_DEVICE_ID, new Object[0]);
    }

    private void onChangePasswordClick(View view) {
        DialogManager.showDialog(getActivity(), DialogType.DIALOG_CHANGE_PASSWORD, new Object[0]);
    }

    private static void onUpdateActionClick(View view) {
        EventBus.post("UPDATE_ACTION", "ACTION", 3);
    }

    private static void onAnimationsToggled(CompoundButton compoundButton, boolean value) {
        ViewAnimationHelper.animationsEnabled = value;
        SharedPrefs.instance.getPrefs().edit().putBoolean("SETTINGS_SET_ANIMATIONS_PREF", value).apply();
    }

    /**
     * Refreshes the icon and state first, then persists the choice.
     */
    private void onAlertSoundToggled(CompoundButton compoundButton, boolean value) {
        updateAlertSound(value);
        AppPreferences.getInstance().setAscSoundEnabled(value);
    }

    private static void onEldToggled(CompoundButton compoundButton, boolean value) {
        AppPreferences.getInstance().setTimeFormatHosInDays(value);
    }

    /**
     * The preference is written before CHANGE_THEME_OF_APP is posted, so a handler reading
     * AppPreferences on that event sees the new value.
     */
    private static void onDarkThemeToggled(CompoundButton compoundButton, boolean value) {
        AppPreferences.getInstance().setNightMode(value);
        EventBus.post("CHANGE_THEME_OF_APP", new Object[0]);
    }

    private static void onShowGraphWarningsToggled(CompoundButton compoundButton, boolean value) {
        DutySurfaceView.flagsEnabled = value;
        SharedPrefs.instance.getPrefs().edit().putBoolean("SHOW_WARNINGS_ON_GRAPH_PREF", value).apply();
    }

    /**
     * After saving, sayMessage gets 1 when isIncabinAlertTtsAllowed is false and 0 when it is
     * true. onIncabinTtsToggled does the same.
     */
    private static void onViolationSoundToggled(CompoundButton compoundButton, boolean value) {
        AppPreferences.getInstance().setVoiceOverOnViolations(value);
        EventBroadcaster.sayMessage(!AppPreferences.getInstance().isIncabinAlertTtsAllowed() ? 1 : 0);
    }

    private static void onIncabinTtsToggled(CompoundButton compoundButton, boolean value) {
        AppPreferences.getInstance().setIncabinAlertsTts(value);
        EventBroadcaster.sayMessage(!AppPreferences.getInstance().isIncabinAlertTtsAllowed() ? 1 : 0);
    }

    private void onClearDataClick(View view) {
        FragmentHostActivity.showFragment(getActivity(), FragmentType.SETTINGS_DATA_MANAGEMENT);
    }

    /**
     * Stores the raw position, so choosing position 0 saves 0, which setupPullToRefresh then
     * treats as no explicit selection.
     */
    private static void onDutyStatusSelected(String dutyStatus, int position) {
        SharedPrefs.instance.getPrefs().edit().putInt("DEFAULT_DUTY_STATUS_AFTER_LOGOUT_PREF", position).apply();
    }

    private void onEcuFeedLogClick(View view) {
        FragmentHostActivity.showFragment(getActivity(), FragmentType.ECU_FEED_LOG);
    }

    /**
     * Reads the beta link at click time, so a link changed after setup is still used.
     */
    private static void onBetaVersionClick(View v) {
        new UpgradeUpdateTask(UpdateContext.MAIN_APP).execute("BETA_VERSION", AppPreferences.getInstance().getBetaVersionLink());
    }

    /**
     * Each call feeds the counter in countSettingsClick.
     */
    protected void getEmptyView() {
        countSettingsClick();
    }

    // The tenth click opens the log recorder
    private void countSettingsClick() {
        clickCount++;
        if (clickCount == 10) {
            EventBus.post("SHOW_LOG_RECORDER",
                    "SHOW_LOG_RECORDER_ACTION", 4);
        }
    }

    /**
     * Five sizes, 0 to 4, are paired by index with hints from very small to very big. The stored
     * size from AppPreferences goes to setBackgroundErrorOnUiThread as the starting point.
     */
    private void populateFontSize() {
        ArrayList<Integer> values = new ArrayList<>(5);
        ArrayList<String> hints = new ArrayList<>(5);
        values.add(0);
        values.add(1);
        values.add(2);
        values.add(3);
        values.add(4);
        hints.add(getString(R.string.very_small));
        hints.add(getString(R.string.small));
        hints.add(getString(R.string.normal));
        hints.add(getString(R.string.big));
        hints.add(getString(R.string.very_big));
        fontSizeSeekBar.setOptions(values, hints);
        fontSizeSeekBar.setBackgroundErrorOnUiThread(AppPreferences.getInstance().getFontSize());
        fontSizeSeekBar.setOnSeekBarChangeListener((daysCount, hint) -> onFontSizeChanged(daysCount, hint));
    }

    /**
     * Here the daysCount parameter carries the font size index. It is saved and then the same
     * theme-change event as the dark-theme toggle is posted.
     */
    private static void onFontSizeChanged(int daysCount, String hint) {
        AppPreferences.getInstance().setFontSize(daysCount);
        EventBus.post("CHANGE_THEME_OF_APP", new Object[0]);
    }

    /**
     * With the connection feature disabled, the row is hidden and nothing else is set up,
     * including the settings icon.
     */
    private void updateConnectionRow() {
        if (FeatureFlags.isConnectionDisabled()) {
            connectRow.setVisibility(View.GONE);
            return;
        }
        // The service's connected2 flag decides the click action. When it is set, a click sends
        // wireless operation 3 and resets the text to click_to_connect. Otherwise a click sends
        // operation 11 and shows connecting.
        if (CradlepointService.connected2) {
            connectRow.setDescription(R.string.successfully_connected);

            connectRow.setOnClickListener(view -> onConnectClick(view));
        } else {
            connectRow.setDescription(R.string.click_to_connect);
            connectRow.setOnClickListener(view -> onConnectingClick(view));
        }
        // The icon is created once and kept in the field, so later calls from refreshSingletonRow
        // don't add a second icon to the row.
        if (settingsIcon == null) {
            settingsIcon = new ImageView(getActivity());
            settingsIcon.setImageResource(R.drawable.ic_settings_transparent_24dp);
            settingsIcon.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color));
            settingsIcon.setOnClickListener(view -> onCradlepointClick(view));
            connectRow.addHorizontalView(settingsIcon);
        }
    }

    private void onConnectClick(View v) {
        EventBroadcaster.sendWirelessOperation(3, null);
        connectRow.setDescription(R.string.click_to_connect);
    }

    private void onConnectingClick(View v) {
        EventBroadcaster.sendWirelessOperation(11, null);
        connectRow.setDescription(R.string.connecting);
    }

    private void onCradlepointClick(View v) {
        DialogManager.showDialog(getActivity(), DialogType.DIALOG_CRADLEPOINT_SETTINGS, new Object[0]);
    }

    private void updateLogsDirRow() {
        // The logs-folder row exists only on Android 11 (API R) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            logsDirRow.setVisibility(View.VISIBLE);
            Uri lastDir = FileUtils.loadSavedLogsDir();
            if (lastDir != null) {
                // Shows the last segment of the saved tree URI with the primary: prefix removed.
                // For example, primary:Download/logs becomes Download/logs.
                logsDirRow.setValue(lastDir.getLastPathSegment().replace("primary:", ""));
            }
            logsDirRow.setOnClickListener(v -> onChooseLogsDirClick(v));
        } else {
            logsDirRow.setVisibility(View.GONE);
        }
    }

    private void onChooseLogsDirClick(View v) {
        EventBroadcaster.showInfoDialogInContext(getActivity(), DialogInfoType.CHOOSE_LOGS_DIR);
    }

    private void updateCarrierRow() {
        // Shows the carrier name, or a dash when CarrierHolder has no carrier.
        if (CarrierHolder.getCarrier() != null) {
            carrierRow.setDescription(CarrierHolder.getCarrier().getName());
        } else {
            carrierRow.setDescription("-");
        }
        carrierRow.setOnClickListener(view -> onCarrierClick(view));
    }

    private void onCarrierClick(View v) {
        // With a carrier set, a click resets it with setCarrier(null) and then shows the name of
        // whatever getCarrier returns afterwards, which the toast reports as the default carrier.
        // Without one, the set-carrier dialog opens.
        if (CarrierHolder.hasCarrier()) {
            CarrierHolder.setCarrier((Carrier) null);
            carrierRow.setDescription(CarrierHolder.getCarrier().getName());
            ToastHelper.showToastRes(getActivity(), R.string.default_carrier_restored);
        } else {
            DialogManager.showDialog(getActivity(), DialogType.DIALOG_SET_CARRIER, new Object[0]);
        }
    }

    private void hideEngineRowsIfNoElog() {
        if (DriverSession2.getCurrentDriver() == null || DriverSession2.getCurrentDriver().isNoElog()) {
            backdatingRow.setVisibility(View.GONE);
            alertSoundToggle.setVisibility(View.GONE);
            ecuFeedLogRow.setVisibility(View.GONE);
            dutyStatusSpinner.setVisibility(View.GONE);
            showGraphWarningsToggle.setVisibility(View.GONE);
        }
    }

    /**
     * Used both for initial setup and from the toggle listener, so icon and checked state never
     * drift apart.
     */
    private void updateAlertSound(boolean value) {
        if (value) {
            alertSoundToggle.setIcon(R.drawable.ic_asc_sound_on);
        } else {
            alertSoundToggle.setIcon(R.drawable.ic_asc_sound_off);
        }
        alertSoundToggle.setChecked(value);
    }

    protected void onRefreshDriverDataRequested() {
        EventBroadcaster.showInfoDialogInContext(getActivity(), DialogInfoType.REFRESH_DRIVER_DATA);
    }

    protected void onRefreshFormsRequested() {
        EventBroadcaster.showInfoDialogInContext(getActivity(), DialogInfoType.REFRESH_FORMS_AND_DVIR_DATA);
    }

    /**
     * Pulling to refresh on this screen asks for the clear-app-data confirmation, not a data
     * reload.
     */
    protected void onPullRefresh() {
        EventBroadcaster.showInfoDialogInContext(getActivity(), DialogInfoType.CLEAR_APP_DATA);
    }

    /**
     * Public so it can be called again after setup. The icon shows the start image while the
     * current driver's ascBackdating is true and the end image otherwise, including when there is
     * no driver.
     */
    public void updateBackdatingRow() {
        // The receiver outlives the view, so a refresh after the view is gone does nothing.
        if (backdatingRow == null) {
            return;
        }
        // The icon and click listener are added only once per row view, so later refreshes just
        // swap the image and its tint.
        if (backdatingIcon == null || backdatingIconRow != backdatingRow) {
            backdatingIcon = new ImageView(getActivity());
            backdatingRow.addHorizontalView(backdatingIcon);
            backdatingRow.setOnClickListener(view -> onBackdatingClick(view));
            backdatingIconRow = backdatingRow;
        }
        if (DriverSession2.getCurrentDriver() != null && DriverSession2.getCurrentDriver().ascBackdating) {
            backdatingIcon.setImageResource(R.drawable.ic_asc_backdating_start_grey_24dp);
        } else {
            backdatingIcon.setImageResource(R.drawable.ic_asc_backdating_end_grey_24dp);
        }
        // The tint is reapplied on every call, so it follows the current theme color each time the
        // row refreshes.
        backdatingIcon.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color));
    }

    private void onBackdatingClick(View v) {
        DialogManager.showDialog(getActivity(), DialogType.DIALOG_BACKDATING_DIALOG, new Object[0]);
    }

    public void setLastNetworkCall(String callSource, Date callTime) {
        // Formats as month/day/year with 24-hour time, followed by via and the source name.
        lastNetworkCallRow.setDescription(MessageFormat.format("{0,date,MM/dd/yyyy HH:mm:ss} via {1}", callTime, callSource));
    }

    /**
     * The two switches are independent, so one call can handle both a DialogType and a
     * DialogInfoType result. Unmatched types and negative answers are ignored.
     */
    protected void onDialogResult(DialogType dialogContext, DialogInfoType dialogInfoContext, Bundle data, boolean buttonPositive) {
        if (dialogContext != null) {
            switch (dialogContext) {
                case DIALOG_CHANGE_DEVICE_ID:
                    if (buttonPositive) {
                        // data is read without a null check, so a positive result must come with a
                        // bundle holding NEW_DEVICE_ID.
                        deviceIdRow.setDescription(data.getString("NEW_DEVICE_ID"));
                    }
                    break;
            }
        }
        if (dialogInfoContext != null) {
            switch (dialogInfoContext) {
                case MAP_UPDATE_AVAILABLE:
                    if (buttonPositive) {
                        NavigationManager.getInstance().startMapUpgrade();
                    }
                    break;
                case CHOOSE_LOGS_DIR:
                    if (buttonPositive) {
                        // Opens the system folder picker with a persistable grant flag, so
                        // onActivityResult can keep access to the chosen folder.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        startActivityForResult(intent, openTreeRequestCode);
                    }
                    break;
            }
        }
    }

    protected void refreshSingletonRow() {
        // Refreshes the provider name on the inherited link-state row, then rebuilds the
        // connection row.
        ftsLinkStateView.setDescription(EngineIoSelector.getInstance().getProviderName());
        updateConnectionRow();
    }

    protected void refreshCarrierAfterSet() {
        // Called after a carrier has been set, so getCarrier is expected to be non-null here.
        carrierRow.setDescription(CarrierHolder.getCarrier().getName());
        ToastHelper.showToastForContextRes(getContext(), R.string.new_carrier_set);
    }

    private void updateUpgradeRow(boolean showRow) {
        // Only ever shows the row. A false value leaves the layout's visibility as it is.
        if (showRow) {
            upgradeRow.setVisibility(View.VISIBLE);
            upgradeRow.setOnClickListener(view -> onCheckForUpgradesClick(view));
        }
    }

    private static void onCheckForUpgradesClick(View v) {
        NavigationManager.getInstance().checkForUpgrades();
    }

    private void updateAutoMapUpdates(boolean showRow) {
        if (showRow) {
            autoMapUpdatesToggle.setVisibility(View.VISIBLE);
            autoMapUpdatesToggle.setChecked(SharedPrefs.instance.getPrefs().getBoolean("ALLOW_AUTO_MAP_UPDATES", false));
            autoMapUpdatesToggle.setOnCheckedChangeListener((compoundButton, value) -> onAutoMapUpdatesToggled(compoundButton, value));
        } else {
            autoMapUpdatesToggle.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the new value first, then persists it under ALLOW_AUTO_MAP_UPDATES, the same key
     * updateAutoMapUpdates reads on setup.
     */
    private static void onAutoMapUpdatesToggled(CompoundButton compoundButton, boolean value) {
        EventBus.post("com.brisazo.fieldwarrior.ALLOW_AUTO_MAP_UPDATES", "ALLOWED", value);
        SharedPrefs.instance.getPrefs().edit().putBoolean("ALLOW_AUTO_MAP_UPDATES", value).apply();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass.
        if (requestCode != openTreeRequestCode) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Nothing changes unless the picker returned RESULT_OK with a non-null intent.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri newDirUri = data.getData();
                    // setLogsDir receives the folder saved before this pick. Then the new URI is
                    // saved and read back for the row, and on Android N and later the logs are
                    // migrated in the background.
                    FileUtils.setLogsDir(FileUtils.loadSavedLogsDir());
                    FileUtils.saveLogsDir(newDirUri);
                    logsDirRow.setValue(FileUtils.loadSavedLogsDir().getLastPathSegment().replace("primary:", ""));
                    if (getActivity() != null) {
                        // Takes the read and write grant offered by the picker so the folder stays
                        // reachable later. It is skipped if the fragment is detached.
                        getActivity().getContentResolver().takePersistableUriPermission(newDirUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        LogSupport.migrateLogsInBackground();
                    }
                }
            }
        }
    }
}
