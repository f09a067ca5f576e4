/*
 * Turns raw text from the ECU feed into cached engine and location data and into ignition and
 * motion events. processFrames splits each text block into frames, and handleRpLine tries each
 * frame against the RP, GPS, ESN, engine-event and motion-event patterns in that order, acting on
 * the first match. It writes results into the EngineDataCache singleton and raises ignition events
 * for the session drivers and motion broadcasts. onCreate starts three single-thread schedulers:
 * an hourly log upload, a five-minute idle check and a sixty-second connection check. onDestroy
 * stops them and clears notifications.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.EventBus;
import com.brisazo.util.BundleBuilder;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.fragment.dialog.DialogForceDutyStatusChange;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.logs.AbstractEventEngine;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.EngineIoSelector;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.values.Speed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses live data from the ECU feed and caches it in EngineDataCache.
 * Handles RP, GPS, ESN, engine ON / OFF and ASC motion frames.
 */
@SuppressLint("Registered")
public class EcuFeedService extends FtsLinkUsbService {

    // Example: ":RP:5840,OD:0,FL:2000,EH:0,V:<VIN>,SP:0\r"
    // with an optional group for the ESN number
    public static final Pattern framePattern2 = Pattern.compile("^.*RP:(\\d+),OD:(\\d+),FL:(\\d+),EH:(\\d+),V:([a-zA-Z0-9]{0,17}),SP:(\\d+)(?:,ESN:(\\d{10,15}))?.*$");

    // ":GPS:585336924,-971515171,H:59,S:73,T:1410982816\r"
    // or :LMU:GPS:585336924,-971515171,H:59,S:73,T:1410982816\r"
    // or ???05 04:04:07:LMU:GPS:585336924,-971515171,H:59,S:73,T:1410982816,1411853247,1\r"
    public static final Pattern gpsPattern = Pattern.compile("^.*?G?P?S?:([-\\d]+),([-\\d]+),H:(\\d+),S:(\\d+),T:(\\d{10}).*$");
    // Catch lines like "ESN:1234567890\r" lurking around
    public static final Pattern esnPattern = Pattern.compile("^[^,]*ESN:(\\d+).*$");
    // LMU:ENGINEON  or LMU:ENGINEOFF
    public static final Pattern engineEventPattern = Pattern.compile("^LMU:ENGINE(ON|OFF)$");
    // LMU:NOTMOVING LMU:MOVING LMU:STOP
    public static final Pattern motionEventPattern = Pattern.compile("^LMU:(NOTMOVING|MOVING|STOP)$");

    /**
     * Used as the Android log tag for coordinate parse failures in handleRpLine.
     */
    private static final String TAG14 = EcuFeedService.class.getName();

    /**
     * Static, so every instance shares it; it stays -1 until onConnectivityChanged gets a positive
     * ipAddress, and startKeepAlive returns it.
     */
    private static float ratio = -1f;

    /**
     * This first executor is shut down and replaced when wakeNetworkingThread runs from onCreate.
     */
    private ScheduledExecutorService hourlyExecutor = Executors.newSingleThreadScheduledExecutor();

    private ScheduledExecutorService idleExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * It is set to null by stopConnectionCheck, so code that uses it must first go through
     * findFirmwareThread.
     */
    private ScheduledExecutorService connectionCheckExecutor = Executors.newSingleThreadScheduledExecutor();

    public static float startKeepAlive() {
        return ratio;
    }

    /**
     * Schedulers are started after super.onCreate so the inherited service state exists before any
     * scheduled task can use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        wakeNetworkingThread();
        refreshHosData();
        findFirmwareThread();
        Thread.currentThread().setName("FieldWarriorMain");
    }

    /**
     * The schedulers and notifications are torn down before super.onDestroy. shutdownNow
     * interrupts a running hourly or idle task, while the connection check uses shutdown and lets
     * a running check finish.
     */
    @Override
    public void onDestroy() {
        checkAobrdCompliance();
        stopIdleCheck();
        tryConnectionWithTcp();
        stopConnectionCheck();
        super.onDestroy();
    }

    @SuppressLint("SwitchIntDef")
    @Override
    protected void handleCommand(int action, String msg) {
        super.handleCommand(action, msg);

        // Action 106 runs the same connection check as the 60-second schedule, but immediately and
        // on the caller's thread.
        if (action == 106) {
            checkConnection();
        }
    }

