/*
 * Accumulates duty-status time into consecutive day-long buckets and derives hours-of-service
 * violation times from those totals. recordDutyStatus splits each finished log across the days it
 * overlaps, adds the overlap to that day's per-duty-type totals, tracks off-duty breaks, and runs
 * the rule checks when a rule set was given. addDay appends days, each starting where the previous
 * one ended, and ensureDaysUpTo extends the list to any later timestamp a query names. Queries
 * read the last day or a window of recent days, and getFlags and getCurrentFlags turn stored
 * violation times into HosFlag entries, filtered by the cutoff from setFlagCutoff.
 */
package com.brisazo.hosengine

import com.brisazo.hosengine.api.DriverTimeContext
import com.brisazo.hosengine.api.LogEntry
import com.brisazo.hosengine.util.TimeFormat2
import java.util.Calendar
import java.util.LinkedList
import kotlin.math.max
import kotlin.math.min

/**
 * The rule set may be null, and the one-argument constructor creates that case; without it no
 * violation check runs and only totals are kept.
 */
class HosCalculator<T : LogEntry, D : DriverTimeContext>(
    private val hosLogEngine: HosLogEngine<T, D>,
    private val ruleSet: HosCalculator2<T, D>?
) {
    /**
     * Ordered oldest to newest with no gaps between days; the last entry serves as the current
     * day. recordDutyStatus, addDay, recordBreakAt and the flag readers lock on this list.
     */
    private val dailyLogs = LinkedList<DailyLog>()
    /**
     * Zero means no cutoff; otherwise only violations strictly before this time are reported.
     */
    private var enforcmentFlagToDate: Long = 0

    constructor(hosLogEngine: HosLogEngine<T, D>) : this(hosLogEngine, null)

    /**
     * Does nothing until the first log has created a day, because addDay(0) continues from the
     * last day's end. Example: with 24-hour days, the last day ends at E and timestamp is E plus
     * 30 hours, so two days are appended.
     */
    private fun ensureDaysUpTo(timestamp: Long) {
        if (dailyLogs.isEmpty()) return
        while (dailyLogs.last().dayEnd < timestamp) {
            addDay(0)
        }
    }

    /**
     * Logs without a positive end time are skipped, so an open current status is not accrued here.
     * The first accepted log creates the first day from its own start timestamp, and the list is
     * then extended to cover the log's end.
     */
    fun recordDutyStatus(log: T?) {
        if (log == null || log.endTimestamp <= 0) return
        if (dailyLogs.isEmpty()) addDay(log.timestamp)
        ensureDaysUpTo(log.endTimestamp)
        synchronized(dailyLogs) {
            for (day in dailyLogs) {
                val end = min(log.endTimestamp, day.dayEnd)
                // The overlap is clipped to the day and starts no earlier than lastAccrualTime, so
                // time already counted is not added twice. Example: day 00:00 to 24:00,
                // lastAccrualTime 10:00, log 08:00 to 12:00 gives overlapStart 10:00 and two
                // hours.
                val overlapStart = max(max(log.timestamp, day.dayStart), day.lastAccrualTime)
                val duration = end - overlapStart

                // Allocate duration to the overlapping day
                if (duration > 0) {
                    // On the first accrual into an empty day, the gap from day start to the first
                    // accrued moment is booked as off duty and as the day's starting break time.
                    if (day.dayStart < overlapStart && day.totalDutyMs == 0L) {
                        day.offDutyBreakMs = overlapStart - day.dayStart
                        day.dutyTotalsMs[DutyType.OFF_DUTY.value - 1] = day.offDutyBreakMs
                    }
                    // Totals are indexed by the duty type's value minus one; a null dutyType
                    // throws here.
                    day.dutyTotalsMs[log.dutyType!!.value - 1] += duration
                    day.lastAccrualTime = max(day.lastAccrualTime, end)
                    // Checks run after every accrual, so violation times include this log.
                    applyViolationChecks(day, log)
                }

                // Track off-duty/sleeper breaks; any other duty status moves the break start
                if (log.endTimestamp <= day.dayStart || log.timestamp >= day.dayEnd) {
                    // This log does not overlap the day, so the day's break state is left as is.
                } else if (log.dutyType == DutyType.OFF_DUTY || log.dutyType == DutyType.SLEEPER) {
                    // A pending break start, which may be earlier than this log, is kept and
                    // clipped to the day start, so back-to-back short off-duty logs merge into one
                    // stretch.
                    val breakStatusStart = if (day.breakStartTime > 0) {
                        max(min(log.timestamp, day.breakStartTime), day.dayStart)
                    } else {
                        max(log.timestamp, day.dayStart)
                    }
                    val timeUntilEnd = end - breakStatusStart
                    // A breakStartTime of -1 means a qualifying break was already counted, so
                    // every later off-duty or sleeper overlap adds to offDutyBreakMs. A stretch of
                    // at least 30 minutes is added and moves the day into that state; a shorter
                    // one is only kept as a pending start. Example: off duty 10:00 to 10:20 leaves
                    // breakStartTime at 10:00, and a following log from 10:20 to 10:40 gives a
                    // 40-minute stretch from 10:00, which is added.
                    if (day.breakStartTime < 0) {
                        day.offDutyBreakMs += timeUntilEnd
                    } else if (timeUntilEnd >= 30 * 60 * 1000L) {
                        day.offDutyBreakMs += timeUntilEnd
                        day.breakStartTime = -1
                    } else {
                        day.breakStartTime = breakStatusStart
                    }
                } else {
                    // Another duty status moves the pending start to its end, so the next break is
                    // measured only from then.
                    day.breakStartTime = log.endTimestamp
                }
            }
        }
    }

    /**
     * Runs only with a rule set and a driving log, and only while the day's onDutyCycleViolationAt
     * is zero; once it is set, none of the four checks runs again for that day.
     */
    private fun applyViolationChecks(day: DailyLog, log: T) {
        if (ruleSet == null) return
        if (day.onDutyCycleViolationAt == 0L && log.dutyType == DutyType.DRIVING) {
            checkOnDutyCycle(day, log)
            checkOffDuty24h(day)
            checkOnDuty24h(day, log)
            checkDriving24h(day, log)
        }
    }

    /**
     * Cycle limit minus driving and on-duty time over the day's window; zero or less means the
     * limit is reached. The day is located by indexOf, so it must be in dailyLogs.
     */
    private fun calcCycleRemaining(day: DailyLog): Long {
        val dayIndex = dailyLogs.indexOf(day)
        return ruleSet!!.ondutyInCycleLimitMs - sumOnDutyWindow(dayIndex)
    }

    /**
     * Applies the same clipping as recordDutyStatus but adds into the caller's array and leaves
     * the day unchanged.
     */
    private fun addDutyTime(day: DailyLog, log: T, target: LongArray) {
        val overlapStart = max(max(log.timestamp, day.dayStart), day.lastAccrualTime)
        val duration = min(log.endTimestamp, day.dayEnd) - overlapStart
        if (duration > 0) target[log.dutyType!!.value - 1] += duration
    }

    /**
     * A positive timestamp starts the day at that time; zero continues from the last day's end.
     * The end is one calendar day later, so the length follows the calendar's time-zone rules.
     */
    private fun addDay(timestamp: Long) {
        val day = DailyLog()
        var cal: Calendar

        if (timestamp > 0) {
            cal = hosLogEngine.toCalendar(timestamp)
        } else {
            cal = hosLogEngine.toCalendar(timestamp)
            if (dailyLogs.isNotEmpty()) cal.timeInMillis = dailyLogs.last().dayEnd
        }

        day.dayStart = cal.timeInMillis
        cal.add(Calendar.DAY_OF_YEAR, 1)
        day.dayEnd = cal.timeInMillis

        synchronized(dailyLogs) { dailyLogs.add(day) }
    }

    // Returns an effectively unlimited value when there are no days yet
    private fun queryLastDay(timestamp: Long, block: (DailyLog) -> Long): Long {
        if (dailyLogs.isEmpty()) return 9223372034707292160L
        ensureDaysUpTo(timestamp)
        return block(dailyLogs.last())
    }

    /**
     * Days are first extended to timestamp, so the last day is the one reaching timestamp.
     */
    fun getCycleRemaining(timestamp: Long): Long = queryLastDay(timestamp, ::calcCycleRemaining)

    /**
     * The violation time is the latest of three values: the log start, the day start plus the
     * day's total plus the (negative) remaining time, and the day start. Example: total 5h,
     * remaining -1h, log starting at day start plus 2h gives day start plus 4h. A 70-hour limit
     * gives the label 70H.
     */
    private fun checkOnDutyCycle(day: DailyLog, log: T) = invokeIfViolated(calcCycleRemaining(day)) { timeout ->
        day.onDutyCycleViolationAt = maxOf(log.timestamp, day.dayStart + day.totalDutyMs + timeout, day.dayStart)
        day.onDutyCycleLabel = "${ruleSet!!.ondutyInCycleLimitMs / 3600000L}H"
    }

    /**
     * Non-Canadian rules get the same large value as queryLastDay, so this check cannot trigger.
     * Example: required 10h, break 2h, total 20h gives 2 + 24 - 20 - 10 = -4h, a violation.
     */
    private fun offDuty24hRemaining(day: DailyLog): Long = when {
        !ruleSet!!.rules.isCanadian -> 9223372034707292160L
        else -> day.offDutyBreakMs + 24 * 60 * 60 * 1000L - day.totalDutyMs - ruleSet.offdutyIn24hRequiredMs
    }

    /**
     * Unlike the other checks, the violation is stamped at the day start.
     */
    private fun checkOffDuty24h(day: DailyLog) = invokeIfViolated(offDuty24hRemaining(day)) {
        day.offDuty24hViolationAt = day.dayStart
        day.offDuty24hLabel = "${ruleSet!!.offdutyIn24hRequiredMs / 3600000L}H/24H"
    }

    /**
     * Daily driving limit minus the day's driving total; finite only for Canadian rules.
     */
    private fun drivingRemaining24h(day: DailyLog): Long = when {
        !ruleSet!!.rules.isCanadian -> 9223372034707292160L
        else -> ruleSet.drivingInWorkshiftLimitMs - day.dutyTotalsMs[DutyType.DRIVING.value - 1]
    }

    private fun checkDriving24h(day: DailyLog, log: T) = invokeIfViolated(drivingRemaining24h(day)) { timeout ->
        day.driving24hViolationAt = maxOf(log.timestamp, day.dayStart + day.totalDutyMs + timeout, day.dayStart)
        day.driving24hLabel = "${ruleSet!!.drivingInWorkshiftLimitMs / 3600000L}H/24H"
    }

    /**
     * Daily on-duty limit minus the day's driving and on-duty totals; finite only for Canadian
     * rules.
     */
    private fun onDuty24hRemaining(day: DailyLog): Long = when {
        !ruleSet!!.rules.isCanadian -> 9223372034707292160L
        else -> ruleSet.ondutyInWorkshiftLimitMs - day.dutyTotalsMs[DutyType.DRIVING.value - 1] - day.dutyTotalsMs[DutyType.ON_DUTY.value - 1]
    }

    private fun checkOnDuty24h(day: DailyLog, log: T) = invokeIfViolated(onDuty24hRemaining(day)) { timeout ->
        day.onDuty24hViolationAt = maxOf(log.timestamp, day.dayStart + day.totalDutyMs + timeout, day.dayStart)
        day.onDuty24hLabel = "${ruleSet!!.ondutyInWorkshiftLimitMs / 3600000L}H/24H"
    }

    /**
     * The block runs only when the remaining time is zero or negative, and it receives that
     * amount.
     */
    private fun invokeIfViolated(timeout: Long, block: (Long) -> Unit) {
        if (timeout <= 0) block(timeout)
    }

    /**
     * Sums driving and on-duty time over up to calculationCycleD days ending at dayIndex, stopping
     * at the first day. Example: with 8, dayIndex 3 sums days 0 to 3 and dayIndex 10 sums days 3
     * to 10.
     */
    private fun sumOnDutyWindow(dayIndex: Int): Long {
        var total = 0L
        val startIndex = maxOf(0, dayIndex - ruleSet!!.calculationCycleD + 1)
        for (i in startIndex..dayIndex) {
            total += dailyLogs[i].dutyTotalsMs[DutyType.DRIVING.value - 1] + dailyLogs[i].dutyTotalsMs[DutyType.ON_DUTY.value - 1]
        }
        return total
    }

    /**
     * Offset 0 is the last day and -1 the day before. Stored days are used when the offset is in
     * range and the engine is initialized; otherwise computeDailyTotals estimates them. A positive
     * offset in range throws. Without includeCurrent the day's own array is returned, so changing
     * it changes the stored totals.
     */
    fun getDailyTotals(dayOffset: Int, now: Long, includeCurrent: Boolean): LongArray {
        if (-dayOffset < dailyLogs.size && hosLogEngine.isInitialized) {
            if (dayOffset > 0) throw IllegalArgumentException("Cannot present data from future")
            ensureDaysUpTo(now)
            val day = dailyLogs[dailyLogs.size + dayOffset - 1]
            if (!includeCurrent) return day.dutyTotalsMs
            val result = LongArray(DutyType.values().size)
            System.arraycopy(day.dutyTotalsMs, 0, result, 0, DutyType.values().size)
            // Needs the engine to have a last log; the copy gets that log's not yet accrued part.
            addDutyTime(day, hosLogEngine.getLastLog()!!, result)
            return result
        }
        return computeDailyTotals(dayOffset, now)
    }

    /**
     * Builds the window from this offset's day start to the next one, capped at now. The last
     * log's type gets the time from its start, clipped to the window, to the window end, and the
     * rest counts as off duty. Example: window 00:00 to 24:00, now 15:00, driving since 09:00
     * gives 6h driving and 9h off duty.
     */
    private fun computeDailyTotals(dayOffset: Int, now: Long): LongArray {
        val totals = LongArray(DutyType.values().size)
        var end = min(hosLogEngine.toCalendarFromOffset(dayOffset + 1).timeInMillis, now)
        val start = hosLogEngine.toCalendarFromOffset(dayOffset).timeInMillis
        hosLogEngine.getLastLog()?.let {
            val accrualStart = min(end, max(start, it.timestamp))
            totals[it.dutyType!!.value - 1] += end - accrualStart
            end = accrualStart
        }
        totals[DutyType.OFF_DUTY.value - 1] += end - start
        return totals
    }

    /**
     * Zero or negative times mean no violation was recorded.
     */
    private fun isFlagEligible(timestamp: Long): Boolean = timestamp > 0 && (enforcmentFlagToDate == 0L || timestamp < enforcmentFlagToDate)

    /**
     * Refreshes the checks on the last day, then lists each day's cycleViolationAt and its three
     * 24-hour violations, each ending at that day's end. onDutyCycleViolationAt is reported only
     * by getCurrentFlags.
     */
    fun getFlags(timestamp: Long): List<HosFlag> {
        ensureDaysUpTo(timestamp)
        val flags = LinkedList<HosFlag>()
        if (dailyLogs.isEmpty()) return flags
        synchronized(dailyLogs) {
            val day = dailyLogs.last()
            applyViolationChecks(day, hosLogEngine.getLastLog()!!)
            for (d in dailyLogs) {
                if (isFlagEligible(d.cycleViolationAt)) flags.add(HosFlag(HosFlag.Type.VIOLATION, d.cycleLabel, d.cycleViolationAt, d.dayEnd))
                if (isFlagEligible(d.onDuty24hViolationAt)) flags.add(HosFlag(HosFlag.Type.VIOLATION, d.onDuty24hLabel, d.onDuty24hViolationAt, d.dayEnd))
                if (isFlagEligible(d.driving24hViolationAt)) flags.add(HosFlag(HosFlag.Type.VIOLATION, d.driving24hLabel, d.driving24hViolationAt, d.dayEnd))
                if (isFlagEligible(d.offDuty24hViolationAt)) flags.add(HosFlag(HosFlag.Type.VIOLATION, d.offDuty24hLabel, d.offDuty24hViolationAt, d.dayEnd))
            }
        }
        return flags
    }

    /**
     * After the same refresh, lists only on-duty cycle violations; empty if no day exists.
     */
    fun getCurrentFlags(timestamp: Long): List<HosFlag> {
        ensureDaysUpTo(timestamp)
        synchronized(dailyLogs) {
            if (dailyLogs.isNotEmpty()) {
                applyViolationChecks(dailyLogs.last(), hosLogEngine.getLastLog()!!)
                return dailyLogs.filter { isFlagEligible(it.onDutyCycleViolationAt) }.map { HosFlag(HosFlag.Type.VIOLATION, it.onDutyCycleLabel, it.onDutyCycleViolationAt, it.dayEnd) }
            }
        }
        return emptyList()
    }

    /**
     * The day containing timestamp has dayStart at or before it and dayEnd after it. An earlier
     * stamp is kept, and a timestamp outside every day changes nothing.
     */
    fun recordBreakAt(timestamp: Long) {
        synchronized(dailyLogs) {
            for (d in dailyLogs) {
                if (d.dayStart <= timestamp && d.dayEnd > timestamp) {
                    if (d.cycleViolationAt == 0L) d.cycleViolationAt = timestamp
                    return
                }
            }
        }
    }

    /**
     * Zero removes the cutoff.
     */
    fun setFlagCutoff(timestamp: Long) {
        enforcmentFlagToDate = timestamp
    }

    /**
     * Mutable state for one day; a violation time of zero means none was recorded.
     */
    private class DailyLog {
        var cycleViolationAt: Long = 0
        var offDuty24hViolationAt: Long = 0
        var onDuty24hViolationAt: Long = 0
        var driving24hViolationAt: Long = 0
        var dayEnd: Long = 0
        var dayStart: Long = 0
        var lastAccrualTime: Long = 0
        /**
         * Zero before any tracking, -1 once a break of at least 30 minutes was counted, otherwise
         * the start of a pending short break or the end of the latest other duty status.
         */
        var breakStartTime: Long = 0
        var onDutyCycleViolationAt: Long = 0
        var onDutyCycleLabel: String? = null
        var onDuty24hLabel: String? = null
        var offDuty24hLabel: String? = null
        var driving24hLabel: String? = null
        /**
         * It has a default because recordBreakAt sets cycleViolationAt without a label.
         */
        var cycleLabel: String = "24H/14D"
        /**
         * toString reads slots 0 to 3 as off duty, sleeper, driving and on duty.
         */
        val dutyTotalsMs = LongArray(DutyType.values().size)
        var offDutyBreakMs: Long = 0

        /**
         * Includes off-duty and sleeper slots, so it covers all accrued time of the day.
         */
        val totalDutyMs: Long get() = dutyTotalsMs.indices.fold(0L) { acc, i -> acc + dutyTotalsMs[i] }

        override fun toString(): String =
            TimeFormat2.formatDurationText(dayStart) +
            " OFF:" + TimeFormat2.formatDuration(dutyTotalsMs[0]) +
            " S:" + TimeFormat2.formatDuration(dutyTotalsMs[1]) +
            " D:" + TimeFormat2.formatDuration(dutyTotalsMs[2]) +
            " ON:" + TimeFormat2.formatDuration(dutyTotalsMs[3]) +
            formatViolation(onDutyCycleViolationAt, onDutyCycleLabel) +
            formatViolation(offDuty24hViolationAt, offDuty24hLabel) +
            formatViolation(driving24hViolationAt, driving24hLabel) +
            formatViolation(onDuty24hViolationAt, onDuty24hLabel) +
            formatViolation(cycleViolationAt, cycleLabel)

        /**
         * Only positive times produce text.
         */
        private fun formatViolation(ms: Long, name: String?): String =
            if (ms > 0) " [violation($name): ${TimeFormat2.formatDurationText(ms)}]" else ""
    }
}
