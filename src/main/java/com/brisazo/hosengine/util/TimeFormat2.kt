/*
 * Provides small formatting and conversion helpers: a GMT date-time formatter, a compact two-unit
 * duration text, null-or-empty map checks and miles to kilometers. The date formatter lives in a
 * ThreadLocal holder, so each thread gets its own SimpleDateFormat, which keeps mutable state
 * while it formats.
 */
package com.brisazo.hosengine.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToLong

object TimeFormat2 {
    /**
     * Month/day/year and 24-hour time in GMT with US locale.
     */
    private val formatter = DateFormatHolder("MM/dd/yyyy HH:mm:ss", TimeZone.getTimeZone("GMT"))

    /**
     * A null timeZone leaves each format in the default zone it is created with.
     */
    private class DateFormatHolder(val pattern: String, var timeZone: TimeZone?) : ThreadLocal<DateFormat>() {
        public override fun initialValue(): DateFormat {
            return createFormat()
        }

        protected fun createFormat(): DateFormat {
            val format = SimpleDateFormat(pattern, Locale.US)
            timeZone?.let { format.timeZone = it }
            return format
        }

        fun formatMillis(l: Long): String {
            val date = Date(l)
            return format2(date)
        }
        fun format2(timestamp: Date): String {
            // get() normally returns this thread's format from initialValue; the fallback builds
            // one if a null was stored.
            val format = get() ?: createFormat()
            return format.format(timestamp)
        }
    }

    /**
     * The duration is rendered as a GMT date-time counted from the epoch, so 5400000 ms gives
     * 01/01/1970 01:30:00.
     */
    fun formatDurationText(milliseconds: Long): String {
        return formatter.formatMillis(milliseconds)
    }

    fun isNotEmpty(vehiclesGroups: Map<*, *>?): Boolean {
        return !isNullOrEmpty(vehiclesGroups)
    }

    fun isNullOrEmpty(vehiclesGroups: Map<*, *>?): Boolean {
        if (vehiclesGroups == null) {
            return true
        }
        return vehiclesGroups.isEmpty()
    }

    fun milesToKilometers(miles: Double): Double = 1.609344 * miles

    // Formats a duration with its two largest units, e.g. "2d 3h", "4h 15m" or "7m 30s".
    fun formatDuration(durationMs: Long): String {
        // Whole days by truncating division; 90061000 ms gives 1 day and 1 hour, so "1d 1h",
        // dropping the minute and second.
        var days = durationMs / 86400000L
        if (days > 0) {
            var dayHours = (durationMs - 86400000L * days) / 3600000L
            if (dayHours == 24L) {
                days += 1
                dayHours = 0
            }
            return "${days}d ${dayHours}h"
        }
        var hours = durationMs / 3600000L
        if (hours > 0) {
            var minutes = (durationMs - 3600000L * hours) / 60000L
            if (minutes == 60L) {
                hours += 1
                minutes = 0
            }
            return "${hours}h ${minutes}m"
        }
        // Below an hour, minutes are truncated and seconds rounded, so 59999 ms rounds to 60 s and
        // the carry below turns it into "1m 0s".
        if (durationMs > 0) {
            var minutes = durationMs / 60000L
            var seconds = ((durationMs - 60000L * minutes).toDouble() / 1000L.toDouble()).roundToLong()
            if (seconds == 60L) {
                minutes += 1
                seconds = 0
            }
            return "${minutes}m ${seconds}s"
        }
        // Zero and negative durations both give "0s", since none of the branches above accept
        // them.
        return "0s"
    }
}
