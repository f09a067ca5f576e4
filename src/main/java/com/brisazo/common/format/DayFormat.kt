/*
 * Turns epoch milliseconds into a day label through TimeFormatter.monthDayYearAlt.
 */
package com.brisazo.common.format

import com.brisazo.util.TimeFormatter

object DayFormat {
    /** The day, in the driver's zone, e.g. "Jan 31, 2024". */
    @JvmStatic
    fun format(millis: Long): String = TimeFormatter.monthDayYearAlt.formatMillis(millis)
}
