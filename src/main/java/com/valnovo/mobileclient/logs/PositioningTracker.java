/*
 * Tracks, per driver, how long positioning has been flagged within a rolling 24-hour window.
 * initialize loads past intervals through DiagnosticDurationCalculator and marks the tracker
 * active. Each update first checks whether vehicle miles exceed the miles at the last known
 * coordinates by more than 5, and raises or clears the diagnostic helper accordingly. It then
 * extends or opens the last segment and trims anything older than 24 hours. Finally it stores or
 * removes a per-driver preference holding the last check time. Segment and total changes happen
 * under the lock on segments.
 */
package com.valnovo.mobileclient.logs;

import android.content.SharedPreferences;

import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.DMEventHelper;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.MileageHolderForCoordinates;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DurationFormat;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

public class PositioningTracker {
    private static final DecimalFormat MILES_FORMAT = new DecimalFormat("0.##");
    private final LinkedList<DiagnosticDuration> segments = new LinkedList<>(); // sorted by startTime ascending (oldest first)
    private boolean active = false;
    private boolean positioning = false;
    private long lastUpdateTime;

    /**
     * Sum of segment durations inside the window, kept in step with segments as they grow, shrink
     * and are dropped.
     */
    private long positioningDuration;

    private final Driver driver;

    PositioningTracker(Driver driver) {
        this.driver = driver;
    }

    /**
     * Must run before update changes anything, since update returns early until active is set
     * here; calling it again discards all prior state.
     */
    void initialize(List<DMEventHelper> helpers) {
        synchronized (segments) {
            reset();

            lastUpdateTime = System.currentTimeMillis();

            // fill DiagnosticDurations from existing DMEventHelpers
            DiagnosticDurationCalculator calculator = new DiagnosticDurationCalculator(false, helpers, lastUpdateTime);
            segments.addAll(calculator.getIntervals());
            positioningDuration = calculator.getTotalDuration();
            positioning = calculator.isEndingActive();
            LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Positioning duration: " +
                    DurationFormat.formatShortDurationOrFallback(positioningDuration, "0s") + " (" + positioningDuration + "ms) (init)");
            active = true;
        }
    }

    /**
     * Positioning is decided before the lock is taken, and wasPositioning tells whether this call
     * turned it on. E.g. last update 1000, new update 61000, positioning on both times: the total
     * grows by 60000 and the last segment ends at 61000.
     */
    public void update(long newUpdateTime) {
        boolean wasPositioning = positioning;
        applyPositioning(newUpdateTime);

        synchronized (segments) {
            if (!active) return;

            long twentyFourHoursAgo = newUpdateTime - 86400000L; // [ms].

            // fix ending of last segment, if any
            if (positioning) {
                // The elapsed time is added while positioning, so the open last segment and the
                // total grow together; positioning that turns on opens its own segment.
                if (!wasPositioning) {
                    // The new segment starts at the previous update time, so the whole interval
                    // since then counts as positioning.
                    segments.add(new DiagnosticDuration(lastUpdateTime));
                }
                positioningDuration += newUpdateTime - lastUpdateTime;
                if (ClientUtils.isNotEmpty(segments)) {
                    segments.getLast().setEndTime(newUpdateTime);
                }
            }

            // 1) remove all segments that ended over 24h ago
            // 2) shift startTime of every segment that started more than 24h ago to value of twentyFourHoursAgo
            while (ClientUtils.isNotEmpty(segments) && twentyFourHoursAgo > segments.getFirst().startTime) {
                // segment ended more than 24h ago
                if (twentyFourHoursAgo > segments.getFirst().startTime + segments.getFirst().duration) {
                    // A segment that ended before the window start is dropped and its whole
                    // duration is subtracted from the total.
                    positioningDuration -= segments.getFirst().duration;
                    segments.removeFirst();
                } else {
                    // A segment straddling the window start is cut. E.g. window start 100000 and
                    // segment start 40000: 60000 ms leave the total and are passed to shiftStart.
                    long durationToRemove = twentyFourHoursAgo - segments.getFirst().startTime;
                    positioningDuration -= durationToRemove;
                    segments.getFirst().shiftStart(durationToRemove);
                }
            }
            lastUpdateTime = newUpdateTime;
        }

        // Persist lastUpdateTime (last positioning check) for given driver.
        SharedPreferences.Editor editor = SharedPrefs.instance.getPreferences().edit();

        // The key includes the driver id; it is kept only while positioning, so the stored time is
        // the last check that still found positioning.
        if (positioning) {
            editor.putLong(DiagnosticService.positioningFakeDiagnosticTimestampPref + driver.getId(), lastUpdateTime);
        } else {
            editor.remove(DiagnosticService.positioningFakeDiagnosticTimestampPref + driver.getId());
        }

        editor.apply();
    }

    /**
     * A delta above 5 miles, e.g. 105.2 against 100 stored, raises the diagnostic; 5 or less,
     * including negative deltas, clears it. This runs on every update, even before initialize.
     */
    private void applyPositioning(long time) {
        double absoluteDiff = calculateMileageDelta();
        // vehicle moved more than 5 miles since the last known coordinates
        if (absoluteDiff > 5d) {
            DiagnosticService.createDmHelperDiagnostic(time);
            positioning = true;
        } else {
            DiagnosticService.clearDmHelperDiagnostic(time);
            positioning = false;
        }
    }

    private double calculateMileageDelta() {
        Double lastKnownMiles = MileageHolderForCoordinates.INSTANCE.getValue();
        Double allMiles = EngineDataCache.getInstance().getVehicleMiles();

        // With no stored coordinate mileage, the delta is the full vehicle mileage, so any reading
        // above 5 miles flags positioning.
        if (lastKnownMiles == null) {
            lastKnownMiles = 0d;
        }

        double diff = allMiles - lastKnownMiles;
        LogSupport.getLogger(LogSupport.Instance.DMEVENTS).log("Positioning: allMiles:" + MILES_FORMAT.format(allMiles) + " diff:" + MILES_FORMAT.format(diff));
        return diff;
    }

    /**
     * Called from initialize while it holds the segments lock.
     */
    private void reset() {
        segments.clear();
        active = false;
        positioning = false;
        positioningDuration = 0L;
        lastUpdateTime = 0L;
    }

    public Driver getDriver() {
        return driver;
    }

    public long getPositioningDuration()
    {
        return positioningDuration;
    }
}
