/*
 * Formats and parses timestamps through TimeFormatter's patterns, maps terminal zone codes to time
 * zones and builds Calendars for day boundaries in a terminal's zone. The day-boundary functions
 * start from calendarForTerminal, which takes the terminal's zone or GMT. They then shift by days
 * or set a timestamp, and finally pin the time to the terminal's midnight offset through
 * setMidnight. Many one-line functions further down forward to these under other names, so a
 * change to a core function reaches every alias.
 */
package com.brisazo.util

import android.util.Log
import com.brisazo.config.Terminal
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.abs

private val TAG: String = TimeFormatter::class.java.name

object DateUtils {

/**
 * dateTimeFormat is pinned to GMT and is not touched by updateTimeZones, so the text never follows
 * a terminal's zone.
 */
@JvmStatic fun formatMillis(millis: Long): String {
    return TimeFormatter.dateTimeFormat.formatMillis(millis)
}

@JvmStatic fun formatDate(timestamp: Date): String {
    return TimeFormatter.dateTimeFormat.formatDate(timestamp)
}

@JvmStatic fun formatIsoDate(timestamp: Date): String {
    return TimeFormatter.isoDateTimeFormat.formatDate(timestamp)
}

/**
 * Parses the 12-hour pattern in GMT; when parseDate gives null the result is 0, not an error.
 */
@JvmStatic fun parseMillis(timestamp: String?): Long {
    return TimeFormatter.dateTime12Format.parseDate(timestamp)?.time ?: 0
}

/**
 * Maps the fixed codes below to zone ids; null or any other code falls back to defaultTimeZone,
 * which is GMT.
 */
@JvmStatic fun timeZoneFromCode(timezone: String?): TimeZone {
    if (timezone == null) {
        Log.i(TAG, "Null zone code, returning system default")
        return defaultTimeZone()
    }
    return when (timezone) {
        "0" -> TimeZone.getTimeZone("America/New_York")
        "1" -> TimeZone.getTimeZone("America/Chicago")
        "2" -> TimeZone.getTimeZone("America/Denver")
        "3" -> TimeZone.getTimeZone("America/Los_Angeles")
        "5" -> TimeZone.getTimeZone("Europe/Warsaw")
        "6" -> TimeZone.getTimeZone("Europe/London")
        else -> {
            Log.i(TAG, "Unknown time zone code, returning system default")
            defaultTimeZone()
        }
    }
}

/**
 * Gives the standard offset in whole hours as two digits, with a minus sign only for negative
 * offsets and no daylight saving, since rawOffset excludes it; code "0" gives -18000000 ms, -5
 * hours and "-05", and code "6" gives "00".
 */
@JvmStatic fun utcOffsetString(timezone: String?): String {
    if (timezone.isNullOrEmpty()) return ""
    val offset = timeZoneFromCode(timezone).rawOffset
    // Integer division truncates toward zero, so a zone with a half-hour offset loses its minutes.
    val offsetHours = offset / (60 * 60 * 1000).toLong()
    val absOffsetHours = if (abs(offsetHours) > 9) "" + abs(offsetHours) else "0" + abs(offsetHours)

    return if (offsetHours < 0) "-" + absOffsetHours
    else absOffsetHours
}

/**
 * Sets the time of day to the terminal's midnightOffset in minutes on the calendar's current date;
 * a null terminal gives 00:00:00.000, and an offset of 90 gives 01:30.
 */
private fun Calendar.setMidnight(terminal: Terminal?): Calendar {
    val totalMinutes = terminal?.midnightOffset ?: 0
    val hours = (totalMinutes.floorDiv(60))
    // floorMod keeps minutes in 0..59 for negative offsets; for example, -30 gives hours -1 and
    // minutes 30.
    val minutes = (totalMinutes.floorMod(60))

    // Calendar is lenient by default, so the hour -1 from an offset of -30 resolves to 23:30 on
    // the previous day.
    this.set(Calendar.HOUR_OF_DAY, hours)
    this.set(Calendar.MINUTE, minutes)
    this.set(Calendar.SECOND, 0)
    this.set(Calendar.MILLISECOND, 0)

    return this
}

private fun calendarForTerminal(terminal: Terminal?): Calendar {
    // made in the terminal's zone: a zone set afterwards leaves the fields of the device's zone in place for set()
    return Calendar.getInstance(terminal?.terminalTimeZone ?: defaultTimeZone())
}

@JvmStatic fun todayCalendar(terminal: Terminal?): Calendar {
    return dayShiftedCalendar(terminal, 0)
}

/**
 * Shifts the date first and pins the time afterwards, so addDays counts calendar days in the
 * terminal's zone; -1 with a zero offset gives yesterday at 00:00.
 */
@JvmStatic fun dayShiftedCalendar(terminal: Terminal?, addDays: Int): Calendar {
    return calendarForTerminal(terminal).apply {
        this.add(Calendar.DAY_OF_YEAR, addDays)
        this.setMidnight(terminal)
    }
}

/**
 * Takes the date the timestamp falls on in the terminal's zone; with a positive offset, a
 * timestamp earlier in the day than the offset yields a start later than the timestamp.
 */
@JvmStatic fun calendarAt(terminal: Terminal?, timestamp: Long): Calendar {
    return calendarForTerminal(terminal).apply {
        this.timeInMillis = timestamp
        this.setMidnight(terminal)
    }
}

/**
 * Adding to DAY_OF_YEAR carries into the next year, so December 31 gives January 1 at the same
 * offset.
 */
@JvmStatic fun nextDayCalendar(terminal: Terminal?, timestamp: Long): Calendar {
    return calendarAt(terminal, timestamp).apply {
        this.add(Calendar.DAY_OF_YEAR, 1)
    }
}

/**
 * Uses the device's zone, not a terminal's; Calendar clamps the day, so August 31 gives the last
 * day of February.
 */
@JvmStatic fun sixMonthsAgoMillis(): Long {
    return Calendar.getInstance().apply {
        this.add(Calendar.MONTH, -6)
    }.timeInMillis
}

/**
 * Strictly after the current instant: a date equal to now, or null, gives false.
 */
@JvmStatic fun isFuture(date: Date?): Boolean {
    if (date == null) return false

    val today = Date()
    return today.before(date)
}

/**
 * Compares year, month and day in the device's default zone, so a terminal in another zone can
 * have a different today.
 */
@JvmStatic fun isToday(date: Date?): Boolean {
    if (date == null) return false

    val calendar1 = Calendar.getInstance()
    calendar1.time = Date()
    val calendar2 = Calendar.getInstance()
    calendar2.time = date

    return (calendar1[Calendar.MONTH] == calendar2[Calendar.MONTH]
            && calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR]
            && calendar1[Calendar.DAY_OF_MONTH] == calendar2[Calendar.DAY_OF_MONTH])
}

