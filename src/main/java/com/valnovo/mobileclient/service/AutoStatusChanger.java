/*
 * Decides automatic duty-status changes from vehicle movement, on top of the GPS location service,
 * and sends periodic GPS pings. Each fix passes through onLocationUpdated, which sends a ping when
 * the angle, distance or time limits are met, updates a GPS-based stationary flag and, when the
 * ECU is not accessible, adds the fix to a newest-first buffer that onStreamOpened reads through a
 * SpeedWindow. String commands given to applyAscState drive the ECU path and a stationary timer.
 * Both paths funnel through gate checks into triggerMovingChange, which starts a
 * ChangeDutyStatusTask, or triggerStationaryChange, which starts an ON_DUTY countdown. The
 * countdown flags and the location buffer are shared between these paths and are reset by
 * startBroadcastThread and onDutyTypeChanged.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;
import android.location.Location;
import android.util.Log;

import com.brisazo.config.CoreAccessor;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.DateUtils;
import com.brisazo.util.EventBus;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.activity.LoginActivity;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.model.GpsPingType;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.DistanceTracker;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.TrackingProfile;
import com.valnovo.mobileclient.task.ChangeDutyStatusTask;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.SpeedWindow;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Abstract so that a subclass supplies onStationaryChanged; the movement decisions made here are
 * reported to it.
 */
@SuppressLint("Registered")
public abstract class AutoStatusChanger extends GpsLocationService {

	private static final String TAG = AutoStatusChanger.class.getName();
    /**
     * Newest-first fixes that are wrapped in a SpeedWindow for the GPS decision. Every read and
     * write of it in this class happens while holding its own monitor.
     */
    private final LinkedList<Location> locationBuffer = new LinkedList<>();
    /**
     * Location of the last ping of any type (angle, distance or time); the next fix's bearing and
     * distance are measured from it.
     */
    private Location lastPingLocation;
    /**
     * Time of the last ping of any type. While stationary, it sets when the next ping is allowed.
     */
    private long lastPingMillis;
    /**
     * Time of the last time-type ping only. Angle and distance pings leave it unchanged, so time
     * pings keep their own cadence.
     */
    private long lastTimePingMillis;
    /**
     * Single-thread executor created when stationary timing starts. It is shut down and set to
     * null by isStaleEldLocation.
     */
    private ScheduledExecutorService stationaryScheduler;
    /**
     * Start of the current stationary period on the ECU path. A value of 0 means no stationary
     * period is being timed.
     */
    private long stationarySinceMillis;
    /**
     * True after a moving command has been handled, which makes the next STOP restart the
     * stationary timer instead of evaluating it.
     */
    private boolean stationaryAscSent;
    /**
     * Time of the last automatic move to driving, used by the optional five-minute buffer in
     * triggerMovingChange.
     */
    private long lastTriggerMillis;
    /**
     * GPS-derived stationary flag maintained by updateStationaryState. isFixAcceptable reads it to
     * throttle pings.
     */
    private boolean stationary;
    /**
     * Null until the first fix arrives. After that it marks when the current stationary or moving
     * window began.
     */
    private Long stationaryWindowStartMillis = null;
    /**
     * Capped buffer of recent tracked fixes that updateStationaryState measures distance over.
     */
    private LinkedList<Location> recentLocations = new LinkedList<>();


    /**
     * The order matters. isFixAcceptable runs first, so its ping throttling sees the stationary
     * flag from the previous fix, and it also appends the fix to recentLocations before
     * updateStationaryState reads them.
     */
    @Override
	public void onLocationUpdated(Location location) {
        super.onLocationUpdated(location);

        isFixAcceptable(location);

        updateStationaryState();

        // The GPS speed path is used only when the ECU cannot be read; otherwise movement arrives
        // as applyAscState commands.
        if (!ecuAccessible) {
            synchronized (locationBuffer) {
                // addFirst keeps the newest fix at the head. The SpeedWindow is built under the
                // same lock so the buffer cannot be cleared while it is being read.
                locationBuffer.addFirst(location);
                onStreamOpened(new SpeedWindow(locationBuffer));
            }
        }
    }

