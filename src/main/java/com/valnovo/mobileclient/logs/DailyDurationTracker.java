/*
 * Keeps a running total of time covered by diagnostic events with DM code 2 over the last 24 hours
 * for one driver, as a sorted list of segments. `initialize` must run first: it filters the
 * events, builds the segments and the total with `DiagnosticDurationCalculator`, and enables the
 * other methods. After that, `updateTotalDuration` extends the open segment up to now and trims
 * anything older than the window. `onEventLogged` either opens or closes a segment incrementally,
 * or asks the listener for a reset when an event arrives out of order. The open or closed state is
 * mirrored to shared preferences under a key built from the driver id.
 */
package com.valnovo.mobileclient.logs;

import android.content.SharedPreferences;
import android.util.Log;

import com.brisazo.util.DateUtils;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DurationFormat;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Tracks the total duration of logged diagnostics within the last 24 hours for a driver.
 */

public class DailyDurationTracker {
    private static final String TAG = "com.valnovo.mobileclient.logs.j";

    private final Driver driver;

    /**
     * Sum of segment durations inside the window; it is adjusted in place by each update rather
     * than recomputed.
     */
    private long totalMillis;
    /**
     * Wall-clock time of the last initialization or update; events stamped at or before it cannot
     * be applied incrementally.
     */
    private long lastUpdateTime;
    /**
     * True while the last segment is still open and accruing time.
     */
    private boolean isLogging;
    private DiagnosticDurationCalculator.DurationResetListener listener;

    /**
     * Also serves as the lock that guards all of the tracker's mutable state.
     */
    private final LinkedList<DiagnosticDuration> segments = new LinkedList<>();

    /**
     * Stays false until `initialize` finishes, so updates and events arriving earlier are ignored.
     */
    private boolean initialized = false;

    DailyDurationTracker(Driver driver) {
        this.driver = driver;
    }

    void initialize(List<ELEventFinal> initialList) {
        synchronized (segments) {
            List<ELEventFinal> currentList = new ItemFilter(){
                @Override
                public boolean shouldRetain(Object diagnostic) {
                    return isValidEvent((ELEventFinal) diagnostic);
                }

                public boolean isValidEvent(ELEventFinal diagnostic) {
                    // Events with any other DM code are dropped with a warning and never reach the
                    // calculator.
                    if (diagnostic.getDMCode() != 2) {
                        Log.w(TAG, "log with incorrect type passed to calculations: "+ AbstractEventDM.getDMCodeSymbol(diagnostic.getDMCode()));
                        return false;
                    }
                    return true;
                }

            }.getFiltered(initialList);

            // Clearing first keeps a repeated initialization from adding segments on top of the
            // old ones.
            reset();

            // The same timestamp is passed to the calculator and becomes the baseline from which
            // the first update accrues open time.
            lastUpdateTime = System.currentTimeMillis();

            DiagnosticDurationCalculator calculator = new DiagnosticDurationCalculator(false, currentList, lastUpdateTime);

            segments.addAll(calculator.getIntervals());
            totalMillis = calculator.getTotalDuration();
            isLogging = calculator.isEndingActive();

            LogSupport.getLogger(LogSupport.Instance.DMEVENTS)
                    .log("Engine sync duration: "+ DurationFormat.formatShortDurationOrFallback(totalMillis, "0s") + " ("+totalMillis+"ms) (init)");

            // The persisted active marker is cleared only when there were matching events and none
            // is still open.
            if (!isLogging && ClientUtils.isNotEmpty(currentList)) {
                SharedPrefs.getPrefs().edit().remove(DiagnosticService.engineDiagnosticActivePref + driver.getId()).apply();
            }

            // Set last, inside the lock, so no caller sees a half-built segment list.
            initialized = true;
        }
    }