    /**
     * Frames can arrive concatenated in one read, so they are split before parsing.
     */
    @Override
    protected void processFrames(String text, int endpointId) {
        //Use look ahead to split into lines
        final String[] lines = text.split("(?=RP:)|(?=GPS:)|(?=LMU:)|(?=app\\d\\d:\\d\\d:\\d\\d)|(?<=\r\n:)");

        for (final String l : lines) {
            handleRpLine(l, endpointId);
        }
    }

    /**
     * Parses a digit group from a frame. A reading of exactly 2147483648 is returned as 0. Digit
     * strings too long for a long throw NumberFormatException, which the RP branch catches.
     */
    private long logInfo(String valueStr) {
        long result = Long.parseLong(valueStr);

        if (result == 2147483648L) {
            return 0;
        } else {
            return result;
        }
    }

    /**
     * Each frame is matched against one pattern at a time, and later patterns are tried only when
     * earlier ones fail. Whatever the outcome, the ECU accessibility flag, the RP connection flag
     * and the IO provider are updated at the end.
     */
    @Override
    protected void handleRpLine(String lineOfText, int endpointId) {
        // Cleanup to get rid of funny command feedback like "AT+VER\rCalAmpCorp.VERSION:APP:FMB-ACR3MT-1.0.8.13-b798-18C1449\r\n"
        final String matchAlphanumericsAndDots = lineOfText.replaceAll("[^a-zA-Z0-9:,.-]+", "");
        if (ClientUtils.isBlank(matchAlphanumericsAndDots)) {
            return;
        }

        LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("ECU frame [" + endpointId + "]: " + matchAlphanumericsAndDots);

        // Any of these three markers in a frame updates lmuResetTime to now; parsing then
        // continues as usual.
        if (matchAlphanumericsAndDots.contains("MSG:ERROR--Serial-Stream2-SendFailed")
                || matchAlphanumericsAndDots.contains("CalAmpCorp.VERSION:APP:LMU")
                || matchAlphanumericsAndDots.contains("GPS:0,0,H:0,S:0,T:0")) {
            lmuResetTime = System.currentTimeMillis();
        }

        final Matcher frameMatcher = framePattern2.matcher(matchAlphanumericsAndDots);
        if (frameMatcher.matches()) {

            try {
                // Worked example for RP:5840,OD:16093440,EH:200,SP:0: rpm 5840/10 = 584; odometer
                // 16093440/1000 = 16093.44, divided by 1.609344 gives 10000 miles; engine hours
                // 200/20 = 10; speed 0 cm/s. Group 3 (FL) is matched but not used.
                final long rpms = logInfo(frameMatcher.group(1)) / 10;
                final double miles = (double) logInfo(frameMatcher.group(2)) / 1000d / 1.609344d;
                final double engineHours = (double) logInfo(frameMatcher.group(4)) / 20d;
                final String vinNumber = frameMatcher.group(5);
                final Speed speed = new Speed(logInfo(frameMatcher.group(6)), Speed.Unit.CENTIMETERS_PER_SECOND);
                // Group 7 is null when the frame has no ESN suffix; that null goes to
                // updateFromEcu unchanged.
                final String esn = frameMatcher.group(7);
                EngineDataCache.getInstance().updateFromEcu(rpms, miles, engineHours, vinNumber, speed, esn);
                EngineDataCache.getInstance().reportConnectivity();
            } catch (NumberFormatException e) {
                LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Unreadable number in frame");
            }

        } else {
            // GPS:585336924,-971515171,H:59,S:73,T:1410982816\r"
            // or :LMU:GPS:585336924,-971515171,H:59,S:73,T:1410982816,1411853247,1\r"
            final Matcher gpsMatcher = gpsPattern.matcher(matchAlphanumericsAndDots);
            if (gpsMatcher.matches()) {
                final String latStr = gpsMatcher.group(1);
                final String lonStr = gpsMatcher.group(2);
                final String timeStr = gpsMatcher.group(5);
                try {
                    LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("LAT:" + latStr + " LON:" + lonStr + " (str)");
                    // Coordinates come as integers scaled by 10^7, e.g. 585336924 becomes
                    // 58.5336924 and -971515171 becomes -97.1515171.
                    final double lat = Double.parseDouble(latStr) / 10000000;
                    final double lon = Double.parseDouble(lonStr) / 10000000;
                    // Exactly 0 is rejected, so an all-zero fix is never cached. Latitude must lie
                    // strictly between -90 and 90 and longitude strictly between -180 and 180.
                    if (Math.abs(lat) > 0.0 && Math.abs(lat) < 90.0
                            && Math.abs(lon) > 0.0 && Math.abs(lon) < 180.0) {
                        // T holds exactly ten digits of epoch seconds; multiplying by 1000 gives
                        // milliseconds, e.g. 1410982816 becomes 1410982816000.
                        final Long time = Long.parseLong(timeStr) * 1000;
                        cacheLmuLocation(Double.valueOf(lat), Double.valueOf(lon), time);

                    } else {
                        LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("LMU Latitude / Longitude out of range: " + lat + "/" + lon);
                    }
                    // The message time and connectivity are updated even when the coordinates were
                    // out of range, because a GPS frame still shows the link is alive.
                    EngineDataCache.getInstance().lastEcmMessageTime.set(System.currentTimeMillis());
                    EngineDataCache.getInstance().reportConnectivity();
                } catch (Exception e) {
                    Log.w(TAG14, "Unparalleled coordinates: " + latStr + "/" + lonStr);
                }
            } else {
                // Catch lines like "ESN:1234567890\r" lurking around
                final Matcher esnMatcher = esnPattern.matcher(matchAlphanumericsAndDots);
                // Because the ESN pattern allows no comma before "ESN:", it only catches
                // standalone ESN lines; an ESN at the end of an RP frame is handled by the RP
                // branch first.
                if (esnMatcher.matches()) {
                    LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Cached: ESN: " + esnMatcher.group(1));
                    EngineDataCache.getInstance().setEsn(esnMatcher.group(1));
                } else {
                    // Catch lines like LMU:ENGINEON (or OFF)
                    final Matcher engineMatcher = engineEventPattern.matcher(matchAlphanumericsAndDots);
                    if (engineMatcher.matches()) {
                        LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Engine event: " + engineMatcher.group(1));
                        if ("ON".equalsIgnoreCase(engineMatcher.group(1))) {
                            // The calibrated flag blocks repeated ENGINEON frames from raising
                            // duplicate ignition-on events until an OFF clears it. ENGINEOFF has
                            // no such guard.
                            if (!EngineDataCache.getInstance().isCalibrated()) {
                                onEngineStarted((Long) null);
                            }
                        } else { // is OFF
                            logoutDriver((Long) null);
                        }
                    } else {
                        // Catch LMU:NOTMOVING, LMU:MOVING, LMU:STOP
                        final Matcher motionMatcher = motionEventPattern.matcher(matchAlphanumericsAndDots);
                        if (motionMatcher.matches()) {
                            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("ASC event: " + motionMatcher.group(1));
                            if ("NOTMOVING".equalsIgnoreCase(motionMatcher.group(1))) {
                                // NOTMOVING is only applied while driving
                                if (DriverSession2.getDutyType() == DutyType.DRIVING) {
                                    applyAscState("NOTMOVING"); // Vehicle is NOT Moving
                                }
                                EventBus.send("ON_RECEIVED_VEHICLE_MOTION", "MOTION", Boolean.valueOf(false));
                            } else if ("MOVING".equalsIgnoreCase(motionMatcher.group(1))) {
                                applyAscState("MOVING");  // Vehicle is Moving
                                EventBus.send("ON_RECEIVED_VEHICLE_MOTION", "MOTION", Boolean.valueOf(true));
                            } else if ("STOP".equalsIgnoreCase(motionMatcher.group(1))) {
                                applyAscState("STOP");  //  Vehicle stopped or NOT moving
                                EventBus.send("ON_RECEIVED_VEHICLE_MOTION", "MOTION", Boolean.valueOf(false));
                            }
                        } else {
                            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Input doesn't match ECU data patterns");
                        }
                    }
                }
            }
        }

        if (EngineDataCache.getInstance().isEcuAccessible()) {
            setEcuAccessible(true);
        }

        // Only endpoints 2 and 3 set rpConnected, and only once while the cable flag is set.
        // Nothing in this class resets it.
        if (cableConnected && !rpConnected
                && (endpointId == 2 || endpointId == 3)) {
            rpConnected = true;

        }

        EngineIoSelector.getInstance().updateProvider();

    }