    /**
     * Handles a movement command. Any command other than the ones listed is ignored.
     */
    protected void applyAscState(String command) {
		switch (command) {
			case "MOVING":
				stationarySinceMillis = 0L;
                // Stops any pending stationary check, because movement ends the stationary period.
                isStaleEldLocation();
                stationaryAscSent = true;
				triggerAsc(false, "SPEED_OVER_MAX_YM_MPH".equals(command));
                break;

            case "NOTMOVING":
                // Stops the stationary timer and allows the next STOP to start a new one, then
                // requests a stationary change.
                isStaleEldLocation();
                stationaryAscSent = false;
                triggerAsc(true, false);
				break;

            // Speed reports behave like MOVING. Only SPEED_OVER_MAX_YM_MPH passes true as the
            // yard-move speed flag, which lets triggerMovingChange leave yard moves.
            case "SPEED_OVER_MAX_YM_MPH":
            case "SPEED_OVER_5MPH":
                stationarySinceMillis = 0L;
                isStaleEldLocation();
                stationaryAscSent = true;
                triggerAsc(false, "SPEED_OVER_MAX_YM_MPH".equals(command));
                break;

            case "STOP":
                stopBroadcastThread();
                break;

            // Resets stationary timing without triggering any change. onDutyTypeChanged uses it
            // after a manual exit from driving.
            case "CLEAR":
                stationarySinceMillis = 0L;
                isStaleEldLocation();
                stationaryAscSent = false;
                break;
        }
	}

