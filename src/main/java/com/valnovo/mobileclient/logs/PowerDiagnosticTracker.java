/*
 * Keeps a list of intervals in which the power diagnostic was active while the driver drove, with
 * their total in durationMs. restart rebuilds them from the full event log. After that,
 * handleEvent applies newer events in order, and updateDuration grows the open interval up to now
 * and trims what fell out of the last 24 hours. Every method locks on the intervals list, so all
 * state changes happen under one lock. Events not newer than the last update cannot be merged and
 * go to the reset listener instead, and the active state is mirrored per driver in shared
 * preferences.
 */
package com.valnovo.mobileclient.logs;

import android.content.SharedPreferences;
import android.util.Log;

import com.brisazo.hosengine.DutyType;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DurationFormat;

import java.util.LinkedList;
import java.util.List;

/**
 * Tracks how long the power diagnostic (DM code 1) has been active while the driver was driving,
 * within a rolling 24 hour window.
 */
public class PowerDiagnosticTracker {

    private static final String TAG = "com.valnovo.mobileclient.logs.d";
    private final Driver driver;

    /**
     * Kept in start order, oldest first; the last one is the open interval that updateDuration
     * extends.
     */
    private final LinkedList<DiagnosticDuration> intervals = new LinkedList<>();

    /**
     * Sum of the durations of the kept intervals, adjusted in place as intervals grow, shrink or
     * drop out.
     */
    private long durationMs;

    /**
     * Time of the last update; events must be later than this to be applied incrementally.
     */
    private long lastUpdateTime;

    private boolean started = false;
    private boolean driving = false;
    private boolean diagnosticActive = false;
    private DiagnosticDurationCalculator.DurationResetListener resetListener;

    PowerDiagnosticTracker(Driver driver) {
        super();
        this.driver = driver;
    }