    /**
     * Handles engine OFF: records the ignition OFF events.
     *
     * @param initElapsedMs initial time in millis of detected the engine or ASC stop
     */
    public void logoutDriver(Long initElapsedMs) {
        EngineDataCache.getInstance().setCalibrated(false);
        createIgnitionEvents(0, initElapsedMs);
        startListening();
        EventBus.send("com.brisazo.fieldwarrior.ASC_TRIGGER", "MESSAGE", "STOP");
        hasAnyConnection();
    }

    /**
     * Handles engine ON: records the ignition ON events.
     *
     * @param initElapsedMs initial time in millis of detected the engine or ASC stop
     */
    public void onEngineStarted(Long initElapsedMs) {
        // Sets calibration so further ENGINEON frames are ignored until logoutDriver clears it.
        EngineDataCache.getInstance().setCalibrated(true);
        createIgnitionEvents(1, initElapsedMs);
        currentVehicleSsid();
        EngineDataCache.getInstance().logPowerCycleReset();
    }

    /**
     * Creates and sends ignition events for the driver and the co-driver, if any.
     *
     * @param ignitionOnOff 1 for ignition ON, 0 for OFF
     * @param initElapsedMs initial time in millis of detected the engine or ASC stop
     */
    private void createIgnitionEvents(int ignitionOnOff, Long initElapsedMs) {
        // The legacy driver is passed without a null check; the held driver gets a second event
        // only when present.
        AbstractEventEngine.createIgnitionEventAndSend(ignitionOnOff, DriverSession2.getLegacyDriver(), initElapsedMs);
        if (DriverSession2.getHeldDriver() != null) {
            AbstractEventEngine.createIgnitionEventAndSend(ignitionOnOff, DriverSession2.getHeldDriver(), initElapsedMs);
        }
    }

