/*
 * Connects FullScreenActivity to local broadcasts. Twenty-six intent filters each get one action,
 * and each feeds an anonymous receiver that unpacks the intent extras and calls an inherited
 * method with them. Eight receivers are registered from onCreate to onDestroy, so they stay live
 * while the activity is paused; the other eighteen are live only between onResume and onPause. The
 * class also keeps pendingFragmentChange across configuration changes by wrapping the base class's
 * retained object in SavedState. It re-runs showLoadingIfNeeded whenever a content view is set,
 * and moves three inherited methods onto a background executor.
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
 * Suppresses the lint warning about an activity that is not declared in the manifest.
 */
@SuppressLint("Registered")
public final class FullScreenActivity_ extends FullScreenActivity
    implements HasViews, OnViewChangedListener {

    /**
     * Notifier owned by this instance. Listeners registered while onCreate runs are attached here,
     * and every setContentView overload fires it.
     */
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the platform a SavedState rather than the base class's object. For example, on a
        // rotation with a pending fragment change, the new instance receives both the base object
        // and that FragmentStackItem through this one wrapper.
        return createSavedState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The global notifier is swapped before initialize and super.onCreate. That way
        // registerOnViewChangedListener, and any registrations made by the base classes, attach to
        // this instance's viewInjector instead of a shared one.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(viewInjector);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back whatever notifier was current, so registrations made by other components after
        // this onCreate do not land on this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousInjector);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Required by HasViews so that view lookups made through the listener interface resolve
        // against this activity's content view.
        return findViewById(id);
    }

    private void initialize(Bundle savedInstanceState) {
        // This must call super, because this class's own getLastCustomNonConfigurationInstance
        // unwraps the SavedState and would return only superState. The cast holds only because
        // onRetainCustomNonConfigurationInstance here always returns a SavedState.
        SavedState state = (SavedState) ( super.getLastCustomNonConfigurationInstance() );
        if (state != null) {
            // Only a configuration change supplies a state. On a fresh launch the method returns
            // null and pendingFragmentChange keeps whatever value the base class gave it.
            pendingFragmentChange = state.fragmentStackItem;
        }

        // The filter fields are declared further down, but field initializers run during
        // construction, before onCreate, so every filter already exists here. Each filter receives
        // exactly one action string, and that action alone decides which receiver fires.
        gpsFilter.addAction("ASK_FOR_GPS");
        navigatePointFilter.addAction("com.brisazo.fieldwarrior.NAVIGATE_TO_POINT");
        navigatePathFilter.addAction("com.brisazo.fieldwarrior.NAVIGATE_THROUGH_PATH");
        dialogManagementFilter.addAction("DIALOG_MANAGEMENT_ACTION");
        dialogButtonFilter.addAction("DIALOG_BUTTON_ACTION");
        fragmentChangeFilter.addAction("CHANGE_FRAMGENT");
        progressDialogFilter.addAction("PROGRESS_DIALOG_ALTERED");
        toastFilter.addAction("SHOW_TOAST");
        netCallFilter.addAction("NET_CALL_COMPLETE");
        passwordFilter.addAction("FORCE_CHANGE_PASSWROD");
        loginActivityFilter.addAction("START_LOGIN_ACTIVITY");
        themeFilter.addAction("CHANGE_THEME_OF_APP");
        anotherDeviceFilter.addAction("ANOTHER_DEVICE_EXPROPRIATE_DRIVER");
        driverConfirmedFilter.addAction("DRIVER_LOGGED_IN_ON_ANOTHER_DEVICE_CONFIRMED");
        vinChangeFilter.addAction("VIN_CHANGE_DETECTED");
        internetStatusFilter.addAction("INTERNET_STATUS_CHANGE");
        firmwareProgressFilter.addAction("FTS_LINK_FIRMWARE_UPGRADE_PROGRESS");
        firmwareCompleteFilter.addAction("FTS_LINK_FIRMWARE_UPGRADE_COMPLETE");
        logRecorderFilter.addAction("SHOW_LOG_RECORDER");
        alertSoundFilter.addAction("PLAY_ALERT");
        wifiFilter.addAction("ASK_FOR_ENABLE_WIFI");
        logoutFilter.addAction("LOGOUT_CONTROLLER_ACTION");
        closeStageFilter.addAction("FINAL_STAGE_TO_CLOSE_BROADCAST");
        setupLoginFilter.addAction("SETUP_LOGIN");
        loginControllerFilter.addAction("LOGIN_CONTROLLER_ACTION");
        startWorkFilter.addAction("START_WORK_CONTROLLER_ACTION");
        // Registers with the notifier that is current at this point, which is viewInjector because
        // of the swap in onCreate. If initialize ran outside that swap, onViewChanged would not
        // fire on setContentView.
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);

        //start context receiving
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, gpsFilter);
        // These eight receivers stay registered until onDestroy, so GPS, network-call, VIN,
        // connectivity, firmware and close-stage broadcasts are handled even while the activity is
        // paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(netCallReceiver, netCallFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(driverConfirmedReceiver, driverConfirmedFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(vinChangeReceiver, vinChangeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(internetStatusReceiver, internetStatusFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(firmwareProgressReceiver, firmwareProgressFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(firmwareCompleteReceiver, firmwareCompleteFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(closeStageReceiver, closeStageFilter);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // notifyViewChanged calls onViewChanged on this activity, which runs showLoadingIfNeeded.
        // All three overloads do the same, so any way of setting the content view triggers that
        // check.
        viewInjector.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewInjector.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewInjector.notifyViewChanged((HasViews) this);
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        // Returns null when nothing was retained. Otherwise it returns only the base class's
        // object, so inherited code sees its own retained value as if no wrapper existed.
        Object originalState = super.getLastCustomNonConfigurationInstance();
        if (originalState == null) {
            return null;
        }
        SavedState state = (SavedState) originalState;
        return state.superState;
    }

    public SavedState createSavedState() {
        SavedState state = new SavedState();
        // The base class's retained object is captured first so it can be handed back unchanged by
        // getLastCustomNonConfigurationInstance after the restart.
        state.superState = super.onRetainCustomNonConfigurationInstance();
        state.fragmentStackItem = pendingFragmentChange;
        return state;
    }

    private final IntentFilter gpsFilter = new IntentFilter();
    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are ignored; the action alone triggers the GPS request.
            onGpsRequested();
        }
    };
    private final IntentFilter navigatePointFilter = new IntentFilter();
    private final BroadcastReceiver navigatePointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            // Every receiver below uses this pattern. An intent without extras is replaced by an
            // empty Bundle, so the getters return their defaults: null for objects and strings, 0
            // for ints and longs, false for booleans. The handler is always called, never skipped.
            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // A missing extra gives null, and navigateTo is still called with it. A value of
            // another type under this key throws ClassCastException inside onReceive.
            NavigationPoint pointToNavigate =
                (NavigationPoint) data.getSerializable("NAVIGATE_TO_TARGET");

            navigateTo(pointToNavigate);
        }
    };
    private final IntentFilter navigatePathFilter = new IntentFilter();
    private final BroadcastReceiver navigatePathReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // This reads the same key as the single-point receiver but casts the value to a raw
            // ArrayList. The two broadcasts are told apart only by their actions.
            ArrayList wayPoints =
                (ArrayList) data.getSerializable("NAVIGATE_TO_TARGET");

            navigateTo(wayPoints);
        }
    };
    private final IntentFilter dialogManagementFilter = new IntentFilter();
    private final BroadcastReceiver dialogManagementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            DialogInfoType infoType =
                (DialogInfoType) data.getSerializable("DIALOG_INFO_TYPE");

            String substance = data.getString("DIALOG_INFO_SUBSTANCE");

            DialogType customType =
                (DialogType) data.getSerializable("DIALOG_CUSTOM_TYPE");

            Bundle dialogBundle = data.getBundle("DIALOG_BUNDLE");

            // Defaults to 0 when absent. For example, a DIALOG_MANAGEMENT_ACTION intent with no
            // extras reaches handleDialogAction as (null, null, null, null, 0).
            int operation = data.getInt("VIEW_OPERATION");

            handleDialogAction(infoType, substance, customType, dialogBundle, operation);
        }
    };
    private final IntentFilter dialogButtonFilter = new IntentFilter();
    private final BroadcastReceiver dialogButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            DialogType customType =
                (DialogType) data.getSerializable("DIALOG_CUSTOM_TYPE");

            Bundle dialogBundle  = data.getBundle("DIALOG_BUNDLE");

            DialogInfoType infoType =
                (DialogInfoType) data.getSerializable("DIALOG_INFO_TYPE");

            // Absent means false, so a button broadcast without this flag is passed on as the
            // false outcome.
            boolean action = data.getBoolean("DIALOG_ACTION");

            onDialogButtonAction(customType, dialogBundle, infoType, action);
        }
    };
    private final IntentFilter fragmentChangeFilter = new IntentFilter();
    private final BroadcastReceiver fragmentChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            FragmentType fragmentType =
                (FragmentType) data.getSerializable("FRAGMENT_TYPE");

            // Both values are passed even when null, so changeFragment receives (null, null) for
            // an intent with no extras.
            Bundle fragmentBundle = data.getBundle("FRAGMENT_BUNDLE");

            changeFragment(fragmentType, fragmentBundle);
        }
    };
    private final IntentFilter progressDialogFilter = new IntentFilter();
    private final BroadcastReceiver progressDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            ProgressType progressType =
                (ProgressType) data.getSerializable("PROGRESS_TYPE");

            int operation = data.getInt("VIEW_OPERATION");

            // A bare PROGRESS_DIALOG_ALTERED intent becomes updateProgress(null, 0, 0).
            int totalProgress = data.getInt("TOTAL_COUNT");

            updateProgress(progressType, operation, totalProgress);
        }
    };
    private final IntentFilter toastFilter = new IntentFilter();
    private final BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // A missing MESSAGE_STRING reaches showToast as null.
            String message = data.getString("MESSAGE_STRING");

            showToast(message);
        }
    };
    private final IntentFilter netCallFilter = new IntentFilter();
    private final BroadcastReceiver netCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // The PROVIDER string, the completion Date and the LOGOUT flag are forwarded in that
            // order. Missing extras give null, null and false.
            String message = data.getString("PROVIDER");

            Date completeDate = (Date) data.getSerializable("COMPLETE_DATE");

            boolean eventHappened = data.getBoolean("LOGOUT");

            saveLastNetworkCallTime(message, completeDate, eventHappened);
        }
    };
    private final IntentFilter passwordFilter = new IntentFilter();
    private final BroadcastReceiver passwordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // Read as a boxed Long, so an absent id arrives as null. The receiver for another
            // device's driver uses getLong instead and gets 0.
            Long driverId = (Long) data.getSerializable("DRIVER_ID");

            showChangePasswordDialog(driverId);
        }
    };
    private final IntentFilter loginActivityFilter = new IntentFilter();
    private final BroadcastReceiver loginActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras are ignored; receiving START_LOGIN_ACTIVITY alone runs logout.
            logout();
        }
    };
    private final IntentFilter themeFilter = new IntentFilter();
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // A missing REQUIRED_FRAGMENT_TYPE passes null to restartActivity.
            FragmentType fragmentType =
                (FragmentType) data.getSerializable("REQUIRED_FRAGMENT_TYPE");

            restartActivity(fragmentType);
        }
    };
    private final IntentFilter anotherDeviceFilter = new IntentFilter();
    private final BroadcastReceiver anotherDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // A primitive read, so an absent DRIVER_ID becomes 0 rather than null before it
            // reaches handleDriverChange.
            long driverId = data.getLong("DRIVER_ID");

            handleDriverChange(driverId);
        }
    };
    private final IntentFilter driverConfirmedFilter = new IntentFilter();
    private final BroadcastReceiver driverConfirmedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // Reads CHANGE_THEME_AFTER from the driver-confirmed broadcast. When it is absent,
            // restartIfNeeded receives false.
            boolean after =
                data.getBoolean("CHANGE_THEME_AFTER");

            restartIfNeeded(after);
        }
    };
    private final IntentFilter vinChangeFilter = new IntentFilter();
    private final BroadcastReceiver vinChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // VIN and ESN are read independently, so either one can be null when sendCommand runs.
            String vin = data.getString("VIN");
            String esn = data.getString("ESN");

            sendCommand(vin, esn);
        }
    };
    private final IntentFilter internetStatusFilter = new IntentFilter();
    private final BroadcastReceiver internetStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // A missing IS_ONLINE reads as false, so setKeepAlive(false) runs and the state is
            // treated as offline.
            boolean online = data.getBoolean("IS_ONLINE");

            setKeepAlive(online);
        }
    };
    private final IntentFilter firmwareProgressFilter = new IntentFilter();
    private final BroadcastReceiver firmwareProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // An absent PROGRESS gives 0, which showUpgradeProgress receives like any other value.
            int progress = data.getInt("PROGRESS");

            showUpgradeProgress(progress);
        }
    };
    private final IntentFilter firmwareCompleteFilter = new IntentFilter();
    private final BroadcastReceiver firmwareCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // An absent COMPLETE gives false.
            boolean complete = data.getBoolean("COMPLETE");

            showFirmwareUpgradeComplete(complete);
        }
    };
    private final IntentFilter logRecorderFilter = new IntentFilter();
    private final BroadcastReceiver logRecorderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // The int action goes to setLoadingVisible unchanged; it is 0 when absent.
            int action = data.getInt("SHOW_LOG_RECORDER_ACTION");

            setLoadingVisible(action);
        }
    };
    private final IntentFilter alertSoundFilter = new IntentFilter();
    private final BroadcastReceiver alertSoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // soundType is 0 when absent. The call goes through this class's playAlertSound
            // override, so the sound work runs on a background thread, not on the thread that
            // delivered the broadcast.
            int soundType = data.getInt("SOUND_TYPE");

            playAlertSound(soundType);
        }
    };
    private final IntentFilter wifiFilter = new IntentFilter();
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // A missing extra passes null to requestWifiEnable.
            PendingWifiConnection connection =
                (PendingWifiConnection)data.getSerializable("PENDING_WIFI_CONNECTION");

            requestWifiEnable(connection);
        }
    };
    private final IntentFilter logoutFilter = new IntentFilter();
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // WHOSE is read as a boxed Long. Absence gives null, not 0.
            Long whose = (Long)data.getSerializable("WHOSE");

            handleExitForDriver(whose);
        }
    };
    private final IntentFilter closeStageFilter = new IntentFilter();
    private final BroadcastReceiver closeStageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            // A missing FINAL_STAGE_TO_CLOSE_ID passes stage 0 to handleExitAction.
            int stage = data.getInt("FINAL_STAGE_TO_CLOSE_ID");

            handleExitAction(stage);
        }
    };
    private final IntentFilter setupLoginFilter = new IntentFilter();
    private final BroadcastReceiver setupLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras are ignored; any SETUP_LOGIN broadcast starts the current driver's
            // controller.
            startCurrentDriverController();
        }
    };
    private final IntentFilter loginControllerFilter = new IntentFilter();
    private final BroadcastReceiver loginControllerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            Long whose = (Long)data.getSerializable("WHOSE");

            // Like the logout and start-work receivers, this forwards WHOSE as a nullable Long.
            handleLoginControllerReceived(whose);
        }
    };
    private final IntentFilter startWorkFilter = new IntentFilter();
    private final BroadcastReceiver startWorkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle data;

            if (intent.getExtras() != null) {
                data = intent.getExtras();
            } else {
                data = new Bundle();
            }

            Long whose = (Long)data.getSerializable("WHOSE");

            // The receiver is live only between onResume and onPause, so a
            // START_WORK_CONTROLLER_ACTION sent while the activity is paused is not handled here.
            handleStartWorkReceived(whose);
        }
    };


    @Override
    public void onDestroy() {
        // Unregisters exactly the eight receivers added in initialize, before the base classes
        // tear down, so no broadcast reaches a destroyed activity through them.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(netCallReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(driverConfirmedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vinChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(internetStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firmwareProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firmwareCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeStageReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Registered after super.onResume and unregistered before super.onPause, so these
        // receivers only act while the activity is in the foreground; broadcasts sent while it is
        // paused are not queued for them. The login controller's receiver is registered before
        // super.onResume, so a proceed broadcast sent while the base classes resume is not lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginControllerReceiver, loginControllerFilter);
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(navigatePointReceiver, navigatePointFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(navigatePathReceiver, navigatePathFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogManagementReceiver, dialogManagementFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogButtonReceiver, dialogButtonFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(fragmentChangeReceiver, fragmentChangeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(progressDialogReceiver, progressDialogFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver, toastFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(passwordReceiver, passwordFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(loginActivityReceiver, loginActivityFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(themeReceiver, themeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(anotherDeviceReceiver, anotherDeviceFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(logRecorderReceiver, logRecorderFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(alertSoundReceiver, alertSoundFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(wifiReceiver, wifiFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, logoutFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(setupLoginReceiver, setupLoginFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(startWorkReceiver, startWorkFilter);
    }

    @Override
    public void onPause() {
        // Unregisters the eighteen receivers added in onResume, including the login controller's
        // receiver, before super.onPause, mirroring the order in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navigatePointReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navigatePathReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogManagementReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogButtonReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fragmentChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginActivityReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(themeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(anotherDeviceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logRecorderReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertSoundReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(setupLoginReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginControllerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startWorkReceiver);
        super.onPause();
    }

    /**
     * Pairs the base class's retained object with the pending fragment change so both survive a
     * configuration change as one object.
     */
    private static class SavedState {
        public FragmentStackItem fragmentStackItem;
        public Object superState;
    }

    @Override
    public void onViewChanged(final HasViews source) {
        // Called after each setContentView, through the notifier that this instance registered
        // with.
        showLoadingIfNeeded();
    }

    @Override
    public void playAlertSound(final int soundType) {
        // Returns at once; the inherited sound logic runs later on the executor's thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The qualified super call reaches the base implementation. A plain
                    // playAlertSound call would re-enter this override and schedule another task
                    // forever.
                    FullScreenActivity_.super.playAlertSound(soundType);
                } catch (Throwable e) {
                    // Any failure, Errors included, is passed to the thread's default
                    // uncaught-exception handler, so it surfaces as an uncaught exception instead
                    // of disappearing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkNotCertifiedDays(final LoginController loginController, final Driver driver) {
        // The caller returns before the certification check runs, so any result must come from the
        // base method's own side effects.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The qualified super call runs the base logic directly instead of re-entering
                    // this override.
                    FullScreenActivity_.super.checkNotCertifiedDays(loginController, driver);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void handleDvirStages(final Driver driver, final LoginController loginController) {
        // Runs asynchronously, the same as checkNotCertifiedDays, so no order is guaranteed between two
        // login calls queued close together.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // This calls the base implementation, so the DVIR stage handling itself runs
                    // on the background thread, and failures go to the default handler below.
                    FullScreenActivity_.super.handleDvirStages(driver, loginController);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
