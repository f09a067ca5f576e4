/*
 * Keeps a driver's diagnostic and malfunction state in memory for an ELD-compliant driver: type 7
 * records split into malfunction and diagnostic lists, the latest status per code, a count from
 * countUncheckedDMEventsFromDB, and three trackers rebuilt from the last 24 hours of events.
 * Construction starts a background load that fills the lists from stored records, rebuilds the
 * trackers and loads last events. On the main thread it then marks the engine initialized,
 * completes the login stage, posts DM_RECALCULATED and starts the count query. Afterwards onEvent
 * feeds new events into the lists and trackers, and resetDiagnosticDurations rebuilds the trackers
 * from storage.
 */
package com.valnovo.mobileclient.logs;

import android.annotation.SuppressLint;
import android.database.SQLException;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.DateUtils;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.DMEventHelper;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class DiagnosticEngine {

    public static final String LOG_TAG = "com.valnovo.mobileclient.logs.c";

    public long driverId;

    /**
     * Number of DM events activated but not checked by driver (FW-2543).
     */
    private Integer activeDMCount;

    /**
     * only one count update task runs at a time
     */
    private boolean updateInProgress;

    private DailyDurationTracker driverDiagnostics;

    private PowerDiagnosticTracker carDiagnostics;

    private PositioningTracker dmHelperDiagnostics;

    private DMEventStatus lastEvent;

    private boolean initialized;

    /**
     * For a null or non-ELD-compliant driver nothing is built: the trackers stay null, their
     * getters return null and isInitialized stays false.
     */
    public DiagnosticEngine(Driver driver) {
        super();
        initialized = false;
        if (driver != null && driver.isELDCompliance()) {
            initialize(driver);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void initialize(Driver inputDriver) {
        final Driver driver = inputDriver;
        // serverSideId must be set here, before the background task reads it for the stored-event
        // query.
        serverSideId = inputDriver.getServerSideId().intValue();
        driverId = inputDriver.getId();
        driverDiagnostics = new DailyDurationTracker(inputDriver);
        // The callbacks given to the trackers reload those trackers' source events from storage.
        driverDiagnostics.setListener(() -> refreshDriverDiagnostics());

        carDiagnostics = new PowerDiagnosticTracker(inputDriver);
        carDiagnostics.setResetListener(() -> refreshCarDiagnostics());
        dmHelperDiagnostics = new PositioningTracker(inputDriver);

        Log.i(LOG_TAG, "Async requested [" + Thread.currentThread().getName() + "] (init)");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.i(LOG_TAG, "Async background (init)");
                Thread.currentThread().setName("InitOfDMEngine");
                // Each stored type 7 event of this driver passes through addEvent in the order the
                // query returns, and that order decides which events replace others.
                List<ELEventFinal> storedDiagnostics = EventLogQuery.findByDriverAndEventTypeOrdered(
                        serverSideId, 7);
                for (ELEventFinal elef : storedDiagnostics) {
                    addEvent(elef);
                }
                refreshDriverDiagnostics();
                refreshCarDiagnostics();
                refreshDMHelperDiagnostics();
                loadLastEvents(driver);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // initialized becomes true only here, on the main thread, after all background
                // loading has finished.
                initialized = true;
                final LoginController controller = DriverSession2.getLoginController(driver);
                if (controller != null) {
                    controller.markStageCompleted(LoginController.Stage.RECALCULATE_DM_ENGINE);
                }

                Log.d(LOG_TAG, "onPostExecute: malfunctions have been sorted and displayed");
                EventBus.post("DM_RECALCULATED", "DRIVER_ID", driverId);
                updateUncheckedDMCount();
                Log.i(LOG_TAG, "Async finished (init)");
            }
        }.execute();
    }

    private List<ELEventFinal> getDrivingEventsLast24h(Driver driver) {
        long currentTime = System.currentTimeMillis();
        // The window is the 24 hours ending now; 86400000 ms is 24 × 60 × 60 × 1000.
        long refreshDiagnosticsWindowStart = currentTime - 86400000L;

        HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getEngineEvents(driver);
        // Without an engine in the session there are no driving events to add, so an empty list is
        // returned.
        if (engineEvents != null) {
            return engineEvents.filterLogs(
                    eventLog -> isDrivingEventInWindow(refreshDiagnosticsWindowStart, currentTime, driver, eventLog));
        } else {
            return new LinkedList<>();
        }
    }

    private static Boolean isDrivingEventInWindow(long refreshWindowStart, long currentTime, Driver driver,
                                                  ELEventFinal eventLog) {
        // An event qualifies when its end timestamp lies within [windowStart, now], its duty type
        // is driving and its car name equals the driver's current car.
        return eventLog.getEndTimestamp() >= refreshWindowStart && eventLog.getEndTimestamp() <= currentTime
                && eventLog.dutyType == DutyType.DRIVING
                && ClientUtils.isEqualSafe(eventLog.getCarName(), driver.getCarName());
    }

    @SuppressLint("StaticFieldLeak")
    private void updateUncheckedDMCount() {
        // A second call made while a query is running is dropped, not queued; the flag is cleared
        // in onPostExecute.
        if (updateInProgress) {
            return;
        }
        updateInProgress = true;
        Log.i(LOG_TAG, "Async requested [" + Thread.currentThread().getName() +
                "] (updateUncheckedDMCountInBG)");
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected final Long doInBackground(Void... voids) {
                Log.i(LOG_TAG, "Async background (updateUncheckedDMCountInBG)");
                Thread.currentThread().setName("UpdateUncheckedDMCountInBG");
                return ELEventFinal.countUncheckedDMEventsFromDB(serverSideId);
            }

            @Override
            protected void onPostExecute(Long newDMCount) {
                if (newDMCount != null) {
                    // Examples: null to 0 is no change, null to 2 is a change, and 2 to 3 is a
                    // change; the new value is stored either way, and DM_EVENT_CHECKED is posted
                    // only on a change.
                    boolean isChanged = activeDMCount == null && newDMCount.intValue() > 0
                            || activeDMCount != null && activeDMCount.intValue() != newDMCount.intValue();
                    activeDMCount = newDMCount.intValue();
                    if (isChanged) {
                        Log.d(LOG_TAG, "FW-2543 ActiveDMCountChanged (calc)");
                        EventBus.post("DM_EVENT_CHECKED");
                    }
                } //do not reset activeDMCount when null
                updateInProgress = false;
                Log.i(LOG_TAG, "Async finished (updateUncheckedDMCountInBG)");
            }
        }.execute();
    }

    /**
     * Does nothing until the first background count has arrived, because the count stays null
     * before then.
     */
    void incrementActiveDMCount() {
        if (activeDMCount != null) {
            activeDMCount++;
            Log.d(LOG_TAG, "FW-2543 ActiveDMCountChanged (++)");
            EventBus.post("DM_EVENT_CHECKED");
        }
    }

    public void decrementActiveDMCount() {
        // Never drops below 0 and, like the increment, ignores calls made before the first count.
        if (activeDMCount != null && activeDMCount > 0) {
            activeDMCount--;
            Log.d(LOG_TAG, "FW-2543 ActiveDMCountChanged (--)");
            EventBus.post("DM_EVENT_CHECKED");
        }
    }

    /**
     * Status of unchecked DM
     *
     * @return Number of DM not checked or 0 (if engine is not initialized yet)
     */
    public int getActiveDMCount() {
        return activeDMCount == null ? 0 : activeDMCount;
    }


    private final List<ELEventFinal> malfunctions = new ArrayList<ELEventFinal>();
    private final List<ELEventFinal> diagnostics = new ArrayList<ELEventFinal>();

    private long serverSideId;

    /**
     * Maps an int key to the latest DMEventStatus; loadLastEvents keys it by DM code and
     * updateLastEvent by its type argument.
     */
    private final SparseArray<DMEventStatus> lastEventsByCode = new SparseArray<>();

    /**
     * isMalfunction picks the list, and each list is locked on itself while it changes.
     */
    private void addEvent(ELEventFinal event) {
        if (event.isMalfunction()) {
            // Malfunctions
            synchronized (malfunctions) {
                addOrReplaceEvent(malfunctions, event);
            }
        } else {
            // Diagnostics
            synchronized (diagnostics) {
                addOrReplaceEvent(diagnostics, event);
            }
        }
    }

    private void addOrReplaceEvent(List<ELEventFinal> list, ELEventFinal event) {
        // The new event is appended only when it is logging, no element shares its id and it is
        // relevant; otherwise it is not added, and the elements it supersedes are filtered out.
        if (event.isLogging() && containsEventId(list, event) && isEventRelevant(event)) {
            list.add(event);
        } else {
            // We need to replace that event
            List<ELEventFinal> filtered = new ItemFilter<ELEventFinal>() {
                @Override
                public boolean shouldRetain(ELEventFinal other) {
                    // With DM code 3, shouldRetain returns false only for elements sharing the
                    // event's target missing transfer id. Otherwise it returns false for elements
                    // with the same DM code and a timestamp not later than the event's, e.g. an
                    // event at t=500 drops one at t=400 but keeps one at t=600.
                    if (event.getDMCode() == 3) {
                        return event.getTargetMissingTransferId() != other.getTargetMissingTransferId();
                    } else if (event.getDMCode() == other.getDMCode() && event.getTimestamp() >= other.getTimestamp()) {
                        return false;
                    }
                    return true;
                }
            }
                    .getFiltered(list);

            // The list is cleared and refilled in place because other methods lock on and read
            // this same instance.
            list.clear();
            list.addAll(filtered);
        }
    }


    /**
     * Start of the period shown for inspection, or 8 days back when no rule set is known.
     */
    private long getRefreshStartTime(Driver driver) {
        if (driver != null && driver.getRuleSet() != null) {
            // Goes back as many driver-calendar days as the rule set shows for inspection.
            Calendar calendarFromSecondPrevious = DateUtils
                    .getDriverCalendarWithDayOffset(driver, -driver
                            .getRuleSet()
                            .getDaysShownForInspection_d());
            return calendarFromSecondPrevious.getTimeInMillis();
        } else {
            Log.e(LOG_TAG, "refreshFromDB: driver is null");
            // 8 × 24 × 60 × 60000 = 691,200,000 ms.
            return System.currentTimeMillis() - 8L * 24 * 60 * 60000;
        }
    }

    private boolean isEventRelevant(ELEventFinal eventLog) {
        // Only missing-diagnostic events are limited by time; every other event counts as
        // relevant.
        return !eventLog.isMissingDiagnostic()
                || eventLog.getTimestamp() >= getRefreshStartTime(eventLog.getDriver());
    }

    /**
     * Returns true when no element has the same id, and false as soon as one does.
     */
    private boolean containsEventId(List<ELEventFinal> list, ELEventFinal event) {
        // Testing for id
        for (ELEventFinal existing : list) {
            if (ClientUtils.isEqualSafe(existing.getId(), event.getId())) {
                return false;
            }
        }
        return true;
    }


    public void onEvent(ELEventFinal event) {
        // Type 7 events update the lists and both duration trackers, type 1 events only the power
        // tracker, and any other type throws IllegalArgumentException; the list update happens
        // even when the trackers are null.
        if (event.getEventType() == 7) {
            addEvent(event);
            if (driverDiagnostics != null) {
                driverDiagnostics.onEventLogged(event);
            }
            if (carDiagnostics != null) {
                carDiagnostics.handleEvent(event);
            }
        } else if (event.getEventType() == 1) {
            if (carDiagnostics != null) {
                carDiagnostics.handleEvent(event); //We need to track driving events as well
            }
        } else {
            throw new IllegalArgumentException("That's not Diagnostic/Malfunction/Driving");
        }
    }

    /**
     * Builds a new list under the lock, so the caller can iterate it while the diagnostics list
     * changes.
     */
    List<ELEventFinal> getDiagnosticsWithCode(int diagnosticCode) {
        List<ELEventFinal> resultDiagnostics;
        synchronized (diagnostics) {
            resultDiagnostics = new ArrayList<ELEventFinal>();
            for (ELEventFinal event : diagnostics) {
                if (event.getDMCode() == diagnosticCode) {
                    resultDiagnostics.add(event);
                }
            }
        }

        return resultDiagnostics;
    }

    public ELEventFinal getLastDiagnostic() {
        ELEventFinal result;
        synchronized (diagnostics) {
            if (ClientUtils.isEmpty(diagnostics)) {
                return null;
            }
            result = diagnostics.get(diagnostics.size() - 1);
        }
        return result;
    }

    public ELEventFinal getLastMalfunction() {
        ELEventFinal result;
        synchronized (malfunctions) {
            if (ClientUtils.isEmpty(malfunctions)) {
                return null;
            }
            result = malfunctions.get(malfunctions.size() - 1);
        }
        return result;
    }

    public boolean hasDiagnostics() {
        boolean result;
        synchronized (diagnostics) {
            result = ClientUtils.isNotEmpty(diagnostics);
        }
        return result;
    }

    public boolean hasMalfunctions() {
        boolean result;
        result = ClientUtils.isNotEmpty(malfunctions);
        return result;
    }

    public static void onDriverChange(Driver driver) {
        // Builds a fresh engine for the new driver, which starts its own background load when the
        // driver is ELD-compliant, and stores it in the session under the driver's id.
        DiagnosticEngine diagnosticEngine = new DiagnosticEngine(driver);
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Driver change to : "
                + driver.getLogin());
        DriverSession2.setCertificationLog(driver.getId(), diagnosticEngine);
    }

    public DMEventStatus getLastEventByCode(int code) {
        synchronized (lastEventsByCode) {
            return lastEventsByCode.get(code);
        }
    }

    /**
     * Replaces the entry under key type when none exists or the new timestamp is equal or later,
     * e.g. with 1000 stored, 900 is ignored and 1000 replaces it; getLastEventByCode locks the
     * same object again, which Java's reentrant monitors allow.
     */
    public void updateLastEvent(int type, int code, long timestamp) {
        synchronized (lastEventsByCode) {
            DMEventStatus lastDMEvent = getLastEventByCode(type);

            if (lastDMEvent == null || lastDMEvent.getTimestamp() <= timestamp) {
                lastDMEvent = new DMEventStatus(type, code, timestamp);
                lastEventsByCode.put(type, lastDMEvent);
            }
        }
    }

    private void loadLastEvents(final Driver driver) {
        long time = System.currentTimeMillis();
        // Queries each listed code with the same cut-off time and stores a status under that code;
        // codes with no stored event leave their key untouched.
        int[] codes = new int[]{12, 2, 11, 1, 14, 15, 16, 4, 3, 5};
        synchronized (lastEventsByCode) {
            for (int code : codes) {
                ELEventFinal lastDmEvent = AbstractEventDM.getLastDMEvent(driver, code, time);
                if (lastDmEvent != null) {
                    DMEventStatus status = new DMEventStatus(lastDmEvent.getDMCode(),
                            lastDmEvent.getDMEventCode(),
                            lastDmEvent.getTimestamp());
                    lastEventsByCode.put(code, status);
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void resetDiagnosticDurations() {
        // Runs the three tracker reloads on a background thread; there is no onPostExecute, so
        // nothing is posted when they finish.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Thread.currentThread().setName("ResetDiagnosticDurationCalculationsInAsync");
                refreshDriverDiagnostics();
                refreshCarDiagnostics();
                refreshDMHelperDiagnostics();
                return null;
            }
        }.execute();
    }

    private void refreshDriverDiagnostics() {
        if (driverDiagnostics != null) {
            // The driver tracker is reloaded with code 2 diagnostics for the driver's server id
            // from the last 24 hours.
            List<ELEventFinal> driverDiagnosticsLast24h = AbstractEventDM
                    .getDiagnosticsForDriverAndCodeFrom24h(driverDiagnostics
                            .getDriver().getServerSideId().intValue(), 2);
            driverDiagnostics.initialize(driverDiagnosticsLast24h);
        }
    }

    private void refreshCarDiagnostics() {
        if (carDiagnostics != null) {
            // The power tracker receives code 1 diagnostics for the driver's car, followed in the
            // list by the driver's driving events on that car from the last 24 hours.
            List<ELEventFinal> carDiagnosticsLast24h = AbstractEventDM
                    .getDiagnosticsForCarAndCodeFrom24h(carDiagnostics
                            .getDriver().getCarName(), 1);
            carDiagnosticsLast24h.addAll(getDrivingEventsLast24h(carDiagnostics
                    .getDriver()));
            carDiagnostics.restart(carDiagnosticsLast24h);
        }
    }

    private void refreshDMHelperDiagnostics() {
        if (dmHelperDiagnostics != null) {
            // The positioning tracker is reloaded from code 14 helper events of the last 24 hours.
            List<DMEventHelper> dmHelperDiagnosticsLast24h = DMEventHelper
                    .getDMHelperDiagnosticsFrom24h(
                            dmHelperDiagnostics.getDriver(),
                            14);
            dmHelperDiagnostics.initialize(dmHelperDiagnosticsLast24h);
        }
    }

    private List<ELEventFinal> queryDiagnostics(int code, long timestamp) {

        List<ELEventFinal> diagnostics = null;

        try {
            // Selects this driver's type 7 events with the given DM code strictly before
            // timestamp, ordered by timestamp and then sequence id; an SQLException yields an
            // empty list.
            diagnostics = Select.from(ELEventFinal.class)
                    .where(Condition.prop("driver_server_id").eq(serverSideId),
                            Condition.prop("d_m_code").eq(code),
                            Condition.prop("event_type").eq(7),
                            Condition.prop("timestamp").lt(timestamp))
                    .orderBy("timestamp,sequence_id").list();

        } catch (SQLException e) {
            e.printStackTrace();
            diagnostics = new ArrayList<ELEventFinal>();
        }

        return diagnostics;
    }

    public boolean hasDiagnosticEndSince(int diagnosticCode, long timestamp) {
        // Code 2 is answered by the driver tracker; every other code reads storage.
        if (diagnosticCode == 2 && driverDiagnostics != null) {
            return driverDiagnostics.isLoggingAt(timestamp);
        }

        List<ELEventFinal> diagnostics = queryDiagnostics(diagnosticCode, timestamp);

        // Only the last event since the timestamp decides
        boolean ended = false;
        // The loop overwrites the flag on each element, so the result is true only when the final
        // element has DM event code 3, and false when the list is empty.
        for (ELEventFinal diagnostic : diagnostics) {
            if (diagnostic.getDMEventCode() == 3) {
                ended = true;
            } else {
                ended = false;
            }
        }
        return ended;
    }

    public DailyDurationTracker getDriverDiagnostics() {
        return driverDiagnostics;
    }

    public PowerDiagnosticTracker getPowerDiagnostics() {
        return carDiagnostics;
    }

    public PositioningTracker getDmHelperDiagnostics() {
        return dmHelperDiagnostics;
    }

    public DMEventStatus getLastEvent() {
        return lastEvent;
    }

    public void setLastEvent(DMEventStatus lastEvent) {
        this.lastEvent = lastEvent;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
