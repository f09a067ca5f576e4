/*
 * Turns epoch milliseconds into a short date label through TimeFormatter.monthDay.
 */
package com.brisazo.util.format

import com.brisazo.util.TimeFormatter

object DateLabelFormatter {
    /** A short date label, in the driver's zone, e.g. "Jan 31". */
    @JvmStatic
    fun format(millis: Long): String = TimeFormatter.monthDay.formatMillis(millis)
}
