/*
 * Formats a Date as its date alone, delegating all formatting to TimeFormatter.numericDateAlt.
 */
package com.brisazo.common.format

import com.brisazo.util.TimeFormatter
import java.util.Date

object DateFormatter {
    /** The date alone, in the driver's zone, e.g. "01/31/2024". */
    @JvmStatic
    fun getDateAsReadable(date: Date): String = TimeFormatter.numericDateAlt.formatDate(date)
}
