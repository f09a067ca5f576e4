/*
 * Reads a batch of GPS locations and answers speed questions used for automatic status changes.
 * The constructor runs only when the start terminal, cast to Driver, is non-null. It sorts the
 * samples into a short window (the first four in iteration order) and a long window (those newer
 * than now minus the driver's auto-status interval), and tracks the time span of all samples. The
 * short-window average speed is computed once there. The describe methods build status text, and
 * the boolean methods compare samples with fixed or driver-specific limits.
 */
package com.valnovo.mobileclient.utils;

import android.location.Location;
import android.util.Log;

import com.brisazo.reporting.ErrorReporter;
import com.brisazo.config.CoreAccessor;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.values.Speed;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SpeedWindow {
    private static final String logTag = SpeedWindow.class.getName();

    /**
     * Short-window average speed must exceed this 8 mph for isShortWindowFast.
     */
    public static final Speed highSpeedThreshold = new Speed(8.0, Speed.Unit.MILES_PER_HOUR);

    /**
     * Every long-window sample must be at or below 2 mph for isLongWindowUnderLimit; the first one
     * above it is reported by describeSpeedStatus.
     */
    private static final Speed speedLimit = new Speed(2.0, Speed.Unit.MILES_PER_HOUR);

    /**
     * Five minutes plus three seconds, i.e. 303000 ms.
     */
    public static long defaultWindowMillis = 5 * 60 * 1000 + 3000;

    private final Driver driver;

    private List<Location> longWindowLocations = new LinkedList<>();

    private List<Location> shortWindowLocations = new LinkedList<>();

    /**
     * Min and max start at opposite extremes so the first sample sets both; a window with no
     * samples keeps these sentinel values.
     */
    private Long shortWindowMinTime = Long.MAX_VALUE;
    private Long shortWindowMaxTime = Long.MIN_VALUE;
    private Long longWindowMinTime = Long.MAX_VALUE;
    private Long longWindowMaxTime = Long.MIN_VALUE;
    private Long dataMinTime = Long.MAX_VALUE;
    private Long dataMaxTime = Long.MIN_VALUE;
    private Speed averageSpeed;

    public SpeedWindow(Collection<Location> locations) {

        // Without a driver, both windows stay empty and averageSpeed stays null. The fast checks
        // still return false, because they test the sample count first.
        driver = (Driver) CoreAccessor.getStartTerminal();

        if (driver != null) {
            collectSamples(locations);
            logWindows(locations.size());
            averageSpeed = averageSpeedOf(shortWindowLocations);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void collectSamples(Collection<Location> locations) {
        for (Location location : locations) {
            long locationTime = location.getTime();

            // The short window is the first four locations in the collection's own order, not the
            // four newest by time.
            if (shortWindowLocations.size() < 4) {
                shortWindowLocations.add(location);
                shortWindowMinTime = Math.min(locationTime, shortWindowMinTime);
                shortWindowMaxTime = Math.max(locationTime, shortWindowMaxTime);
            }

            // The cutoff uses the current time and subtracts the interval from millisecond
            // timestamps, e.g. an interval of 300000 keeps samples from the last five minutes.
            if (locationTime >= System.currentTimeMillis() - driver.getAutoStatusChangeInterval()) {
                longWindowLocations.add(location);
                longWindowMinTime = Math.min(longWindowMinTime, locationTime);
                longWindowMaxTime = Math.max(longWindowMaxTime, locationTime);
            }

            dataMinTime = Math.min(dataMinTime, locationTime);
            dataMaxTime = Math.max(dataMaxTime, locationTime);

        }
    }

    @SuppressWarnings("ConstantConditions")
    private void logWindows(int bufferSize) {
        Log.d(logTag, "Short window : "
                + shortWindowLocations.size()
                + ", min: " + new Date(shortWindowMinTime)
                + ", max: " + new Date(shortWindowMaxTime));
        Log.d(logTag, "Long window : "
                + longWindowLocations.size()
                + ", min: " + new Date(longWindowMinTime)
                + ", max: " + new Date(longWindowMaxTime));
        Log.d(logTag, "Data : "
                + (dataMaxTime - dataMinTime)
                + "ms, min: " + new Date(dataMinTime)
                + ", max: " + new Date(dataMaxTime));
        Log.d(logTag, "Buffer: " + bufferSize);

        // Reports only the long-window count as the event value.
        if (CoreAccessor.getStartTerminal() != null)
            ErrorReporter.reportEvent("ASC samples collected", "samples", longWindowLocations.size());
    }

    public String describeShortWindow() {
        // The "/2" matches the minimum of two samples that the short-window speed checks need.
        return shortWindowLocations.size()
                + "/2 samples: "
                + averageSpeed;
    }

    public String describeLongWindow() {
        String windowDuration = DurationFormat.formatShortDurationOrFallback(longWindowMaxTime - longWindowMinTime, "0s");
        String dataDuration = DurationFormat.formatShortDurationOrFallback(dataMaxTime - dataMinTime, "0s");
        String intervalDuration = DurationFormat.formatShortDurationOrFallback(driver.getAutoStatusChangeInterval(), "0s");
        // Four samples is the same minimum hasSufficientLongWindow demands, so the durations are
        // shown only when that part holds.
        if (longWindowLocations.size() >= 4)
            return "long window " + windowDuration + ", data " + dataDuration + ", req " + intervalDuration;
        else
            return "long window " + longWindowLocations.size() + "/4 samples";
    }

    public String describeSpeedStatus() {
        Location overSpeedSample = findOverLimitSample();
        String windowDuration = DurationFormat.formatShortDurationOrFallback(longWindowMaxTime - longWindowMinTime, "0s");
        if (overSpeedSample != null)
            return "in last " + windowDuration + ", " + new Speed(overSpeedSample.getSpeed()) + " is over limit " + speedLimit;
        else
            return "all " + windowDuration + ", under limit " + speedLimit;
    }

    public boolean isShortWindowFast() {
        if (shortWindowLocations.size() < 2)
            return false;

        return averageSpeed.compareTo(highSpeedThreshold) > 0;
    }

    public boolean isShortWindowOverYmSpeed(){
        if (shortWindowLocations.size() < 2)
            return false;
        // Same rule as isShortWindowFast, but the threshold is the driver's own limit in mph, and
        // a strictly greater average is needed.
        return averageSpeed.compareTo(new Speed(driver.getMaxYMSpeedInMph(), Speed.Unit.MILES_PER_HOUR)) > 0;
    }

    public boolean hasSufficientLongWindow() {
        if (driver == null)
            return false;
        // Both conditions must hold: all samples together span strictly more than the interval,
        // and the long window has at least four samples. For example, a 300000 ms interval with
        // data spanning 310000 ms and five recent samples gives true.
        return dataMaxTime - dataMinTime > driver.getAutoStatusChangeInterval()
                && longWindowLocations.size() >= 4;
    }

    /**
     * Sums each location speed and divides by the number of samples, e.g. 1, 2, 3 and 4 give 2.5.
     * A null collection returns zero.
     */
    private Speed averageSpeedOf(Collection<Location> locations) {
        Speed accumulator = new Speed(0);
        if (locations != null) {
            int count = 0;
            for (Location location : locations) {
                double speed = location.getSpeed();
                accumulator = accumulator.add(new Speed(speed));
                count++;
            }
            accumulator = new Speed(accumulator.getValue() / count);
        }
        return accumulator;
    }

    /**
     * Returns the first long-window sample in list order whose speed is strictly above speedLimit,
     * or null when none is.
     */
    private Location findOverLimitSample() {
        if (longWindowLocations != null)
            for (Location location : longWindowLocations) {
                if (new Speed(location.getSpeed()).compareTo(speedLimit) > 0)
                    return location;
            }

        return null;
    }

    /**
     * An empty long window counts as under the limit and returns true.
     */
    public boolean isLongWindowUnderLimit() {
        if (longWindowLocations != null)
            for (Location location : longWindowLocations) {
                if (new Speed(location.getSpeed()).compareTo(speedLimit) > 0)
                    return false;
            }

        return true;
    }

    public boolean hasDriver() {
        return driver != null;
    }

}
