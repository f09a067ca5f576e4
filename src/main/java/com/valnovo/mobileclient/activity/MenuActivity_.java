/*
 * An activity that lays out R.layout.activity_main and turns local broadcasts from elsewhere in
 * the app into calls on the DriverMainActivity base class. Each receiver field is paired with an
 * IntentFilter whose action is added in initialize. Some receivers are registered in initialize
 * and stay until onDestroy; the rest are registered in onResume and removed in onPause, so their
 * events reach the activity only while it is in the foreground. A few base-class fields survive
 * configuration changes through SavedState, which initNfc packs and initialize unpacks before
 * super.onCreate. Three base methods are overridden to run on BackgroundExecutor.
 */
package com.valnovo.mobileclient.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.MessengerMessage;
import com.valnovo.mobileclient.domain.TimeClockEvent;
import com.valnovo.mobileclient.fragment.FragmentStackItem;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.navigation.NavigationPoint;
import com.valnovo.mobileclient.utils.PendingWifiConnection;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.values.PrePostTripMode;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.ArrayList;
import java.util.Date;

/**
 * The class is final and carries the suppression because lint would otherwise flag an activity
 * class that is not declared in the manifest. It plugs into the AndroidAnnotations view API
 * through HasViews and OnViewChangedListener.
 */
