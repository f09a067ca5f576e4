package com.brisazo.hosengine.util

import com.brisazo.hosengine.DutyType
import com.brisazo.hosengine.api.DriverTimeContext
import com.brisazo.hosengine.api.LogEntry
import java.util.Calendar
import java.util.EnumSet
import java.util.TimeZone

object DutyTypeUtils {
    /**
     * ON_DUTY and DRIVING count as active; anything else is false.
     */
    fun isDutyTypeActive(log: LogEntry): Boolean {
        return EnumSet.of(DutyType.ON_DUTY, DutyType.DRIVING).contains(log.dutyType)
    }

    /**
     * OFF_DUTY and SLEEPER count as non-active; a type in neither set is neither active nor
     * non-active.
     */
    fun isDutyTypeNonActive(log: LogEntry): Boolean {
        return EnumSet.of(DutyType.OFF_DUTY, DutyType.SLEEPER).contains(log.dutyType)
    }

    // True when the interval [m1, m2] intersects the interval [today, todayEnd).
    fun overlaps(m1: Long, m2: Long, today: Long, todayEnd: Long): Boolean {
        // Example with today=100, todayEnd=200: [50, 150] matches the second test, [150, 250] the
        // first, [50, 250] the third, and [50, 100] none.
        return m1 >= today && m1 < todayEnd || m2 >= today + 1 && m2 <= todayEnd || m1 <= today && m2 >= todayEnd
    }

    /**
     * Keeps the result in [0, n); positiveModulo(-30, 60) is 30 where -30 % 60 is -30.
     */
    fun positiveModulo(i: Int, n: Int): Int {
        val mod = i % n
        return if (mod < 0) mod + n else mod
    }

    fun calendarAtTimestamp(timestamp: Long, driver: DriverTimeContext?): Calendar {
        val calendar = getCalendarWithDriverTimeZone(driver)
        calendar.timeInMillis = timestamp
        return applyMidnightOffset(calendar, driver)
    }

    /**
     * Starts from the current time, so the result is the day start d days from today.
     */
    fun calendarAtDayShift(d: Int, driver: DriverTimeContext?): Calendar {
        val calendar = getCalendarWithDriverTimeZone(driver)
        calendar.add(Calendar.DAY_OF_YEAR, d)
        return applyMidnightOffset(calendar, driver)
    }

    private fun getCalendarWithDriverTimeZone(driver: DriverTimeContext?): Calendar {
        // Falls back to GMT when there is no driver or no terminal zone. Made in that zone: a zone set
        // afterwards leaves the fields of the device's zone in place for add(0) and set().
        return Calendar.getInstance(driver?.getTerminalTimeZone() ?: TimeZone.getTimeZone("GMT"))
    }

    // Moves the calendar to the driver's day start, given as a minute offset from midnight.
    private fun applyMidnightOffset(calendar: Calendar, driver: DriverTimeContext?): Calendar {
        var hours = 0
        var minutes = 0
        if (driver != null) {
            val midnightOffset = driver.getMidnightOffset()
            // Floor division rounds down, so -30 gives hours -1 and minutes 30.
            hours = Math.floorDiv(midnightOffset, 60)
            minutes = positiveModulo(midnightOffset, 60)
        }
        // Only the time fields are set; a negative hour rolls the lenient calendar back to the day before.
        calendar.set(Calendar.HOUR_OF_DAY, hours)
        calendar.set(Calendar.MINUTE, minutes)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }
}
