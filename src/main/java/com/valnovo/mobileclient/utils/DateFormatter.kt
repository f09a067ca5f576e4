/*
 * Formats epoch milliseconds or Date values as text using a caller-given pattern and the current
 * locale from LocaleUtils. It uses the latest terminal's time zone, or the DateUtils default zone
 * when there is no terminal or it has no zone.
 */
package com.valnovo.mobileclient.utils

import com.brisazo.util.DateUtils
import com.brisazo.config.CoreAccessor
import java.text.SimpleDateFormat
import java.util.Date

object DateFormatter {

    private fun getSimpleFormat(format: String): SimpleDateFormat {
        val simpleDateFormat = SimpleDateFormat(format, LocaleUtils.getCurrentLocale())
        val latestTerminal = CoreAccessor.getLatestTerminal()
        val timeZone = latestTerminal?.terminalTimeZone ?: DateUtils.getDefaultTimeZone()
        simpleDateFormat.timeZone = timeZone
        return simpleDateFormat
    }

    @JvmStatic
    fun formatMillis(format: String, date: Long?): String {
        // A null date or an invalid pattern raises IllegalArgumentException, which is logged and
        // becomes an empty string.
        return try {
            getSimpleFormat(format).format(date)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            ""
        }
    }

    @JvmStatic
    fun formatDate(format: String, date: Date): String {
        return try {
            getSimpleFormat(format).format(date)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            ""
        }
    }
}