/**
 * GMT is the fallback wherever a terminal, its zone or a zone code is missing.
 */
@JvmStatic fun defaultTimeZone(): TimeZone {
    return TimeZone.getTimeZone("GMT")!!
}

/**
 * Compare two segments of time
 *
 * @param longBegin1 First segment's begin
 * @param longEnd1   First segment's ending
 * @param longBegin2 Second segment's begin
 * @param longEnd2   Second segment's ending
 * @return Do they overlap
 */
@JvmStatic fun overlaps(longBegin1: Long, longEnd1: Long, longBegin2: Long, longEnd2: Long): Boolean {
    // Touching ends do not count: [10,20] against [20,30] fails all three tests, as does [10,20]
    // against [5,10]. The clauses catch a second segment that covers the first's start, one that
    // covers its end, and one that lies inside the first.
    return (longBegin2 <= longBegin1 && longEnd2 > longBegin1)
            || (longBegin2 + 1 <= longEnd1 && longEnd2 >= longEnd1)
            || (longBegin1 <= longBegin2 && longEnd1 >= longEnd2)
}

// The names under which callers use the functions above.
@JvmStatic fun format(millis: Long): String = formatMillis(millis)
@JvmStatic fun formatTimestamp(millis: Long): String = formatMillis(millis)
@JvmStatic fun formatDateTime(millis: Long): String = formatMillis(millis)
/**
 * Overloads formatDate(Date) with a millisecond argument and gives the same full date and time
 * text as formatMillis.
 */
@JvmStatic fun formatDate(millis: Long): String = formatMillis(millis)
/**
 * time24 is neither pinned here nor listed in updateTimeZones, so it keeps the zone it was created
 * with.
 */
@JvmStatic fun formatTime(millis: Long): String = TimeFormatter.time24.formatMillis(millis)
@JvmStatic fun formatUtc(millis: Long): String = formatIsoDate(Date(millis))
@JvmStatic fun parseDate(timestamp: String?): Long = parseMillis(timestamp)
/**
 * Parses the same 12-hour date-time pattern as parseMillis and returns epoch milliseconds.
 */
