/*
 * Stores every speed as one double in meters per second and converts only at the edges. A unit
 * constructor multiplies by the unit's factor, getValue(unit) and its three aliases divide by it,
 * and toString prints miles per hour.
 */
package com.valnovo.mobileclient.values;

import android.location.Location;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A speed, held in meters per second (the unit of {@link Location#getSpeed()}); a bare number
 * given to a constructor is taken in that unit.
 */
public class Speed implements Comparable<Speed> {

    public enum Unit {
        /**
         * One mile per hour is 1609.344 m over 3600 s, 0.44704 m/s, so 60 mph becomes 26.8224 m/s.
         */
        MILES_PER_HOUR(1609.344 / 3600.0),
        KILOMETERS_PER_HOUR(1000.0 / 3600.0),
        CENTIMETERS_PER_SECOND(0.01);

        /** meters per second in one of this unit */
        private final double metersPerSecond;

        Unit(double metersPerSecond) {
            this.metersPerSecond = metersPerSecond;
        }
    }

    /** meters per second */
    private final double value;

    public Speed(double metersPerSecond) {
        this.value = metersPerSecond;
    }

    public Speed(float metersPerSecond) {
        this.value = metersPerSecond;
    }

    public Speed(double value, Unit unit) {
        this.value = value * unit.metersPerSecond;
    }

    public Speed(float value, Unit unit) {
        this((double) value, unit);
    }

    /**
     * The average speed between two fixes: the distance from the previous location to this one
     * over the time between their elapsed-realtime stamps. Without a previous fix, or when no time
     * has passed, the speed is 0.
     */
    public Speed(Location location, long elapsedRealtime, Location previousLocation, Long previousElapsedRealtime) {
        // Equal or backwards stamps give 0 instead of dividing by zero or by a negative time.
        if (location == null || previousLocation == null || previousElapsedRealtime == null
                || elapsedRealtime <= previousElapsedRealtime) {
            this.value = 0;
        } else {
            // distanceTo gives meters and the stamps are milliseconds, hence the factor 1000: 100
            // m over 4000 ms gives 25 m/s.
            this.value = location.distanceTo(previousLocation) * 1000.0 / (elapsedRealtime - previousElapsedRealtime);
        }
    }

    /** meters per second */
    public double getValue() {
        return value;
    }

    public double getValue(Unit unit) {
        return value / unit.metersPerSecond;
    }

    public double valueIn(Unit unit) {
        return getValue(unit);
    }

    public double convert(Unit unit) {
        return getValue(unit);
    }

    public double convertTo(Unit unit) {
        return getValue(unit);
    }

    /** meters per second */
    public float floatValue() {
        return (float) value;
    }

    public Speed add(Speed other) {
        return new Speed(value + other.value);
    }

    /**
     * Formats a number the way speeds are written in logs: at most two decimals, with a dot.
     */
    public String format(double number) {
        // US symbols keep the dot in any locale: 26.8224 prints as "26.82", 5 as "5" and 0.5 as
        // "0.5".
        return new DecimalFormat("#0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(number);
    }

    @Override
    public int compareTo(Speed other) {
        // Double.compare orders NaN above every other value and -0.0 below 0.0.
        return Double.compare(value, other.value);
    }

    @Override
    public String toString() {
        // 26.8224 m/s prints as "60mph", with no space before the unit.
        return format(getValue(Unit.MILES_PER_HOUR)) + "mph";
    }
}
