/*
 * Turns epoch milliseconds into a time of day through TimeFormatter.time12.
 */
package com.brisazo.util

object TimestampFormatter {
    /** The time of day of an event, in the driver's zone, e.g. "1:05 PM". */
    @JvmStatic
    fun format(millis: Long): String = TimeFormatter.time12.formatMillis(millis)
}