@JvmStatic fun parseDuration(timestamp: String?): Long = parseMillis(timestamp)
@JvmStatic fun toTimeZone(timezone: String?): TimeZone = timeZoneFromCode(timezone)
@JvmStatic fun formatUtcOffset(timezone: String?): String = utcOffsetString(timezone)
@JvmStatic fun getDefaultTimeZone(): TimeZone = defaultTimeZone()

/** The current time in the terminal's zone. */
@JvmStatic fun getDriverCalendar(terminal: Terminal?): Calendar = calendarForTerminal(terminal)

/** The start of today in the terminal's zone, at its midnight offset. */
@JvmStatic fun getStartOfDay(terminal: Terminal?): Calendar = todayCalendar(terminal)

/** The start of the day that lies the given number of days from today. */
@JvmStatic fun getStartOfDay(terminal: Terminal?, addDays: Int): Calendar = dayShiftedCalendar(terminal, addDays)
@JvmStatic fun getDayStart(terminal: Terminal?, addDays: Int): Calendar = dayShiftedCalendar(terminal, addDays)
@JvmStatic fun getDayCalendar(terminal: Terminal?, addDays: Int): Calendar = dayShiftedCalendar(terminal, addDays)
@JvmStatic fun getDriverDayCalendar(terminal: Terminal?, addDays: Int): Calendar = dayShiftedCalendar(terminal, addDays)
@JvmStatic fun getDriverCalendarWithDayOffset(terminal: Terminal?, addDays: Int): Calendar = dayShiftedCalendar(terminal, addDays)
@JvmStatic fun calendarWithDayOffset(terminal: Terminal?, addDays: Int): Calendar = dayShiftedCalendar(terminal, addDays)
@JvmStatic fun calendarForDriver(terminal: Terminal?, addDays: Int): Calendar = dayShiftedCalendar(terminal, addDays)
@JvmStatic fun getDateWithOffset(terminal: Terminal?, addDays: Int): Calendar = dayShiftedCalendar(terminal, addDays)
@JvmStatic fun getCalendarForDayOffset(terminal: Terminal?, addDays: Int): Calendar = dayShiftedCalendar(terminal, addDays)
@JvmStatic fun getDayByOffset(terminal: Terminal?, addDays: Int): Calendar = dayShiftedCalendar(terminal, addDays)
@JvmStatic fun from(terminal: Terminal?, addDays: Int): Calendar = dayShiftedCalendar(terminal, addDays)

/** The start of the day that holds the timestamp. */
@JvmStatic fun getStartOfDay(terminal: Terminal?, timestamp: Long): Calendar = calendarAt(terminal, timestamp)
@JvmStatic fun getDayStart(terminal: Terminal?, timestamp: Long): Calendar = calendarAt(terminal, timestamp)
@JvmStatic fun getCalendarFor(terminal: Terminal?, timestamp: Long): Calendar = calendarAt(terminal, timestamp)
@JvmStatic fun getCompanyMidnight(terminal: Terminal?, timestamp: Long): Calendar = calendarAt(terminal, timestamp)
@JvmStatic fun getStartCalendar(terminal: Terminal?, timestamp: Long): Calendar = calendarAt(terminal, timestamp)

/** The end of the day that holds the timestamp, which is the start of the next day. */
@JvmStatic fun getDayEnd(terminal: Terminal?, timestamp: Long): Calendar = nextDayCalendar(terminal, timestamp)
@JvmStatic fun getEndOfDay(terminal: Terminal?, timestamp: Long): Calendar = nextDayCalendar(terminal, timestamp)
@JvmStatic fun getNextMidnight(terminal: Terminal?, timestamp: Long): Calendar = nextDayCalendar(terminal, timestamp)
@JvmStatic fun getEndCalendar(terminal: Terminal?, timestamp: Long): Calendar = nextDayCalendar(terminal, timestamp)

@JvmStatic fun getObsoleteLogThreshold(): Long = sixMonthsAgoMillis()
@JvmStatic fun isInFuture(date: Date?): Boolean = isFuture(date)

/** True for a date that is today or later. */
@JvmStatic fun isNotInPast(date: Date?): Boolean = isToday(date) || isFuture(date)
@JvmStatic fun isOverlapping(longBegin1: Long, longEnd1: Long, longBegin2: Long, longEnd2: Long): Boolean =
    overlaps(longBegin1, longEnd1, longBegin2, longEnd2)
}
