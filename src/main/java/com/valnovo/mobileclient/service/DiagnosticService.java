/*
 * Tracks ELD diagnostic and malfunction states for the session driver and turns them into DM
 * events, notifications, dialogs and alert sounds. Static helpers such as logDiagnosticSet,
 * clearDiagnostic, createRegularMalfunction and clearMalfunction read the last status for a DM
 * code from the driver's DiagnosticEngine. They write and send a new event only when the state
 * flips or the new timestamp is earlier than the stored one. Once the login stage allows it,
 * onCreate starts a 10-second loop of checks (clock offset, disk space, positioning, movement,
 * power and engine sync durations), a one-off unidentified-driving evaluation, and a data transfer
 * check scheduled in days whose counter and last run time are kept in SharedPreferences.
 * Connectivity callbacks toggle a movement diagnostic and an ECU recovery poller, and onDestroy
 * shuts down the periodic, data transfer and recovery executors; flags and the data transfer
 * executor are static, so they are shared beyond one instance.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.brisazo.flags.FeatureFlags;
import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.DateUtils;
import com.brisazo.util.EventBus;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.MenuActivity_;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.DMEventHelper;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.logs.AbstractEventDM;
import com.valnovo.mobileclient.logs.DMEventStatus;
import com.valnovo.mobileclient.logs.DailyDurationTracker;
import com.valnovo.mobileclient.logs.DiagnosticEngine;
import com.valnovo.mobileclient.logs.PositioningTracker;
import com.valnovo.mobileclient.logs.PowerDiagnosticTracker;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ForegroundNotifier;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.instacart.library.truetime.TrueTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lint's Registered check is suppressed; the class is abstract, so only concrete subclasses can be
 * instantiated.
 */
@SuppressLint("Registered")
public abstract class DiagnosticService extends MessageBoxBase {

    final private static String TAG3 = "com.valnovo.mobileclient.service.f";

    /**
     * Not assigned in this class, so a subclass must set it before updateStationaryState runs, the
     * only place it is used here.
     */
    protected NotificationManager notificationManager;
    /**
     * Single-shot timer for the 60-second delay before movement diagnostic 1 may be logged;
     * guarded by lock because currentVehicleSsid, startListening and checkMovementDuration create
     * or shut it down from different threads.
     */
    private ScheduledExecutorService positioningExecutor;
    /**
     * Non-null only while ECU data is being polled after a connectivity failure;
     * startRecoveryThread refuses to start a second one and stopRecoveryThread nulls it.
     */
    private ScheduledExecutorService recoveryExecutor;
    /**
     * Static, so at most one data transfer loop exists for all instances; keepAliveWifi returns
     * early while it is non-null.
     */
    private static ScheduledExecutorService dataTransferExecutor;
    /**
     * Drives runPeriodicChecks every 10 seconds; non-null also means the checks have already been
     * started.
     */
    private ScheduledExecutorService unidentifiedDrivingExecutor;
    /**
     * trueTimeMillis is the last known network time and trueTimeSyncedAt the device clock when it
     * was taken; both stay 0 until the first sync, which tryConnectionWithTcp uses to decide
     * whether it can extrapolate.
     */
    private long trueTimeMillis, trueTimeSyncedAt;

    /**
     * Any non-null future stored here makes startRecoveryThread log and return without polling.
     */
    public final AtomicReference<ScheduledFuture<?>> recoveryFuture = new AtomicReference<>();
    /**
     * Guards every replace or shutdown of positioningExecutor.
     */
    private final Object lock = new Object();

    /**
     * When false, startRecoveryThread logs and returns, so diagnostic 2 stays logged with no ECU
     * polling.
     */
    public boolean recoveryThreadEnabled = true;

    /**
     * Set only by the 60-second timer and reset by startListening; checkMovementDuration needs it
     * true to log diagnostic 1.
     */
    private boolean positioningDelayElapsed;
    /**
     * Starts true, so diagnostic 1 cannot be logged before onConnectivityChanged reports a state
     * that clears it.
     */
    private boolean ecmBlocking = true;

    /**
     * Built once at class load from the application's package name, so the application context
     * must exist before this class is initialised; both notification builders and both channels
     * use it.
     */
    private static final Uri alertSoundUri =
            Uri.parse("android.resource://"
                    + FieldWarriorApplication.getAppContext().getPackageName()
                    + "/" + R.raw.fw_diagnostic_alert);

    /**
     * Used as both the initial delay and the period of the ECU recovery poll.
     */
    private static final long recoveryPeriodSeconds = 10;

    public static String engineDiagnosticActivePref = "preferences_engine_diagnostic_is_active";
    public static String powerDiagnosticActivePref = "preferences_power_diagnostic_is_active";
    /**
     * Persists the positioning malfunction flag so onCreate can restore it after a restart.
     */
    public static String positioningMalfStatusPref = "preferences_positioning_malfunction_status";
    public static String positioningFakeDiagnosticTimestampPref = "preferences_positioning_fake_diagnostic_timestamp";
    /**
     * Read by each DataTransferCheckTask run: true logs diagnostic 4 and switches to daily
     * retries, false clears diagnostic 4 and malfunction 16; keepAliveWifi also sets it when
     * diagnostic 4 is already active.
     */
    public static boolean dataTransferFailed = false;
    /**
     * Epoch millis of the last eligible data transfer check; 0 when none was stored, which makes
     * keepAliveWifi schedule the first check immediately.
     */
    public static String dataTransferLastCheckPref = "preferences_data_transfer_last_check";
    /**
     * Number of consecutive pending checks, restored by keepAliveWifi; above 2 it raises
     * malfunction 16 on startup.
     */
    public static String dataTransferChecksCounterPref = "preferences_data_transfer_checks_counter";

    /**
     * Set once a notification is posted or found already showing, so later show calls neither
     * repost nor replay the sound; only the cancel methods and checkMovement reset them.
     */
    private static boolean diagnosticNotified = false;
    private static boolean malfunctionNotified = false;
    /**
     * Mirrors whether malfunction 14 was last raised by restartListeningIfIdle; startCountdown
     * exposes it.
     */
    private static boolean positioningMalfunction = false;

    /**
     * Either 7 or 1; it is the scheduling period in days and the base of
     * calculateDaysSinceLastCheck.
     */
    private static long dataTransferIntervalDays = 7;

    /**
     * When true, the next task run counts one more pending check before evaluating the result.
     */
    private static boolean dataTransferRetryPending = false;

    /** Diagnostic */

    private static void showDiagnosticNotification(Context context, int dmCode) {

        // Each guard returns without posting: suppressed notifications, no session driver, or a
        // certification log that is missing or not initialised.
        if (FeatureFlags.isNotificationSuppressed()) {
            return;
        }
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver == null) {
            return;
        }
        DiagnosticEngine certificationLog = DriverSession2.getCertificationLog(driver);
        if (certificationLog == null || !certificationLog.isInitialized()) {
            return;
        }

        if (diagnosticNotified) {
            return;
        }

        // A notification still showing from an earlier post only sets the flag, so the alert does
        // not sound again.
        if (isNotificationActive(context, R.id.diagnostic_notification)) {
            diagnosticNotified = true;
            return;
        }

