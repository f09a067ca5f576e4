package com.brisazo.util

/** Dates and times shown on screen, in the driver's zone. */
object DateFormatter {
    /** e.g. "Jan 31, 2024 1:05 PM" */
    @JvmStatic
    fun format(millis: Long): String = TimeFormatter.monthDayYearTime.formatMillis(millis)

    /** e.g. "01/31/2024 1:05:00 PM" */
    @JvmStatic
    fun formatTimestamp(millis: Long): String = TimeFormatter.dateTime12Alt.formatMillis(millis)

    /** e.g. "Jan 31, 2024" */
    @JvmStatic
    fun formatDate(millis: Long): String = TimeFormatter.monthDayYearAlt.formatMillis(millis)
}
