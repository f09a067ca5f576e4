/*
 * Routes Android broadcasts to the handler methods of EngineDataService. Each IntentFilter field
 * is paired with an anonymous BroadcastReceiver that turns one or more actions into a single call,
 * first unpacking the intent's extras into typed arguments. hasAnyConnection fills in the filter
 * actions and looks up three system services. onCreate calls it before super.onCreate() and
 * registers every receiver afterwards, and onDestroy unregisters them all before
 * super.onDestroy(). Most receivers use LocalBroadcastManager, so they hear only in-process
 * broadcasts, and three further overrides hand superclass work to BackgroundExecutor.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.hosengine.DutyType;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.MessengerMessage;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.session.DownloadDriverProfileHelper;
import com.valnovo.mobileclient.utils.PendingWifiConnection;
import com.valnovo.mobileclient.values.PrePostTripMode;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Receivers here do no work of their own beyond reading extras, so changing what a broadcast does
 * means changing the method it forwards to, while changing which broadcast triggers it means
 * changing the filter action in hasAnyConnection.
 */
@SuppressLint("Registered")
public final class EngineDataService_ extends EngineDataService {
    /**
     * Any ALL_APP_QUIT_ACTION broadcast calls onAllAppQuit; no extras are read, so the sender
     * needs to supply only the action.
     */
    private final IntentFilter quitAllFilter = new IntentFilter();
    private final BroadcastReceiver quitAllReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EngineDataService_.this.onAllAppQuit();
        }
    };
    /**
     * A GPS_NAVIGATION_CAN_START broadcast calls startTracking, which this class overrides to
     * queue the superclass work on a background thread, so this receiver returns before tracking
     * has actually started.
     */
    private final IntentFilter gpsNavigationStartFilter = new IntentFilter();
    private final BroadcastReceiver gpsNavigationStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EngineDataService_.this.startTracking();
        }
    };
    /**
     * SEND_GPS_DATA_REQUESTED calls sendGpsData with no arguments; any extras the sender attaches
     * are ignored.
     */
    private final IntentFilter sendGpsDataFilter = new IntentFilter();
    private final BroadcastReceiver sendGpsDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EngineDataService_.this.sendGpsData();
        }
    };
    /**
     * REFRESH_POSITION_REQUESTED calls refreshPosition with no arguments.
     */
    private final IntentFilter refreshPositionFilter = new IntentFilter();
    private final BroadcastReceiver refreshPositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EngineDataService_.this.refreshPosition();
        }
    };
    private final IntentFilter cableAccessibilityFilter = new IntentFilter();
    private final BroadcastReceiver cableAccessibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast sent with no extras falls back to an empty Bundle, so getBoolean yields
            // false and the cable is reported as not accessible instead of the lookup failing on
            // null.
            boolean accessible = (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getBoolean("ACCESSIBLE");
            EngineDataService_.this.onCableAccessibilityChange(accessible);
        }
    };
    private final IntentFilter proximityLocationFilter = new IntentFilter();
    private final BroadcastReceiver proximityLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same empty-Bundle fallback as the receivers above, written out as an if/else; it
            // lets each key lookup below run without a null check.
            Bundle extras;
            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }
            // getSerializable returns null for an absent key, so updateProximityLocation can
            // receive a null stop, and enable then defaults to false; a value of another type
            // under this key fails the cast with ClassCastException.
            StopEvent stopEvent = (StopEvent) extras.getSerializable("UPDATE_PROXIMITY_STOP");
            boolean enable = extras.getBoolean("UPDATE_PROXIMITY_ENABLE");
            EngineDataService_.this.updateProximityLocation(stopEvent, enable);
        }
    };
    private final IntentFilter ascTriggerFilter = new IntentFilter();
    private final BroadcastReceiver ascTriggerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing MESSAGE extra reaches onAscTrigger as a null string.
            String message = (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getString("MESSAGE");
            EngineDataService_.this.onAscTrigger(message);
        }
    };
    private final IntentFilter ascCountdownFilter = new IntentFilter();
    private final BroadcastReceiver ascCountdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ASC_COUNTDOWN_INTERRUPTED carries no data; the call alone signals the interruption.
            EngineDataService_.this.onAscCountdownInterrupted();
        }
    };
    private final IntentFilter dutyStatusFilter = new IntentFilter();
    private final BroadcastReceiver dutyStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;
            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }
            // With no extras, manual is false and both duty types below are null, so
            // changeDutyStatus sees an automatic change between two unknown states.
            boolean manual = extras.getBoolean("CHANGE_TYPE_MANUAL");
            DutyType lastDutyType = (DutyType) extras.getSerializable("LAST_DUTY_TYPE");
            DutyType currentDutyType = (DutyType) extras.getSerializable("CURRENT_DUTY_TYPE");
            EngineDataService_.this.changeDutyStatus(manual, lastDutyType, currentDutyType);
        }
    };
    /**
     * These six actions are system Bluetooth broadcasts, which LocalBroadcastManager never
     * delivers, so onCreate registers this receiver with the Context instead.
     */
    private final IntentFilter bluetoothFilter = new IntentFilter();
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The whole intent is passed on because one filter carries six actions;
            // onBluetoothEvent can tell them apart only from intent.getAction() and the device
            // extras.
            EngineDataService_.this.onBluetoothEvent(intent);
        }
    };
    private final IntentFilter wifiEnabledFilter = new IntentFilter();
    private final BroadcastReceiver wifiEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PENDING_WIFI_CONNECTION is read as a Serializable, so a missing extra reaches
            // onWifiEnabledFromDialog as null.
            PendingWifiConnection wifiConnection = (PendingWifiConnection) (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getSerializable("PENDING_WIFI_CONNECTION");
            EngineDataService_.this.onWifiEnabledFromDialog(wifiConnection);
        }
    };
    /**
     * Supplicant state changes are system broadcasts, so this receiver is also registered with the
     * Context rather than locally.
     */
    private final IntentFilter supplicantStateFilter = new IntentFilter();
    private final BroadcastReceiver supplicantStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;
            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }
            // "newState" and "supplicantError" are the extra keys WifiManager uses for
            // SUPPLICANT_STATE_CHANGED_ACTION; when the error extra is absent, getInt returns 0.
            SupplicantState newState = (SupplicantState) extras.getParcelable("newState");
            int supplicantError = extras.getInt("supplicantError");
            EngineDataService_.this.onSupplicantStateChange(newState, supplicantError);
        }
    };
    private final IntentFilter logRecorderFilter = new IntentFilter();
    private final BroadcastReceiver logRecorderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing SHOW_LOG_RECORDER_ACTION reads as 0, so showLogRecorder cannot tell an
            // omitted action from an explicit 0.
            int action = (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getInt("SHOW_LOG_RECORDER_ACTION");
            EngineDataService_.this.showLogRecorder(action);
        }
    };
    /**
     * Two actions, DM_EVENT_CREATED and DM_RECALCULATED, share this receiver, and only DRIVER_ID
     * is forwarded, so onDmEvent handles both the same way.
     */
    private final IntentFilter dmEventFilter = new IntentFilter();
    private final BroadcastReceiver dmEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getLong gives 0L when DRIVER_ID is absent, unlike the car-offline and recalculation
            // receivers, which read the same key as a nullable Long.
            long driverId = (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getLong("DRIVER_ID");
            EngineDataService_.this.onDmEvent(driverId);
        }
    };
    private final IntentFilter dmClearNotificationsFilter = new IntentFilter();
    private final BroadcastReceiver dmClearNotificationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DM_CLEAR_NOTIFICATIONS carries no data and calls clearDmNotifications directly.
            EngineDataService_.this.clearDmNotifications();
        }
    };
    private final IntentFilter dmCheckLoopFilter = new IntentFilter();
    private final BroadcastReceiver dmCheckLoopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // START_DM_CHECK_LOOP calls startDmCheckLoop with no arguments; each broadcast
            // triggers another call.
            EngineDataService_.this.startDmCheckLoop();
        }
    };
    private final IntentFilter ecmFailedFilter = new IntentFilter();
    private final BroadcastReceiver ecmFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two ECM receivers split failure and success into separate actions, so neither
            // reads extras.
            EngineDataService_.this.onEcmConnectivityFailed();
        }
    };
    private final IntentFilter ecmSuccessFilter = new IntentFilter();
    private final BroadcastReceiver ecmSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EngineDataService_.this.onEcmConnectivitySuccess();
        }
    };
    private final IntentFilter carOfflineFilter = new IntentFilter();
    private final BroadcastReceiver carOfflineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DRIVER_ID is read with getSerializable and cast to Long, so a missing key gives null
            // rather than 0L; a sender that used putExtra with a long still matches, because the
            // Bundle stores it boxed.
            Long driverId = (Long) (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getSerializable("DRIVER_ID");
            EngineDataService_.this.trySetCarOffline(driverId);
        }
    };
    private final IntentFilter engineRecalculatedFilter = new IntentFilter();
    private final BroadcastReceiver engineRecalculatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same nullable Long read as for TRY_SET_CAR_OFFLINE, here for
            // EL_ENGINE_RECALCULATED.
            Long driverId = (Long) (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getSerializable("DRIVER_ID");
            EngineDataService_.this.onEngineRecalculated(driverId);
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
            // Absent keys give a null DialogType, a null DialogInfoType and a null nested Bundle,
            // and action defaults to false, which onDialogButtonAction receives unchanged.
            DialogType dialogType = (DialogType) extras.getSerializable("DIALOG_CUSTOM_TYPE");
            DialogInfoType dialogInfoType = (DialogInfoType) extras.getSerializable("DIALOG_INFO_TYPE");
            Bundle dialogBundle = extras.getBundle("DIALOG_BUNDLE");
            boolean action = extras.getBoolean("DIALOG_ACTION");
            EngineDataService_.this.onDialogButtonAction(dialogType, dialogInfoType, dialogBundle, action);
        }
    };
    private final IntentFilter vehicleChangeFilter = new IntentFilter();
    private final BroadcastReceiver vehicleChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // VEHICLE_CHANGE carries no data and calls onVehicleChange.
            EngineDataService_.this.onVehicleChange();
        }
    };
    private final IntentFilter driverRestOfDataFilter = new IntentFilter();
    private final BroadcastReceiver driverRestOfDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;
            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }
            // Driver and the rest-of-data type are both Serializable extras, so either can be
            // null, and each must match its cast type or the receiver throws.
            Driver driver = (Driver) extras.getSerializable("DRIVER_EXTRA");
            DownloadDriverProfileHelper.RestOfDataType restOfDataType = (DownloadDriverProfileHelper.RestOfDataType) extras.getSerializable("REST_OF_DATA_TYPE_EXTRA");
            EngineDataService_.this.onDriverRestOfData(driver, restOfDataType);
        }
    };
    private final IntentFilter dvirFullySentFilter = new IntentFilter();
    private final BroadcastReceiver dvirFullySentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;
            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }
            // A missing mode is null and isForVehicle defaults to false.
            PrePostTripMode prePostTripMode = (PrePostTripMode) extras.getSerializable("PRE_POST_TRIP_MODE");
            boolean isForVehicle = extras.getBoolean("IS_FOR_VEHICLE");
            EngineDataService_.this.onDvirReportFullySent(prePostTripMode, isForVehicle);
        }
    };
    private final IntentFilter dvirWillSendFilter = new IntentFilter();
    private final BroadcastReceiver dvirWillSendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DVIR_NEW_REPORT_WILL_BE_SEND and DVIR_NEW_REPORT_FULLY_SEND are separate actions, so
            // the two notifications can arrive independently of each other.
            EngineDataService_.this.onDvirReportWillBeSent();
        }
    };
    private final IntentFilter formFullySentFilter = new IntentFilter();
    private final BroadcastReceiver formFullySentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing REQUEST_FORM_TYPE_POSITION reads as 0, the same value as an explicit first
            // position.
            int formTypePosition = (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getInt("REQUEST_FORM_TYPE_POSITION");
            EngineDataService_.this.onFormReportFullySent(formTypePosition);
        }
    };
    private final IntentFilter formWillSendFilter = new IntentFilter();
    private final BroadcastReceiver formWillSendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // FORM_NEW_REPORT_WILL_BE_SEND carries no data and calls onFormReportWillBeSent.
            EngineDataService_.this.onFormReportWillBeSent();
        }
    };
    private final IntentFilter loginResultFilter = new IntentFilter();
    private final BroadcastReceiver loginResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;
            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }
            // With no extras the result code is 0, loginAsCodriver is false and faultReason is
            // null, and all three are forwarded as they are.
            int loginResultCode = extras.getInt("LOGIN_RESULT_CODE");
            boolean loginAsCodriver = extras.getBoolean("LOGIN_AS_CODRIVER");
            String faultReason = extras.getString("LOGIN_FAULT_REASON_EXPLANATION");
            EngineDataService_.this.onLoginResult(loginResultCode, loginAsCodriver, faultReason);
        }
    };
    private final IntentFilter newMessageFilter = new IntentFilter();
    private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The new message travels as a Serializable MessengerMessage; a missing extra gives
            // null.
            MessengerMessage message = (MessengerMessage) (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getSerializable("MESSAGE");
            EngineDataService_.this.onNewMessage(message);
        }
    };
    private final IntentFilter switchStatusFilter = new IntentFilter();
    private final BroadcastReceiver switchStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getLong returns 0L when DRIVER_ID is missing, so switchStatus is then called with
            // driver id 0.
            long driverId = (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getLong("DRIVER_ID");
            EngineDataService_.this.switchStatus(driverId);
        }
    };
    private final IntentFilter showNotificationFilter = new IntentFilter();
    private final BroadcastReceiver showNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONTEXT_TEXT may be null when the sender omits it.
            String contextText = (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getString("CONTEXT_TEXT");
            EngineDataService_.this.showNotification(contextText);
        }
    };
    private final IntentFilter adjustNotificationTimeFilter = new IntentFilter();
    private final BroadcastReceiver adjustNotificationTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOTIFICATION_BOOST defaults to false.
            boolean boost = (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getBoolean("NOTIFICATION_BOOST");
            EngineDataService_.this.adjustNotificationTime(boost);
        }
    };
    private final IntentFilter sayMessageFilter = new IntentFilter();
    private final BroadcastReceiver sayMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;
            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }
            // TTS_ACTION defaults to 0 and MESSAGE_BODY to null, and both go to
            // sayMessageOrInitTts as one call.
            int ttsAction = extras.getInt("TTS_ACTION");
            String messageBody = extras.getString("MESSAGE_BODY");
            EngineDataService_.this.sayMessageOrInitTts(ttsAction, messageBody);
        }
    };
    private final IntentFilter linkStateChangeFilter = new IntentFilter();
    private final BroadcastReceiver linkStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // FTS_LINK_STATE_CHANGE_REQUIRED carries no data and calls changeLinkState.
            EngineDataService_.this.changeLinkState();
        }
    };
    /**
     * Registered with the Context rather than locally, so it also receives broadcasts that do not
     * go through LocalBroadcastManager.
     */
    private final IntentFilter usbPermissionFilter = new IntentFilter();
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The full intent is forwarded, leaving it to onUsbPermission to read whatever extras
            // the permission result carries.
            EngineDataService_.this.onUsbPermission(intent);
        }
    };
    /**
     * USB_ACCESSORY_DETACHED is a system broadcast; its extras are not read, and only the event
     * itself is reported.
     */
    private final IntentFilter usbAccessoryDetachedFilter = new IntentFilter();
    private final BroadcastReceiver usbAccessoryDetachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EngineDataService_.this.onUsbAccessoryDetached();
        }
    };
    private final IntentFilter engineIoConnectionFilter = new IntentFilter();
    private final BroadcastReceiver engineIoConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ENGINE_IO_PROVIDER_CONNECTION_CHANGE carries no data and calls
            // onEngineIoProviderConnectionChange.
            EngineDataService_.this.onEngineIoProviderConnectionChange();
        }
    };
    private final IntentFilter firmwareVersionRequestFilter = new IntentFilter();
    private final BroadcastReceiver firmwareVersionRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing DRIVER_EXTRA gives a null Driver. Because this class is final, the
            // FtsLinkUsbService cast on the next line compiles only if the instance already has
            // that type, so it always succeeds.
            Driver driver = (Driver) (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getSerializable("DRIVER_EXTRA");
            ((FtsLinkUsbService) EngineDataService_.this).isOutsideVehicle(driver);
        }
    };
    private final IntentFilter wirelessOperationFilter = new IntentFilter();
    private final BroadcastReceiver wirelessOperationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;
            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }
            // WIRELESS_OPERATION_TYPE defaults to 0 and WIRELESS_OPERATION_DATA to null.
            // handleCommand is overridden below, so a broadcast with type 3 and data "x" only
            // queues handleCommand(3, "x") and returns.
            int operationType = extras.getInt("WIRELESS_OPERATION_TYPE");
            String operationData = extras.getString("WIRELESS_OPERATION_DATA");
            EngineDataService_.this.handleCommand(operationType, operationData);
        }
    };
    private final IntentFilter feedLineReadFilter = new IntentFilter();
    private final BroadcastReceiver feedLineReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;
            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }
            // The line key carries a package-style prefix while INPUT_SOURCE does not, so a sender
            // must use each key exactly as written here; missing values give a null line and
            // source 0.
            String ecuLine = extras.getString("com.brisazo.fieldwarrior.ECU_LINE");
            int inputSource = extras.getInt("INPUT_SOURCE");
            EngineDataService_.this.onFeedLineRead(ecuLine, inputSource);
        }
    };
    private final IntentFilter engineOffEventFilter = new IntentFilter();
    private final BroadcastReceiver engineOffEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The timestamp is read as a nullable Long, so createEngineOffEvent gets null, not 0,
            // when the sender leaves it out.
            Long timestamp = (Long) (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getSerializable("CREATE_ENGINE_EVENT_TIMESTAMP");
            EngineDataService_.this.createEngineOffEvent(timestamp);
        }
    };
    private final IntentFilter engineOnEventFilter = new IntentFilter();
    private final BroadcastReceiver engineOnEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same nullable Long read as for CREATE_ENGINE_OFF_EVENT; both actions share one
            // key name.
            Long timestamp = (Long) (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getSerializable("CREATE_ENGINE_EVENT_TIMESTAMP");
            EngineDataService_.this.createEngineOnEvent(timestamp);
        }
    };
    private final IntentFilter disableEcuRecoveryFilter = new IntentFilter();
    private final BroadcastReceiver disableEcuRecoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DISABLE_ECU_RECOVERY_THREAD carries no data and calls disableEcuRecoveryThread.
            EngineDataService_.this.disableEcuRecoveryThread();
        }
    };
    private final IntentFilter mainServiceStopFilter = new IntentFilter();
    private final BroadcastReceiver mainServiceStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ASK_FOR_MAIN_SERVICE_STOP calls askForMainServiceStop with no arguments.
            EngineDataService_.this.askForMainServiceStop();
        }
    };
    private final IntentFilter ecuDataRequestFilter = new IntentFilter();
    private final BroadcastReceiver ecuDataRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // SOURCE may be null when omitted.
            String source = (intent.getExtras() != null ? intent.getExtras() : new Bundle()).getString("SOURCE");
            EngineDataService_.this.onEcuDataRequested(source);
        }
    };
    /**
     * BATTERY_CHANGED is a sticky system broadcast, so registering with the Context delivers the
     * last battery intent right away, and onBatteryChanged gets a first reading as soon as
     * onCreate finishes.
     */
    private final IntentFilter batteryChangedFilter = new IntentFilter();
    private final BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;
            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }
            // "level", "scale" and "plugged" are BatteryManager's extra keys, passed on raw. For
            // example, level 45, scale 100 and plugged 0 become onBatteryChanged(45, 100, 0),
            // where a plugged value of 0 means the device runs on battery.
            int level = extras.getInt("level");
            int scale = extras.getInt("scale");
            int plugged = extras.getInt("plugged");
            EngineDataService_.this.onBatteryChanged(level, scale, plugged);
        }
    };

    // Resolves system services and sets up the actions of every intent filter.
    private void hasAnyConnection() {
        // These literals are the values of Context.LOCATION_SERVICE, NOTIFICATION_SERVICE and
        // USB_SERVICE; the fields they fill are declared in a superclass and set here before
        // super.onCreate() runs.
        locationManager = (LocationManager) getSystemService("location");
        notificationManager = (NotificationManager) getSystemService("notification");
        usbManager = (UsbManager) getSystemService("usb");
        // A sender must use each action string exactly as written. The filters add no data
        // constraints, so local broadcasts match on the action.
        quitAllFilter.addAction("com.brisazo.fieldwarrior.ALL_APP_QUIT_ACTION");
        gpsNavigationStartFilter.addAction("GPS_NAVIGATION_CAN_START");
        sendGpsDataFilter.addAction("SEND_GPS_DATA_REQUESTED");
        refreshPositionFilter.addAction("REFRESH_POSITION_REQUESTED");
        cableAccessibilityFilter.addAction("CABLE_ACCESSIBILITY_CHANGE");
        proximityLocationFilter.addAction("UPDATE_PROXIMITY_LOCATION");
        ascTriggerFilter.addAction("com.brisazo.fieldwarrior.ASC_TRIGGER");
        ascCountdownFilter.addAction("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
        dutyStatusFilter.addAction("CHANGE_DUTY_STATUS_REQUESTED");
        // All six Bluetooth actions share one filter and one receiver.
        bluetoothFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        bluetoothFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        bluetoothFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        bluetoothFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
        bluetoothFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        bluetoothFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        wifiEnabledFilter.addAction("WIFI_ENABLED_FROM_DIALOG");
        supplicantStateFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        logRecorderFilter.addAction("SHOW_LOG_RECORDER");
        // Two actions are added to one filter, so both broadcasts reach the same onDmEvent call.
        dmEventFilter.addAction("DM_EVENT_CREATED");
        dmEventFilter.addAction("DM_RECALCULATED");
        dmClearNotificationsFilter.addAction("DM_CLEAR_NOTIFICATIONS");
        dmCheckLoopFilter.addAction("START_DM_CHECK_LOOP");
        ecmFailedFilter.addAction("com.brisazo.fieldwarrior.ECM_CONNECTIVITY_FAILED");
        ecmSuccessFilter.addAction("com.brisazo.fieldwarrior.ECM_CONNECTIVITY_SUCCESS");
        carOfflineFilter.addAction("TRY_SET_CAR_OFFLINE");
        engineRecalculatedFilter.addAction("EL_ENGINE_RECALCULATED");
        dialogButtonFilter.addAction("DIALOG_BUTTON_ACTION");
        vehicleChangeFilter.addAction("VEHICLE_CHANGE");
        driverRestOfDataFilter.addAction("DRIVER_REST_OF_DATA_BY_TYPE");
        dvirFullySentFilter.addAction("DVIR_NEW_REPORT_FULLY_SEND");
        dvirWillSendFilter.addAction("DVIR_NEW_REPORT_WILL_BE_SEND");
        formFullySentFilter.addAction("FORM_NEW_REPORT_FULLY_SEND");
        formWillSendFilter.addAction("FORM_NEW_REPORT_WILL_BE_SEND");
        loginResultFilter.addAction("LOGIN_RESULT");
        newMessageFilter.addAction("NEW_MESSAGE_RECEIVED");
        switchStatusFilter.addAction("com.valnovo.mobileclient.SWITCH_STATUS");
        showNotificationFilter.addAction("SHOW_NOTIFICATION_BY_BROADCAST");
        adjustNotificationTimeFilter.addAction("ADJUST_NOTIFICATION_TIME");
        sayMessageFilter.addAction("SAY_MESSAGE_OR_INIT_TTS");
        linkStateChangeFilter.addAction("FTS_LINK_STATE_CHANGE_REQUIRED");
        usbPermissionFilter.addAction("com.valnovo.mobileclient.activity.USB_PERMISSION");
        usbAccessoryDetachedFilter.addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
        engineIoConnectionFilter.addAction("ENGINE_IO_PROVIDER_CONNECTION_CHANGE");
        firmwareVersionRequestFilter.addAction("FTS_LINK_FIRMWARE_VERSION_REQUEST");
        wirelessOperationFilter.addAction("WIRELESS_OPERATION");
        feedLineReadFilter.addAction("com.brisazo.fieldwarrior.FEED_LINE_READ");
        engineOffEventFilter.addAction("CREATE_ENGINE_OFF_EVENT");
        engineOnEventFilter.addAction("CREATE_ENGINE_ON_EVENT");
        disableEcuRecoveryFilter.addAction("DISABLE_ECU_RECOVERY_THREAD");
        mainServiceStopFilter.addAction("ASK_FOR_MAIN_SERVICE_STOP");
        ecuDataRequestFilter.addAction("com.brisazo.fieldwarrior.ECU_DATA_REQUESTED");
        // The battery action is android.intent.action.BATTERY_CHANGED, the value of
        // Intent.ACTION_BATTERY_CHANGED.
        batteryChangedFilter.addAction("android.intent.action.BATTERY_CHANGED");
        // afterInject runs only after the three services are resolved and every filter has its
        // actions, so code in it can rely on both.
        afterInject();
    }

    @Override
    public void onCreate() {
        // The services and filters are prepared before the superclass onCreate runs, and receivers
        // are registered only after it returns, so no broadcast reaches a handler before
        // superclass setup has finished.
        hasAnyConnection();
        super.onCreate();
        // Receivers registered through LocalBroadcastManager or through the Context without a
        // Handler run onReceive on the main thread, so each forwarded call runs there unless its
        // target, like the three overrides below, moves the work elsewhere.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.quitAllReceiver, this.quitAllFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.gpsNavigationStartReceiver, this.gpsNavigationStartFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.sendGpsDataReceiver, this.sendGpsDataFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.refreshPositionReceiver, this.refreshPositionFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.cableAccessibilityReceiver, this.cableAccessibilityFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.proximityLocationReceiver, this.proximityLocationFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.ascTriggerReceiver, this.ascTriggerFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.ascCountdownReceiver, this.ascCountdownFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dutyStatusReceiver, this.dutyStatusFilter);
        // A system broadcast needs Context registration; onDestroy must remove this receiver with
        // the matching Context call.
        registerReceiver(this.bluetoothReceiver, this.bluetoothFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.wifiEnabledReceiver, this.wifiEnabledFilter);
        registerReceiver(this.supplicantStateReceiver, this.supplicantStateFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.logRecorderReceiver, this.logRecorderFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dmEventReceiver, this.dmEventFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dmClearNotificationsReceiver, this.dmClearNotificationsFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dmCheckLoopReceiver, this.dmCheckLoopFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.ecmFailedReceiver, this.ecmFailedFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.ecmSuccessReceiver, this.ecmSuccessFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.carOfflineReceiver, this.carOfflineFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.engineRecalculatedReceiver, this.engineRecalculatedFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dialogButtonReceiver, this.dialogButtonFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.vehicleChangeReceiver, this.vehicleChangeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.driverRestOfDataReceiver, this.driverRestOfDataFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dvirFullySentReceiver, this.dvirFullySentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dvirWillSendReceiver, this.dvirWillSendFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.formFullySentReceiver, this.formFullySentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.formWillSendReceiver, this.formWillSendFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.loginResultReceiver, this.loginResultFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.newMessageReceiver, this.newMessageFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.switchStatusReceiver, this.switchStatusFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.showNotificationReceiver, this.showNotificationFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.adjustNotificationTimeReceiver, this.adjustNotificationTimeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.sayMessageReceiver, this.sayMessageFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.linkStateChangeReceiver, this.linkStateChangeFilter);
        registerReceiver(this.usbPermissionReceiver, this.usbPermissionFilter);
        registerReceiver(this.usbAccessoryDetachedReceiver, this.usbAccessoryDetachedFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.engineIoConnectionReceiver, this.engineIoConnectionFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.firmwareVersionRequestReceiver, this.firmwareVersionRequestFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.wirelessOperationReceiver, this.wirelessOperationFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.feedLineReadReceiver, this.feedLineReadFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.engineOffEventReceiver, this.engineOffEventFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.engineOnEventReceiver, this.engineOnEventFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.disableEcuRecoveryReceiver, this.disableEcuRecoveryFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mainServiceStopReceiver, this.mainServiceStopFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.ecuDataRequestReceiver, this.ecuDataRequestFilter);
        // Registered last, so the first sticky battery intent arrives only after every other
        // receiver is already listening.
        registerReceiver(this.batteryChangedReceiver, this.batteryChangedFilter);
    }

    @Override
    public void onDestroy() {
        // Each receiver is removed through the same registry that added it.
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver it does not
        // hold, so moving a receiver between the two registries means editing onCreate and
        // onDestroy together.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.quitAllReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.gpsNavigationStartReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.sendGpsDataReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.refreshPositionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.cableAccessibilityReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.proximityLocationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.ascTriggerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.ascCountdownReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dutyStatusReceiver);
        unregisterReceiver(this.bluetoothReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.wifiEnabledReceiver);
        unregisterReceiver(this.supplicantStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.logRecorderReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dmEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dmClearNotificationsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dmCheckLoopReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.ecmFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.ecmSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.carOfflineReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.engineRecalculatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dialogButtonReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.vehicleChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.driverRestOfDataReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dvirFullySentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dvirWillSendReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.formFullySentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.formWillSendReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.loginResultReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.newMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.switchStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.showNotificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.adjustNotificationTimeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.sayMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.linkStateChangeReceiver);
        unregisterReceiver(this.usbPermissionReceiver);
        unregisterReceiver(this.usbAccessoryDetachedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.engineIoConnectionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.firmwareVersionRequestReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.wirelessOperationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.feedLineReadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.engineOffEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.engineOnEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.disableEcuRecoveryReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mainServiceStopReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.ecuDataRequestReceiver);
        unregisterReceiver(this.batteryChangedReceiver);
        // Unregistration comes first, so no broadcast handled after this point is forwarded into
        // the superclass while it tears down.
        super.onDestroy();
    }

    // Runs the superclass implementation on a background thread.
    @Override
    protected void startTracking() {
        // The call returns as soon as the task is queued with zero delay; the superclass method
        // runs later on an executor thread, so a caller cannot assume tracking is active when this
        // returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The qualified super call reaches EngineDataService's version; an unqualified
                    // startTracking() here would re-enter this override and keep queuing new
                    // tasks.
                    EngineDataService_.super.startTracking();
                } catch (Throwable e) {
                    // A failure is handed to the default uncaught-exception handler with the
                    // worker thread, so it is reported as if thrown uncaught there instead of
                    // being swallowed by the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void stopBroadcastThread() {
        // The same hand-off as startTracking, so code after a stopBroadcastThread call cannot
        // assume the broadcast thread has already stopped.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    EngineDataService_.super.stopBroadcastThread();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    @SuppressLint("SwitchIntDef")
    protected void handleCommand(final int command, final String payload) {
        // command and payload are final so the anonymous task can capture them. Because
        // wirelessOperationReceiver calls this override, WIRELESS_OPERATION handling runs on an
        // executor thread, not the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The superclass receives the same command and payload values it would have
                    // received from a direct call.
                    EngineDataService_.super.handleCommand(command, payload);
                } catch (Throwable e) {
                    // As in the other two overrides, an exception from the superclass command
                    // handling goes to the default uncaught-exception handler rather than back to
                    // the broadcast receiver, which has already returned.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
