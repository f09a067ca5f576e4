/*
 * Holds a time span as a start timestamp plus a length, plus a nested endpoint record that marks
 * one edge of such a span. Both types order by their timestamp, so lists of them sort
 * chronologically, and toString renders the time and length for logs.
 */
package com.valnovo.mobileclient.logs;

import com.brisazo.util.DateUtils;
import com.valnovo.mobileclient.utils.DurationFormat;

public class DiagnosticDuration implements Comparable {

    long startTime;
    long duration;

    @Override
    public int compareTo(Object another) {
        return compareStart((DiagnosticDuration) another);
    }

    DiagnosticDuration(long startTime, long duration) {
        this.startTime = startTime;
        this.duration = duration;
    }

    /**
     * The duration stays 0 until setEndTime is called.
     */
    DiagnosticDuration(long startTime) {
        this.startTime = startTime;
    }

    /**
     * The length is derived from the stored start, so an end before the start gives a negative
     * duration.
     */
    public void setEndTime(long endTime) {
        this.duration = endTime - startTime;
    }

    public long endTime() {
        return startTime + duration;
    }

    @Override
    public String toString() {
        return "DiagnosticDuration: " + DateUtils.formatDateTime(startTime) + ", " +
                DurationFormat.formatShortDurationOrFallback(duration, "0s");
    }

    public int compareStart(DiagnosticDuration durationEndpoint) {
        // Orders by start time only, so spans with equal starts compare as 0 whatever their
        // lengths; compareTo casts, so comparing with another type throws ClassCastException.
        return (startTime < durationEndpoint.startTime ? -1 : (startTime == durationEndpoint.startTime ?
                0 : 1));
    }

    /**
     * Moves the start later by the given amount and shortens the span by the same amount, so
     * endTime is unchanged: start 1000, duration 500, shift 200 gives start 1200, duration 300.
     */
    public void shiftStart(long newStartLong) {
        startTime += newStartLong;
        duration -= newStartLong;
    }

    static class DiagnosticDurationEndpoint implements Comparable {
        int eventType;
        boolean isBeginning;
        long timestamp;

        @Override
        public int compareTo(Object another) {
            return compareByTime((DiagnosticDurationEndpoint) another);
        }

        DiagnosticDurationEndpoint(int eventType, boolean isBeginning, long timestamp) {
            this.eventType = eventType;
            this.isBeginning = isBeginning;
            this.timestamp = timestamp;
        }

        public int compareByTime(DiagnosticDurationEndpoint another) {
            return (timestamp < another.timestamp ? -1 : (timestamp == another.timestamp ?
                    0 : 1));
        }

        public String toString() {
            return "DiagnosticDurationEndpoint: " + DateUtils.formatDateTime(timestamp) + " eventType: " + eventType + " isBeginning: " + isBeginning;
        }

    }
}
