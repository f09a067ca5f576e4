/*
 * Connects LoginActivity's screen logic to the app's in-process LocalBroadcastManager bus and to
 * the activity lifecycle. Each of the twenty-nine IntentFilter and BroadcastReceiver pairs matches
 * one action string, unpacks the intent's extras (an empty Bundle when there are none) and calls
 * exactly one LoginActivity method, on the main thread where LocalBroadcastManager delivers. Eight
 * pairs are registered in onCreate and removed in onDestroy, so they keep working while the
 * activity is in the background; the other twenty-one live only from onResume to onPause. A
 * SavedState wrapper carries the pending fragment change and the base class's retained object
 * across configuration changes, and three base methods are moved onto a background executor.
 */
package com.valnovo.mobileclient.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.FragmentStackItem;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.navigation.NavigationPoint;
import com.valnovo.mobileclient.utils.PendingWifiConnection;
import com.valnovo.mobileclient.utils.ProgressType;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.ArrayList;
import java.util.Date;

/**
 * Final, so the lifecycle overrides below fix the order of receiver registration for good; the
 * suppressed lint check is the one that reports activities missing from the manifest.
 */
@SuppressLint("Registered")
public final class LoginActivity_ extends LoginActivity
        implements HasViews, OnViewChangedListener {
    /**
     * Collects the OnViewChangedListeners registered while it is the active notifier during
     * onCreate; every setContentView overload below calls notifyViewChanged on it, which reaches
     * onViewChanged here because registerReceivers registers this activity.
     */
    private final OnViewChangedNotifier cachedInjector = new OnViewChangedNotifier();
    /**
     * Each filter starts empty and gets its single action in registerReceivers during onCreate,
     * before any registration. The GPS receiver reads no extras and only asks the base class to
     * handle a GPS request; it is one of the eight receivers kept for the whole lifetime.
     */
    private final IntentFilter gpsFilter = new IntentFilter();
    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoginActivity_.this.onGpsRequested();
        }
    };
    private final IntentFilter navigatePointFilter = new IntentFilter();
    private final BroadcastReceiver navigatePointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no extras gets an empty Bundle, so each lookup returns null, 0 or
            // false instead of throwing on a null Bundle; every receiver below uses the same
            // guard.
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            // A missing extra yields navigateTo(null); an extra of another type fails this cast
            // with ClassCastException inside onReceive.
            NavigationPoint point = (NavigationPoint)bundle.getSerializable("NAVIGATE_TO_TARGET");
            LoginActivity_.this.navigateTo(point);
        }
    };
    private final IntentFilter navigatePathFilter = new IntentFilter();
    /**
     * Reads the same NAVIGATE_TO_TARGET key as the point receiver, but under a different action,
     * as a raw ArrayList, and calls the navigateTo overload for paths; the list's element type is
     * not checked here.
     */
    private final BroadcastReceiver navigatePathReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            ArrayList path = (ArrayList)bundle.getSerializable("NAVIGATE_TO_TARGET");
            LoginActivity_.this.navigateTo(path);
        }
    };
    private final IntentFilter dialogManagementFilter = new IntentFilter();
    /**
     * Forwards five dialog fields unchanged; the enum, string and Bundle values are each null when
     * the sender leaves them out.
     */
    private final BroadcastReceiver dialogManagementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            DialogInfoType dialogInfoType = (DialogInfoType)bundle.getSerializable("DIALOG_INFO_TYPE");
            String dialogSubstance = bundle.getString("DIALOG_INFO_SUBSTANCE");
            DialogType customType = (DialogType)bundle.getSerializable("DIALOG_CUSTOM_TYPE");
            Bundle contextBundle = bundle.getBundle("DIALOG_BUNDLE");
            // getInt returns 0 for a missing key, so an intent without VIEW_OPERATION reaches
            // handleDialogAction with code 0, the same as one that sent 0 explicitly.
            int viewOperationCode = bundle.getInt("VIEW_OPERATION");
            LoginActivity_.this.handleDialogAction(dialogInfoType, dialogSubstance, customType, contextBundle, viewOperationCode);
        }
    };
    private final IntentFilter dialogButtonFilter = new IntentFilter();
    /**
     * Forwards a dialog button press; DIALOG_ACTION reads false when absent, so a sender that
     * omits it is handled like one that sent false.
     */
    private final BroadcastReceiver dialogButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            DialogType dialogCustomType = (DialogType)args.getSerializable("DIALOG_CUSTOM_TYPE");
            Bundle outBundle = args.getBundle("DIALOG_BUNDLE");
            DialogInfoType dialogInfoType = (DialogInfoType)args.getSerializable("DIALOG_INFO_TYPE");
            boolean dialogAction = args.getBoolean("DIALOG_ACTION");
            LoginActivity_.this.onDialogButtonAction(dialogCustomType, outBundle, dialogInfoType, dialogAction);
        }
    };
    private final IntentFilter changeFragmentFilter = new IntentFilter();
    private final BroadcastReceiver changeFragmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            FragmentType fragmentType = (FragmentType)args.getSerializable("FRAGMENT_TYPE");
            // FRAGMENT_TYPE and FRAGMENT_BUNDLE are both null when missing, and changeFragment
            // receives them as they are.
            Bundle bundle = args.getBundle("FRAGMENT_BUNDLE");
            LoginActivity_.this.changeFragment(fragmentType, bundle);
        }
    };
    private final IntentFilter progressDialogFilter = new IntentFilter();
    private final BroadcastReceiver progressDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            ProgressType progressType = (ProgressType)args.getSerializable("PROGRESS_TYPE");
            int viewOperationCode = args.getInt("VIEW_OPERATION");
            // Both ints default to 0, e.g. an intent carrying only PROGRESS_TYPE calls
            // updateProgress(type, 0, 0).
            int totalCount = args.getInt("TOTAL_COUNT");
            LoginActivity_.this.updateProgress(progressType, viewOperationCode, totalCount);
        }
    };
    private final IntentFilter showToastFilter = new IntentFilter();
    /**
     * A SHOW_TOAST intent without MESSAGE_STRING calls showToast(null).
     */
    private final BroadcastReceiver showToastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            String msg = bundle.getString("MESSAGE_STRING");
            LoginActivity_.this.showToast(msg);
        }
    };
    private final IntentFilter netCallFilter = new IntentFilter();
    /**
     * Registered from onCreate to onDestroy, so completion times of network calls are recorded
     * even while the activity is paused.
     */
    private final BroadcastReceiver netCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            String provider = extras.getString("PROVIDER");
            // COMPLETE_DATE is null and LOGOUT is false when the sender omits them.
            Date completeDate = (Date)extras.getSerializable("COMPLETE_DATE");
            boolean logout = extras.getBoolean("LOGOUT");
            LoginActivity_.this.saveLastNetworkCallTime(provider, completeDate, logout);
        }
    };
    private final IntentFilter forcePasswordFilter = new IntentFilter();
    private final BroadcastReceiver forcePasswordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            // DRIVER_ID is read as a Serializable Long here, so a missing id arrives as null,
            // while the another-device receiver reads the same key name with getLong and gets 0.
            Long driverId = (Long)extras.getSerializable("DRIVER_ID");
            LoginActivity_.this.showChangePasswordDialog(driverId);
        }
    };
    private final IntentFilter startLoginFilter = new IntentFilter();
    /**
     * Ignores the intent entirely: any START_LOGIN_ACTIVITY broadcast while the activity is
     * resumed ends in logout().
     */
    private final BroadcastReceiver startLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoginActivity_.this.logout();
        }
    };
    private final IntentFilter themeFilter = new IntentFilter();
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            // Without REQUIRED_FRAGMENT_TYPE this calls restartActivity(null).
            FragmentType fragmentType = (FragmentType)extras.getSerializable("REQUIRED_FRAGMENT_TYPE");
            LoginActivity_.this.restartActivity(fragmentType);
        }
    };
    private final IntentFilter anotherDeviceFilter = new IntentFilter();
    private final BroadcastReceiver anotherDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            // getLong returns a primitive, so a missing DRIVER_ID reaches handleDriverChange as 0
            // rather than null.
            long loggedInOn = extras.getLong("DRIVER_ID");
            LoginActivity_.this.handleDriverChange(loggedInOn);
        }
    };
    private final IntentFilter loggedInElsewhereFilter = new IntentFilter();
    /**
     * One of the lifetime receivers; CHANGE_THEME_AFTER reads false when absent, giving
     * restartIfNeeded(false).
     */
    private final BroadcastReceiver loggedInElsewhereReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            boolean sendChangeTheme = bundle.getBoolean("CHANGE_THEME_AFTER");
            LoginActivity_.this.restartIfNeeded(sendChangeTheme);
        }
    };
    private final IntentFilter vinChangeFilter = new IntentFilter();
    /**
     * Lifetime receiver; VIN and ESN are forwarded as strings to sendCommand, each null when
     * missing.
     */
    private final BroadcastReceiver vinChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            String vin = bundle.getString("VIN");
            String esn = bundle.getString("ESN");
            LoginActivity_.this.sendCommand(vin, esn);
        }
    };
    private final IntentFilter internetStatusFilter = new IntentFilter();
    /**
     * Lifetime receiver; IS_ONLINE defaults to false, so an intent without it calls
     * setKeepAlive(false).
     */
    private final BroadcastReceiver internetStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            boolean isOnline = bundle.getBoolean("IS_ONLINE");
            LoginActivity_.this.setKeepAlive(isOnline);
        }
    };
    private final IntentFilter firmwareProgressFilter = new IntentFilter();
    /**
     * Lifetime receiver, so firmware progress is shown to the base class even while paused;
     * PROGRESS is 0 when missing.
     */
    private final BroadcastReceiver firmwareProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            int progress = bundle.getInt("PROGRESS");
            LoginActivity_.this.showUpgradeProgress(progress);
        }
    };
    private final IntentFilter firmwareCompleteFilter = new IntentFilter();
    /**
     * Lifetime receiver; COMPLETE reads false when absent, so a bare broadcast reports the upgrade
     * as not completed.
     */
    private final BroadcastReceiver firmwareCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            boolean isUpgradeCompleted = bundle.getBoolean("COMPLETE");
            LoginActivity_.this.showFirmwareUpgradeComplete(isUpgradeCompleted);
        }
    };
    private final IntentFilter logRecorderFilter = new IntentFilter();
    private final BroadcastReceiver logRecorderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            // The value is passed on as a raw int, 0 when the extra is missing.
            int val = bundle.getInt("SHOW_LOG_RECORDER_ACTION");
            LoginActivity_.this.setLoadingVisible(val);
        }
    };
    private final IntentFilter alertSoundFilter = new IntentFilter();
    /**
     * Calls the playAlertSound override below, so playback runs on a worker thread rather than in
     * onReceive on the main thread.
     */
    private final BroadcastReceiver alertSoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            int soundType = bundle.getInt("SOUND_TYPE");
            LoginActivity_.this.playAlertSound(soundType);
        }
    };
    private final IntentFilter enableWifiFilter = new IntentFilter();
    private final BroadcastReceiver enableWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            // PENDING_WIFI_CONNECTION is null when absent; a value of another type fails the cast.
            PendingWifiConnection pendingConnection = (PendingWifiConnection)bundle.getSerializable("PENDING_WIFI_CONNECTION");
            LoginActivity_.this.requestWifiEnable(pendingConnection);
        }
    };
    private final IntentFilter logoutFilter = new IntentFilter();
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            // WHOSE is read as a Long and is null when absent; the login controller and start work
            // receivers read the same key the same way.
            Long whose = (Long)args.getSerializable("WHOSE");
            LoginActivity_.this.handleExitForDriver(whose);
        }
    };
    private final IntentFilter finalStageFilter = new IntentFilter();
    private final BroadcastReceiver finalStageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            // Lifetime receiver; FINAL_STAGE_TO_CLOSE_ID is 0 when missing.
            int id = bundle.getInt("FINAL_STAGE_TO_CLOSE_ID");
            LoginActivity_.this.handleExitAction(id);
        }
    };
    private final IntentFilter setupLoginFilter = new IntentFilter();
    /**
     * Reads no extras; any SETUP_LOGIN broadcast while resumed starts the current driver
     * controller.
     */
    private final BroadcastReceiver setupLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoginActivity_.this.startCurrentDriverController();
        }
    };
    private final IntentFilter loginControllerFilter = new IntentFilter();
    /**
     * The only foreground receiver registered before super.onResume, yet it is removed together
     * with the rest in onPause.
     */
    private final BroadcastReceiver loginControllerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            Long whose = (Long)args.getSerializable("WHOSE");
            LoginActivity_.this.handleLoginControllerReceived(whose);
        }
    };
    private final IntentFilter startWorkFilter = new IntentFilter();
    private final BroadcastReceiver startWorkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            Long whose = (Long)args.getSerializable("WHOSE");
            // A missing WHOSE gives handleStartWorkReceived(null).
            LoginActivity_.this.handleStartWorkReceived(whose);
        }
    };
    private final IntentFilter vehicleSelectionFilter = new IntentFilter();
    private final BroadcastReceiver vehicleSelectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            // The vehicle list is a raw ArrayList whose element type is not checked here; a
            // missing list arrives as null.
            ArrayList vehicleList = (ArrayList)bundle.getSerializable("VEHICLE_LIST");
            LoginActivity_.this.onCarListReceived(vehicleList);
        }
    };
    private final IntentFilter vehicleMotionFilter = new IntentFilter();
    private final BroadcastReceiver vehicleMotionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            // MOTION is false when absent, so a bare broadcast calls
            // checkDrivingWithoutLogin(false).
            boolean motion = bundle.getBoolean("MOTION");
            LoginActivity_.this.checkDrivingWithoutLogin(motion);
        }
    };
    private final IntentFilter startMenuFilter = new IntentFilter();
    /**
     * Reads no extras; any START_MENU_ACTIVITY broadcast while resumed calls goToMenu().
     */
    private final BroadcastReceiver startMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoginActivity_.this.goToMenu();
        }
    };

    /**
     * Hands the framework a SavedState wrapper instead of the base object alone, so the pending
     * fragment change survives a configuration change; getLastCustomNonConfigurationInstance below
     * unwraps it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return this.retainNonConfigurationState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was active, so it can be put back once this
        // activity's listeners have gone into cachedInjector.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(cachedInjector);
        // Runs before super.onCreate, so the base class already sees any restored
        // pendingFragmentChange and the eight lifetime receivers are live during its onCreate.
        registerReceivers(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier keeps later listener registrations elsewhere from
        // landing in this activity's cachedInjector.
        OnViewChangedNotifier.replaceNotifier(previousInjector);
        // Goes through the override below, which notifies cachedInjector and so runs onViewChanged
        // once the layout's views exist.
        setContentView(com.brisazo.fieldwarrior.R.layout.activity_login);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Besides registering, this restores retained state and fills every filter; it must run in
     * onCreate before onResume registers the foreground receivers, which use the filters filled
     * here.
     */
    private void registerReceivers(Bundle savedInstanceState) {
        // Restore the pending fragment kept across a configuration change
        SavedState previousState = (SavedState)super.getLastCustomNonConfigurationInstance();
        // Null on a first creation and after the process was restarted, since a non-configuration
        // instance only survives configuration changes; pendingFragmentChange then keeps its
        // current value.
        if (previousState != null) {
            pendingFragmentChange = previousState.stackItem;
        }
        // The action strings must equal the senders' strings exactly; a receiver whose string
        // differs from its sender's is never called.
        gpsFilter.addAction("ASK_FOR_GPS");
        navigatePointFilter.addAction("com.brisazo.fieldwarrior.NAVIGATE_TO_POINT");
        navigatePathFilter.addAction("com.brisazo.fieldwarrior.NAVIGATE_THROUGH_PATH");
        dialogManagementFilter.addAction("DIALOG_MANAGEMENT_ACTION");
        dialogButtonFilter.addAction("DIALOG_BUTTON_ACTION");
        changeFragmentFilter.addAction("CHANGE_FRAMGENT");
        progressDialogFilter.addAction("PROGRESS_DIALOG_ALTERED");
        showToastFilter.addAction("SHOW_TOAST");
        netCallFilter.addAction("NET_CALL_COMPLETE");
        forcePasswordFilter.addAction("FORCE_CHANGE_PASSWROD");
        startLoginFilter.addAction("START_LOGIN_ACTIVITY");
        themeFilter.addAction("CHANGE_THEME_OF_APP");
        anotherDeviceFilter.addAction("ANOTHER_DEVICE_EXPROPRIATE_DRIVER");
        loggedInElsewhereFilter.addAction("DRIVER_LOGGED_IN_ON_ANOTHER_DEVICE_CONFIRMED");
        vinChangeFilter.addAction("VIN_CHANGE_DETECTED");
        internetStatusFilter.addAction("INTERNET_STATUS_CHANGE");
        firmwareProgressFilter.addAction("FTS_LINK_FIRMWARE_UPGRADE_PROGRESS");
        firmwareCompleteFilter.addAction("FTS_LINK_FIRMWARE_UPGRADE_COMPLETE");
        logRecorderFilter.addAction("SHOW_LOG_RECORDER");
        alertSoundFilter.addAction("PLAY_ALERT");
        enableWifiFilter.addAction("ASK_FOR_ENABLE_WIFI");
        logoutFilter.addAction("LOGOUT_CONTROLLER_ACTION");
        finalStageFilter.addAction("FINAL_STAGE_TO_CLOSE_BROADCAST");
        setupLoginFilter.addAction("SETUP_LOGIN");
        loginControllerFilter.addAction("LOGIN_CONTROLLER_ACTION");
        startWorkFilter.addAction("START_WORK_CONTROLLER_ACTION");
        vehicleSelectionFilter.addAction("PRESENT_VEHICLE_SELECTION");
        vehicleMotionFilter.addAction("ON_RECEIVED_VEHICLE_MOTION");
        startMenuFilter.addAction("START_MENU_ACTIVITY");
        // At this point onCreate has made cachedInjector the active notifier, so this registration
        // is what makes setContentView reach onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener)this);
        // Receivers that stay registered for the whole lifetime of the activity
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(gpsReceiver, gpsFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(netCallReceiver, netCallFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(loggedInElsewhereReceiver, loggedInElsewhereFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(vinChangeReceiver, vinChangeFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(internetStatusReceiver, internetStatusFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(firmwareProgressReceiver, firmwareProgressFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(firmwareCompleteReceiver, firmwareCompleteFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(finalStageReceiver, finalStageFilter);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        cachedInjector.notifyViewChanged((HasViews)this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        cachedInjector.notifyViewChanged((HasViews)this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        cachedInjector.notifyViewChanged((HasViews)this);
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        SavedState savedState = (SavedState)super.getLastCustomNonConfigurationInstance();
        // Null both when nothing was retained and when the base retained null.
        return (savedState == null) ? null : savedState.retainedObject;
    }

    /**
     * jalki bundles two values taken at the moment of the configuration change: whatever the
     * superclass retains and the fragment change still waiting to be applied.
     */
    public SavedState retainNonConfigurationState() {
        SavedState jalki = new SavedState();
        jalki.retainedObject = super.onRetainCustomNonConfigurationInstance();
        // Restored into pendingFragmentChange by registerReceivers in the next instance's
        // onCreate.
        jalki.stackItem = pendingFragmentChange;
        return jalki;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(gpsReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(netCallReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(loggedInElsewhereReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(vinChangeReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(internetStatusReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(firmwareProgressReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(firmwareCompleteReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(finalStageReceiver);
        super.onDestroy();
    }

    /**
     * Registers twenty-one receivers for the foreground period; onPause removes exactly these, so
     * each resume and pause cycle adds and removes one registration per receiver.
     */
    @Override
    public void onResume() {
        // The login controller's receiver is registered before super.onResume, so a proceed
        // broadcast sent while the base classes resume is not lost.
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(loginControllerReceiver, loginControllerFilter);
        super.onResume();
        // Receivers that are only active while the activity is in the foreground
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(navigatePointReceiver, navigatePointFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(navigatePathReceiver, navigatePathFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(dialogManagementReceiver, dialogManagementFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(dialogButtonReceiver, dialogButtonFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(changeFragmentReceiver, changeFragmentFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(progressDialogReceiver, progressDialogFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(showToastReceiver, showToastFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(forcePasswordReceiver, forcePasswordFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(startLoginReceiver, startLoginFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(themeReceiver, themeFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(anotherDeviceReceiver, anotherDeviceFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(logRecorderReceiver, logRecorderFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(alertSoundReceiver, alertSoundFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(enableWifiReceiver, enableWifiFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(logoutReceiver, logoutFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(setupLoginReceiver, setupLoginFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(startWorkReceiver, startWorkFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(vehicleSelectionReceiver, vehicleSelectionFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(vehicleMotionReceiver, vehicleMotionFilter);
        LocalBroadcastManager.getInstance((Context)this).registerReceiver(startMenuReceiver, startMenuFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(navigatePointReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(navigatePathReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(dialogManagementReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(dialogButtonReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(changeFragmentReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(progressDialogReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(showToastReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(forcePasswordReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(startLoginReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(themeReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(anotherDeviceReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(logRecorderReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(alertSoundReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(enableWifiReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(logoutReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(setupLoginReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(loginControllerReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(startWorkReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(vehicleSelectionReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(vehicleMotionReceiver);
        LocalBroadcastManager.getInstance((Context)this).unregisterReceiver(startMenuReceiver);
        super.onPause();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        showLoadingIfNeeded();
    }

    @Override
    public void playAlertSound(final int soundType) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    LoginActivity_.super.playAlertSound(soundType);
                } catch (Throwable ex) {
                    // Any Throwable from the base method is passed to the process-wide default
                    // handler with the worker thread, so it is treated like an uncaught crash on
                    // that thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
                }
            }
        });
    }

    @Override
    protected void checkNotCertifiedDays(final LoginController controller, final Driver driver) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    LoginActivity_.super.checkNotCertifiedDays(controller, driver);
                } catch (Throwable ex) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
                }
            }
        });
    }

    @Override
    protected void handleDvirStages(final Driver driver, final LoginController controller) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    LoginActivity_.super.handleDvirStages(driver, controller);
                } catch (Throwable ex) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
                }
            }
        });
    }

    // State retained across configuration changes
    private static class SavedState {
        /**
         * What the superclass returned from onRetainCustomNonConfigurationInstance; handed back by
         * getLastCustomNonConfigurationInstance.
         */
        public Object retainedObject;
        /**
         * The fragment change pending when the configuration changed, possibly null.
         */
        public FragmentStackItem stackItem;
    }
}