    public void updateTotalDuration() {
        synchronized (segments) {
            if (!initialized) {
                Log.w(TAG, "updateTotalDuration: init of calculation is not completed yet");
                return;
            }

            final long now = System.currentTimeMillis();
            // 86400000 ms is 24 hours, the width of the tracked window.
            final long oneDayAgo = now - 86400000L;

            if (isLogging) {
                // Time since the last update is credited to the open segment; for example, a last
                // update at 10:00 and now at 10:05 adds 300000 ms and moves the open segment's end
                // to now.
                totalMillis += now - lastUpdateTime;
                if (ClientUtils.isNotEmpty(segments)) {
                    // fill up gap
                    segments.getLast().setEndTime(now);
                }
            }

            // The trimming loop below and the early exit in `isLoggingAt` both rely on segments
            // being ordered by start.
            Collections.sort(segments);

            // Drop or trim segments that start before the 24-hour window
            while (ClientUtils.isNotEmpty(segments) && oneDayAgo > segments.getFirst().startTime) {
                // Example with the window starting at 1000: a segment starting at 400 with
                // duration 500 ends at 900 and is removed whole, subtracting 500. A segment
                // starting at 800 with duration 500 has d = 200, so 200 is subtracted and its
                // start is shifted by 200. The loop then re-checks the first segment.
                if (oneDayAgo > segments.getFirst().startTime + segments.getFirst().duration) {
                    totalMillis -= segments.getFirst().duration;
                    segments.removeFirst();
                } else {
                    final long d = oneDayAgo - segments.getFirst().startTime;
                    totalMillis -= d;
                    segments.getFirst().shiftStart(d);
                }
            }

            lastUpdateTime = now;

            // While logging, the key holds the last update time; otherwise it is removed.
            SharedPreferences.Editor editor = SharedPrefs.getPrefs().edit();
            if (isLogging) {
                editor.putLong(DiagnosticService.engineDiagnosticActivePref + driver.getId(), lastUpdateTime);
            } else {
                editor.remove(DiagnosticService.engineDiagnosticActivePref + driver.getId());
            }
            editor.apply();
        }
    }

    /**
     * Method is executed after diagnostic event is logged
     * Depending on time of last update calculator swithes to incremental mode, or performs full initialization of cache
    */
    void onEventLogged(ELEventFinal diagnostic) {
        // Applies a newly logged DM code 2 event to the segments. Events that arrive before
        // `initialize` completes are ignored.
        if (!initialized) {
            return;
        }

        if (diagnostic.getDMCode() == 2) {
            if (diagnostic.timestamp > lastUpdateTime) {
                // Elapsed time up to now is credited under the previous state before the event
                // changes that state.
                updateTotalDuration();

                // Event code 3 opens a new segment at the event's timestamp unless one is already
                // open; any other code closes logging.
                if (diagnostic.getDMEventCode() == 3) {
                    if (!isLogging) {
                        synchronized (segments) {
                            segments.add(new DiagnosticDuration(diagnostic.getTimestamp()));
                        }
                    }
                    isLogging = true;
                } else {
                    isLogging = false;
                }
            } else {
                    // An event stamped at or before the last update would change history that is
                    // already counted, so the listener is asked to reset instead.
                    LogSupport.getLogger(LogSupport.Instance.DMEVENTS)
                            .log("inserted new diagnostic: "+(diagnostic.isLogging() ? "Logged" : "Cleared") + " at "+ DateUtils.formatTimestamp(diagnostic.timestamp) +" will reset calculator");

                // The field is read once into a local, so the null check and the call use the same
                // reference.
                DiagnosticDurationCalculator.DurationResetListener listener = this.listener;
                if (listener != null) {
                    listener.reset();
                }
            }
        }
    }

    /**
     * Called only from `initialize`, which already holds the segments lock.
     */
    private void reset() {
        segments.clear();
        initialized = false;
        isLogging = false;
        totalMillis = 0;
        lastUpdateTime = 0;
    }

    /**
     * Scans the sorted segments and stops at the first one that starts after the timestamp. Both
     * ends are inclusive, so a timestamp equal to a segment's start or end counts as logging.
     */
    boolean isLoggingAt(long timestamp) {
        synchronized (segments) {
            for (DiagnosticDuration segment : segments) {
                if (segment.startTime > timestamp) {
                    return false;
                }
                if (segment.startTime <= timestamp && segment.endTime() >= timestamp) {
                    return true;
                }
            }
            return false;
        }
    }


    public Driver getDriver() {
        return driver;
    }

    public long getTotalMillis() {
        return totalMillis;
    }

    public void setListener(DiagnosticDurationCalculator.DurationResetListener listener) {
        this.listener = listener;
    }
}
