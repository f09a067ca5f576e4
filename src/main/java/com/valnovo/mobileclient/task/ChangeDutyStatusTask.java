/*
 * Records a driver's duty-status change as one background job. Callers configure the task through
 * chained setters or fromEvent, then call start, which runs runChange on the shared thread pool.
 * onPreExecute posts a waiting event first, and onPostExecute passes the result to finishStage on
 * the main thread. runChange builds the new duty event, may move it to the ruleset's next version,
 * feeds it to the driver's event engine and certification log, updates the driver, fills in
 * location, ECU data and checksum, saves the event and sends it. For a logout, the exit
 * controller's duty-status stage is then marked complete.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.logs.AbstractEventIndication;
import com.valnovo.mobileclient.logs.DiagnosticEngine;
import com.valnovo.mobileclient.logs.DriverEventReplacer;
import com.valnovo.mobileclient.logs.EventLogUploader;
import com.valnovo.mobileclient.logs.IgnitionAssumptionManager;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.DriverLimitsWatcher;
import com.valnovo.mobileclient.utils.EventBroadcaster;

public class ChangeDutyStatusTask extends AsyncTask {
    private static final String TAG = "com.valnovo.mobileclient.task.a";

    /**
     * Required: runChange shows a toast and returns null when this or its server-side id is null.
     */
    private Driver driver;
    private String city = "";
    private String state = "";
    /**
     * Empty by default; resolveDutyType may append the keeping-status text when no duty type was
     * set.
     */
    private String annotation = "";
    private int subtypeId = 0;
    private int subtypeIdEld = 0;
    private int ruleSetId = -1;
    private DutyType dutyType;
    /**
     * True only after setRuleSetId; it blocks the automatic next-version ruleset switch and makes
     * runChange post RULESET_CHANGE at the end.
     */
    private boolean ruleSetChangePending = false;
    private boolean logout = false;
    private boolean manualChange = false;

    /**
     * Last log of the driver's event engine, read before the new event is added; stays null when
     * there is no engine or no log.
     */
    private ELEventFinal currentEvent;
    /**
     * May be set in advance; otherwise it is taken from currentEvent, and it is null when neither
     * is available.
     */
    private DutyType previousDutyType;

    private int origin = 2;

    private boolean oilfieldException = false;
    private boolean exceed16hrUsed = false;
    private boolean adverseConditions = false;
    private boolean outsideVehicleMode = false;
    private boolean seatPassenger = false;
    private boolean deferringOffduty = false;
    private boolean automaticChange = false;
    /**
     * Passed unchanged to createDutyEvent; it stays 0 unless setEventTime is called, and fromEvent
     * does not copy it.
     */
    private long eventTime;


    @Override
    protected Object doInBackground(Object[] args) {
        return runChange((Void[]) args);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishStage((ELEventFinal) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Posted on the main thread before the background work starts.
        EventBus.post("ON_GET_HOS_ALL_LIMITS_WAITING");
    }

    protected ELEventFinal runChange(Void... voids) {
        Log.i(TAG, "Async background");
        // Renames the pool thread to the class name so that log lines show which task is running.
        Thread.currentThread().setName(this.getClass().getSimpleName());

        if (driver == null) {
            Log.e(TAG, "changing duty type with null driver");
            EventBroadcaster.showToastResource(R.string.incorrect_driver);
            return null;
        } else if (driver.getServerSideId() == null) {
            Log.e(TAG, "changing duty type with null driverServerId");
            EventBroadcaster.showToastResource(R.string.incorrect_driver);
            return null;
        }

        loadCurrentEvent();
        previousDutyType = resolvePreviousDutyType();

        // ELD subtype of the event being replaced, kept for the comparison near the end; 0 when
        // there is no prior event.
        int prevEldDutyType = 0;
        if (currentEvent != null)
            prevEldDutyType = currentEvent.getSubtypeIdELD();

        EventBus.post("CHANGE_DUTY_STATUS_REQUESTED", "CHANGE_TYPE_MANUAL", manualChange, "LAST_DUTY_TYPE", previousDutyType, "CURRENT_DUTY_TYPE", dutyType);


        // Arguments are evaluated left to right, so resolveDutyType runs first, and any
        // annotation, subtypeId or subtypeIdEld it changes is already used in this same call;
        // moving the call after those arguments would pass the old values.
        ELEventFinal eventFinal = ELEventFinal.createDutyEvent(resolveDutyType(), eventTime, annotation, adverseConditions, outsideVehicleMode, exceed16hrUsed, seatPassenger, deferringOffduty, oilfieldException, automaticChange, driver, subtypeId, subtypeIdEld, origin, ruleSetId);

        {
            // Automatic ruleset upgrade, applied only when no ruleset was set explicitly, the
            // ruleset links to a next version (id >= 0) and its change time is in the past.
            // Example: with linkToNextVersion 7 and an earlier change time, the event, the saved
            // driver and the server request all switch to ruleset 7.
            RuleSet rset = eventFinal.getRuleset();
            if (rset != null) {
                if (!ruleSetChangePending) {
                    if (rset.linkToNextVersion >= 0) {
                        if (rset.timeOfChangeToNextVersion < System.currentTimeMillis()) {
                            eventFinal.setRuleSetId(rset.linkToNextVersion);
                            driver.setAobrdrulesetId(rset.linkToNextVersion);
                            driver.save();
                            FleetServerRequests.changeRuleset(driver, rset.linkToNextVersion);
                        }
                    }
                }
            }
        }

        notifyDutyType(eventFinal.getDutyTypeHumanReadableName());

        {
            DriverEventReplacer.DriverEventEngine engine;
            engine = (DriverEventReplacer.DriverEventEngine) DriverSession2.getEngineEvents(driver);
            if (engine != null) {
                // The engine reports its result through this callback, which commits it to the
                // driver state.
                engine.addEvent(eventFinal, res -> {
                    engine.commitDriverState(res, false);
                });
            }
        }

        {
            DiagnosticEngine d = DriverSession2.getCertificationLog(driver);
            if (d != null) {
                d.onEvent(eventFinal);
            }
        }

        // First save, before the driver is updated; the second save below stores the location, ECU
        // data and checksum that are filled in afterwards.
        eventFinal.save();

        driver.setDutyType(eventFinal.getDutyType());
        driver.saveThatDriver();
        driver.resetStateOfMissingECUWarning();

        EventBus.post("com.valnovo.mobileclient.SWITCH_STATUS", "DUTY_TYPE", eventFinal.getDutyType(), "DRIVER_ID", driver.getId());

        // Alerts are dismissed and the status broadcast only when this task's driver is the
        // session's current driver, compared by reference.
        if (driver == DriverSession2.getCurrentDriver()) {
            DriverLimitsWatcher.getInstance().dismissAllAlerts();
            EventBroadcaster.sendDutyStatus(eventFinal.getDutyType());
        }

        eventFinal.applyEngineSnapshot();
        eventFinal.setLocation(GpsLocationService.getCurrentLocation(), city, state);
        eventFinal.checkAndFillEcuData(driver);
        // Computed after location and ECU data are set, so the checksum covers them; changing the
        // event after this line would need a new calculation.
        eventFinal.calculateCheckSum();

        EventBus.post("REFRESH_HOS_DATA_PRESENTATION_REQUIRED");
        EventBus.post("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");

        eventFinal.save();

        // Sent after the final save, so the request is built from the completed event.
        sendSocketRequest(eventFinal, previousDutyType);

        IgnitionAssumptionManager ignitionAssumptionManager = new IgnitionAssumptionManager();
        ignitionAssumptionManager.processDutyEvent(eventFinal);

        // The comparison uses the field, which resolveDutyType may have copied from the last log;
        // when both reads got the same last log, the values match and no indication is created.
        if (prevEldDutyType != subtypeIdEld) {
            AbstractEventIndication.createIndicationAndSend(eventFinal);
        }

        if (ruleSetChangePending) {
            EventBus.post("RULESET_CHANGE");
        }

        DiagnosticService.checkMissingFields(eventFinal);
        return eventFinal;
    }

    /**
     * An explicit dutyType wins. Otherwise the driver's last logged duty type is reused, with its
     * subtypes copied and the annotation tagged. With no driver, engine or log, the result is
     * OFF_DUTY.
     */
    private DutyType resolveDutyType() {
        if (dutyType != null) {
            return dutyType;
        } else if (driver != null) {
            HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getEngineEvents(driver);

            ELEventFinal lastEvent = null;

            if (engineEvents != null) {
                lastEvent = engineEvents.getLastLog();
            }

            if (lastEvent != null) {
                annotation += " " + FieldWarriorApplication.getAppContext().getString(R.string.keeping_status);
                subtypeId = lastEvent.getSubtypeId();
                subtypeIdEld = lastEvent.getSubtypeIdELD();
                return lastEvent.getDutyType();
            }
        }

        return DutyType.OFF_DUTY;
    }

    private DutyType resolvePreviousDutyType() {
        if (previousDutyType != null) {
            return previousDutyType;
        } else if (currentEvent != null) {
            return currentEvent.getDutyType();
        }
        return null;
    }

    private void loadCurrentEvent() {
        if (driver != null) {
            HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getEngineEvents(driver);

            if (engineEvents != null) {
                currentEvent = engineEvents.getLastLog();
            }
        }
    }

    /**
     * Runs on the main thread with runChange's result, which may be null; only the logout case
     * does any work.
     */
    protected void finishStage(ELEventFinal result) {
        if (logout) {
            ExitController exitController = DriverSession2.getExitController(driver.getId());
            if (exitController != null) {
                exitController.markStageCompleted(ExitController.Stage.CHANGE_DUTY_STATUS);
            } else {
                Log.e(TAG, "ChangeStatusTask: cannot mark complete stage because driver don't have exitController");
            }
        }
        Log.i(TAG, "Async finished");
    }

    private void sendSocketRequest(ELEventFinal event, DutyType previousDutyType) {
        // Uses the session id of the event's driver and passes previousDutyType along with the
        // event to createRequest.
        SocketRequest sr = EventLogUploader.createRequest(DriverSession2.getSessionIdByDriver(event.getDriver()), event, previousDutyType, false);

        if (logout) {
            sr.setOperationContext("LOGOUT_CONTEXT");
        }

        RequestDispatcher.forNoDriver(sr).dispatch();
    }

    private void notifyDutyType(String dutyTypeName) {
        EventBus.post("SHOW_NOTIFICATION_BY_BROADCAST", "CONTEXT_TEXT", dutyTypeName);
    }

    public ChangeDutyStatusTask setDutyType(DutyType dutyType) {
        this.dutyType = dutyType;
        return this;
    }

    public ChangeDutyStatusTask setAnnotation(String annotation) {
        this.annotation = annotation;
        return this;
    }

    public ChangeDutyStatusTask setDriver(Driver driver) {
        this.driver = driver;
        return this;
    }

    public ChangeDutyStatusTask setSubtypeId(int subtypeId) {
        this.subtypeId = subtypeId;
        return this;
    }

    public ChangeDutyStatusTask setSubtypeIdEld(int subtypeIdEld) {
        this.subtypeIdEld = subtypeIdEld;
        return this;
    }

    public ChangeDutyStatusTask setState(String state) {
        this.state = state;
        return this;
    }

    public ChangeDutyStatusTask setCity(String city) {
        this.city = city;
        return this;
    }

    public ChangeDutyStatusTask setOrigin(int origin) {
        this.origin = origin;
        return this;
    }

    /**
     * Also sets ruleSetChangePending, so this explicit ruleset is not replaced by the automatic
     * next-version switch.
     */
    public ChangeDutyStatusTask setRuleSetId(int ruleSetId) {
        this.ruleSetId = ruleSetId;
        this.ruleSetChangePending = true;
        return this;
    }

    public ChangeDutyStatusTask setLogout(boolean logout) {
        this.logout = logout;
        return this;
    }

    public ChangeDutyStatusTask setExceed16hrUsed(boolean exceed16hrUsed) {
        this.exceed16hrUsed = exceed16hrUsed;
        return this;
    }

    public ChangeDutyStatusTask setOilfieldException(boolean oilfieldException) {
        this.oilfieldException = oilfieldException;
        return this;
    }

    public ChangeDutyStatusTask setAdverseConditions(boolean adverseConditions) {
        this.adverseConditions = adverseConditions;
        return this;
    }

    public ChangeDutyStatusTask setOutsideVehicleMode(boolean outsideVehicleMode) {
        this.outsideVehicleMode = outsideVehicleMode;
        return this;
    }

    public ChangeDutyStatusTask setSeatPassenger(boolean seatPassenger) {
        this.seatPassenger = seatPassenger;
        return this;
    }

    public ChangeDutyStatusTask setDeferringOffduty(boolean deferringOffduty) {
        this.deferringOffduty = deferringOffduty;
        return this;
    }

    public ChangeDutyStatusTask setManualChange(boolean manualChange) {
        this.manualChange = manualChange;
        return this;
    }

    public ChangeDutyStatusTask setEventTime(long eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    /**
     * Copies location, annotation, driver, subtypes, ruleset, duty type and the exception flags
     * from an event. eventTime, origin, the manual and automatic flags and logout keep their
     * current values, and ruleSetChangePending is not set, so the automatic ruleset upgrade can
     * still apply.
     */
    public ChangeDutyStatusTask fromEvent(ELEventFinal event) {
        this.city = event.getCity();
        this.state = event.getState();
        this.annotation = event.getAnnotation();
        this.driver = event.getDriver();
        this.subtypeId = event.getSubtypeId();
        this.subtypeIdEld = event.getSubtypeIdELD();
        this.ruleSetId = event.getRuleSetId();
        this.dutyType = event.getDutyType();
        this.oilfieldException = event.isOilfieldException();
        this.exceed16hrUsed = event.isExceed16hrUsed();
        this.adverseConditions = event.isAdverseConditions();
        this.outsideVehicleMode = event.isOutsideVehicleMode();
        this.seatPassenger = event.isSeatPassenger();
        this.deferringOffduty = event.isDeferringOffduty();
        return this;
    }

    public void start() {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");

        // Uses the shared thread pool instead of the serial default of execute, so this task can
        // run alongside other AsyncTasks.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public ChangeDutyStatusTask setAutomaticChange(boolean automaticChange) {
        this.automaticChange = automaticChange;
        return this;
    }
}
