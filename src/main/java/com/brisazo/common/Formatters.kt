package com.brisazo.common

import com.brisazo.util.TimeFormatter

/** Shared formats for log text. */
object Formatters {
    /** Date and time in the driver's zone, e.g. "01/31/2024 13:05:00". */
    @JvmField
    val DATE_TIME = TimeFormatter.dateTime24
}
