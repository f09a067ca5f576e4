package com.brisazo.util

import android.annotation.SuppressLint
import com.brisazo.config.CoreAccessor

@SuppressLint("SimpleDateFormat")
object TimeFormatter {
    /**
     * Formats built with defaultTimeZone use GMT and are not changed by updateTimeZones.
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
     * Only the nine formats listed below follow the terminal's zone; for example, numericDate and
     * time24 keep their initial zone.
     */
    fun updateTimeZones() {
        val terminal = CoreAccessor.getLatestTerminal()
        // Falls back to GMT when there is no terminal or it has no zone.
        val zone = terminal?.terminalTimeZone ?: defaultTimeZone()

        listOf(
            ::dateTime24, ::dateTime12Alt, ::compactDateTime,
            ::monthDayYearTime, ::time12, ::monthDayYearAlt,
            ::monthDay, ::zoneAbbrev, ::numericDateAlt
        ).forEach {
            // Only the current thread's formatter instance is updated, assuming get returns the
            // thread-local format.
            it.get().timeZone = zone
        }
    }
}