@SuppressLint("Registered")
public final class MenuActivity_ extends DriverMainActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * This activity's own notifier. onCreate installs it as the current notifier so that the
     * listener registration in initialize lands here. Every setContentView override calls
     * notifyViewChanged on it, which reaches onViewChanged.
     */
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    /**
     * Each filter below starts with no actions. It matches nothing until initialize adds its
     * action string, so registering a receiver before initialize has run would catch no broadcast.
     */
    private final IntentFilter gpsPromptFilter = new IntentFilter();
    private final BroadcastReceiver gpsPromptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onGpsRequested();
        }
    };
    private final IntentFilter navigateToPointFilter = new IntentFilter();
    private final BroadcastReceiver navigateToPointReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Falling back to an empty Bundle keeps the lookups from failing when the intent has
            // no extras. A missing key then reads as null for objects, so navigateTo can receive a
            // null point.
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // The cast works only if the sender put a NavigationPoint under this key. Any other
            // Serializable type throws ClassCastException on the main thread.
            NavigationPoint point = (NavigationPoint) args.getSerializable("NAVIGATE_TO_TARGET");
            navigateTo(point);
        }

    };
    private final IntentFilter navigateThroughPathFilter = new IntentFilter();
    private final BroadcastReceiver navigateThroughPathReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // This receiver reads the same NAVIGATE_TO_TARGET key as navigateToPointReceiver but
            // expects an ArrayList of points. The two are told apart only by their action strings.
            // The cast is unchecked, so a list holding other element types fails later, when an
            // element is used.
            ArrayList<NavigationPoint> points = (ArrayList<NavigationPoint>) args
                .getSerializable("NAVIGATE_TO_TARGET");
            navigateTo(points);
        }

    };
    private final IntentFilter dialogManagementFilter = new IntentFilter();
    private final BroadcastReceiver dialogManagementReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // Every dialog field is optional. Absent keys give null for the type, substance,
            // custom type and bundle, and 0 for operation, and all of these go to
            // handleDialogAction unchanged.
            final DialogInfoType type = (DialogInfoType) args.getSerializable("DIALOG_INFO_TYPE");
            final String substance = args.getString("DIALOG_INFO_SUBSTANCE");
            final DialogType customType = (DialogType) args.getSerializable("DIALOG_CUSTOM_TYPE");
            final Bundle bundle = args.getBundle("DIALOG_BUNDLE");
            int operation = args.getInt("VIEW_OPERATION");
            handleDialogAction(type, substance, customType, bundle, operation);
        }

    };
    private final IntentFilter dialogButtonFilter = new IntentFilter();
    private final BroadcastReceiver dialogButtonReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            final DialogType type = (DialogType) args.getSerializable("DIALOG_CUSTOM_TYPE");
            final Bundle bundle = args.getBundle("DIALOG_BUNDLE");
            final DialogInfoType infoType = (DialogInfoType) args.getSerializable("DIALOG_INFO_TYPE");
            // getBoolean returns false when DIALOG_ACTION is missing, so a broadcast without it is
            // handled as the false button action.
            boolean action = args.getBoolean("DIALOG_ACTION");
            onDialogButtonAction(type, bundle, infoType, action);
        }

    };
    private final IntentFilter changeFragmentFilter = new IntentFilter();
    /**
     * Registered in onResume and removed in onPause. A CHANGE_FRAMGENT broadcast sent while the
     * activity is paused is dropped, not queued, so no fragment change happens for it.
     */
    private final BroadcastReceiver changeFragmentReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            final FragmentType type = (FragmentType) args.getSerializable("FRAGMENT_TYPE");
            final Bundle bundle = args.getBundle("FRAGMENT_BUNDLE");
            changeFragment(type, bundle);
        }

    };
    private final IntentFilter progressDialogFilter = new IntentFilter();
    private final BroadcastReceiver progressDialogReceiver =  new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            final ProgressType progressType = (ProgressType) args.getSerializable("PROGRESS_TYPE");
            // Missing keys read as zero. For example, an intent with no extras produces
            // updateProgress(null, 0, 0).
            final int operation = args.getInt("VIEW_OPERATION");
            final int totalCount = args.getInt("TOTAL_COUNT");
            updateProgress(progressType, operation, totalCount);
        }
        
    };
    private final IntentFilter showToastFilter = new IntentFilter();
    private final BroadcastReceiver showToastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String message = args.getString("MESSAGE_STRING");
            showToast(message);
        }
        
    };
    private final IntentFilter netCallCompleteFilter = new IntentFilter();
    /**
     * This receiver is registered in initialize, not onResume. Network-call completion times are
     * therefore saved even while the activity is paused, for as long as it exists.
     */
    private final BroadcastReceiver netCallCompleteReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            final String provider = args.getString("PROVIDER");
            // COMPLETE_DATE is read as a Serializable Date and may be null. LOGOUT defaults to
            // false.
            final Date completeDate = (Date) args.getSerializable("COMPLETE_DATE");
            final boolean logout =  args.getBoolean("LOGOUT");
            saveLastNetworkCallTime(provider, completeDate, logout);
        }
        
    };
    private final IntentFilter forceChangePasswordFilter = new IntentFilter();
    private final BroadcastReceiver forceChangePasswordReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // Reading the id as a boxed Long keeps a missing DRIVER_ID as null rather than 0.
            // showChangePasswordDialog must therefore accept null.
            final Long driverId = (Long) args.getSerializable("DRIVER_ID");
            showChangePasswordDialog(driverId);
        }
        
    };
    private final IntentFilter startLoginFilter = new IntentFilter();
    /**
     * No extras are read. Any START_LOGIN_ACTIVITY broadcast triggers logout while the activity is
     * resumed.
     */
    private final BroadcastReceiver startLoginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            logout();
        }

    };
    private final IntentFilter changeThemeFilter = new IntentFilter();
    private final BroadcastReceiver changeThemeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // The required fragment type is null when the key is absent. restartActivity receives
            // it unchanged.
            FragmentType requiredType = (FragmentType) args.getSerializable("REQUIRED_FRAGMENT_TYPE");
            restartActivity(requiredType);
        }

    };
    private final IntentFilter driverExpropriatedFilter = new IntentFilter();
    private final BroadcastReceiver driverExpropriatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // Unlike the boxed reads elsewhere, getLong gives 0 when DRIVER_ID is missing, so
            // handleDriverChange cannot tell a missing id from an id of 0.
            long takovDriverId = args.getLong("DRIVER_ID");
            handleDriverChange(takovDriverId);
        }

    };
    private final IntentFilter otherDeviceLoginFilter = new IntentFilter();
    private final BroadcastReceiver otherDeviceLoginReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // Registered in initialize. The confirmation of a login on another device is therefore
            // processed even when the activity is paused.
            boolean changeThemeAfter = args.getBoolean("CHANGE_THEME_AFTER");
            restartIfNeeded(changeThemeAfter);
        }
        
    };
    private final IntentFilter vinChangeFilter = new IntentFilter();
    private final BroadcastReceiver vinChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String newVin = args.getString("VIN");
            String neEsn = args.getString("ESN");
            // The VIN and ESN strings go to sendCommand as read, either of them possibly null.
            sendCommand(newVin, neEsn);
        }

    };
    private final IntentFilter internetStatusFilter = new IntentFilter();
    /**
     * internetStatusFilter is shared with onlineStatusReceiver below. One INTERNET_STATUS_CHANGE
     * broadcast therefore calls setKeepAlive and applyCollapsedMode with the same IS_ONLINE value,
     * in the order LocalBroadcastManager delivers them.
     */
    private final BroadcastReceiver internetStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            boolean isOnline = args.getBoolean("IS_ONLINE");
            setKeepAlive(isOnline);
        }

    };
    private final IntentFilter firmwareUpgradeProgressFilter = new IntentFilter();
    /**
     * Progress defaults to 0 when PROGRESS is missing.
     */
    private final BroadcastReceiver firmwareUpgradeProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            int progress = args.getInt("PROGRESS");
            showUpgradeProgress(progress);
        }

    };
    private final IntentFilter firmwareUpgradeCompleteFilter = new IntentFilter();
    /**
     * COMPLETE defaults to false, so a broadcast without it reports the upgrade as not complete.
     */
    private final BroadcastReceiver firmwareUpgradeCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            boolean isComplete = args.getBoolean("COMPLETE");
            showFirmwareUpgradeComplete(isComplete);
        }

    };
    private final IntentFilter showLogRecorderFilter = new IntentFilter();
    private final BroadcastReceiver showLogRecorderReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // The action code is an int that defaults to 0 and goes straight to setLoadingVisible.
            final int action = args.getInt("SHOW_LOG_RECORDER_ACTION");
            setLoadingVisible(action);
        }
        
    };
    private final IntentFilter playAlertFilter = new IntentFilter();
    /**
     * playAlertSound is overridden below to run on a background thread. This receiver returns at
     * once and the sound plays off the main thread.
     */
    private final BroadcastReceiver playAlertReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            final int soundType = args.getInt("SOUND_TYPE");
            playAlertSound(soundType);
        }

    };
    private final IntentFilter enableWifiFilter = new IntentFilter();
    private final BroadcastReceiver enableWifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // The pending connection is null if the sender left it out.
            final PendingWifiConnection connection = (PendingWifiConnection) args.getSerializable("PENDING_WIFI_CONNECTION");
            requestWifiEnable(connection);
        }

    };
    private final IntentFilter logoutFilter = new IntentFilter();
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // WHOSE is a boxed Long, so a missing key gives null instead of 0.
            final Long whose = (Long) args.getSerializable("WHOSE");
            handleExitForDriver(whose);
        }

    };
    private final IntentFilter finalStageCloseFilter = new IntentFilter();
    /**
     * The action FINAL_STAGE_TO_CLOSE_BROADCAST is also matched by finalStageVolumeFilter. This
     * receiver is registered in initialize and the other in onResume. While the activity is
     * resumed, one broadcast calls both handleExitAction and muteAudioStreams with the same id;
     * while paused, only handleExitAction runs.
     */
    private final BroadcastReceiver finalStageCloseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            int finalStageToCloseId = args.getInt("FINAL_STAGE_TO_CLOSE_ID");
            handleExitAction(finalStageToCloseId);
        }

    };
    private final IntentFilter setupLoginFilter = new IntentFilter();
    /**
     * SETUP_LOGIN carries no extras and only starts the current driver's controller.
     */
    private final BroadcastReceiver setupLoginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            startCurrentDriverController();
        }

    };
    private final IntentFilter loginControllerFilter = new IntentFilter();
    /**
     * Registered before super.onResume, unlike the other resumed receivers. It is still removed in
     * onPause together with them.
     */
    private final BroadcastReceiver loginControllerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            final Long whose = (Long) args.getSerializable("WHOSE");
            handleLoginControllerReceived(whose);
        }

    };
    private final IntentFilter startWorkFilter = new IntentFilter();
    /**
     * WHOSE is read as a boxed Long for the driver who started work, and is null when absent.
     */
    private final BroadcastReceiver startWorkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            final Long startedBy = (Long) args.getSerializable("WHOSE");
            handleStartWorkReceived(startedBy);
        }

    };
    /**
     * This receiver has no filter field of its own. initialize registers it with
     * internetStatusFilter, so it fires on INTERNET_STATUS_CHANGE.
     */
    private final BroadcastReceiver onlineStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            boolean isOnline = args.getBoolean("IS_ONLINE");
            applyCollapsedMode(isOnline);
        }

    };
    private final IntentFilter engineIoConnectionFilter = new IntentFilter();
    /**
     * Any ENGINE_IO_PROVIDER_CONNECTION_CHANGE broadcast calls clearAnimating, whatever its
     * extras.
     */
    private final BroadcastReceiver engineIoConnectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            clearAnimating();
        }

    };
    private final IntentFilter dmEventFilter = new IntentFilter();
    /**
     * Any DM_EVENT_CREATED broadcast calls animateFragmentChange, whatever its extras.
     */
    private final BroadcastReceiver dmEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            animateFragmentChange();
        }

    };
    private final IntentFilter copilotStartFilter = new IntentFilter();
    /**
     * Registered only while resumed. A COPILOT_START broadcast during pause leaves the navigation
     * toolbar uninitialised.
     */
    private final BroadcastReceiver copilotStartReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            initNavigationToolbar();
        }

    };
    private final IntentFilter switchToNavigationFilter = new IntentFilter();
    private final BroadcastReceiver switchToNavigationReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String className = args.getString("FRAGMENT_CLASS");
            // The outer instance is passed explicitly because inside the anonymous receiver plain
            // this refers to the receiver, not the activity. A null class name is passed on
            // unchanged.
            showFragmentByClassName(MenuActivity_.this, className);
        }
        
    };
    private final IntentFilter versionOptionFilter = new IntentFilter();
    /**
     * Registered in initialize. The stored task is started even when the activity is paused.
     */
    private final BroadcastReceiver versionOptionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            startStoredTask();
        }

    };
    private final IntentFilter screenOffFilter = new IntentFilter();
    /**
     * screenOffFilter and screenOnFilter match system broadcasts, so these two receivers go
     * through the activity's own registerReceiver rather than LocalBroadcastManager. The two
     * receivers call hasGooglePlayServices and hasLoginDefaultStage and ignore the return values.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            hasGooglePlayServices();
        }

    };
    private final IntentFilter screenOnFilter = new IntentFilter();
    private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            hasLoginDefaultStage();
        }

    };
    private final IntentFilter switchStatusFilter = new IntentFilter();
    private final BroadcastReceiver switchStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // DRIVER_ID defaults to 0 and DUTY_TYPE to null, and both go to onDutyStatusChanged.
            long driverId = args.getLong("DRIVER_ID");
            DutyType dutyType = (DutyType) args.getSerializable("DUTY_TYPE");
            onDutyStatusChanged(driverId, dutyType);
        }

    };
    private final IntentFilter timeClockStatusFilter = new IntentFilter();
    /**
     * MANUALLY defaults to false, so a status change without it is shown as not manual.
     */
    private final BroadcastReceiver timeClockStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            TimeClockEvent newTimeClockStatus = (TimeClockEvent) args.getSerializable("NEW_TIME_CLOCK_STATUS");
            boolean manually = args.getBoolean("MANUALLY");
            showClockForm(newTimeClockStatus, manually);
        }

    };
    private final IntentFilter stopServiceFilter = new IntentFilter();
    /**
     * ASK_FOR_MAIN_SERVICE_STOP calls needsChangeToDefault and ignores the result.
     */
    private final BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            needsChangeToDefault();
        }

    };
    private final IntentFilter dutyTypeChangeFilter = new IntentFilter();
    private final BroadcastReceiver dutyTypeChangeReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            DutyType newType = (DutyType) args.getSerializable("DUTY_TYPE");
            PrePostTripMode mode = (PrePostTripMode) args.getSerializable("PRE_POST_TRIP_MODE");
            // Read as a boxed Boolean through getSerializable, not getBoolean. TRUE_FOR_VEHICLES
            // has three states: true, false, or null when absent. requestDutyType must handle all
            // three.
            Boolean trueForVehicles = (Boolean) args.getSerializable("TRUE_FOR_VEHICLES");
            requestDutyType(newType, mode, trueForVehicles);
        }
        
    };
    private final IntentFilter newMessageFilter = new IntentFilter();
    private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // A missing or non-MessengerMessage extra gives null or a ClassCastException before
            // showPriorityMessage runs.
            MessengerMessage message = (MessengerMessage) args.getSerializable("MESSAGE");
            showPriorityMessage(message);
        }

    };
    private final IntentFilter driverChangeFilter = new IntentFilter();
    /**
     * driverChangeFilter matches both DRIVER_CHANGE and PRESENTED_DRIVER_CHANGED, so either action
     * calls chooseThemeResId.
     */
    private final BroadcastReceiver driverChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            chooseThemeResId();
        }

    };
    private final IntentFilter refreshHosFilter = new IntentFilter();
    /**
     * REFRESH_HOS_DATA_PRESENTATION_REQUIRED calls isCoDriverMode and ignores the result.
     */
    private final BroadcastReceiver refreshHosReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCoDriverMode();
        }

    };
    private final IntentFilter vehicleChangeFilter = new IntentFilter();
    private final BroadcastReceiver vehicleChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            final Car selectedCar = (Car) args.getSerializable("CAR_OBJECT");
            String source = args.getString("CAR_SOURCE");
            // The change source is an int that defaults to 0. CAR_REAL_CHANGE defaults to false,
            // so a broadcast without it reports the vehicle change as not real.
            int changeSourcePresentation = args.getInt("VEHICLE_CHANGE_SOURCE");
            boolean carRealChange = args.getBoolean("CAR_REAL_CHANGE");
            onVehicleSelected(selectedCar, source, changeSourcePresentation, carRealChange);
        }

    };
    private final IntentFilter finalStageVolumeFilter = new IntentFilter();
    /**
     * This receiver shares its action with finalStageCloseReceiver but also reads VOLUME_ENABLED,
     * which defaults to false. An id of 0 here means FINAL_STAGE_TO_CLOSE_ID was missing or was 0.
     */
    private final BroadcastReceiver finalStageVolumeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            int finalStageToCloseId = args.getInt("FINAL_STAGE_TO_CLOSE_ID");
            boolean volumeEnabled = args.getBoolean("VOLUME_ENABLED");
            muteAudioStreams(finalStageToCloseId, volumeEnabled);
        }

    };
    private final IntentFilter newDvirFilter = new IntentFilter();
    /**
     * Any NEW_DVIR_WITH_WRONG_DUTY_STATUS broadcast clears dialogs, whatever its extras.
     */
    private final BroadcastReceiver newDvirReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            clearDialogs();
        }

    };
    private final IntentFilter incorrectVinFilter = new IntentFilter();
    /**
     * The VIN from the engine, possibly null, is passed to showSnackbar.
     */
    private final BroadcastReceiver incorrectVinReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String vinFromEngine = args.getString("VIN_FROM_ENGINE");
            showSnackbar(vinFromEngine);
        }

    };
    private final IntentFilter engineRecalculatedFilter = new IntentFilter();
    private final BroadcastReceiver engineRecalculatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            long driverId = args.getLong("DRIVER_ID");
            // The IT_WAS_INIT flag is passed as the second argument of recalculateMileage and
            // defaults to false.
            boolean withVinChange = args.getBoolean("IT_WAS_INIT");
            recalculateMileage(driverId, withVinChange);
        }

    };

    /**
     * The platform calls this before a configuration-change teardown. Whatever it returns comes
     * back through getLastCustomNonConfigurationInstance in the new instance, which initialize
     * reads.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return initNfc();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this activity's notifier makes the registerOnViewChangedListener call in
        // initialize attach to viewInjector. The previous notifier is kept so it can be put back.
        OnViewChangedNotifier viewInjectorState = OnViewChangedNotifier.replaceNotifier(viewInjector);
        // initialize runs before super.onCreate, so requestKey, requestValue and the restored
        // pending fields are already set when the base class's onCreate reads them.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier limits the swap to this onCreate, so later registrations
        // elsewhere do not land on this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(viewInjectorState);
        // The layout is set only after super.onCreate. Through the overridden setContentView this
        // fires notifyViewChanged, and so onViewChanged, once the base class is set up.
        setContentView(R.layout.activity_main);
    }

    /**
     * The cast is unchecked. A caller asking for the wrong View subtype fails with
     * ClassCastException at its use site, and an id not in the layout yields null.
     */
    @Override
    public <T extends View> T internalFindViewById(final int id) {
        return (T) findViewById(id);
    }

    /**
     * Runs once per instance, from onCreate. It pulls two strings from resources, restores
     * retained fields, adds every filter's action, and registers the receivers that must outlive
     * pause.
     */
    private void initialize(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        requestKey = resources_.getString(R.string.updateVersionUrl);
        requestValue = resources_.getString(R.string.updateApkUrl);
        // super is used to read the SavedState wrapper itself, because this class's override
        // returns only the inner superState.
        SavedState retainedState = (SavedState) super.getLastCustomNonConfigurationInstance();
        // On a first launch nothing was retained, so the fields keep their declared defaults.
        // After a rotation they take the values initNfc packed.
        if (retainedState!= null) {
        this.pendingFragmentChange = retainedState.fragmentStackItem;
        this.pendingDutyRefresh = retainedState.flagOne;
        this.isDriving = retainedState.optionalFlag;
        this.savedGarminVolume = retainedState.countValue;
        this.unusedFlagB = retainedState.flagTwo;
        this.unusedFlagC = retainedState.flagThree;
        this.unusedFlagA = retainedState.flagFour;
        }
        // Action strings are matched exactly, so each one here must equal the string the sender
        // uses, spelling included.
        gpsPromptFilter.addAction("ASK_FOR_GPS");
        navigateToPointFilter.addAction("com.brisazo.fieldwarrior.NAVIGATE_TO_POINT");
        navigateThroughPathFilter.addAction("com.brisazo.fieldwarrior.NAVIGATE_THROUGH_PATH");
        dialogManagementFilter.addAction("DIALOG_MANAGEMENT_ACTION");
        dialogButtonFilter.addAction("DIALOG_BUTTON_ACTION");
        changeFragmentFilter.addAction("CHANGE_FRAMGENT");
        progressDialogFilter.addAction("PROGRESS_DIALOG_ALTERED");
        showToastFilter.addAction("SHOW_TOAST");
        netCallCompleteFilter.addAction("NET_CALL_COMPLETE");
        forceChangePasswordFilter.addAction("FORCE_CHANGE_PASSWROD");
        startLoginFilter.addAction("START_LOGIN_ACTIVITY");
        changeThemeFilter.addAction("CHANGE_THEME_OF_APP");
        driverExpropriatedFilter.addAction("ANOTHER_DEVICE_EXPROPRIATE_DRIVER");
        otherDeviceLoginFilter.addAction("DRIVER_LOGGED_IN_ON_ANOTHER_DEVICE_CONFIRMED");
        vinChangeFilter.addAction("VIN_CHANGE_DETECTED");
        internetStatusFilter.addAction("INTERNET_STATUS_CHANGE");
        firmwareUpgradeProgressFilter.addAction("FTS_LINK_FIRMWARE_UPGRADE_PROGRESS");
        firmwareUpgradeCompleteFilter.addAction("FTS_LINK_FIRMWARE_UPGRADE_COMPLETE");
        showLogRecorderFilter.addAction("SHOW_LOG_RECORDER");
        playAlertFilter.addAction("PLAY_ALERT");
        enableWifiFilter.addAction("ASK_FOR_ENABLE_WIFI");
        logoutFilter.addAction("LOGOUT_CONTROLLER_ACTION");
        finalStageCloseFilter.addAction("FINAL_STAGE_TO_CLOSE_BROADCAST");
        setupLoginFilter.addAction("SETUP_LOGIN");
        loginControllerFilter.addAction("LOGIN_CONTROLLER_ACTION");
        startWorkFilter.addAction("START_WORK_CONTROLLER_ACTION");
        engineIoConnectionFilter.addAction("ENGINE_IO_PROVIDER_CONNECTION_CHANGE");
        dmEventFilter.addAction("DM_EVENT_CREATED");
        copilotStartFilter.addAction("COPILOT_START");
        switchToNavigationFilter.addAction("com.valnovo.mobileclient.SWITCH_TO_NAVIGATION");
        versionOptionFilter.addAction("VERSION_NUMBER_OPTION_SELECTED");
        // These two are the platform's system screen actions, not app-local ones. Only a context
        // registration, as below, receives them.
        screenOffFilter.addAction("android.intent.action.SCREEN_OFF");
        screenOnFilter.addAction("android.intent.action.SCREEN_ON");
        switchStatusFilter.addAction("com.valnovo.mobileclient.SWITCH_STATUS");
        timeClockStatusFilter.addAction("TIME_CLOCK_STATUS_CHANGED");
        stopServiceFilter.addAction("ASK_FOR_MAIN_SERVICE_STOP");
        dutyTypeChangeFilter.addAction("DUTY_TYPE_TRY_TO_CHANGE_MANUALLY");
        newMessageFilter.addAction("NEW_MESSAGE_RECEIVED");
        // A single filter holding two actions makes one receiver respond to both.
        driverChangeFilter.addAction("DRIVER_CHANGE");
        driverChangeFilter.addAction("PRESENTED_DRIVER_CHANGED");
        refreshHosFilter.addAction("REFRESH_HOS_DATA_PRESENTATION_REQUIRED");
        vehicleChangeFilter.addAction("VEHICLE_CHANGE");
        // The same action is added as for finalStageCloseFilter. See finalStageCloseReceiver for
        // how the two registrations differ in lifetime.
        finalStageVolumeFilter.addAction("FINAL_STAGE_TO_CLOSE_BROADCAST");
        newDvirFilter.addAction("NEW_DVIR_WITH_WRONG_DUTY_STATUS");
        incorrectVinFilter.addAction("SHOW_INCORRECT_VIN_DIALOG");
        engineRecalculatedFilter.addAction("EL_ENGINE_RECALCULATED");
        // The static registration goes to whichever notifier is current, which at this point is
        // viewInjector because of the swap in onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Receivers registered here stay active until onDestroy, through pauses. Every one of them
        // is unregistered in onDestroy, and changing one side without the other either leaks the
        // receiver or throws on unregister.
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsPromptReceiver, gpsPromptFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(netCallCompleteReceiver, netCallCompleteFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(otherDeviceLoginReceiver, otherDeviceLoginFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(vinChangeReceiver, vinChangeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(internetStatusReceiver, internetStatusFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(firmwareUpgradeProgressReceiver, firmwareUpgradeProgressFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(firmwareUpgradeCompleteReceiver, firmwareUpgradeCompleteFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(finalStageCloseReceiver, finalStageCloseFilter);
        // onlineStatusReceiver reuses internetStatusFilter, so it gets exactly the broadcasts
        // internetStatusReceiver gets.
        LocalBroadcastManager.getInstance(this).registerReceiver(onlineStatusReceiver, internetStatusFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(engineIoConnectionReceiver, engineIoConnectionFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dmEventReceiver, dmEventFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(versionOptionReceiver, versionOptionFilter);
        // The activity context registers these two. They are removed with this.unregisterReceiver
        // in onDestroy; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        this.registerReceiver(screenOffReceiver, screenOffFilter);
        this.registerReceiver(screenOnReceiver, screenOnFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(switchStatusReceiver, switchStatusFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(stopServiceReceiver, stopServiceFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver, newMessageFilter);
    }

    /**
     * Each setContentView variant calls super first and only then notifies. Listeners must see the
     * new views in place before onViewChanged looks them up.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewInjector.notifyViewChanged(this);
    }

    /**
     * Callers see only the base class's retained object, not the SavedState wrapper, so base-class
     * code that reads this gets what it stored itself. It returns null when nothing was retained.
     */
    @Override
    public Object getLastCustomNonConfigurationInstance() {
        SavedState retainedState = (SavedState) super.getLastCustomNonConfigurationInstance();
        if (retainedState == null) {
            return null;
        }
        return retainedState.superState;
    }

    /**
     * Packs the base class's own retained object together with the seven fields that initialize
     * restores. Both methods must list the same fields in matching slots, for example
     * pendingDutyRefresh in flagOne, or values land in the wrong field after rotation.
     */
    public SavedState initNfc() {
        SavedState currentState = new SavedState();
        // Calling super here keeps the base class's retained object.
        // getLastCustomNonConfigurationInstance unwraps it later as superState.
        currentState.superState = super.onRetainCustomNonConfigurationInstance();
        currentState.fragmentStackItem = pendingFragmentChange;
        currentState.flagOne = pendingDutyRefresh;
        currentState.optionalFlag = isDriving;
        currentState.countValue = savedGarminVolume;
        currentState.flagTwo = unusedFlagB;
        currentState.flagThree = unusedFlagC;
        currentState.flagFour = unusedFlagA;
        return currentState;
    }

    /**
     * Removes every receiver registered in initialize, then lets the base class tear down.
     * Receivers registered in onResume were already removed in onPause.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsPromptReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(netCallCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(otherDeviceLoginReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vinChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(internetStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firmwareUpgradeProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firmwareUpgradeCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finalStageCloseReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onlineStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(engineIoConnectionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dmEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(versionOptionReceiver);
        // Matches the context registration in initialize. LocalBroadcastManager cannot unregister
        // these two.
        this.unregisterReceiver(screenOffReceiver);
        this.unregisterReceiver(screenOnReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(switchStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
        super.onDestroy();
    }

    /**
     * Receivers registered from here on, after super.onResume, are active only until onPause.
     * Broadcasts sent while paused are not delivered to them later.
     */
    @Override
    public void onResume() {
        // The login controller's receiver is registered before super.onResume: a proceed
        // broadcast sent after the base classes resumed the controllers, but before the receiver
        // was registered, would be lost. Broadcasts are delivered after onResume returns.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginControllerReceiver, loginControllerFilter);
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(navigateToPointReceiver, navigateToPointFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(navigateThroughPathReceiver, navigateThroughPathFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogManagementReceiver, dialogManagementFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogButtonReceiver, dialogButtonFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(changeFragmentReceiver, changeFragmentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(progressDialogReceiver, progressDialogFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(showToastReceiver, showToastFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(forceChangePasswordReceiver, forceChangePasswordFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(startLoginReceiver, startLoginFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(changeThemeReceiver, changeThemeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(driverExpropriatedReceiver, driverExpropriatedFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(showLogRecorderReceiver, showLogRecorderFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(playAlertReceiver, playAlertFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(enableWifiReceiver, enableWifiFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, logoutFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(setupLoginReceiver, setupLoginFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(startWorkReceiver, startWorkFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(copilotStartReceiver, copilotStartFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(switchToNavigationReceiver, switchToNavigationFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(timeClockStatusReceiver, timeClockStatusFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dutyTypeChangeReceiver, dutyTypeChangeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(driverChangeReceiver, driverChangeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshHosReceiver, refreshHosFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(vehicleChangeReceiver, vehicleChangeFilter);
        // This second receiver for FINAL_STAGE_TO_CLOSE_BROADCAST adds volume handling on top of
        // the always-registered exit handler, but only while resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(finalStageVolumeReceiver, finalStageVolumeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(newDvirReceiver, newDvirFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(incorrectVinReceiver, incorrectVinFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(engineRecalculatedReceiver, engineRecalculatedFilter);
    }

    /**
     * Removes every receiver added in onResume, including loginControllerReceiver, before the base
     * class pauses. Any broadcast after this point reaches only the receivers registered in
     * initialize.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navigateToPointReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navigateThroughPathReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogManagementReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogButtonReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeFragmentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showToastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(forceChangePasswordReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startLoginReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeThemeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(driverExpropriatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showLogRecorderReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playAlertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(enableWifiReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(setupLoginReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginControllerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startWorkReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(copilotStartReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(switchToNavigationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timeClockStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dutyTypeChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(driverChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshHosReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vehicleChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finalStageVolumeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newDvirReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(incorrectVinReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(engineRecalculatedReceiver);
        // super.onPause runs last, so no foreground-only receiver can fire while the base class is
        // pausing.
        super.onPause();
    }

    /**
     * Called through viewInjector after each setContentView. The loading indicator state is
     * therefore rechecked whenever the content view is replaced.
     */
    @Override
    public void onViewChanged(HasViews source) {
        showLoadingIfNeeded();
    }

    /**
     * Overrides the base method so every caller, playAlertReceiver included, returns at once and
     * the sound is played on a BackgroundExecutor thread.
     */
    @Override
    public void playAlertSound(int soundType) {
        // The task is submitted with zero delay. MenuActivity_.super reaches the base
        // implementation; calling playAlertSound directly would resubmit the task to this override
        // without end.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MenuActivity_.super.playAlertSound(soundType);
                } catch (final Throwable e) {
                    // Anything thrown on the background thread is handed to the default uncaught
                    // exception handler, so a failure there is handled as it would be on any other
                    // thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Runs the base certification check on a background thread. The method returns before the
     * check finishes, so callers cannot rely on its effects right after the call.
     */
    @Override
    protected void checkNotCertifiedDays(LoginController controller, Driver driver) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MenuActivity_.super.checkNotCertifiedDays(controller, driver);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Like checkNotCertifiedDays, the base DVIR handling runs asynchronously. The controller and
     * driver are captured as they are at the time of the call.
     */
    @Override
    protected void handleDvirStages(Driver driver, LoginController controller) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MenuActivity_.super.handleDvirStages(driver, controller);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    // Fields kept across configuration changes.
    private static class SavedState {
        /**
         * Holds the object the base class retained, so it still gets its own value after this
         * class wraps it.
         */
        public Object superState;
        /**
         * Restored into pendingFragmentChange.
         */
        public FragmentStackItem fragmentStackItem;
        /**
         * Carries pendingDutyRefresh.
         */
        public boolean flagOne;
        /**
         * Boxed so a null isDriving survives the round trip.
         */
        public Boolean optionalFlag;
        /**
         * Carries savedGarminVolume. It is boxed, so null is kept.
         */
        public Integer countValue;
        /**
         * Carries unusedFlagB.
         */
        public boolean flagTwo;
        /**
         * Carries unusedFlagC.
         */
        public boolean flagThree;
        /**
         * Carries unusedFlagA. The A, B and C fields map to slots four, two and three
         * respectively.
         */
        public boolean flagFour;

    }

}
