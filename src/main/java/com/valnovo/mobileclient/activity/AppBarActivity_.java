/*
 * Connects local broadcasts from elsewhere in the app to the screen and dialog methods of
 * FragmentStackActivity. Each receiver reads its values from the intent extras, falling back to an
 * empty Bundle when there are none, and passes them to one superclass method. Seven receivers are
 * registered in setupReceivers and stay registered until onDestroy. The other fourteen are
 * registered in onResume and unregistered in onPause, so they only act while the activity is in
 * the foreground. Across configuration changes the pending fragment stack item is kept by wrapping
 * the superclass's retained object in SavedState.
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

@SuppressLint("Registered")
public final class AppBarActivity_ extends FragmentStackActivity implements HasViews, OnViewChangedListener {
    /**
     * Collects view-change listeners while onCreate has swapped it in as the current notifier;
     * each setContentView overload then notifies it.
     */
    private final OnViewChangedNotifier helper = new OnViewChangedNotifier();
    /**
     * Every filter starts with no actions and so matches nothing until setupReceivers adds its
     * single action string.
     */
    private final IntentFilter gpsFilter = new IntentFilter();
    /**
     * Ignores the intent's extras; any broadcast with the GPS action just triggers onGpsRequested.
     */
    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onGpsRequested();
        }
    };
    private final IntentFilter navigatePointFilter = new IntentFilter();
    private final BroadcastReceiver navigatePointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;

            // The empty-Bundle fallback keeps the getters below from failing on an intent without
            // extras: on an empty Bundle, object getters return null and primitive getters return
            // 0 or false. The same pattern repeats in every receiver that reads extras.
            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            // A missing extra passes null to navigateTo; an extra of another type throws
            // ClassCastException here on the main thread.
            final NavigationPoint targetPoint = (NavigationPoint) extras.getSerializable("NAVIGATE_TO_TARGET");

            navigateTo(targetPoint);
        }
    };
    private final IntentFilter navigatePathFilter = new IntentFilter();
    private final BroadcastReceiver navigatePathReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            // Uses the same key as the single-point receiver but expects an ArrayList. The two
            // receivers are told apart only by their action strings. The unchecked cast does not
            // check the elements, so a wrong element type only fails later, where the list is
            // used.
            @SuppressWarnings("unchecked")
            final ArrayList<NavigationPoint> targetPathList = (ArrayList<NavigationPoint>) extras.getSerializable("NAVIGATE_TO_TARGET");

            navigateTo(targetPathList);
        }
    };
    private final IntentFilter dialogManagementFilter = new IntentFilter();
    private final BroadcastReceiver dialogManagementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            final DialogInfoType infoType = (DialogInfoType) extras.getSerializable("DIALOG_INFO_TYPE");
            final String infoSubstance = extras.getString("DIALOG_INFO_SUBSTANCE");
            final DialogType dialogType = (DialogType) extras.getSerializable("DIALOG_CUSTOM_TYPE");
            final Bundle dialogBundle = extras.getBundle("DIALOG_BUNDLE");
            // getInt returns 0 when VIEW_OPERATION is absent, so a broadcast without it is handled
            // as operation 0.
            final int viewOperation = extras.getInt("VIEW_OPERATION");

            handleDialogAction(infoType, infoSubstance, dialogType, dialogBundle, viewOperation);
        }
    };
    private final IntentFilter dialogButtonFilter = new IntentFilter();
    private final BroadcastReceiver dialogButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            final DialogType dialogType = (DialogType) extras.getSerializable("DIALOG_CUSTOM_TYPE");
            final Bundle dialogBundle = extras.getBundle("DIALOG_BUNDLE");
            final DialogInfoType infoType = (DialogInfoType) extras.getSerializable("DIALOG_INFO_TYPE");
            // A missing DIALOG_ACTION reads as false and is passed on as a negative button press.
            final boolean action = extras.getBoolean("DIALOG_ACTION");

            onDialogButtonAction(dialogType, dialogBundle, infoType, action);
        }
    };
    private final IntentFilter changeFragmentFilter = new IntentFilter();
    private final BroadcastReceiver changeFragmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            // A null type reaches changeFragment when FRAGMENT_TYPE is absent; FRAGMENT_BUNDLE may
            // also be null.
            final FragmentType fragmentType = (FragmentType) extras.getSerializable("FRAGMENT_TYPE");
            final Bundle fragmentBundle = extras.getBundle("FRAGMENT_BUNDLE");

            changeFragment(fragmentType, fragmentBundle);
        }
    };
    private final IntentFilter progressDialogFilter = new IntentFilter();
    private final BroadcastReceiver progressDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            final ProgressType progressType = (ProgressType) extras.getSerializable("PROGRESS_TYPE");
            final int viewOperation = extras.getInt("VIEW_OPERATION");
            // A missing TOTAL_COUNT reads as 0.
            final int totalCount = extras.getInt("TOTAL_COUNT");

            updateProgress(progressType, viewOperation, totalCount);
        }
    };
    private final IntentFilter toastFilter = new IntentFilter();
    private final BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            final String messageString = extras.getString("MESSAGE_STRING");

            showToast(messageString);
        }
    };
    private final IntentFilter netCallFilter = new IntentFilter();
    private final BroadcastReceiver netCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            final String netProvider = extras.getString("PROVIDER");
            // COMPLETE_DATE travels as a Serializable Date and is null when absent. LOGOUT below
            // defaults to false.
            final Date completeDate = (Date) extras.getSerializable("COMPLETE_DATE");
            final boolean logout = extras.getBoolean("LOGOUT");

            saveLastNetworkCallTime(netProvider, completeDate, logout);
        }
    };
    private final IntentFilter passwordFilter = new IntentFilter();
    private final BroadcastReceiver passwordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            // Read as a boxed Long through getSerializable, so a missing id gives null. The
            // expropriate receiver uses getLong instead and would get 0 for the same missing key.
            final Long driverId = (Long) extras.getSerializable("DRIVER_ID");

            showChangePasswordDialog(driverId);
        }
    };
    private final IntentFilter loginFilter = new IntentFilter();
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the extras; any START_LOGIN_ACTIVITY broadcast simply calls logout.
            logout();
        }
    };
    private final IntentFilter themeFilter = new IntentFilter();
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            // A null REQUIRED_FRAGMENT_TYPE is passed to restartActivity when the sender leaves it
            // out.
            final FragmentType requiredFragmentType = (FragmentType) extras.getSerializable("REQUIRED_FRAGMENT_TYPE");

            restartActivity(requiredFragmentType);
        }
    };
    private final IntentFilter expropriateFilter = new IntentFilter();
    private final BroadcastReceiver expropriateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            // getLong gives 0 when DRIVER_ID is absent, so handleDriverChange receives 0 rather
            // than null.
            final long driverId = extras.getLong("DRIVER_ID");

            handleDriverChange(driverId);
        }
    };
    private final IntentFilter loggedInFilter = new IntentFilter();
    private final BroadcastReceiver loggedInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            // A missing flag reads as false.
            final boolean changeThemeAfter = extras.getBoolean("CHANGE_THEME_AFTER");

            restartIfNeeded(changeThemeAfter);
        }
    };
    private final IntentFilter vinFilter = new IntentFilter();
    private final BroadcastReceiver vinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            // Both strings are null when the sender leaves them out; sendCommand receives them
            // unchanged.
            final String currentVin = extras.getString("VIN");
            final String currentEsn = extras.getString("ESN");

            sendCommand(currentVin, currentEsn);
        }
    };
    private final IntentFilter internetFilter = new IntentFilter();
    private final BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            // A broadcast without IS_ONLINE reads as offline and calls setKeepAlive(false).
            final boolean isOnline = extras.getBoolean("IS_ONLINE");

            setKeepAlive(isOnline);
        }
    };
    private final IntentFilter firmwareProgressFilter = new IntentFilter();
    private final BroadcastReceiver firmwareProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            // A missing PROGRESS reads as 0.
            final int progress = extras.getInt("PROGRESS");

            showUpgradeProgress(progress);
        }
    };
    private final IntentFilter firmwareCompleteFilter = new IntentFilter();
    private final BroadcastReceiver firmwareCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            final boolean complete = extras.getBoolean("COMPLETE");

            showFirmwareUpgradeComplete(complete);
        }
    };
    private final IntentFilter logRecorderFilter = new IntentFilter();
    private final BroadcastReceiver logRecorderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            // The int is passed straight through to setLoadingVisible; a missing value gives 0.
            final int showLogRecorderAction = extras.getInt("SHOW_LOG_RECORDER_ACTION");

            setLoadingVisible(showLogRecorderAction);
        }
    };
    private final IntentFilter alertFilter = new IntentFilter();
    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            final int soundType = extras.getInt("SOUND_TYPE");

            // Goes through this class's override, which moves the superclass's playback onto a
            // background thread.
            playAlertSound(soundType);
        }
    };
    private final IntentFilter wifiFilter = new IntentFilter();
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras;

            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }

            // Null when the extra is missing; requestWifiEnable receives it as is.
            final PendingWifiConnection pendingWifiConnection = (PendingWifiConnection) extras.getSerializable("PENDING_WIFI_CONNECTION");

            requestWifiEnable(pendingWifiConnection);
        }
    };

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns a SavedState wrapper instead of the superclass's own object;
        // getLastCustomNonConfigurationInstance below unwraps it for callers.
        return saveState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While helper is the current notifier, registerOnViewChangedListener inside
        // setupReceivers adds this activity to helper. The previous notifier is put back once
        // super.onCreate returns.
        OnViewChangedNotifier watcher = OnViewChangedNotifier.replaceNotifier(helper);

        // Runs before super.onCreate, so pendingFragmentChange is restored and the long-lived
        // receivers are registered before the superclass sets itself up.
        setupReceivers(savedInstanceState);

        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(watcher);
        // setContentView notifies helper, which calls onViewChanged and so showLoadingIfNeeded
        // once the layout exists.
        setContentView(com.brisazo.fieldwarrior.R.layout.activity_input);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lets the view-change helper look up views through this activity.
        return findViewById(id);
    }

    private void setupReceivers(Bundle savedInstanceState) {
        // Calls the superclass method directly because this class's override returns only the
        // unwrapped superState, not the SavedState that holds stackItem.
        SavedState superSavedState = (SavedState) super.getLastCustomNonConfigurationInstance();

        // Null on a fresh launch. After a configuration change it carries the fragment stack item
        // saved by the previous instance.
        if (superSavedState != null) {
            pendingFragmentChange = superSavedState.stackItem;
        }

        // Each action string must match the sender's string character for character, or the
        // broadcast is silently never delivered.
        gpsFilter.addAction("ASK_FOR_GPS");
        navigatePointFilter.addAction("com.brisazo.fieldwarrior.NAVIGATE_TO_POINT");
        navigatePathFilter.addAction("com.brisazo.fieldwarrior.NAVIGATE_THROUGH_PATH");
        dialogManagementFilter.addAction("DIALOG_MANAGEMENT_ACTION");
        dialogButtonFilter.addAction("DIALOG_BUTTON_ACTION");
        changeFragmentFilter.addAction("CHANGE_FRAMGENT");
        progressDialogFilter.addAction("PROGRESS_DIALOG_ALTERED");
        toastFilter.addAction("SHOW_TOAST");
        netCallFilter.addAction("NET_CALL_COMPLETE");
        passwordFilter.addAction("FORCE_CHANGE_PASSWROD");
        loginFilter.addAction("START_LOGIN_ACTIVITY");
        themeFilter.addAction("CHANGE_THEME_OF_APP");
        expropriateFilter.addAction("ANOTHER_DEVICE_EXPROPRIATE_DRIVER");
        loggedInFilter.addAction("DRIVER_LOGGED_IN_ON_ANOTHER_DEVICE_CONFIRMED");
        vinFilter.addAction("VIN_CHANGE_DETECTED");
        internetFilter.addAction("INTERNET_STATUS_CHANGE");
        firmwareProgressFilter.addAction("FTS_LINK_FIRMWARE_UPGRADE_PROGRESS");
        firmwareCompleteFilter.addAction("FTS_LINK_FIRMWARE_UPGRADE_COMPLETE");
        logRecorderFilter.addAction("SHOW_LOG_RECORDER");
        alertFilter.addAction("PLAY_ALERT");
        wifiFilter.addAction("ASK_FOR_ENABLE_WIFI");

        // Registers with whichever notifier is current, which is helper here because onCreate
        // swapped it in first.
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);

        // These seven stay registered from creation until onDestroy, so they also receive
        // broadcasts while the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, gpsFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(netCallReceiver, netCallFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(loggedInReceiver, loggedInFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(vinReceiver, vinFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(internetReceiver, internetFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(firmwareProgressReceiver, firmwareProgressFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(firmwareCompleteReceiver, firmwareCompleteFilter);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies after the superclass has set the content, so listeners always see inflated
        // views; the same holds for the two overloads below.
        helper.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        helper.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        helper.notifyViewChanged((HasViews) this);
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        // Reads the raw retained object, which is the SavedState returned by
        // onRetainCustomNonConfigurationInstance.
        SavedState savedState = (SavedState) super.getLastCustomNonConfigurationInstance();

        if (savedState == null) {
            // Null when nothing was retained, for example on first launch.
            return null;
        }

        // Returns only the superclass's own retained object, so code that asks for it never sees
        // the wrapper.
        return savedState.superState;
    }

    /**
     * Wraps the superclass's retained object together with the current fragment stack item;
     * getLastCustomNonConfigurationInstance and setupReceivers unwrap it again.
     */
    public SavedState saveState() {
        SavedState state = new SavedState();

        // Keeps whatever the superclass wants to retain, so wrapping it does not lose it.
        state.superState = super.onRetainCustomNonConfigurationInstance();
        // The field that setupReceivers reads back into pendingFragmentChange in the next
        // instance.
        state.stackItem = pendingFragmentChange;

        return state;
    }

    @Override
    public void onDestroy() {
        // Must list the same seven receivers registered in setupReceivers. Any receiver left
        // registered stays referenced by the LocalBroadcastManager singleton after the activity is
        // gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(netCallReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loggedInReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vinReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(internetReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firmwareProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firmwareCompleteReceiver);
        // Called after unregistering, so no broadcast reaches the activity during the superclass's
        // teardown.
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed: navigation, dialog, fragment, toast and similar
        // broadcasts sent while the activity is paused are dropped, not queued.
        LocalBroadcastManager.getInstance(this).registerReceiver(navigatePointReceiver, navigatePointFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(navigatePathReceiver, navigatePathFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogManagementReceiver, dialogManagementFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogButtonReceiver, dialogButtonFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(changeFragmentReceiver, changeFragmentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(progressDialogReceiver, progressDialogFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver, toastFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(passwordReceiver, passwordFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, loginFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(themeReceiver, themeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(expropriateReceiver, expropriateFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(logRecorderReceiver, logRecorderFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, alertFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(wifiReceiver, wifiFilter);
    }

    @Override
    public void onPause() {
        // Must mirror the fourteen registrations in onResume, so that each resume and pause pair
        // leaves no extra registration behind.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navigatePointReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navigatePathReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogManagementReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogButtonReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeFragmentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(themeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(expropriateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logRecorderReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiReceiver);
        // Unregistering before super.onPause stops UI broadcasts from arriving while the
        // superclass pauses.
        super.onPause();
    }

    @Override
    public void onViewChanged(HasViews view) {
        // Reached through helper each time setContentView runs.
        showLoadingIfNeeded();
    }

    // Plays the alert off the main thread.
    @Override
    public void playAlertSound(int soundType) {
        // Queues the work on the executor with zero delay and returns at once, so callers on the
        // main thread do not wait for the sound.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The qualified super call runs FragmentStackActivity's implementation, not
                    // this override, so it does not queue yet another background task.
                    AppBarActivity_.super.playAlertSound(soundType);
                } catch (Throwable e) {
                    // Hands any failure to the default uncaught-exception handler, so errors in
                    // the background task are reported instead of dropped.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Retained across configuration changes via onRetainCustomNonConfigurationInstance; only
     * stackItem belongs to this activity.
     */
    private static class SavedState {
        /**
         * Null when no fragment change was pending at the moment state was saved.
         */
        public FragmentStackItem stackItem;
        /**
         * The superclass's own retained object, returned unchanged by
         * getLastCustomNonConfigurationInstance.
         */
        public Object superState;
    }
}
