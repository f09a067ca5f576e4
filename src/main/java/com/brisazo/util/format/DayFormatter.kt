/*
 * Turns epoch milliseconds into a day label through TimeFormatter.monthDayYearAlt, the same
 * formatter DayFormat uses.
 */
package com.brisazo.util.format

import com.brisazo.util.TimeFormatter

object DayFormatter {
    /** The day, in the driver's zone, e.g. "Jan 31, 2024"; equal for all times of one day. */
    @JvmStatic
    fun format(millis: Long): String = TimeFormatter.monthDayYearAlt.formatMillis(millis)
}