    /**
     * Runs the stationary timer for a STOP command. The first STOP records the start time and
     * schedules an ECU data request. A later STOP triggers the stationary change once the driver's
     * interval has passed. For example, with an interval of 300000 ms and a start at time T, a
     * STOP at T+310000 triggers, while a STOP at T+200000 does nothing and schedules nothing.
     */
    private void stopBroadcastThread() {
        Driver driver = (Driver) CoreAccessor.getStartTerminal();
        if (driver == null) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, Driver is null");
            return;
        }
        // When the ECU is readable but has no vehicle miles, the STOP is discarded and timing
        // resets, so no stationary period is counted.
        if (ecuAccessible && !EngineDataCache.getInstance().hasVehicleMiles()) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop (S), Odometer 0");
            stationarySinceMillis = 0L;
            isStaleEldLocation();
        } else if (driver.isNoElog()) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, Driver not granted the E-log access");
            stationarySinceMillis = 0L;
            isStaleEldLocation();
        }
        else if (LoginActivity.isActivityResumed()) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop (S), Login Activity");
            stationarySinceMillis = 0L;
            isStaleEldLocation();
        } else if (!stationaryAscSent && stationarySinceMillis != 0) {
            if ((System.currentTimeMillis() - stationarySinceMillis) > driver.getAutoStatusChangeInterval()) { //5min+
                LogSupport.getLogger(LogSupport.Instance.ASC).log("5min+ stationary (" + DurationFormat.formatDuration(System.currentTimeMillis() - stationarySinceMillis) + ")");
                // Stationary long enough: stop the movement checker and trigger the stationary change.
                isStaleEldLocation();
                triggerAsc(true, false);
            }
        } else {
            isStaleEldLocation();
            stationarySinceMillis = System.currentTimeMillis();
            stationaryAscSent = false;
            long interval = driver.getAutoStatusChangeInterval();
            // An interval of 0 or less records the start time but schedules no check.
            if (interval > 0) {
                stationaryScheduler = Executors.newSingleThreadScheduledExecutor();
                // With an initial delay of 0, checkMovement runs at once. It shuts this executor
                // down, which stops later periodic runs.
                stationaryScheduler.scheduleAtFixedRate(this::checkMovement, 0, interval, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Runs on the scheduler thread. It asks for fresh ECU data so that a later command can confirm
     * movement or stillness.
     */
    private void checkMovement() {
        isStaleEldLocation();
        EventBroadcaster.requestEcuData("CHECKING MOVEMENT");
    }

    /**
     * Despite its name, only stops the stationary scheduler. It is safe to call repeatedly because
     * it checks for null first.
     */
    private void isStaleEldLocation() {
        if (stationaryScheduler != null) {
            stationaryScheduler.shutdown();
            stationaryScheduler = null;
        }
    }

	/**
	 * Shared gate for ECU-driven changes. The checks apply in order, and the first failing one
	 * only logs. The subclass is notified first in every case, with true for movement and false
	 * for stillness, the same convention onStreamOpened uses.
	 */
	protected void triggerAsc(boolean stationary, boolean speedOverYmMih) {
        onStationaryChanged(!stationary);
        Driver driver = (Driver) CoreAccessor.getStartTerminal();
        if (driver == null) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, Driver is null");
        } else if (driver.isNoElog()) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, Driver not granted the E-log access");
        } else if (driver.getRuleSet() != null && !driver.getRuleSet().isAscActive()) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, Using an ASC-suppressing ruleset");
        } else if (DriverSession2.hasNoCar()) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, No-Vehicle");
        } else if (ClientUtils.isZero(driver.getAutoStatusChangeInterval())) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, Disabled for driver");
        } else {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("Init ASC (ECU) to " + (stationary ? "STATIONARY" : "MOVING"));
            if (stationary) {
                triggerStationaryChange(driver);
            } else {
                triggerMovingChange(speedOverYmMih);
            }
        }
	}

    /**
     * Makes the GPS decision from the speed window. Stillness is acted on only while DRIVING.
     * Movement is acted on only while ON_DUTY and not in outside-vehicle mode. Any other duty type
     * only logs. Exceptions are logged and swallowed, so a bad fix never escapes to
     * onLocationUpdated.
     */
    private void onStreamOpened(SpeedWindow speedWindow) {
        // The subclass is notified before any driver checks, so it still hears about motion when
        // no driver is present or ASC is disabled.
        if (speedWindow.isShortWindowFast()) {
            onStationaryChanged(true);
        } else if (speedWindow.hasSufficientLongWindow() && speedWindow.isLongWindowUnderLimit()) {
            onStationaryChanged(false);
        }

        Driver driver = (Driver) CoreAccessor.getStartTerminal();
        if (driver != null) {
            if (!driver.isElogAllowed()) {
                LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, Driver not granted the E-log access");
                return;
            }
            try {
                DutyType currentDutyType = driver.getCurrentDutyType();
                LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC from GPS entered with " + currentDutyType);
                // A disabled interval is checked before a null duty type, so the log shows the
                // disabled reason in that case.
                if (ClientUtils.isZero(driver.getAutoStatusChangeInterval())) {
                    LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, ASC disabled for driver");
                    return;
                } else if (currentDutyType == null) {
                    LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, Driver duty type is null");
                } else if (currentDutyType == DutyType.DRIVING) {
                    // Movement while the countdown to ON_DUTY is showing cancels the countdown
                    // instead of changing status.
                    if (countdownShowing && speedWindow.isShortWindowFast()) {
                        LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, Trying to change to driving while the dialog is displayed - dismissing");
                        EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
                    } else if (speedWindow.hasDriver()) {
                        // Stillness needs a long window that is both full enough and under the
                        // speed limit. A short sample is logged and ignored.
                        if (speedWindow.hasSufficientLongWindow()) {
                            if (speedWindow.isLongWindowUnderLimit()) {
                                LogSupport.getLogger(LogSupport.Instance.ASC).log("Init ASC (GPS) to STATIONARY " + speedWindow.describeLongWindow());
                                triggerStationaryChange(driver);
                            } else {
                                LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, is moving " + speedWindow.describeSpeedStatus());
                            }
                        } else {
                            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, Not enough data " + speedWindow.describeLongWindow());
                        }
                    } else {
                        LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, driver not ok");
                    }
                } else if (!speedWindow.isShortWindowFast()) {
                    LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, is not moving " + speedWindow.describeShortWindow());
                } else if (currentDutyType == DutyType.ON_DUTY) {
                    if (!isOutsideVehicle(driver)) {
                        LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC moving detected " + speedWindow.describeShortWindow());
                        triggerMovingChange(speedWindow.isShortWindowOverYmSpeed());
                    } else {
                        LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, moving detected " + speedWindow.describeShortWindow() + " but from Away from vehicle");
                    }
                } else {
                    LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, moving detected " + speedWindow.describeShortWindow() + " but from " + currentDutyType);
                }
            } catch (Exception e) {
                LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC drop, Exception during ASC", e);
            }
        } else {
            if (speedWindow.isShortWindowFast()) {
                EventBus.post("ON_RECEIVED_VEHICLE_MOTION", "MOTION", true);
            } else if (speedWindow.hasSufficientLongWindow() && speedWindow.isLongWindowUnderLimit()) {
                EventBus.post("ON_RECEIVED_VEHICLE_MOTION", "MOTION", false);
            }
        }
    }

    /**
     * Returns false when there is no engine or no last log, so movement is then treated as coming
     * from inside the vehicle.
     */
    private boolean isOutsideVehicle(Driver driver) {
        HosLogEngine<ELEventFinal, Driver> engineELEvents = DriverSession2.getEngineEvents(driver);
        if (engineELEvents != null) {
            ELEventFinal lastLog = engineELEvents.getLastLog();
            if (lastLog != null) {
                return lastLog.isOutsideVehicleMode();
            }
        }
        return false;
    }

    /**
     * Resets the GPS buffer and countdown flags. It then blocks the calling thread for one second
     * before hiding any ASC countdown dialog.
     */
    protected void startBroadcastThread() {
        synchronized (locationBuffer) {
            locationBuffer.clear();
        }
        countdownShowing = false;
        countdownDismissed = false;
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Make sure that asc counter dialog is taken care of
        EventBroadcaster.sendDialogHide(DialogType.DIALOG_ASC_COUNTDOWN);
    }

    /**
     * Set by startCountdown while the countdown toward ON_DUTY is running, and cleared after an
     * automatic move to driving or by startBroadcastThread.
     */
    private boolean countdownShowing = false;
    private boolean countdownDismissed = false;

    /**
     * Synchronized on this, together with triggerMovingChange, so the countdown flags are never
     * changed by both at once. The only change it starts is a countdown from DRIVING to ON_DUTY;
     * every other case returns or logs.
     */
    protected synchronized void triggerStationaryChange(Driver driver) {
        if (FeatureFlags.isAscSuppressed()) {
            return;
        }
        if (driver == null) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(S) drop, There is no driver");
            return;
        }
        DutyType dutyType = driver.getCurrentDutyType();
        if (dutyType == null) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(S) drop, There is no duty type");
            return;
        }
        if (!driver.isElogAllowed()) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(S) drop, Current driver isn't ELD user");
            return;
        }
        ExitController exitController = DriverSession2.getExitController(driver.getId());
        if (exitController != null && exitController.isProceeding()) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(S) drop, We are under logout now");
        } else if (countdownShowing){
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(S) drop, dialog currently visible");
        } else if (countdownDismissed) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(S) drop, Trying to change to stationary while the dialog is displayed - dismissing");
            EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
        } else if (!DutyType.ON_DUTY.isPresent()) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(S) drop, ON_DUTY unavailable");
        } else if (dutyType != DutyType.DRIVING) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(S) drop, in desired state");
        } else {
            startCountdown();
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC triggered for change from " + dutyType + " to On Duty");
        }
    }

    @SuppressLint("StringFormatInvalid")
    protected synchronized void triggerMovingChange(boolean speedOverYmMph) {
        if (FeatureFlags.isAscSuppressed()) {
            return;
        }
        // The optional buffer is 300000 ms. For example, if the last trigger was at 1,000,000 ms
        // and now is 1,200,000 ms, then 1,000,000 > 900,000, so the change is dropped.
        if (AppPreferences.getInstance().isFiveMinAscBuffer() && lastTriggerMillis > System.currentTimeMillis() - 300000) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, last one was less than 5 min ago");
            return;
        }

        Driver driver = (Driver) CoreAccessor.getStartTerminal();
        if (driver == null) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, There is no driver");
            return;
        }
        if (!driver.isElogAllowed()) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, Current driver isn't ELD user");
            return;
        }
        ExitController exitController = DriverSession2.getExitController(driver.getId());
        if (exitController != null && exitController.isProceeding()) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, We are under logout now");
            return;
        }
        LoginController loginController = DriverSession2.getLoginController(driver.getId());
        if (loginController != null && loginController.isProceeding()) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, We are under login now");
            return;
        }
        // Movement during the stationary countdown cancels it rather than switching to driving.
        if (countdownShowing) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, Trying to change to driving while the dialog is displayed - dismissing");
            EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
        } else if (countdownDismissed) {
            LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, dialog currently visible");
        } else {
            HosLogEngine<ELEventFinal, Driver> pre = DriverSession2.getPresentedEngineEvents();
            ELEventFinal lastLog = pre != null ? pre.getLastLog() : null;
            DutyType dutyTypeTo = DutyType.DRIVING;
            DutyType dutyTypeFrom = DriverSession2.getDutyType();
            if (driver.haveCar() && !driver.getCar().isCommercial()) {
                LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M), vehicle is not commercial, so we switch to ON_DUTY instead");
                dutyTypeTo = DutyType.ON_DUTY;
            }
            // subtype is used only in the log line. It collects the last log's subtype IDs when
            // they are non-zero.
            String subtype = "";
            String message = getString(R.string.movement_detected, dutyTypeTo.getHumanName());
            if (lastLog != null) {
                if (lastLog.getSubtypeId() != 0) {
                    subtype = " (subtype " + lastLog.getSubtypeId() + ")";
                }
                if (lastLog.getSubtypeIdELD() != 0) {
                    subtype += " (subtypeELD " + lastLog.getSubtypeIdELD() + ")";
                }
                if (lastLog.getDutyType() == null) {
                    LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, Last log duty type is null");
                    return;
                }
                // Personal use always blocks outside Canadian rules. Under Canadian rules it
                // blocks until 75 miles have been driven. For example, 40.5 miles logs
                // "(40.5/75.0)" and drops, while 80 miles is allowed.
                if (lastLog.getDutyType() == DutyType.OFF_DUTY && lastLog.isCMVPersonalUse()) {
                    if (!driver.getRuleSet().isCanadian()) {
                        LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, is CMV Personal Use");
                        return;
                    }

                    double cmvPersonalUseFactMiles = reloadProximityAlerts();
                    String cmvFact = "(" + new DecimalFormat("0.##").format(cmvPersonalUseFactMiles) + "/" + 75.0 + ")";

                    if (cmvPersonalUseFactMiles < 75.0) {
                        LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, is CMV Personal Use " + cmvFact);
                        return;
                    } else {
                        LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) allowed CMV Personal Use " + cmvFact);
                    }
                }
                // Yard moves block unless a positive maximum speed is set and the caller reported
                // exceeding it. In that case the toast names the limit instead of the movement
                // message.
                if (lastLog.getDutyType() == DutyType.ON_DUTY && lastLog.isYardMoves()) {
                    if (driver.getMaxYMSpeedInMph() <= 0) {
                        LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, is Yard moves");
                        return;
                    }
                    if (!speedOverYmMph) {
                        LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, is Yard moves under " + driver.getMaxYMSpeedInMph() + " MPH");
                        return;
                    }
                    message = getString(R.string.maximum_yard_moves_speed, driver.getMaxYMSpeedInMph());
                }
                if (lastLog.getDutyType() == DutyType.OFF_DUTY && lastLog.isSeatPassenger()) {
                    LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, is seat passenger");
                    return;
                }
                // Compared against the possibly non-commercial target, so an ON_DUTY last log
                // blocks the change in that case.
                if (lastLog.getDutyType() == dutyTypeTo) {
                    LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, in desired state");
                    return;
                }
            } else if (pre == null || !pre.isInitialized()) {
                LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, ELEngine is not initialized yet");
                return;
            } else if (dutyTypeFrom == null) {
                LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, Current driver duty type is null");
                return;
            } else if (dutyTypeFrom == dutyTypeTo) {
                LogSupport.getLogger(LogSupport.Instance.ASC).log("ASC(M) drop, in desired state as Driver");
                return;
            } else {
                subtype = " (lastLog empty)";
            }


            // Recorded before the task starts, so the five-minute buffer counts from this attempt
            // whatever the task's outcome.
            lastTriggerMillis = System.currentTimeMillis();

            new ChangeDutyStatusTask()
                    .setOrigin(1)
                    .setManualChange(false)
                    .setDutyType(dutyTypeTo)
                    .setDriver(driver)
                    .start();
            playAscSound();
            LogSupport.getLogger(LogSupport.Instance.ASC).log("Duty status changed automatically from " + dutyTypeFrom + subtype + " to " + dutyTypeTo.name());
            // Clears countdownShowing so that later stationary checks are not blocked.
            countdownShowing = false;
            ToastHelper.showToastForContext(this, message);
        }
    }

    /**
     * Returns the miles driven since a starting reading, never negative, or 0 when there is no
     * driver or no starting mileage. The starting reading is the last final event's total miles
     * when that event is later than the driver calendar time. Otherwise it is the calculated
     * mileage at the driver calendar time. For example, a current 1200.4 and a start of 1150 give
     * 50.4.
     */
    private double reloadProximityAlerts() {
        Driver driver = (Driver) CoreAccessor.getStartTerminal();

        if (driver == null) {
            return 0f;
        } else {
            HosLogEngine<ELEventFinal, Driver> eventEngine = DriverSession2.getEngineEvents(driver);
            ELEventFinal lastFinalELEvent = (ELEventFinal) eventEngine.getLastFinalEvent();

            long before = DateUtils.getDriverCalendar(driver).getTimeInMillis();
            long after = lastFinalELEvent.getTimestamp();

            Double startingMiles;
            double currentMiles = EngineDataCache.getInstance().getSnapshot().getVehicleMiles();

            if (before < after) {
                startingMiles = lastFinalELEvent.getTotalVehicleMiles();
            } else {
                startingMiles = eventEngine.getCalcResult().getMileageAt(before, driver.getCarName());
            }

            if (startingMiles == null) {
                return 0f;
            }

            return Math.max(0.0, (currentMiles - startingMiles));
        }
    }

    private void playAscSound() {
        if (AppPreferences.getInstance().isAscSoundEnabled()) {
            EventBus.post("PLAY_ALERT", "SOUND_TYPE", R.raw.asc_triggered_from_on_duty_to_driving);
        }
    }

    /**
     * Flags are set before the service starts, so a concurrent stationary trigger sees the dialog
     * as visible.
     */
    private void startCountdown() {
        countdownShowing = true;
        countdownDismissed = false;
        AscCountdownService_.builder(this)
                .startCountdown(DutyType.ON_DUTY, false)
                .start();
    }

    /**
     * A manual change that leaves driving discards the GPS buffer and stationary timing. An
     * automatic change into DRIVING only clears the buffer, so the next stillness decision uses
     * only fixes taken after the change.
     */
    protected void onDutyTypeChanged(boolean manualChange, DutyType previous, DutyType newType) {
        if (manualChange) {
            if (DutyType.isDrivingExit(previous, newType)) {
                synchronized (locationBuffer) {
                    LogSupport.getLogger(LogSupport.Instance.ASC).log("Duty type changed manually between " + previous + " and " + newType + ", clearing buffers");
                    locationBuffer.clear();
                    // Runs while holding the buffer lock, so no SpeedWindow can be built between
                    // the clear and the reset.
                    applyAscState("CLEAR");
                }
            }
        } else {
            if (newType == DutyType.DRIVING) {
                synchronized (locationBuffer) {
                    Log.v(TAG, "Clearing the ASC buffers after the change to DRIVING");
                    locationBuffer.clear();
                }
            }
        }
	}

    /**
     * Absolute bearing difference in the range 0 to 360, with no wrap-around. Either fix being
     * null gives 0, which does not trigger an angle ping.
     */
    private double bearingDelta(Location a, Location b) {
        return (a == null || b == null) ? 0 : Math.abs(a.getBearing() - b.getBearing());
    }

    /**
     * Sends at most one GPS ping per fix, choosing angle, then distance, then time. It runs only
     * for drivers with tracking allowed, and that check also decides whether the fix reaches
     * recentLocations and DistanceTracker. Any exception is logged and the fix is kept.
     */
    private void isFixAcceptable(Location location) {
        Driver driver = (Driver) CoreAccessor.getStartTerminal();
        if (driver == null || !driver.isTrackingAllowed()) {
            return;
        }
        checkCrossingBorder(location);
        DistanceTracker.getInstance().addLocation(location);

        try {
            long lastAnglePingDuration = (System.currentTimeMillis() - lastPingMillis) / 1000;
            double angleDiff = bearingDelta(lastPingLocation, location);
            double distance = DistanceTracker.distanceBetween(lastPingLocation, location);
            // Whole seconds since the last time ping. A value of 0 means less than a second has
            // passed, and the fix is then discarded before any ping.
            long lastTimeDiff = (System.currentTimeMillis() - lastTimePingMillis) / 1000;

            // Check distance and time since last ping if two GPS fixes too close to each other
            if (lastTimeDiff <= 0) {
                Log.w(TAG, "GPS readouts too close to each other, discarding...");
                return;
            }

            TrackingProfile trackingProfile = TrackingProfile.getInstance();

            // While stationary, skip pings until the sleep report interval has passed.
            if (stationary && lastAnglePingDuration < trackingProfile.getSleepTimeReport()) {
                return;
            }

            // See if we'd hit the angle limit before dist limit
            if (angleDiff >= trackingProfile.getAngle() && angleDiff <= (360 - trackingProfile.getAngle())) {
                Log.v(TAG, "insertGpsLog: from angle, because " + angleDiff);
                FleetServerRequests.sendGpsPing(location, GpsPingType.ANGLE);
                lastPingLocation = location;
                lastPingMillis = System.currentTimeMillis();
            } else if (distance >= trackingProfile.getDistance()) {
                Log.v(TAG, "insertGpsLog: from distance, because " + distance);
                FleetServerRequests.sendGpsPing(location, GpsPingType.DISTANCE);
                lastPingLocation = location;
                lastPingMillis = System.currentTimeMillis();
            } else if (lastTimeDiff >= trackingProfile.getTime()) {
                Log.v(TAG, "insertGpsLog: from time, because " + lastTimeDiff);
                FleetServerRequests.sendGpsPing(location, GpsPingType.TIME);
                lastTimePingMillis = System.currentTimeMillis();
                lastPingMillis = System.currentTimeMillis();
                lastPingLocation = location;
            }
        } catch (Exception e) {
            Log.e(TAG, "GPS data error", e);
        }
    }

    /**
     * Despite its name, only buffers the fix. Trimming happens before adding, so the list holds at
     * most 501 entries; for example, 501 trims to 500 and then grows back to 501.
     */
    private void checkCrossingBorder(Location location) {
        // remove too many locations in FIFO order
        while (recentLocations.size() > 500) {
            recentLocations.removeFirst();
        }
        recentLocations.add(location);
    }

    /**
     * Switches the stationary flag with hysteresis. Moving becomes stationary only after sleepTime
     * seconds in the current window with the scaled distance over the last sleepTime seconds below
     * the wake distance. Stationary becomes moving once the scaled distance over the transition
     * filter exceeds the wake distance. Each switch restarts the window and empties
     * recentLocations.
     */
    private void updateStationaryState() {
        final TrackingProfile profile = TrackingProfile.getInstance();

        if (stationaryWindowStartMillis == null) {
            stationaryWindowStartMillis = System.currentTimeMillis();
        }

        List<Location> locationsFromSleepTime = new ItemFilter<Location>() {
            @Override
            public boolean shouldRetain(Location object) {
                // sleepTime is in seconds. For example, a value of 120 keeps fixes stamped within
                // the last 120000 ms.
                long oldestTimestampToKeep = System.currentTimeMillis() - profile.getSleepTime() * 1000L;
                if (object == null) {
                    return false;
                }
                return object.getTime() >= oldestTimestampToKeep;
            }
        }.getFiltered(recentLocations);

        List<Location> locationsFromTransitionTime = new ItemFilter<Location>() {
            @Override
            public boolean shouldRetain(Location object) {
                long oldestTimestampToKeep = System.currentTimeMillis() - stationaryWindowStartMillis;
                return object.getTime() >= oldestTimestampToKeep;
            }
        }.getFiltered(recentLocations);

        double pureDistanceMeters = DistanceTracker.totalDistance(locationsFromSleepTime);
        double pureDistanceForTransitionMeters = DistanceTracker.totalDistance(locationsFromTransitionTime);

        if (!stationary) {
            if ((System.currentTimeMillis() - stationaryWindowStartMillis) > profile.getSleepTime() * 1000L) {
                // Distances are multiplied by 0.3048 before being compared with the wake distance,
                // in both directions.
                if ((pureDistanceMeters * 0.3048) < profile.getWakeDistance()) {
                    stationary = true;
                    stationaryWindowStartMillis = System.currentTimeMillis();
                    recentLocations.clear();
                }
            }
        } else {
            if ((pureDistanceForTransitionMeters * 0.3048) > profile.getWakeDistance()) {
                stationary = false;
                stationaryWindowStartMillis = System.currentTimeMillis();
                recentLocations.clear();
            }
        }
    }

    /**
     * Called with true when movement is detected and false when stillness is detected, from both
     * the GPS and ECU paths.
     */
    protected abstract void onStationaryChanged(boolean isStationary);
}
