/*
 * Holds the app's shared date formats, each built from a pattern, and the helpers that use them.
 * Three are pinned to GMT at creation. Nine others are switched to the latest terminal's zone by
 * updateTimeZones, which UiStateManager calls, and the rest keep the zone they were created with.
 * Several properties are second names for the same format object, so a zone change made through
 * one name shows through the other.
 */
package com.brisazo.util

import android.annotation.SuppressLint
import com.brisazo.config.CoreAccessor
import com.brisazo.util.DateUtils.defaultTimeZone
import java.util.Date
import java.util.Locale
import kotlin.math.abs

@SuppressLint("SimpleDateFormat")
object TimeFormatter {
    /**
     * Pinned to GMT and not in updateTimeZones, like isoDateTimeFormat and dateTime12Format.
     */
    val dateTimeFormat = ThreadLocalDateFormat("MM/dd/yyyy HH:mm:ss", defaultTimeZone())
    @JvmField
    val monthDayYear = ThreadLocalDateFormat("MMM dd, yyyy")
    @JvmField
    val numericDate = ThreadLocalDateFormat("MM/dd/yyyy")
    @JvmField
    val time24 = ThreadLocalDateFormat("HH:mm:ss")
    @JvmField
    val dateTime12 = ThreadLocalDateFormat("MM/dd/yyyy h:mm:ss a")
    val isoDateTimeFormat = ThreadLocalDateFormat("yyyy-MM-dd HH:mm:ss", defaultTimeZone())
    @JvmField
    val timeAmPmDate = ThreadLocalDateFormat("h:mm a MM/dd/yyyy")
    @JvmField
    val monthDayYearTime = ThreadLocalDateFormat("MMM dd, yyyy h:mm a")
    @JvmField
    val dateTime24 = ThreadLocalDateFormat("MM/dd/yyyy HH:mm:ss")
    @JvmField
    val dateTime12Alt = ThreadLocalDateFormat("MM/dd/yyyy h:mm:ss a")
    val dateTime12Format = ThreadLocalDateFormat("MM/dd/yyyy h:mm:ss a", defaultTimeZone())
    @JvmField
    val compactDateTime = ThreadLocalDateFormat("MMddyyHHmmss")
    @JvmField
    val monthDayYearAlt = ThreadLocalDateFormat("MMM dd, yyyy")
    @JvmField
    val monthDay = ThreadLocalDateFormat("MMM dd")
    @JvmField
    val time12 = ThreadLocalDateFormat("h:mm a")
    @JvmField
    val numericDateAlt = ThreadLocalDateFormat("MM/dd/yyyy")
    @JvmField
    val zoneAbbrev = ThreadLocalDateFormat("z")

    /**
     * Falls back to GMT when there is no terminal or it has no zone; formats outside the list
     * below are left untouched.
     */
    fun updateTimeZones() {
        val terminal = CoreAccessor.getLatestTerminal()
        val zone = terminal?.terminalTimeZone ?: defaultTimeZone()

        listOf(
            ::dateTime24, ::dateTime12Alt, ::compactDateTime,
            ::monthDayYearTime, ::time12, ::monthDayYearAlt,
            ::monthDay, ::zoneAbbrev, ::numericDateAlt
        ).forEach {
            // Each entry is a property reference, so get() yields the shared format object and the
            // zone is set on it in place.
            it.get().setTimeZone(zone)
        }
    }

    // The names under which the screens, reports and logs use the formats above.
    @JvmField
    val DATE_FORMAT = numericDateAlt
    /**
     * These initializers read properties declared above, and an object initializes its properties
     * in declaration order, so moving one above its source would leave it null.
     */
    @JvmField
    val TIME_FORMAT = time12
    /**
     * Shares a pattern with DATE_FORMAT, but only DATE_FORMAT, through numericDateAlt, follows the
     * terminal's zone.
     */
    @JvmField
    val dateFormat = numericDate
    @JvmField
    val dateWithComaFormat = monthDayYear
    @JvmField
    val defaultFormatter = dateTime24
    @JvmField
    val formatter = dateTime12
    /** Re-applies the driver's zone to the formats that follow it. */
    @JvmField
    val driverZoneFormat = UiStateManager

    @JvmStatic
    fun getTimeAsReadable(millis: Long): String = time12.formatMillis(millis)

    /** Event date and time as in the ELD output file (MMddyy and HHmmss), for the event checksum. */
    @JvmStatic
    fun formatEventTime(millis: Long): String = compactDateTime.formatMillis(millis)

    object DateFormatter {
        @JvmStatic
        fun format(millis: Long): String = monthDayYearTime.formatMillis(millis)
    }

    object DateFormatter2 {
        @JvmStatic
        fun format(millis: Long): String = dateTime24.formatMillis(millis)
    }

    object TimestampFormatter {
        @JvmStatic
        fun formatTime(millis: Long): String = time12.formatMillis(millis)
    }

    object DateParser {
        /**
         * numericDate is outside updateTimeZones, so parsing does not follow the terminal's zone.
         */
        @JvmStatic
        fun parse(text: String?): Date? = numericDate.parseDate(text)
    }

    object DateTimeParser {
        /**
         * Parses in GMT, since dateTime12Format is pinned at creation.
         */
        @JvmStatic
        fun parse(text: String?): Date? = dateTime12Format.parseDate(text)
    }

    object UtcOffsets {
        /**
         * Offset from UTC of the driver's zone at the given time, in whole hours with two digits;
         * for example, -5 gives "-05" and 1 gives "01".
         */
        @JvmStatic
        fun formatOffset(timestamp: Long): String {
            val zone = CoreAccessor.getLatestTerminal()?.terminalTimeZone ?: defaultTimeZone()
            // getOffset includes daylight saving at the timestamp, unlike
            // DateUtils.utcOffsetString; New York in July gives -14400000 ms, -4 hours and "-04",
            // and a half-hour zone loses its minutes.
            val offsetHours = zone.getOffset(timestamp) / (60 * 60 * 1000)
            // Locale.US keeps the digits ASCII whatever the device locale is.
            val absOffsetHours = String.format(Locale.US, "%02d", abs(offsetHours))
            return if (offsetHours < 0) "-$absOffsetHours" else absOffsetHours
        }
    }

    /** The driver or the driver's data changed: the formats that follow the driver's zone are updated. */
    object UiStateManager {
        /**
         * initialize, reset and refresh do the same thing; the formats keep their earlier zone
         * until one of them runs.
         */
        @JvmStatic
        fun initialize() = updateTimeZones()

        @JvmStatic
        fun reset() = updateTimeZones()

        @JvmStatic
        fun refresh() = updateTimeZones()
    }
}
