package com.brisazo.util

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Encapsulates date formatting in an efficient way that is also thread-safe, a SimpleDateFormat is not
 *
 * @param pattern is the date/time pattern of round a SimpleDateFormat.
 * @param timeZone a TimeZone used to format the time...
 */
class ThreadLocalDateFormat(
    private val pattern: String,
    timeZone: TimeZone? = null
) : ThreadLocal<DateFormat>() {

    private var timeZone: TimeZone? = null

    init {
        this.timeZone = timeZone
    }

    /**
     * Each thread gets its own SimpleDateFormat on first get(), since one instance must not be
     * shared across threads.
     */
    override fun initialValue(): DateFormat {
        return createDateFormat()
    }

    /**
     * Only the calling thread's formatter is replaced at once; other threads pick up the new zone
     * only when their initialValue runs.
     */
    fun setTimeZone(timeZone: TimeZone?) {
        this.timeZone = timeZone
        set(createDateFormat())
    }

    protected fun createDateFormat(): DateFormat {
        // Locale.US keeps month and day names and digits independent of the device locale.
        val dateFormat = SimpleDateFormat(pattern, Locale.US)
        // With no zone set, SimpleDateFormat keeps the default time zone.
        if (timeZone != null) {
            dateFormat.timeZone = timeZone!!
        }
        return dateFormat
    }

    /**
     * Method to reuse DateFormat for not reusable SimpleDateFormat.
     *
     * @param mills Data to format.
     * @return Date string based on inner pattern.
     */
    fun formatMillis(mills: Long): String = formatDate(Date(mills))

    fun formatDate(timestamp: Date): String {
        val dateFormat = get() ?: createDateFormat()
        return dateFormat.format(timestamp)
    }

    fun format(timestamp: Date): String = formatDate(timestamp)

    fun format(mills: Long): String = formatMillis(mills)

    fun parse(pTimestamp: String?): Date? = parseDate(pTimestamp)

    /**
     * Returns null for null, blank or unparseable input; ParseException is swallowed.
     */
    fun parseDate(pTimestamp: String?): Date? {
        var date: Date? = null

        if (!isBlank(pTimestamp)) {

            val dateFormat = get() ?: createDateFormat()

            try {
                val timestamp = pTimestamp

                if (null != timestamp) {
                    date = dateFormat.parse(timestamp)
                }
            } catch (e: ParseException) {
            }

        }
        return date
    }

}
