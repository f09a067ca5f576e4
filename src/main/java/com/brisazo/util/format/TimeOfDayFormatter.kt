/*
 * Formats epoch milliseconds through TimeFormatter.monthDayYearAlt, so it gives the same text as
 * DayFormatter.format for the same input.
 */
package com.brisazo.util.format

import com.brisazo.util.TimeFormatter

object TimeOfDayFormatter {
    /** The day a log group starts, in the driver's zone, e.g. "Jan 31, 2024": the label of a day's header, beside its time. */
    @JvmStatic
    fun format(millis: Long): String = TimeFormatter.monthDayYearAlt.formatMillis(millis)
}