    /**
     * Shows the forced duty status change dialog when the driver's current event is yard moves.
     */
    private void hasAnyConnection() {
        // Each lookup can return null, and any null ends the check without showing the dialog.
        final Driver driver = DriverSession2.getLegacyDriver();
        if (driver != null) {
            final HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(driver);
            if (engine != null) {
                final ELEventFinal elef = engine.getCurrentEvent();
                if (elef != null && elef.isYardMoves()) {
                    // The dialog is given the driver, rule set id -1 and ON_DUTY's human name as
                    // the proposed status.
                    EventBroadcaster.sendDialogShow(DialogType.DIALOG_FORCE_DUTY_STATUS_CHANGE_FRAGMENT, BundleBuilder.build("FORCE_SOURCE_ARG",
                            DialogForceDutyStatusChange.ForceSource.FORCE_CLEAN_YARD_MOVES,
                            "DRIVER_ARG",
                            driver,
                            "RULE_SET_ID_ARG",
                            -1,
                            "SELECTED_NEW_STATUS_ARG",
                            DutyType.ON_DUTY.getHumanName()));
                }
            }
        }
    }

    public void tryConnectionWithTcp() {
        // Called from onDestroy to remove every notification this service posted; it does nothing
        // before the manager exists.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    @Override
    protected int getNotificationId() {
        return 222;
    }

    /**
     * Disables the recovery thread and cancels its pending run, if any.
     */
    void keepAliveWifi() {
        // getAndSet(null) claims the pending future atomically, so only one caller cancels it.
        // cancel(false) lets a run already in progress finish. The flag is cleared even when
        // nothing was pending.
        ScheduledFuture recovery = recoveryFuture.getAndSet(null);
        if (recovery != null) {
            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Recovery thread explicitly disabled");
            recovery.cancel(false);
        } else {
            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Disabling the recovery thread");
        }
        recoveryThreadEnabled = false;
    }

    /**
     * Re-enables the recovery thread runs.
     */
    void stopKeepAlive() {
        LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Enabling the recovery thread");
        recoveryThreadEnabled = true;
    }

    @Override
    protected void onConnectivityChanged(int rssi, int ipAddress, int signalLevel) {
        // The positive-value guard keeps a zero ipAddress from being used as a divisor; otherwise
        // ratio keeps its last value.
        if (ipAddress > 0) {
            ratio = (float) rssi / ipAddress;
        }
        super.onConnectivityChanged(rssi, ipAddress, signalLevel);
    }

    /**
     * Schedules the hourly driver refresh.
     */
    private void wakeNetworkingThread() {
        // Shutting down the previous executor before replacing it stops a second call from leaving
        // two hourly schedules running.
        if (hourlyExecutor != null) {
            hourlyExecutor.shutdown();
        }
        hourlyExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first upload runs 60 minutes after scheduling, not at start-up.
        hourlyExecutor.scheduleAtFixedRate(() -> refreshSessionDrivers(), 60, 60, TimeUnit.MINUTES);
    }

    private static void refreshSessionDrivers() {
        // The getter is called twice, so a driver cleared between the check and the call would be
        // passed as null.
        if (DriverSession2.getLegacyDriver() != null) {
            FleetServerRequests.sendEcuLog(DriverSession2.getLegacyDriver());
        }
        if (DriverSession2.getHeldDriver() != null) {
            FleetServerRequests.sendEcuLog(DriverSession2.getHeldDriver());
        }
    }

    private void checkAobrdCompliance() {
        hourlyExecutor.shutdownNow();
    }

    /**
     * Schedules the idle check every 5 minutes.
     */
    private void refreshHosData() {
        if (idleExecutor != null) {
            idleExecutor.shutdown();
        }
        idleExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first check runs 300000 ms (five minutes) after onCreate, then every five minutes.
        idleExecutor.scheduleAtFixedRate(() -> checkIdle(), 300000L, 300000L, TimeUnit.MILLISECONDS);
    }

    private void checkIdle() {
        // Example: with the last ECU message at time t, a check at t+300001 ms requests data with
        // source "Idle", while a check at t+300000 does nothing.
        if (EngineDataCache.getInstance().lastEcuMessageTime.get() + 300000L < System.currentTimeMillis()) {
            log("Idle");
        }
    }

    private void stopIdleCheck() {
        idleExecutor.shutdownNow();
    }

    protected void log(final String feedSource) {
        LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Request of ECU data from: " + feedSource);

        // A recent connection attempt with a restart of listening takes priority over the provider
        // switch. The switch is only used when either call returns false, and
        // restartListeningIfIdle runs only when isRecentlyConnecting is true.
        if (isRecentlyConnecting() && restartListeningIfIdle()) {
            connectToCradlepoint(feedSource);
        } else {
            final int provider = EngineIoSelector.getInstance().getCurrentIoType();
            switch (provider) {
                case 2: {
                    sendTcpRequest(feedSource);
                    break;
                }
                case 6: {
                    EventBroadcaster.sendWirelessOperation(5, null);
                    break;
                }
                case 5: {
                    // Provider 5 is served only on Android KitKat or later; on older systems the
                    // request is dropped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        onLog(feedSource);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private void findFirmwareThread() {
        // Stopping the old scheduler first makes repeated calls keep exactly one 60-second check.
        stopConnectionCheck();
        connectionCheckExecutor = Executors.newSingleThreadScheduledExecutor();

        connectionCheckExecutor.scheduleAtFixedRate(() -> checkConnection(), 60L, 60L, TimeUnit.SECONDS);
        LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Scheduled checking ECU connection every 60s");
    }

    private void checkConnection() {
        try {
            final Driver driver = DriverSession2.getLegacyDriver();
            // Only a logged-in legacy driver triggers the check. Any exception is logged so the
            // scheduled task is not cancelled by a thrown exception.
            if ((driver != null) && DriverSessionHolder.INSTANCE.isLogged(driver.getId())) {
                // Because of short-circuit evaluation, startFirmwareUpgrade, and its provider log
                // line, runs only when playAscSound returns false.
                if (playAscSound() || startFirmwareUpgrade()) {
                    isStaleEldLocation();
                }
            }
        } catch (Exception e) {
            LogSupport.getLogger(LogSupport.Instance.ECU_FEED)
                    .log("Exception catch in scheduled checking ECU connection", e);
        }
    }

    private boolean startFirmwareUpgrade() {
        final int provider = EngineIoSelector.getInstance().getCurrentIoType();
        // Providers 0 and 3 count as needing a reconnect; the log line reports the provider and
        // the fixed 60-second period.
        final boolean connectionFound = (provider == 0
                || provider == 3);
        LogSupport.getLogger(LogSupport.Instance.ECU_FEED)
                .log("EngineIO provider is: " + provider + " (" + 60L + "s)"
                        + (connectionFound ? ", will reconnect" : ""));
        return connectionFound;
    }

    private void stopConnectionCheck() {
        // Setting the field to null makes this safe to call twice, as onCreate (through
        // findFirmwareThread) and onDestroy both do.
        if (connectionCheckExecutor != null) {
            LogSupport.getLogger(LogSupport.Instance.ECU_FEED).log("Stopped scheduled checking ECU connection");
            connectionCheckExecutor.shutdown();
            connectionCheckExecutor = null;
        }
    }
}
