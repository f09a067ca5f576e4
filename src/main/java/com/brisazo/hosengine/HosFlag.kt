/*
 * Holds a typed HOS flag with optional info and a start and end time, and renders it as a one-line
 * description or trims it to a range.
 */
package com.brisazo.hosengine

import com.brisazo.hosengine.util.TimeFormat2
import kotlin.math.max
import kotlin.math.min

class HosFlag(
    val type: Type = Type.VIOLATION,
    val info: String? = null,
    val timestamp: Long = 0, var endTimestamp: Long = 0
) {
    companion object {}

    enum class Type {
        VIOLATION, CP, BONUS
        , SS
    }

    fun describe(): String {

        val sb = StringBuilder()
        when (type) {
            Type.VIOLATION -> sb.append("Violation")
            Type.CP -> sb.append("CP")
            Type.BONUS -> sb.append("Bonus")
            Type.SS -> {
                sb.append("SS")
            }
        }
        if (info != null && info.isNotEmpty()) {
            sb.append(" ").append(info)
        }
        sb.append(" ").append(TimeFormat2.formatDurationText(timestamp))
        // An end of zero leaves the description open with no " - end" part.
        if (endTimestamp > 0L)
            sb.append(" - ").append(TimeFormat2.formatDurationText(endTimestamp))
        return sb.toString()
    }

    /**
     * Returns a new flag covering the overlap of this flag and the given range, for example a flag
     * from 100 to 500 clamped to 200..400 becomes 200..400.
     */
    fun clampTo(start: Long, end: Long): HosFlag {
        val newStart = max(start, timestamp)
        val newEnd = min(end, endTimestamp)

        return HosFlag(type, info, newStart, newEnd)
    }
}
