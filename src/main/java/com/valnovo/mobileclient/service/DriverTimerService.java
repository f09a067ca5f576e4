/*
 * Runs a background service's periodic work. A handler reposts a notification refresh every 30 s,
 * and one scheduled executor runs three fixed-rate tasks: a vehicle status send per session at an
 * interval taken from fast mode or the driver's setting, a once-per-second advance of every HOS
 * engine, and a five-minute check that may download daily mileage. Changes of the on-duty state
 * decide whether per-driver intermediate-log timers run; each driver gets its own executor, and
 * driverTimers and plannedIntermediateTimes are always read and written together under the
 * driverTimers lock. Text-to-speech is created lazily and driven by numeric commands.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brisazo.flags.FeatureFlags;
import com.brisazo.util.EventBus;
import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.reporting.ErrorReporter;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.MessengerMessage;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.logs.AbstractEventDM;
import com.valnovo.mobileclient.logs.AbstractEventIntermediate;
import com.valnovo.mobileclient.logs.EventLogQuery;
import com.valnovo.mobileclient.navigation.NavigationManager;
import com.valnovo.mobileclient.session.DriverSession;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.task.MidnightReceiver;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.ForegroundNotifier;
import com.valnovo.mobileclient.utils.LocaleUtils;
import com.valnovo.mobileclient.utils.TrailerHitchHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint( "Registered" )
public abstract class DriverTimerService extends NetworkService implements TextToSpeech.OnInitListener {
    private static final String TAG = "com.valnovo.mobileclient.service.o";
    /**
     * Interval used at the last scheduler restart; selectIoProvider compares a freshly computed
     * interval against it to decide whether the tasks must be rescheduled.
     */
    private static long notificationIntervalSec = 10; // default value 10s
    /**
     * Period of the intermediate-log timers in minutes; reportWifiIp lowers it to 1 when the
     * short-interval flag is on, and nothing here sets it back to 60.
     */
    private static long intermediateIntervalMin = 60;

    public static boolean debugMode = false;
    /**
     * Set by selectIoProvider; while true the keep-alive interval is 1 s regardless of the
     * driver's setting.
     */
    public static boolean fastRefresh = false;

    /**
     * Time of the last daily mileage download; 0 means none yet, which forces a download on the
     * first compliance check.
     */
    private long lastHosRefresh = 0;

    private final Handler handler = new Handler();
    /**
     * Last value passed to onStationaryChanged, starting false, so the first call with true
     * triggers the timer decision.
     */
    private boolean onDuty;

    /**
     * Written on the phone-state callback and read by the keep-alive task; holds either the GSM
     * value or, when that is unknown, the CDMA dBm.
     */
    private int gsmSignalStrength = 0;
    /**
     * Driver id to the epoch-millisecond time the next intermediate log is expected, used to skip
     * rescheduling a timer that already targets that time.
     */
    private final Map<Long, Long> plannedIntermediateTimes = new HashMap<Long, Long>();

    /**
     * Replaced with a fresh executor every time tryConnectionWithTcp runs.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * At most one intermediate-log executor per driver id.
     */
    private final Map<Long, ScheduledExecutorService> driverTimers = new HashMap<Long, ScheduledExecutorService>();

    // refreshes the foreground notification every 30 s
    private final Runnable notificationRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Returning here still runs the finally block, so the refresh keeps retrying every
                // 30 s until notifications exist.
                if (notifications == null) {
                    return;
                }

                final DutyType activeDutyType = DriverSession2.getEffectiveDutyType();
                if ( activeDutyType != null) {
                    new ForegroundNotifier.Builder( notifications )
                            .setText( activeDutyType.getHumanName() )
                            .setAlert( false )
                            .show();
                } else {
                    new ForegroundNotifier.Builder( notifications )
                        .setTextRes( R.string.network_service )
                        .setAlert(false)
                        .show();
                }
            } finally {
                // Reposting in finally keeps the loop alive even if building the notification
                // throws; onDestroy removes the callback to end it.
                handler.postDelayed( notificationRunnable, 30000 );
            }
        }
    };

    @Override
    protected void onLoginResult( final int responseCode, final boolean ok, final String result ) {
        LogSupport.getLogger( LogSupport.Instance.LOGIN ).log("LoginService got " + responseCode);
        super.onLoginResult( responseCode, ok, result );

        // Response code 1 restarts all scheduled tasks.
        if (responseCode == 1) {
            tryConnectionWithTcp();
        }
    }

    protected void showNewMessageNotification( final MessengerMessage msg ) {
        if ( msg != null ) {
            new ForegroundNotifier.Builder( notifications )
                .setTitleRes( R.string.new_message_notification )
                .setText( msg.getBody() )
                .setSender( msg.getSenderId() )
                .setIcon( R.drawable.ic_ballons_white_48dp )
                .setHighPriority()
                .show();
        }
    }

    /**
     * Only re-evaluates the intermediate timers when the given id matches the current legacy
     * driver's id.
     */
    protected void calculateDaysSinceLastCheck(final long fromDriverId) {
        Long driverId = DriverSession2.getLegacyDriverId();
        if (driverId != null && driverId == fromDriverId) {
            stopKeepAlive();
        }
    }

    protected void showNotification( final String message ) {
        new ForegroundNotifier.Builder( notifications ).setText( message ).show();
    }

    @Override
    protected void onDialogResult( final DialogType dialogType,
                                   final DialogInfoType dialogInfoType, final Bundle extras, final boolean confirmed ) {

        if ( dialogInfoType != null ) {
            switch ( dialogInfoType ) {
            case PROCEED_WITHOUT_TRAILER: {
                // These extras are read unconditionally, so this dialog must always be shown with
                // a non-null bundle.
                boolean dialogFromLoginController = extras.getBoolean( "DIALOG_FROM_LOGIN_CONTROLLER", false );
                final long driverId = extras.getLong( "DRIVER_ID" );
                if ( confirmed ) {
                    // A confirmation only unhitches when the dialog came from the login
                    // controller; otherwise confirming does nothing.
                    if(dialogFromLoginController) {
                        final Driver driver = DriverSession2.getDriverByLegacyId( driverId );
                        TrailerHitchHelper.unhitchTrailer( driver );
                    }
                } else {
                    // show the hitch dialog
                    Bundle args = new Bundle();
                    args.putBoolean( "SHOULD_HITCH_ARG", true );
                    args.putSerializable( "DRIVER_ID", driverId );
                    args.putBoolean( "DIALOG_FROM_LOGIN_CONTROLLER", dialogFromLoginController );
                    // Declining reopens the hitch dialog with the same driver id and origin flag,
                    // so its result is routed the same way.
                    DialogManager.showDialog( this, DialogType.DIALOG_HITCH_TRAILER, args );
                }
                // Handled info types return without calling super; null and any other type fall
                // through to the superclass.
                return;
            }
            case DRIVER_LOGGED_IN_ON_ANOTHER_DEVICE: {
                final boolean changeThemeAfter = extras.getBoolean( "CHANGE_THEME_AFTER_DIALOG", false );
                if (confirmed) {
                    EventBus.post( "DRIVER_LOGGED_IN_ON_ANOTHER_DEVICE_CONFIRMED", "CHANGE_THEME_AFTER", changeThemeAfter );
                }
                return;
                }
                default:
                    break;
            }
        }
        super.onDialogResult( dialogType, dialogInfoType, extras, confirmed );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ErrorReporter.init( getApplicationContext() );
        EventBus.post( "REFRESH_POSITION_REQUESTED" );
        // Registers the signal-strength listener that feeds gsmSignalStrength.
        startRecoveryThread();

        // First notification refresh runs 30 s after creation.
        handler.postDelayed( notificationRunnable, 30000 );
        MidnightReceiver.scheduleMidnightAlarm( this );
        // Starts the keep-alive, HOS refresh and compliance tasks.
        tryConnectionWithTcp();
    }

    protected void startRecoveryThread() {
        final Object phone = getSystemService( TELEPHONY_SERVICE );
        if ( phone instanceof TelephonyManager ) {
            ( (TelephonyManager)phone ).listen( new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged( final SignalStrength strength ) {
                    int gsmStrength = strength.getGsmSignalStrength();
                    // Android reports 99 when the GSM strength is unknown, so the CDMA dBm is
                    // stored instead, giving a negative value.
                    if (gsmStrength < 99) {
                        gsmSignalStrength = strength.getGsmSignalStrength();
                    } else {
                        gsmSignalStrength = strength.getCdmaDbm();
                    }
                }
            }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS );
        }
    }

    protected void selectIoProvider( final boolean fast ) {
        fastRefresh = fast;

        // Example: switching fast mode on yields 1 against a previous 10, so the tasks restart; an
        // unchanged interval keeps the running tasks.
        if(startKeepAlive() != notificationIntervalSec){
            // interval changed - restart the timers
            tryConnectionWithTcp();
        }
    }

    /**
     * Returns seconds: 1 in fast mode, else the current driver's positive setting, else 10.
     */
    private long startKeepAlive(){
        if (fastRefresh) {
            return 1;
        } else {
            Driver driver = DriverSession2.getCurrentDriver();
            if (driver != null && driver.getNotificationsInterval_s() > 0) {
                Log.i(TAG, "Setting notifications interval to " + driver.getNotificationsInterval_s() + "s" );
                return driver.getNotificationsInterval_s();
            } else {
                Log.i(TAG, "Setting notifications interval to default value 10s" );
                return 10;
            }
        }
    }

    private void tryConnectionWithTcp() {
        // shutdownNow cancels the old tasks before new ones are scheduled, so restarts never leave
        // duplicate task sets running.
        if(scheduler != null)
            scheduler.shutdownNow();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The assignment records the chosen interval for later comparison; all three tasks share
        // one thread, so a slow run delays the others.
        scheduler.scheduleAtFixedRate(this::keepAliveWifi,0,notificationIntervalSec = startKeepAlive(),TimeUnit.SECONDS);
        scheduler.scheduleAtFixedRate(DriverTimerService::refreshHosData,0,1000,TimeUnit.MILLISECONDS);
        scheduler.scheduleAtFixedRate(this::checkAobrdCompliance,0,5, TimeUnit.MINUTES);
    }

    private static void refreshHosData() {
        // Exceptions are caught because a fixed-rate task that throws is never run again.
        try {
            DriverSessionHolder.INSTANCE.forEachELEngine( DriverTimerService::touchHosEngine );
            EventBus.post( "REFRESH_HOS_DATA_PRESENTATION_REQUIRED" );
        } catch (Exception e) {
            Log.w( TAG , "exception in timers " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static void touchHosEngine( HosLogEngine engine ) {
        engine.advanceTo( System.currentTimeMillis() );
    }

    /**
     * Acts only for a logged-in legacy driver with a car who is under AOBRD compliance or has an
     * active engine diagnostic.
     */
    private void checkAobrdCompliance() {
        final Driver driverControlledByHumanNow = DriverSession2.getLegacyDriver();
        if (driverControlledByHumanNow == null
            || !DriverSessionHolder.INSTANCE.isLogged(driverControlledByHumanNow.getId())) {
            return;
        }
        if (driverControlledByHumanNow.haveCar()) {
            if (driverControlledByHumanNow.isAOBRDCompliance() ||
                AbstractEventDM.isEngineDiagnosticActiveNow(driverControlledByHumanNow)) {
                getDeviceIpAddress();
            }
        }
    }

    private void keepAliveWifi() {
        DriverSessionHolder.INSTANCE.forEachDriverHolder( session -> sendSessionRefresh(session));
    }

    private void sendSessionRefresh(DriverSession session) {
        // Offline sessions are skipped; failures are caught so later runs still happen.
        if (session.isOnline()) {
            try {
                FleetServerRequests.sendVehicleStatus(session.getDriver(), gsmSignalStrength, EcuFeedService.startKeepAlive());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStationaryChanged(boolean onDuty) {
        // react only when the state changes
        if ( this.onDuty != onDuty ) {
            this.onDuty = onDuty;
            stopKeepAlive();
        }
    }

    private void stopKeepAlive() {
        final Driver driver = DriverSession2.getLegacyDriver();
        final HosLogEngine<ELEventFinal, Driver> hosEngine = DriverSession2.getEngineEvents( driver );
        final ELEventFinal lastELEvent = hosEngine != null ? hosEngine.getLastLog() : null;
        // Timers run only while on duty with an ELD-compliant driver in a commercial car whose
        // recording engine has a last event that is driving or CMV personal use; every other case
        // stops all timers and clears the plans.
        if ( onDuty && driver != null && driver.isELDCompliance() && driver.haveCar() && driver.getCar().isCommercial()
                && hosEngine != null && hosEngine.isRecording() && lastELEvent != null ) {
            if (lastELEvent.getDutyType() != null && ( lastELEvent.getDutyType() == DutyType.DRIVING ||
                lastELEvent.isCMVPersonalUse() ) ) {

                reportWifiIp();
            } else {
                findLocalIpAddress();
            }
        } else {
            findLocalIpAddress();
        }
    }

    private void reportWifiIp() {
        // The flag switches to 1-minute intermediates, affecting both the initial delay and the
        // repeat period.
        if ( FeatureFlags.isShortIntermediateInterval() ){
            intermediateIntervalMin = 1;
        }

        // both the current and the held driver
        isOutsideVehicle( DriverSession2.getLegacyDriver() );
        isOutsideVehicle(DriverSession2.getHeldDriver() );
    }

    private void isOutsideVehicle(final Driver driver) {
        if (driver == null) {
            return;
        }
        // The lock makes this check-and-replace atomic with the planned-time update in
        // hasActiveExitController.
        synchronized (driverTimers) {
            long currentTimeMillis = System.currentTimeMillis();

            final HosLogEngine<ELEventFinal, Driver> hosEngine = DriverSession2.getEngineEvents( driver );

            if (hosEngine != null && hosEngine.isRecording()) {
                final long initialDelayForIntermediate = calculateIntermediateDelay( driver, hosEngine, currentTimeMillis );

                final Long plannedTime = plannedIntermediateTimes.get( driver.getId() );
                long plannedTimeReplacement = plannedTime != null ? plannedTime : 0;

                // Example: last event 10:00, interval 60 min, now 10:20 gives a 40-min delay and
                // target 11:00; a call at 10:30 gives 30 min, again 11:00, so the running timer is
                // kept.
                if (plannedTimeReplacement == ( currentTimeMillis + initialDelayForIntermediate ) ) {
                    Log.i(TAG, "Intermediate timer was already planned to correct time");
                    return;//already planned to correct time
                } else {
                    final ScheduledExecutorService executorService = driverTimers.get( driver.getId() );

                    // shutdown cancels the old timer's future periodic runs while letting a run
                    // already in progress finish.
                    if (executorService != null) {
                        Log.i(TAG, "Intermediate timer was already counting - reset");
                        //stop old timer instance for driver
                        executorService.shutdown();
                    }
                }

                //save planned time to timers
                plannedIntermediateTimes.put( driver.getId(), currentTimeMillis + initialDelayForIntermediate );

                ScheduledExecutorService newExecutorService = Executors.newSingleThreadScheduledExecutor();

                //locking synchronized (driverTimers) guarantee only one timer for driver
                driverTimers.put( driver.getId(), newExecutorService );

                // First run after the computed delay, then every intermediateIntervalMin minutes,
                // e.g. 60 × 60,000 = 3,600,000 ms.
                newExecutorService.scheduleAtFixedRate( () -> this.hasActiveExitController(driver),initialDelayForIntermediate, intermediateIntervalMin * 60_000, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Runs on the driver's own executor and advances the planned time by one period, e.g. 11:00 to
     * 12:00, so the next isOutsideVehicle call matches it and leaves the timer alone.
     */
    private void hasActiveExitController(Driver driver) {
        synchronized (driverTimers) {
            Log.i(TAG, "Generating Intermediate log (by timer)");
            try {
                AbstractEventIntermediate.createIntermediateEventAndSend(driver );
            } catch (Exception e) {
                Log.w( TAG , "exception in intermediate timer " + e.getMessage());
                e.printStackTrace();
            }

            final Long plannedTime = plannedIntermediateTimes.get( driver.getId() );
            // Without a stored plan the base is 0, so the stored value becomes just one period and
            // will not match a later target.
            Long plannedTimeReplacement = plannedTime != null ? plannedTime : 0;

            plannedIntermediateTimes.put( driver.getId(), plannedTimeReplacement + intermediateIntervalMin * 60_000 );
        }
    }

    private long calculateIntermediateDelay(Driver driver, HosLogEngine<ELEventFinal, Driver> hosEngine, long currentTimeMillis) {
        final ELEventFinal lastRecordedEventForDriver = hosEngine.getLastLog();
        // Uses the later of the two timestamps; a missing engine log counts as 0.
        final long lastAobrdEvent = EventLogQuery.getLastEventTimestamp( driver );

        final long lastRecordedEventTimestamp = lastRecordedEventForDriver != null
            ? lastRecordedEventForDriver.getTimestamp()
            : 0;

        // Overdue intermediates get delay 0: last event 09:00, now 10:30, interval 60 min gives
        // −30 min, clamped to 0, so the log is produced immediately.
        final long delay = Math.max( 0 , Math.max(lastAobrdEvent, lastRecordedEventTimestamp)
            - currentTimeMillis + intermediateIntervalMin * 60_000 );

        Log.i(TAG, "start Intermediate log timer counting for " + driver.getLogin() + " " + DurationFormat.formatShortDurationOrFallback(delay, "0s"));
        return delay;
    }

    private void findLocalIpAddress()  {
        // Stops every driver's timer and clears both maps so the next reportWifiIp schedules fresh
        // timers.
        synchronized (driverTimers) {
            for(ScheduledExecutorService executorService : driverTimers.values()){
                // stop all timers and clear references
                Log.i(TAG, "stop Intermediate log timer counting" );

                executorService.shutdown();
            }
            driverTimers.clear();
            plannedIntermediateTimes.clear();
        }
    }

    private void getDeviceIpAddress() {
        if(DriverSession2.getCurrentDriver() == null) {
            return;
        }
        // Downloads when none has happened yet, while driving, or after more than 30 min
        // (1,800,000 ms) since the last one.
        if (lastHosRefresh == 0 || DriverSession2.getEffectiveDutyType() == DutyType.DRIVING ||
            System.currentTimeMillis() - lastHosRefresh > 30 * 60 * 1000) {
            FleetServerRequests.downloadDailyMileage( DriverSession2.getCurrentDriver() );

            lastHosRefresh = System.currentTimeMillis();
        }
    }


    @Override
    public void onDestroy() {
        // Stops the notification loop, then the shared scheduler, the driver timers and
        // navigation, before the superclass teardown.
        handler.removeCallbacks( notificationRunnable );

        if(tts != null){
            tts.shutdown();
            tts = null;
        }
        hasAnyConnection();
        findLocalIpAddress();
        wakeNetworkingThread();

        super.onDestroy();
    }

    private void hasAnyConnection() {
        scheduler.shutdownNow();
    }

    private void wakeNetworkingThread() {
        NavigationManager.getInstance().close();
    }

    private TextToSpeech tts = null;

    /**
     * Creates the engine only when none exists and the preference allows it; onInit finishes setup
     * asynchronously.
     */
    public void initTextToSpeech() {
        if ( tts == null && AppPreferences.getInstance().isIncabinAlertTtsAllowed() ) {
            tts = new TextToSpeech( this, this );
        }
    }

    /**
     * Command 0 creates the engine, 1 shuts it down, 2 queues text behind current speech unless
     * muted, 3 stops speaking; other codes are ignored.
     */
    public void onTtsCommand( final int command, final String text ) {
        switch ( command ) {
        case 0:
            initTextToSpeech();
            break;
        case 1:
            if ( tts != null ) {
                tts.shutdown();
                tts = null;
            }
            break;
        case 2:
            if ( FeatureFlags.isTtsMuted() ) {
                return;
            }

            if ( tts != null ) {
                tts.speak( text, TextToSpeech.QUEUE_ADD, null );
            }
            break;
        case 3:
            if ( tts != null ) {
                tts.stop();
            }
            break;
        }
    }

    public void onInit( int status ) {
        if ( status == TextToSpeech.SUCCESS ) {
            if ( tts != null ) {
                // An unusable language discards the engine, so later speak and stop commands are
                // ignored until it is created again.
                final int localeResult = tts.setLanguage( LocaleUtils.loadAppLocale() );
                if ( localeResult == TextToSpeech.LANG_MISSING_DATA || localeResult == TextToSpeech.LANG_NOT_SUPPORTED ) {
                    Log.d( "TTS", "TTS not gonna work - locale not found" );
                    tts = null;
                }
                Log.d( "TTS", "TTS successfuly initialized" );
            }
        } else {
            Log.d( "TTS", "TTS initialization failed" );
        }
    }

}