    /**
     * Stops calculation while restarting from the given events.
     */
    void restart(List<ELEventFinal> events) {
        synchronized (intervals) {
            // Only driving events (type 1) and DM code 1 diagnostics are kept. The warnings are
            // logged for the events that are kept.
            List<ELEventFinal> filtered = new ItemFilter<ELEventFinal>() {
                @Override
                public boolean shouldRetain(ELEventFinal eventLog) {
                    if (isUsedInCalc(eventLog)) return true;
                    return false;
                }

                public boolean isUsedInCalc(ELEventFinal elef) {
                    if (elef.eventType == 1 && elef.dutyType == DutyType.DRIVING) {
                        Log.w(TAG, "log with incorrect type passed to calculations: " + elef.dutyType);
                        return true;
                    }
                    if (elef.eventType == 7 && elef.getDMCode() == 1) {
                        Log.w(TAG, "log with incorrect type passed to calculations: " + AbstractEventDM.getDMCodeSymbol(elef.getDMCode()));
                        return true;
                    }
                    return false;
                }
            }.getFiltered(events);

            // Resetting sets started to false, so concurrent handleEvent calls are ignored until
            // the rebuild finishes.
            reset();

            // The rebuild is measured up to now, and later updates grow from this time.
            lastUpdateTime = System.currentTimeMillis();

            DiagnosticDurationCalculator diagnosticDurationCalculator = new DiagnosticDurationCalculator(true, filtered, lastUpdateTime);

            intervals.addAll(diagnosticDurationCalculator.getIntervals());

            durationMs = diagnosticDurationCalculator.getTotalDuration();
            // When the diagnostic is still active at the end, the last interval stays open and
            // updateDuration keeps extending it while the driver drives.
            diagnosticActive = diagnosticDurationCalculator.isEndingActive();
            // The current driving state comes from the driver, not from the events, because the
            // last driving event might have ended.
            driving = driver.getCurrentDutyType() == DutyType.DRIVING;

            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Power diag while driving duration: "
                    + DurationFormat.formatShortDurationOrFallback(durationMs, "0s")
                    + " (" + durationMs + "ms) (init)");

            //If we are not active during this power diagnostic - remove the stored preference
            if (!diagnosticActive && ClientUtils.isNotEmpty(filtered)) {
                // The preference key is the shared prefix followed by the driver id, so each
                // driver has its own entry.
                SharedPreferences.Editor editor = SharedPrefs.instance.getPrefs().edit();
                editor.remove(DiagnosticService.powerDiagnosticActivePref + driver.getId());
                editor.apply();
            }
            // Set last, so handleEvent and updateDuration act only on a fully rebuilt state.
            started = true;
        }
    }

    /**
     * Updates the duration of the last 24 hours up to now.
     */
    public void updateDuration() {
        synchronized (intervals) {
            // Does nothing until the first restart has run.
            if (!started) return;
            long curTime = System.currentTimeMillis();
            // 86400000 ms is 24 x 60 x 60 x 1000, so this is the start of the rolling window.
            long twentyFourHoursBefore = curTime - 86400000L;

            //Updating latest interval - if we aware about it's end (not waiting for next event)
            if (diagnosticActive && driving) {
                // The open interval grows by the time since the last update, for example 30000 ms
                // when calls are 30 s apart.
                durationMs += curTime - lastUpdateTime;
                if (ClientUtils.isNotEmpty(intervals)) {
                    // Moves the last interval's end to now, matching the time just added to
                    // durationMs.
                    intervals.getLast().setEndTime(curTime);
                }
            }

            //trim start - if 24 houres ago occurs beetwen interval start and interval end
            while (ClientUtils.isNotEmpty(intervals) && twentyFourHoursBefore > intervals.getFirst().startTime) {
                // Example with the window starting at W: an interval from W-2h to W-1h is dropped
                // and its hour subtracted; one from W-1h to W+1h loses its first hour and keeps
                // the second.
                if (twentyFourHoursBefore > intervals.getFirst().endTime()) {
                    //If 24 hours before is later than interval end, just drop interval - we will not see it's duration in calculations
                    durationMs -= intervals.getFirst().duration;
                    intervals.removeFirst();
                } else {
                    //If 24 hours before cross the interval - we need to make it's start later
                    long newStartLong = twentyFourHoursBefore - intervals.getFirst().startTime;
                    durationMs -= newStartLong;
                    intervals.getFirst().shiftStart(newStartLong);
                }
            }
            // The next update measures growth from here.
            lastUpdateTime = curTime;

            SharedPreferences.Editor editor = SharedPrefs.instance.getPrefs().edit();
            if (diagnosticActive) {
                // While the diagnostic is active, the preference holds the time of this update.
                editor.putLong(DiagnosticService.powerDiagnosticActivePref + driver.getId(), lastUpdateTime);
            } else {
                editor.remove(DiagnosticService.powerDiagnosticActivePref + driver.getId());
            }
            editor.apply();
        }
    }

    /**
     * Applies one newer event to the driving and diagnostic flags, opening an interval when both
     * become true.
     */
    void handleEvent(ELEventFinal elef) {
        synchronized (intervals) {
            if (!started) {
                return;
            }
            // Events that are neither driving events nor DM code 1 are ignored.
            if (elef.eventType != 1 && elef.getDMCode() != 1)
                return;
            // Events at or before the last update cannot be merged in place, so they trigger a full
            // rebuild instead.
            if (elef.timestamp > lastUpdateTime) {
                //Update old event - before handling new one! Otherwise results will be completely wrong.
                updateDuration();
                if (elef.eventType == 1) {
                    if (elef.dutyType == DutyType.DRIVING) {
                        //Now we are driving!
                        if (diagnosticActive && !driving) {
                            //Start interval on driving start
                            intervals.add(new DiagnosticDuration(elef.getTimestamp()));
                        }
                        driving = true;
                    } else {
                        // Driving stops without closing the interval here: updateDuration just set
                        // its end to now, and it stops growing while not driving.
                        driving = false;
                    }
                } else if (elef.getDMCode() == 1) {
                    // DM event code 3 is treated as activation here. Interval bookkeeping happens only
                    // when both the state and the driving condition become true.
                    if (elef.getDMEventCode() == 3) {
                        if (driving && !diagnosticActive) {
                            //Start interval on diagnostic activation again
                            intervals.add(new DiagnosticDuration(elef.getTimestamp()));
                        }
                        diagnosticActive = true;
                    } else {
                        // As with driving, deactivation leaves the last interval ending at the
                        // time of the update just made.
                        diagnosticActive = false;
                    }
                }
            } else {
                //If we add event earlier than last update time - we need to perform complete recalculation
                if (resetListener != null) {
                    // Reached also for an event exactly at the last update time; when no listener
                    // is set, such an event is dropped and the totals stay as they were.
                    resetListener.reset();
                }
            }
        }
    }

    //Completely reset and set started = false
    private void reset() {
        // Clears everything, including the interval list, but does not touch the stored
        // preference.
        intervals.clear();
        started = false;
        driving = false;
        diagnosticActive = false;
        durationMs = 0;
        lastUpdateTime = 0;
    }

    public Driver getDriver() {
        return driver;
    }

    public long getDurationMillis() {
        return durationMs;
    }

    /**
     * The listener is called from handleEvent, under the lock, when an event arrives at or before
     * the last update.
     */
    public void setResetListener(DiagnosticDurationCalculator.DurationResetListener resetListener) {
        this.resetListener = resetListener;
    }
}