        String dmCodeSymbol = AbstractEventDM.getDMCodeSymbol(dmCode);

        String title = ThemeResources.getLocalizedString(R.string.diagnostic_warning_title);
        String message = ThemeResources.getLocalizedString(R.string.diagnostic_warning_subtitle, dmCodeSymbol);

        // The channel id must match the one created in updateStationaryState; on newer Android the
        // channel's sound and importance govern, while priority 2 (the maximum) and setSound apply
        // to older versions.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "Channel"+R.id.diagnostic_notification)
                        .setSmallIcon(R.drawable.ic_diagnostic_white_24dp)
                        .setContentTitle((CharSequence) title)
                        .setContentText((CharSequence) message)
                        .setWhen(ForegroundNotifier.getCurrentTime())
                        .setContentIntent(ForegroundNotifier.getActivityPendingIntent(context, MenuActivity_.class, FragmentType.MALFUNCTIONS, R.id.diagnostic_notification))
                        .setGroup("diagnostic")
                        .setGroupSummary(true)
                        .setOnlyAlertOnce(true)
                        .setPriority(2)
                        .setSound(alertSoundUri);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The flag is set only when a manager exists, so a failed lookup lets a later call try
        // again.
        if (mNotificationManager != null) {
            diagnosticNotified = true;
            mNotificationManager.notify(R.id.diagnostic_notification, builder.build());
        }
    }

    private static void cancelDiagnosticNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cleared before the manager check, so a later show call retries even if cancelling was
        // impossible.
        diagnosticNotified = false;

        if (mNotificationManager != null) {
            mNotificationManager.cancel(R.id.diagnostic_notification);
        }
    }

    private static boolean isNotificationActive(Context context, int id) {
        // Active notifications can only be queried from API 23; on older versions this always
        // returns false and only the static flag prevents reposting.
        if (Build.VERSION.SDK_INT >= 23) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                StatusBarNotification[] notifications = nm.getActiveNotifications();
                for (StatusBarNotification notification : notifications) {
                    if (notification.getId() == id) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /** Malfunction */

    private static void showMalfunctionNotification(Context context, int dmCode) {

        // Same gating and flag handling as showDiagnosticNotification, using the malfunction id,
        // icon and channel.
        if (FeatureFlags.isNotificationSuppressed()) {
            return;
        }
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver == null) {
            return;
        }
        DiagnosticEngine certificationLog = DriverSession2.getCertificationLog(driver);
        if (certificationLog == null || !certificationLog.isInitialized()) {
            return;
        }

        if (malfunctionNotified) {
            return;
        }

        if (isNotificationActive(context, R.id.malfunction_notification)) {
            malfunctionNotified = true;
            return;
        }

        String dmCodeSymbol = AbstractEventDM.getDMCodeSymbol(dmCode);

        String title = ThemeResources.getLocalizedString(R.string.malfunction_warning_title);
        String message = ThemeResources.getLocalizedString(R.string.malfunction_warning_subtitle, dmCodeSymbol);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "Channel"+R.id.malfunction_notification)
                        .setSmallIcon(R.drawable.ic_malfunction_white_24dp)
                        .setContentTitle((CharSequence) title)
                        .setContentText((CharSequence) message)
                        .setWhen(ForegroundNotifier.getCurrentTime())
                        .setContentIntent(ForegroundNotifier.getActivityPendingIntent(context, MenuActivity_.class, FragmentType.MALFUNCTIONS, R.id.malfunction_notification))
                        .setGroup("diagnostic")
                        .setGroupSummary(true)
                        .setPriority(2)
                        .setOnlyAlertOnce(true)
                        .setSound(alertSoundUri);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {
            malfunctionNotified = true;
            mNotificationManager.notify(R.id.malfunction_notification, builder.build());
        }
    }

    private static void cancelMalfunctionNotification(Context context) {
        malfunctionNotified = false;

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {
            mNotificationManager.cancel(R.id.malfunction_notification);
        }
    }

    private static void logDiagnosticSet(int dmCode, long currentTimestamp) {
        // Logs status 3 for a code when there is no record, the last status is 4, or the new
        // timestamp is earlier than the stored one; e.g. last status 3 at t=1000: a call at t=2000
        // does nothing, a call at t=500 rewrites and resends status 3.
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver == null) {
            return;
        }
        DiagnosticEngine certificationLog = DriverSession2.getCertificationLog(driver);
        if (certificationLog == null || !certificationLog.isInitialized()) {
            return;
        }

        DMEventStatus lastDiagStatus = certificationLog.getLastEventByCode(dmCode);

        if (lastDiagStatus == null || lastDiagStatus.getStatus() == 4 ||
                currentTimestamp < lastDiagStatus.getTimestamp()) {
            // The certification log is updated before the event is sent, so a concurrent check
            // sees the new state.
            certificationLog.updateLastEvent(dmCode, 3, currentTimestamp);
            ELEventFinal.createRegularDMEventAndSend(driver, dmCode, 3, currentTimestamp);
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Diag Logged: " +
                    AbstractEventDM.getDMCodeSymbol(dmCode) + ", Prev diag: " +
                    (lastDiagStatus != null ? lastDiagStatus.toString() : "null"));
        }
    }

    public static void clearDiagnostic(int dmCode, long currentTimestamp) {
        // Mirror of logDiagnosticSet: writes status 4 only if a record exists and it is status 3
        // or newer than currentTimestamp; with no record nothing is cleared.
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver == null) {
            return;
        }
        DiagnosticEngine certificationLog = DriverSession2.getCertificationLog(driver);
        if (certificationLog == null || !certificationLog.isInitialized()) {
            return;
        }

        DMEventStatus lastDiagStatus = certificationLog.getLastEventByCode(dmCode);

        if (lastDiagStatus != null &&
                (lastDiagStatus.getStatus() == 3 ||
                        currentTimestamp < lastDiagStatus.getTimestamp())) {
            certificationLog.updateLastEvent(dmCode, 4, currentTimestamp);
            ELEventFinal.createRegularDMEventAndSend(driver, dmCode, 4, currentTimestamp);
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Diag Cleared: " +
                    AbstractEventDM.getDMCodeSymbol(dmCode) + ", Prev diag: " + lastDiagStatus.toString());
        }
    }

    /** Missing */

    public static void createMissingDiagnostic(int dmCode, long currentTimestamp,
                                               ELEventFinal event, long regularEventTimestamp) {
        // Uses the event's own driver rather than the session driver and skips the certification
        // log, so it sends on every call without deduplication.
        Driver driver = event.getDriver();
        if (driver == null) {
            return;
        }
        // Parity of the code affects only the log wording: an even code is reported as cleared, an
        // odd one as logged.
        boolean diagnosticCleared = dmCode % 2 == 0;
        ELEventFinal.createMissingDiagnosticAndSend(driver, dmCode, currentTimestamp, event, regularEventTimestamp);
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Missing Diag " +
                (diagnosticCleared ? "Cleared, " : "Logged, ") +
                "Target event:" + event.infoToIdentifyEvent());
    }

    public static void createRegularMalfunction(int dmCode, long currentTimestamp) {

        // Same rule as logDiagnosticSet with statuses 1 (raised) and 2 (cleared); raising goes
        // through notifyMalfunction, so the event is also shown as a dialog with a sound.
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver == null) {
            Log.e(TAG3, "createRegularMalfunctionAndNotify: driver is null");
            return;
        }
        DiagnosticEngine certificationLog = DriverSession2.getCertificationLog(driver);
        if (certificationLog == null || !certificationLog.isInitialized()) {
            return;
        }

        DMEventStatus malfStatus = certificationLog.getLastEventByCode(dmCode);

        if (malfStatus == null || malfStatus.getStatus() == 2 ||
                currentTimestamp < malfStatus.getTimestamp()) {
            certificationLog.updateLastEvent(dmCode, 1, currentTimestamp);
            notifyMalfunction(driver, dmCode, currentTimestamp);
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Malf Logged: " +
                    AbstractEventDM.getDMCodeSymbol(dmCode) + ", Prev malf: " +
                    (malfStatus != null ? malfStatus.toString() : "null"));
        }
    }

    private static void notifyMalfunction(Driver driver, int dmCode, long currentTimestamp) {
        ELEventFinal.createRegularDMEventAndSend(driver, dmCode, 1, currentTimestamp);
        // Dialog types are looked up at dmCode plus 100, e.g. code 16 looks up 116; when none
        // matches, only the event is sent.
        DialogInfoType dialogInfoType = DialogInfoType.findByCode(dmCode + 100);
        if (dialogInfoType != null) {
            EventBroadcaster.showInfoDialogWithText(dialogInfoType, dialogInfoType.getTitle(FieldWarriorApplication.getAppContext()), null);
            EventBus.post("PLAY_ALERT", "SOUND_TYPE", dialogInfoType.getSoundResId());
        }
    }

    public static void createTimingMalfunction(long currentTimestamp) {
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver == null) {
            Log.e(TAG3, "createTimingMalfAndNotify: driver is null");

            return;
        }
        DiagnosticEngine certificationLog = DriverSession2.getCertificationLog(driver);
        if (certificationLog == null || !certificationLog.isInitialized()) {
            Log.e(TAG3, "createTimingMalfAndNotify: engine is null or not initialized");

            return;
        }
        // The timing malfunction uses the engine's single last-event slot instead of the per-code
        // lookup; an empty slot is refilled from the last stored DM event with code 13 and cached.
        DMEventStatus timingMalf = certificationLog.getLastEvent();

        if (timingMalf == null) {
            ELEventFinal lastEvent = AbstractEventDM.getLastDMEvent(driver, 13, currentTimestamp);
            if (lastEvent != null) {
                timingMalf = new DMEventStatus(lastEvent.getDMCode(), lastEvent.getDMEventCode(), lastEvent.getTimestamp());
                certificationLog.setLastEvent(timingMalf);
            }
        }

        // Raised when there is no record or the last one is cleared (status 2); unlike the other
        // helpers there is no earlier-timestamp case.
        if (timingMalf == null || timingMalf.getStatus() == 2) {
            int dmCode = 13;
            certificationLog.setLastEvent(new DMEventStatus(dmCode, 1, currentTimestamp));
            notifyMalfunction(driver, dmCode, currentTimestamp);
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Malf Logged: T, Prev malf: " +
                    (timingMalf != null ? timingMalf.toString() : "null"));
        }
    }

    public static void clearMalfunction(int dmCode, long currentTimestamp) {
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver == null) {
            return;
        }
        DiagnosticEngine certificationLog = DriverSession2.getCertificationLog(driver);
        if (certificationLog == null || !certificationLog.isInitialized()) {
            return;
        }

        DMEventStatus malfStatus = certificationLog.getLastEventByCode(dmCode);

        // Clears only an existing record that is status 1 or newer than currentTimestamp; the
        // per-code state is written before the event is sent.
        if (malfStatus != null &&
                (malfStatus.getStatus() == 1 ||
                        currentTimestamp < malfStatus.getTimestamp())) {
            certificationLog.updateLastEvent(dmCode, 2, currentTimestamp);
            clearMalfunctionEvent(driver, dmCode, currentTimestamp);
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Malf Cleared: " +
                    AbstractEventDM.getDMCodeSymbol(dmCode) + ", Prev malf: " + malfStatus.toString());
        }
    }

    private static void clearMalfunctionEvent(Driver driver, int dmCode, long currentTimestamp) {
        DiagnosticEngine certificationLog = DriverSession2.getCertificationLog(driver);
        // Only code 13 refreshes the single slot read by createTimingMalfunction; other codes were
        // already updated through updateLastEvent.
        if (certificationLog != null && dmCode == 13) {
            certificationLog.setLastEvent(new DMEventStatus(dmCode, 2, currentTimestamp));
        }
        ELEventFinal.createRegularDMEventAndSend(driver, dmCode, 2, currentTimestamp);
    }

    public static void clearTimingMalfunction(long timestamp) {
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver == null) {
            return;
        }
        // Reads the stored event history rather than the certification log, so a timing
        // malfunction that was never raised produces no clear event.
        ELEventFinal lastEvent = AbstractEventDM.getLastDMEvent(driver, 13, timestamp);
        if (lastEvent == null) {
            return;
        }

        if (lastEvent.getDMEventCode() == 1) {
            clearMalfunctionEvent(driver, 13, timestamp);
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Malf Cleared: T, Prev malf: " + lastEvent.toString());
        }
    }

    public static void createDmHelperDiagnostic(long currentTimestamp) {
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver == null) {
            return;
        }
        int dmCode = 14;
        // DM helper state lives in DMEventHelper storage, separate from the certification log; the
        // code is fixed at 14 with statuses 3 and 4 and no earlier-timestamp case.
        DMEventHelper lastDiagStatus = DMEventHelper.getLastEventHelper(driver, dmCode);

        if (lastDiagStatus == null || lastDiagStatus.dMEventCodeHelper == 4) {
            DMEventHelper.createEventHelper(driver, dmCode, 3, currentTimestamp);
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DM Helper Diag Logged: " +
                    AbstractEventDM.getDMCodeSymbol(dmCode) + ", Prev DM Helper: " +
                    (lastDiagStatus != null ? DateUtils.formatDateTime(lastDiagStatus.getTimestamp()) : "null"));
        }
    }

    public static void clearDmHelperDiagnostic(long currentTimestamp) {
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver == null) {
            return;
        }
        int dmCode = 14;
        DMEventHelper lastDiagStatus = DMEventHelper.getLastEventHelper(driver, dmCode);

        // Clears only when the last helper record is status 3; no record or status 4 leaves
        // storage unchanged.
        if (lastDiagStatus != null && lastDiagStatus.dMEventCodeHelper == 3) {
            DMEventHelper.createEventHelper(driver, dmCode, 4, currentTimestamp);
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DM Helper Diag Cleared: " +
                    AbstractEventDM.getDMCodeSymbol(dmCode) + ", Prev DM Helper: " + DateUtils.formatDateTime(lastDiagStatus.getTimestamp()));
        }
    }

    public static boolean startCountdown() {
        // Returns the positioning malfunction flag restored in onCreate and updated by
        // restartListeningIfIdle.
        return positioningMalfunction;
    }

    /**
     * Runs once per scheduled period to log the result of the last data transfer and escalate
     * repeated failures. With the flag failing from the start and no restored counter, the first
     * run only sets retry pending, later runs count 1, 2, 3, and on the run reaching 3 malfunction
     * 16 is raised; a successful run clears diagnostic 4 and malfunction 16 and resets the counter
     * to 0.
     */
    public static class DataTransferCheckTask implements Runnable {

        /**
         * Consecutive pending checks; stored in preferences after every eligible run.
         */
        int checksCounter;

        DataTransferCheckTask(int checksCounter) {
            this.checksCounter = checksCounter;
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DataTransferChecksCounter: " + checksCounter);
            // A counter restored above 0 means a retry was already pending before the restart, so
            // the first run counts immediately.
            if (checksCounter > 0) {
                dataTransferRetryPending = true;
            }
        }

        @Override
        public void run() {
            // Runs only for a driver with a car who is not exempt and is ELD compliant; otherwise
            // nothing is stored and the counter and last check time stay unchanged.
            if (!DriverSession2.hasNoCar() && DriverSession2.getLegacyDriver() != null &&
                    !DriverSession2.getLegacyDriver().isExempt() && DriverSession2.getLegacyDriver().isELDCompliance()) {
                LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DataTransferCheckLoop started");
                if (dataTransferRetryPending) {
                    ++checksCounter;
                    LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DataTransferChecksCounter: " + checksCounter);

                    // More than two pending checks raise malfunction 16; the raise helper ignores
                    // repeats while it is already active.
                    if (checksCounter > 2) {
                        createRegularMalfunction(16, System.currentTimeMillis());
                    }
                }

                if (dataTransferFailed) {
                    LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DataTransfer Failed");
                    logDiagnosticSet(4, System.currentTimeMillis());
                    dataTransferRetryPending = true;
                    // Changing the interval here does not alter the period of the running
                    // schedule; it is read when keepAliveWifi next schedules a loop.
                    dataTransferIntervalDays = 1;
                } else {
                    LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DataTransfer Success");
                    clearDiagnostic(4, System.currentTimeMillis());
                    clearMalfunction(16, System.currentTimeMillis());
                    dataTransferRetryPending = false;
                    dataTransferIntervalDays = 7;
                    checksCounter = 0;
                }
                // Persisting the time and counter lets keepAliveWifi compute the next delay and
                // restore the counter after a restart.
                SharedPreferences.Editor editor = SharedPrefs.instance.getPrefs().edit();
                editor.putLong(dataTransferLastCheckPref, System.currentTimeMillis());
                editor.putInt(dataTransferChecksCounterPref, checksCounter);
                editor.apply();
                LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DataTransfer stored in shared pref: " + checksCounter);
            }
        }
    }

    public static void checkMissingFields(ELEventFinal eventFinal) {

        if (eventFinal == null) {
            return;
        }
        Driver driver = eventFinal.getDriver();

        // Only non-exempt, ELD compliant drivers are checked; events without a driver are ignored.
        if (driver != null && !driver.isExempt() && driver.isELDCompliance()) {

            if (eventFinal.getEventType() == 7 && eventFinal.getDMCode() == 3) {
                // DM events with code 3 are not checked for missing fields
                return;
            }

            List<String> missingFields = getMissingFields(eventFinal);

            if (ClientUtils.isNotEmpty(missingFields)) {
                long currentTimestamp = System.currentTimeMillis();
                // One missing-data diagnostic, code 3, is sent per incomplete event, with 0 as the
                // regular event timestamp.
                createMissingDiagnostic(3, currentTimestamp, eventFinal, 0);
                LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Missing fields are: " + missingFields);
            }
        }
    }

    public static List<String> getMissingFields(ELEventFinal eventFinal) {

        // The cutoff is built in the device's local time zone with a zero-based month; events
        // earlier than it return an empty list and raise no diagnostic.
        long edgeOfMissingDiagnostics = new GregorianCalendar(2020, 1, 24, 0, 0, 0).getTimeInMillis();
        if (eventFinal.getTimestamp() < edgeOfMissingDiagnostics) {
            Log.w(TAG3, "Log have missing fields, but is before edge of Missing Diagnostics "
                    + DateUtils.formatDateTime(eventFinal.getTimestamp()));
            return new ArrayList<>();
        }

        List<String> missingFields = new ArrayList<>();

        // Type 1 events do not need a driver name; every other type does.
        if (eventFinal.getEventType() != 1 && ClientUtils.isBlank(eventFinal.getDriverName())) {
            missingFields.add("Driver");
        }
        if (ClientUtils.isBlank(eventFinal.getCarName())) {
            missingFields.add("CarName");
        }
        if (eventFinal.getSequenceId() == 0) {
            missingFields.add("SequenceID");
        }

        // Types outside 1 to 7 are reported here and match no case of the switch below, so no
        // type-specific fields are added.
        if (eventFinal.getEventType() < 1 || eventFinal.getEventType() > 7) {
            missingFields.add("EventType");
        }
        if (eventFinal.isMissingEventCode()) {
            missingFields.add("EventCode");
        }

        if (eventFinal.getTimestamp() == 0) {
            missingFields.add("Timestamp");
        }

        // Type 4 only requires a time zone offset, and an offset of exactly 0 counts as missing.
        switch (eventFinal.getEventType()) {
            case 2:
                missingFields.addAll(missingFieldsType2(eventFinal));
                break;
            case 1:
            case 3:
                missingFields.addAll(missingFieldsType1And3(eventFinal));
                break;
            case 5:
                missingFields.addAll(missingFieldsType5(eventFinal));
                break;
            case 6:
                missingFields.addAll(missingFieldsType6(eventFinal));
                break;
            case 7:
                missingFields.addAll(missingFieldsType7(eventFinal));
                break;
            case 4:
                if (eventFinal.getTimeZoneOffset() == 0) {
                    missingFields.add("TimeZoneOffset");
                }
                break;
        }

        return missingFields;
    }

    private static List<String> missingFieldsType2(ELEventFinal eventFinal) {
        List<String> missingFields = new ArrayList<>();

        // Record status and origin must lie in 1 to 4 inclusive, e.g. 0 or 5 is reported.
        if (eventFinal.getRecordStatus() < 1 || eventFinal.getRecordStatus() > 4) {
            missingFields.add("RecordStatus");
        }

        if (eventFinal.getOrigin() < 1 || eventFinal.getOrigin() > 4) {
            missingFields.add("Origin");
        }

        if (eventFinal.getMalfunctionIndicatorStatus() == null) {
            missingFields.add("MalfunctionIndicatorStatus");
        }
        if (eventFinal.getDiagnosticIndicatorStatus() == null) {
            missingFields.add("DiagnosticIndicatorStatus");
        }

        if (ClientUtils.isBlank(eventFinal.getCheckSum())) {
            missingFields.add("CheckSum");
        }

        // Valid range is 0 to 6 inclusive; 7 or any negative value is reported.
        if (eventFinal.getDistanceSinceLastValidCoordinates() < 0
                || eventFinal.getDistanceSinceLastValidCoordinates() > 6) {
            missingFields.add("DistanceSinceLastValidCoordinates");
        }

        // Odometer and engine hours are required only outside outside-vehicle mode, and exactly 0
        // counts as missing.
        if (!eventFinal.isCreatedUnderOutsideMode()) {
            if (eventFinal.getTotalVehicleMiles() == 0) {
                missingFields.add("TotalVehicleMiles");
            }
            if (eventFinal.getTotalEngineHours() == 0) {
                missingFields.add("TotalEngineHours");
            }
        }

        // Location is checked only when latitude and longitude are both exactly 0; then a blank
        // city, blank state or an address of "-" marks it missing, e.g. 0,0 with a city but a
        // blank state is reported, while 0,5 is never reported.
        if (eventFinal.getLat() == 0
                && eventFinal.getLon() == 0
                && (ClientUtils.isBlank(eventFinal.getCityFromAddress())
                || ClientUtils.isBlank(eventFinal.getStateFromAddress())
                || eventFinal.getAddress().equals("-"))) {
            missingFields.add("address");
        }

        return missingFields;
    }

    /**
     * Checks the same fields as type 2 in a different order; the order changes only how the list
     * reads in the log.
     */
    private static List<String> missingFieldsType1And3(ELEventFinal eventFinal) {
        List<String> missingFields = new ArrayList<>();

        if (eventFinal.getRecordStatus() < 1 || eventFinal.getRecordStatus() > 4) {
            missingFields.add("RecordStatus");
        }

        if (eventFinal.getOrigin() < 1 || eventFinal.getOrigin() > 4) {
            missingFields.add("Origin");
        }

        if (eventFinal.getLat() == 0
                && eventFinal.getLon() == 0
                && (ClientUtils.isBlank(eventFinal.getCityFromAddress())
                || ClientUtils.isBlank(eventFinal.getStateFromAddress())
                || eventFinal.getAddress().equals("-"))) {
            missingFields.add("address");
        }

        if (eventFinal.getMalfunctionIndicatorStatus() == null) {
            missingFields.add("MalfunctionIndicatorStatus");
        }

        if (eventFinal.getDiagnosticIndicatorStatus() == null) {
            missingFields.add("DiagnosticIndicatorStatus");
        }

        if (eventFinal.getDistanceSinceLastValidCoordinates() < 0
                || eventFinal.getDistanceSinceLastValidCoordinates() > 6) {
            missingFields.add("DistanceSinceLastValidCoordinates");
        }

        if (ClientUtils.isBlank(eventFinal.getCheckSum())) {
            missingFields.add("CheckSum");
        }


        if (!eventFinal.isCreatedUnderOutsideMode()) {
            if (eventFinal.getTotalVehicleMiles() == 0) {
                missingFields.add("TotalVehicleMiles");
            }

            if (eventFinal.getTotalEngineHours() == 0) {
                missingFields.add("TotalEngineHours");
            }
        }

        return missingFields;
    }

    /**
     * Type 6 needs only the distance range and, outside outside-vehicle mode, the odometer and
     * engine hours.
     */
    private static List<String> missingFieldsType6(ELEventFinal eventFinal) {
        List<String> missingFields = new ArrayList<>();

        if (eventFinal.getDistanceSinceLastValidCoordinates() < 0
                || eventFinal.getDistanceSinceLastValidCoordinates() > 6) {
            missingFields.add("DistanceSinceLastValidCoordinates");
        }

        if (!eventFinal.isCreatedUnderOutsideMode()) {
            if (eventFinal.getTotalVehicleMiles() == 0) {
                missingFields.add("TotalVehicleMiles");
            }

            if (eventFinal.getTotalEngineHours() == 0) {
                missingFields.add("TotalEngineHours");
            }
        }

        return missingFields;
    }

    /**
     * Type 5 needs only the odometer and engine hours, and only outside outside-vehicle mode.
     */
    private static List<String> missingFieldsType5(ELEventFinal eventFinal) {
        List<String> missingFields = new ArrayList<>();

        if (!eventFinal.isCreatedUnderOutsideMode()) {
            if (eventFinal.getTotalVehicleMiles() == 0) {
                missingFields.add("TotalVehicleMiles");
            }

            if (eventFinal.getTotalEngineHours() == 0) {
                missingFields.add("TotalEngineHours");
            }
        }

        return missingFields;
    }

    private static List<String> missingFieldsType7(ELEventFinal eventFinal) {
        List<String> missingFields = new ArrayList<>();

        // E.g. code 8 or 0 is reported, 11 and 16 pass.
        if (eventFinal.getDMCode() < 1 || eventFinal.getDMCode() > 16
                || (eventFinal.getDMCode() > 5 && eventFinal.getDMCode() < 11)) {
            // empty dmCode or out of spec 1..5, 11..16
            missingFields.add("DMCode");
        }

        // Engine sync diagnostic events are also exempt from the odometer and engine hours checks.
        if (!eventFinal.isCreatedUnderOutsideMode() && !eventFinal.isEngineSyncDiagnostic()) {
            if (eventFinal.getTotalVehicleMiles() == 0) {
                missingFields.add("TotalVehicleMiles");
            }

            if (eventFinal.getTotalEngineHours() == 0) {
                missingFields.add("TotalEngineHours");
            }
        }

        return missingFields;
    }

    /**
     * Returns the delay in days until the next check, from the last check timestamp and the check interval
     */
    private static long calculateDaysSinceLastCheck(long lastCheckTimestamp) {
        // Elapsed time is negative and truncated toward zero, e.g. a check 3.5 days ago gives -3 +
        // 7 = 4 days of delay; a stored 0 gives a hugely negative value that the max turns into an
        // immediate run.
        long daysSinceLastCheck = TimeUnit.MILLISECONDS.toDays(lastCheckTimestamp - System.currentTimeMillis())
                + dataTransferIntervalDays;
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DataTransfer calculateLastCheckTimestampToDays: " + daysSinceLastCheck);
        return Math.max(daysSinceLastCheck, 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Network time setup runs on its own thread; a failure is only logged and
        // tryConnectionWithTcp then keeps extrapolating or reports it as uninitialised.
        new Thread() {

            @Override
            public void run() {
                try {
                    TrueTime.build()
                            .withConnectionTimeout(1000).withRootDelayMax(1000.0f)
                            .initialize();
                } catch (Exception e) {
                    Log.w(TAG3, "Error initializing NTP library", e);
                }
            }
        }.start();

        // The flag is restored before logPowerSaveMode may start the periodic checks that update
        // it.
        positioningMalfunction = SharedPrefs.instance.getPrefs().getBoolean(positioningMalfStatusPref, false);
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Positioning malf status from shared pref: " + positioningMalfunction);
        logPowerSaveMode();
    }

    @Override
    public void onDestroy() {
        // Stops the periodic checks and the data transfer loop, then the recovery poller; the
        // 60-second positioning timer is not stopped here.
        startKeepAlive();
        stopRecoveryThread();
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Stopping check loop");
        super.onDestroy();
    }

    protected void updateStationaryState() {
        // Channels are deleted and recreated because Android does not let an app change a
        // channel's sound or importance after creation; channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel("Channel"+R.id.diagnostic_notification);
            notificationManager.deleteNotificationChannel("Channel"+R.id.malfunction_notification);

            AudioAttributes atr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // Both channel ids must match the ids passed to the notification builders, or
            // notifications go to a channel without these settings.
            NotificationChannel diagnosticChannel = new NotificationChannel("Channel"+R.id.diagnostic_notification,
                    ThemeResources.getLocalizedString(R.string.fw_diagnostic_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            diagnosticChannel.setDescription(ThemeResources.getLocalizedString(R.string.fw_channel_description));
            diagnosticChannel.enableLights(true);
            diagnosticChannel.setLightColor(Color.BLUE);
            diagnosticChannel.setSound(alertSoundUri, atr);

            NotificationChannel malfunctionChannel = new NotificationChannel("Channel"+R.id.malfunction_notification,
                    ThemeResources.getLocalizedString(R.string.fw_malfunction_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            malfunctionChannel.setDescription(ThemeResources.getLocalizedString(R.string.fw_channel_description));
            malfunctionChannel.enableLights(true);
            malfunctionChannel.setLightColor(Color.BLUE);
            malfunctionChannel.setSound(alertSoundUri, atr);

            notificationManager.createNotificationChannels(Arrays.asList(diagnosticChannel, malfunctionChannel));
        }
    }

    protected void updateNotificationsForDriver(long driverId) {
        Driver currentDriver = DriverSession2.getLegacyDriver();

        // Updates for any driver other than the current session driver are ignored.
        if (currentDriver == null || currentDriver.getId() != driverId) {
            return;
        }
        DiagnosticEngine certificationLog = DriverSession2.getCertificationLog(currentDriver);
        if (certificationLog == null) {
            return;
        }

        // Each kind is shown or cancelled on its own, so one can be active without the other.
        ELEventFinal lastActiveDiagnostic = certificationLog.getLastDiagnostic();
        ELEventFinal lastActiveMalfunction = certificationLog.getLastMalfunction();

        if (lastActiveDiagnostic != null) {
            showDiagnosticNotification(this, lastActiveDiagnostic.getDMCode());
        } else {
            cancelDiagnosticNotification(this);
        }

        if (lastActiveMalfunction != null) {
            showMalfunctionNotification(this, lastActiveMalfunction.getDMCode());
        } else {
            cancelMalfunctionNotification(this);
        }
    }

    protected void checkMovement() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Flags are reset only when the manager exists, matching whether the notifications could
        // actually be cancelled.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(R.id.malfunction_notification);
            mNotificationManager.cancel(R.id.diagnostic_notification);
            malfunctionNotified = false;
            diagnosticNotified = false;
        }
    }

    private void startKeepAlive() {
        // Both calls stop things; this only shuts down the periodic check executor and the data
        // transfer loop.
        stopKeepAlive();
        stopDataTransferLoop();
    }

    protected void logPowerSaveMode() {
        LoginController loginController = DriverSession2.getPresentedLoginController();
        // Services run once the START_DM_SERVICES stage is no longer pending or is the current
        // stage, and only with a login controller present.
        boolean shouldRunServices =
                loginController != null &&
                        (!loginController.isStagePending(LoginController.Stage.START_DM_SERVICES) ||
                                loginController.isCurrentStage(LoginController.Stage.START_DM_SERVICES));
        if (shouldRunServices) {
            runUnidentifiedDrivingCheck();
            keepAliveWifi();
            // The stage is marked completed after both loops are started.
            loginController.markStageCompletedInContext(this, LoginController.Stage.START_DM_SERVICES);
        }
    }

    private void runUnidentifiedDrivingCheck() {
        if (unidentifiedDrivingExecutor != null) {      // don't start check multiple times
            return;
        }

        // The unidentified-driving evaluation runs once per start, not on every 10-second tick.
        evaluateUnidentifiedDriving();
        unidentifiedDrivingExecutor = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 0, so the first round of checks runs at once.
        unidentifiedDrivingExecutor.scheduleAtFixedRate(this::runPeriodicChecks, 0, 10000L, TimeUnit.MILLISECONDS);
    }

    private void runPeriodicChecks() {
        // Unlike the data transfer task, exempt drivers are not excluded here.
        if (DriverSession2.hasNoCar() || DriverSession2.getLegacyDriver() == null ||
                !DriverSession2.getLegacyDriver().isELDCompliance()) {
            return;
        }
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("For driver : " + DriverSession2.getLegacyDriver().getLogin());
        // Order of one tick: clock offset, disk space, positioning duration, movement, power
        // diagnostic duration, then engine sync duration.
        tryConnectionWithTcp();
        checkWifiConnection();
        restartListeningIfIdle();
        checkMovementDuration();
        checkPowerDiagnosticDuration();
        checkPowerDiagWhileDriving();
    }

    private void keepAliveWifi() {

        // Restores the pending-check count so escalation continues across restarts; above 2 the
        // malfunction is raised immediately.
        int dataTransferChecksCounter = SharedPrefs.instance.getPrefs().getInt(dataTransferChecksCounterPref, 0);
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DataTransferChecksCounter: " + dataTransferChecksCounter);
        if (dataTransferChecksCounter > 0) {
            dataTransferRetryPending = true;
            if (dataTransferChecksCounter > 2) {
                createRegularMalfunction(16, System.currentTimeMillis());
            }
        }

        // The counter restore above still runs even when a loop is already active.
        if (dataTransferExecutor != null) {
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DataTransfer stopped running another loop");

            return;
        }

        // With the weekly interval, an active diagnostic 4 switches to daily retries and marks the
        // transfer as failed before scheduling.
        if (dataTransferIntervalDays == 7) {
            List<?> activeDiagnostic = AbstractEventDM.getSpecificActiveDiagnostics(DriverSession2.getLegacyDriver(), 4);
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DataTransfer activeDiagnostic list: " + ClientUtils.isNotEmpty(activeDiagnostic));
            if (ClientUtils.isNotEmpty(activeDiagnostic)) {
                dataTransferIntervalDays = 1;
                dataTransferFailed = true;
                dataTransferRetryPending = true;
            }
        }
        // Missing preference returns 0, which calculateDaysSinceLastCheck turns into no delay.
        long lastCheckTimestamp = SharedPrefs.instance.getPrefs().getLong(dataTransferLastCheckPref, 0);
        dataTransferExecutor = Executors.newSingleThreadScheduledExecutor();
        // The period is fixed here from the current interval; later interval changes take effect
        // only when a new loop is scheduled.
        dataTransferExecutor.scheduleAtFixedRate(new DataTransferCheckTask(dataTransferChecksCounter),
                calculateDaysSinceLastCheck(lastCheckTimestamp), dataTransferIntervalDays, TimeUnit.DAYS);
    }

    private void stopKeepAlive() {
        if (unidentifiedDrivingExecutor != null) {
            unidentifiedDrivingExecutor.shutdown();
            unidentifiedDrivingExecutor = null;
        }
    }

    private void checkPowerDiagWhileDriving() {
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver != null) {
            DiagnosticEngine certificationLog = DriverSession2.getCertificationLog(driver);
            if (certificationLog != null) {
                DailyDurationTracker durationTracker = certificationLog.getDriverDiagnostics();
                // The tracker is updated before its total is read so the current session is
                // included.
                durationTracker.updateTotalDuration();
                long engineSyncDuration = durationTracker.getTotalMillis();
                long thirtyMinutesInMillis = 30 * 60 * 1000L;
                LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Engine sync duration: " +
                            DurationFormat.formatShortDurationOrFallback(engineSyncDuration, "0s") +
                        " (" + engineSyncDuration + "ms)");

                // Below 30 minutes clears malfunction 12; exactly 30 minutes or more raises it.
                if (engineSyncDuration < thirtyMinutesInMillis) {
                    Log.v(TAG3, "Engine sync: endMalf");
                    clearMalfunction(12, System.currentTimeMillis());
                } else {
                    Log.v(TAG3, "Engine sync: createMalf");
                    createRegularMalfunction(12, System.currentTimeMillis());
                }
            }
        }
    }

    private void tryConnectionWithTcp() {
        // Fresh network time is recorded and compared; without it, a previous sync is
        // extrapolated; with neither, only a log line is written.
        if (TrueTime.isInitialized()) {
            Date date = TrueTime.now();
            syncClock(date.getTime());
            getDeviceIpAddress();
        } else {
            if (trueTimeMillis != 0) {
                isRecentlyConnecting();
            } else {
                LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("TrueTime library not initialized");
            }
        }
    }

    @Override
    protected void syncClock(long timestamp) {
        // Stores the network time together with the device clock at that moment, the pair compared
        // in getDeviceIpAddress.
        this.trueTimeMillis = timestamp;
        this.trueTimeSyncedAt = System.currentTimeMillis();
    }

    private void getDeviceIpAddress() {
        // Device clock minus network time at the last sync; e.g. a device 12 minutes ahead gives
        // 720000 ms and raises the timing malfunction.
        long diff = trueTimeSyncedAt - trueTimeMillis;
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Timing malf diff: " + diff);
        // Within plus or minus 600000 ms inclusive the timing malfunction is cleared, otherwise
        // raised.
        if (diff <= 10 * 60 * 1000 && diff >= 10 * -60 * 1000) {
            clearTimingMalfunction(trueTimeMillis);
        } else {
            createTimingMalfunction(trueTimeMillis);
        }
    }

    private void isRecentlyConnecting() {
        long currentSystemTime = System.currentTimeMillis();
        // Advances the stored network time by elapsed device time, capped at 10 s: 8 s elapsed
        // adds 8000 ms, while 25 s elapsed or a clock that moved backwards adds only 10000 ms, so
        // clock jumps show up as a growing difference.
        long timeSinceSync = currentSystemTime - trueTimeSyncedAt;
        this.trueTimeSyncedAt = currentSystemTime;
        if (timeSinceSync < 0) {
            this.trueTimeMillis += 1000 * 10;
        } else if (timeSinceSync > 20 * 1000) {
            this.trueTimeMillis += 1000 * 10;
        } else {
            this.trueTimeMillis += timeSinceSync;
        }
        getDeviceIpAddress();
    }

    private void checkWifiConnection() {
        long totalDiskSpace = Environment.getDataDirectory().getTotalSpace();
        long minFreeSpace = 500 * 1024 * 1024L;         // 500 Mb
        // Threshold is a tenth of total storage, at most 500 MB; e.g. 4 GB total gives about 400
        // MB, 64 GB gives 500 MB.
        long minDiskSpace = Math.min(totalDiskSpace / 10, minFreeSpace);
        long diskSpace = Environment.getDataDirectory().getUsableSpace();
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DataRecording malf: usableSpace: " + diskSpace + " minDiskSpace: " + minDiskSpace);
        if (diskSpace < minDiskSpace) {
            createRegularMalfunction(15, System.currentTimeMillis());
        } else {
            clearMalfunction(15, System.currentTimeMillis());
        }
    }

    private void restartListeningIfIdle() {

        Driver driver = DriverSession2.getLegacyDriver();
        long timestamp = System.currentTimeMillis();
        DiagnosticEngine certificationLog = DriverSession2.getCertificationLog(driver);

        if (certificationLog != null) {
            PositioningTracker positioningTracker = certificationLog.getDmHelperDiagnostics();
            // The tracker is advanced to now before its duration is read.
            positioningTracker.update(timestamp);

            long positioningDuration = positioningTracker.getPositioningDuration();
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Positioning duration: " +
                    DurationFormat.formatShortDurationOrFallback(positioningDuration, "0s"));

            boolean prevPositioningMalf = positioningMalfunction;
            // More than one hour raises malfunction 14; exactly one hour or less clears it.
            if (positioningDuration > 60 * 60 * 1000L) { // 1 hr
                createRegularMalfunction(14, timestamp);
                positioningMalfunction = true;
            } else {
                clearMalfunction(14, timestamp);
                positioningMalfunction = false;
            }
            // Preferences are written only when the flag changes, not on every 10-second tick.
            if (prevPositioningMalf != positioningMalfunction) {
                SharedPrefs.instance.getPrefs().edit().putBoolean(positioningMalfStatusPref, positioningMalfunction).apply();
                LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Stored positioning malf status: " + positioningMalfunction);
            }
        }
    }

    protected void currentVehicleSsid() {
        if (DriverSession2.getLegacyDriver() != null) {
            synchronized (lock) {
                // After 60 seconds the timer marks the delay elapsed and re-evaluates the movement
                // diagnostic.
                positioningExecutor = Executors.newSingleThreadScheduledExecutor();
                positioningExecutor.schedule(this::onPositioningDelayElapsed, 60 * 1000L, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void onPositioningDelayElapsed() {
        positioningDelayElapsed = true;
        checkMovementDuration();
    }

    protected void startListening() {
        // Resetting the flag and cancelling the timer means diagnostic 1 needs a fresh 60-second
        // delay after the next currentVehicleSsid call.
        positioningDelayElapsed = false;
        synchronized (lock) {
            if (positioningExecutor != null) {
                positioningExecutor.shutdown();
                positioningExecutor = null;
            }
        }
        checkMovementDuration();
    }

    protected void onConnectivityChanged(int type, int state, int reason) {
        boolean connected;

        // Reasons 1 and 2 always count as connected, and reason 4 also counts on API levels above
        // 16; e.g. reason 4 on API 16 leaves it false.
        boolean connectionInProgress = (reason == 1 || reason == 2);
        connected = connectionInProgress;

        if (Build.VERSION.SDK_INT > 16) {
            connected = (connectionInProgress || (reason == 4));
        }

        // A connected state blocks diagnostic 1 and makes checkMovementDuration clear it.
        ecmBlocking = connected;
        checkMovementDuration();
    }

    private void checkMovementDuration() {
        boolean yellowTruck = EngineDataCache.getInstance().isCalibrated();
        // Three outcomes: all conditions met logs diagnostic 1; not calibrated or blocked cancels
        // the timer and clears it; calibrated and unblocked but still waiting for the delay
        // changes nothing.
        if (positioningDelayElapsed && yellowTruck && !ecmBlocking) {
            logDiagnosticSet(1, System.currentTimeMillis());
        } else if (!yellowTruck || ecmBlocking) {
            synchronized (lock) {
                if (positioningExecutor != null) {
                    positioningExecutor.shutdown();
                    positioningExecutor = null;
                }
            }
            clearDiagnostic(1, System.currentTimeMillis());
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void evaluateUnidentifiedDriving() {
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Async requested [" + Thread.currentThread().getName() + "] (UnidentifiedDrivingDiag)");
        // The sums are computed on a background thread, and onPostExecute writes the diagnostic
        // back on the main thread.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {

                LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Async background (UnidentifiedDrivingDiag)");
                Thread.currentThread().setName("UnidentifiedDrivingDiag");
                Driver driver = DriverSession2.getLegacyDriver();

                if (driver == null) {
                    return 0;
                }
                long timestamp = System.currentTimeMillis();
                long unidentifiedDrivingIn24h = AbstractEventDM.getSumOFDurationUnidentifiedDrivingTimeFor24h(driver, timestamp);
                LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("unidentifiedDrivingIn24h: " + DurationFormat.formatDuration(unidentifiedDrivingIn24h));

                // Hysteresis: over 30 minutes in 24 hours returns 1 (log diagnostic 5); at most 15
                // minutes in both 24 hours and 7 days returns 2 (clear); anything else, e.g. 20
                // minutes, returns 0 and leaves the state as it is.
                if (unidentifiedDrivingIn24h > 30 * 60 * 1000L) {
                    return 1;
                } else if (unidentifiedDrivingIn24h <= 15 * 60 * 1000L) {
                    long unidentifiedDrivingIn7d = AbstractEventDM.getSumOFDurationUnidentifiedDrivingTimeFor7Days(driver, timestamp);
                    if (unidentifiedDrivingIn7d <= 15 * 60 * 1000L) {
                        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("unidentifiedDrivingIn7d: " + DurationFormat.formatDuration(unidentifiedDrivingIn7d));
                        return 2;
                    }
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Result 0 (no driver or between the thresholds) changes nothing.
                if (result == 1) {
                    logDiagnosticSet(5, System.currentTimeMillis());
                } else if (result == 2){
                    clearDiagnostic(5, System.currentTimeMillis());
                }
                LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Async finished (UnidentifiedDrivingDiag)");
            }
        }.execute();
    }

    private void checkPowerDiagnosticDuration() {
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver != null) {
            long timestamp = System.currentTimeMillis();
            DiagnosticEngine certificationLog = DriverSession2.getCertificationLog(driver);
            if (certificationLog == null) {
                return;
            }
            PowerDiagnosticTracker powerTracker = certificationLog.getPowerDiagnostics();
            powerTracker.updateDuration();
            long powerDiagDuration = powerTracker.getDurationMillis();
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Power diag while driving duration: " +
                    DurationFormat.formatDuration(powerDiagDuration) + " (" + powerDiagDuration + "ms)");
            // Over 30 minutes raises malfunction 11; exactly 30 minutes or less clears it.
            if (powerDiagDuration > 30 * 60 * 1000L) {
                createRegularMalfunction(11, timestamp);
            } else {
                clearMalfunction(11, timestamp);
            }
        }
    }

    private void stopDataTransferLoop() {
        // Also runs when no loop exists, so the stop message is logged either way.
        if (dataTransferExecutor != null) {
            dataTransferExecutor.shutdown();
            dataTransferExecutor = null;
        }
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DataTransferCheckLoop stopped");
    }

    public void stopListening() {
        Driver driver = DriverSession2.getLegacyDriver();
        // No diagnostic is logged while an exit is in progress or the last engine event was
        // recorded in outside-vehicle mode.
        if (driver == null || !driver.isELDCompliance() ||
                isActiveExitController(driver) || isOutsideVehicle(driver)) {
            return;
        }
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("ECM_CONNECTIVITY_FAILED");
        logDiagnosticSet(2, System.currentTimeMillis());
        // Reports the cable as inaccessible, then starts polling the ECU until acceptTcpReader
        // sees it accessible again.
        EventBus.post("CABLE_ACCESSIBILITY_CHANGE", "ACCESSIBLE", false);
        startRecoveryThread();
    }

    private boolean isOutsideVehicle(Driver driver) {
        HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getEngineEvents(driver);

        // Without engine events or a last log, the driver is treated as inside the vehicle.
        if (engineEvents == null) {
            return false;
        }

        ELEventFinal lastEvent = engineEvents.getLastLog();

        if (lastEvent == null) {
            return false;
        }

        return lastEvent.isOutsideVehicleMode();
    }

    private boolean isActiveExitController(Driver driver) {
        ExitController exitController = DriverSession2.getExitController(driver.getId());
        if (exitController == null) {
            return false;
        }
        // Only an exit controller that is proceeding suppresses the connectivity diagnostic.
        return exitController.isProceeding();
    }

    protected void acceptTcpReader() {
        Driver driver = DriverSession2.getLegacyDriver();
        if (driver == null || !driver.isELDCompliance()) {
            return;
        }

        // Success requires accessible ECU data; otherwise the failure path runs, with the same
        // guards as stopListening.
        if (EngineDataCache.getInstance().isEcuAccessible()) {
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("ECM_CONNECTIVITY_SUCCESS");
            stopRecoveryThread();
            clearDiagnostic(2, System.currentTimeMillis());
        } else {
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("ECM_CONNECTIVITY_FAILED because Odometer or EH are empty");
            stopListening();
        }
    }

    private void startRecoveryThread() {
        // Three guards, each returning without starting: recovery disabled, a future stored in
        // recoveryFuture, or a poller already running.
        if (!recoveryThreadEnabled) {
            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Recovery thread is disabled");
            return;
        }

        ScheduledFuture<?> prevEngineSyncDiagnostic = recoveryFuture.get();
        if (prevEngineSyncDiagnostic != null) {
            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Engine sync diagnostic already active, not posting another");
            return;
        }
        if (recoveryExecutor != null) {
            return;
        }

        LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("New diagnostic recovery thread started");
        recoveryExecutor = Executors.newSingleThreadScheduledExecutor();
        // Each tick broadcasts an ECU data request; it repeats until stopRecoveryThread shuts the
        // executor down.
        recoveryExecutor.scheduleAtFixedRate(DiagnosticService::requestEcuData,
                recoveryPeriodSeconds, recoveryPeriodSeconds, TimeUnit.SECONDS);

        if (prevEngineSyncDiagnostic != null) {
            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("WARN: Engine sync diagnostic updated exists, shutting down");
            prevEngineSyncDiagnostic.cancel(false);
        }
    }

    private static void requestEcuData() {
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("DiagnosticLoop requested Ecu data");
        EventBroadcaster.requestEcuData("RECOVERY THREAD");
    }

    private void stopRecoveryThread() {
        // Also called from onDestroy; does nothing when no poller is running.
        if (recoveryExecutor != null) {
            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Diagnostic recovery thread stopped");
            recoveryExecutor.shutdown();
            recoveryExecutor = null;
        }
    }
}
