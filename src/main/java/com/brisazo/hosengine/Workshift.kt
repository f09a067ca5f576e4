/*
 * Collects the duty-status logs of one workshift and derives hours-of-service counters, remaining
 * allowances and violation timestamps from them. The caller feeds each log through the accumulate
 * methods, which update running consecutive and total timers. The check methods then turn a
 * remaining allowance into a violation timestamp, and each keeps only the first one it finds until
 * a clear method resets it. Limits and thresholds are read from the HosCalculator2 on every call.
 * Break markers written by addBreakEvents feed computeRestBreaks, which sets the rest and lunch
 * deadlines. Several rules switch on whether a timestamp falls before or after one fixed instant.
 */
package com.brisazo.hosengine

import com.brisazo.hosengine.api.DriverTimeContext
import com.brisazo.hosengine.api.LogEntry
import com.brisazo.hosengine.util.DutyTypeUtils
import com.brisazo.hosengine.util.TimeFormat2
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps no copy of limits: every threshold comes from timeline at the time of the call.
 */
class Workshift<T : LogEntry, D : DriverTimeContext>(private val timeline: HosCalculator2<T, D>) {

    /**
     * addLog, splitLogsAfter, describe and the backward scan in getLongestOffDutyTime all lock on
     * this list itself.
     */
    private val logs = mutableListOf<T>()
    /**
     * Filled by addBreakEvents when an active log follows a non-active stretch. computeRestBreaks
     * works on a copy and leaves this list unchanged.
     */
    private val breaks = mutableListOf<TimestampedEvent>()
    /**
     * Start timestamps of seat-passenger logs. Because it is a set, a log seen twice is stored
     * once.
     */
    private val seatPassengerTimestamps: MutableSet<Long> = mutableSetOf()

    var firstLog: T? = null
    var lastLog: T? = null

    /**
     * Zero means unset. Once positive, both getDrivingRemaining variants return the full daily
     * limit.
     */
    var fixedLength: Long = 0L
        private set

    var shiftStart: Long = 0
    var shiftEnd: Long = 0
    var shiftLabel: String? = null

    var cutTimestamp: Long = 0

    /**
     * These violation fields and the ones below use zero for "none". Their check and set methods
     * write only while the value is zero or negative, so the first violation stays until it is
     * cleared.
     */
    var violationWorkshift: Long = 0
        internal set
    var violationWorkshiftLabel: String? = null
        private set
    var violationDrivingDaily: Long = 0
        internal set
    var violationDrivingDailyLabel: String? = null
        private set
    var violationOnDutyDaily: Long = 0
        private set
    var violationOnDutyDailyLabel: String? = null
        private set
    var violationOver8hr: Long = 0
        private set

    var lunchEnd: Long = 0
        private set
    var lunchLabel: String? = null
        private set
    var restEnd: Long = 0
        private set
    var restLabel: String? = null
        private set
    var seatPassengerViolation: Long = 0
        private set

    var nonActiveTime: Long = 0
        private set
    var nonActiveStart: Long = 0
        private set
    /**
     * Become positive once the current non-active stretch reaches 10 or 30 minutes, measured from
     * nonActiveStart to the log end. addBreakEvents reads them to choose its markers.
     */
    private var nonActive10Time: Long = 0
    private var nonActive30Time: Long = 0
    var totalNonActiveOver30min: Long = 0
        private set
    private var nonActiveStart30: Long = 0
    private var nonActiveStart10: Long = 0
    private var nonDrivingTime: Long = 0
    var sleeperTime: Long = 0
    private var sleeperStart: Long = 0
    var activeTime: Long = 0
    private var drivingTime: Long = 0
    var drivingTotal: Long = 0
    /**
     * updateLastOnDuty zeroes this when a qualifying non-driving break completes.
     * getOver8hrRemaining subtracts it from the limit for shifts that start after the fixed
     * instant.
     */
    var breakReset: Long = 0

    /**
     * Deducted from elapsed shift time. It grows from qualifying sleeper runs in accumulateSleeper
     * and from cut-point non-active time in applyCutDeduction.
     */
    private var breakTime: Long = 0
    var currentLog: T? = null
    var isExempt: Boolean = false

    /**
     * Only computeAdjustedDuration reads this, and only once it reaches the split-break threshold.
     */
    private var splitSleeperTime: Long = 0
    private var splitSleeperActive = false

    private var lastOnDutyEnd: Long = 0

    private var waitingTime: Long = 0
    private var totalNonActive: Long = 0
    var seatPassengerTime: Long = 0
        private set
    private var seatOrSleeperTime: Long = 0

    var extendedLimit = false
    var adjustedLimit = false
    var lengthLimit: Long = 0
    var extraTime: Long = 0
    var cutoff: Long = 0

    var dailyLimitEnd: Long = 0
    var isRulesActive = false

    var totalShiftTime = 0L

    /**
     * Elapsed span less breaks and oilfield waiting. For example, a 10 h span with 1 h of
     * breakTime and 30 min of waiting gives 8.5 h. The result can go negative, so callers clamp it
     * with max(..., 0).
     */
    private fun computeBaseDuration() = shiftEnd - shiftStart - breakTime - waitingTime

    private fun computeAdjustedDuration(): Long {
        return (shiftEnd - shiftStart) -
                // deduct split-sleeper time only once it reaches the threshold
                (if (splitSleeperTime >= timeline.getConsAnyBreakRequiredForSplitBreakMs(false)) splitSleeperTime else 0) -
                breakTime - waitingTime
    }

    /**
     * Half-open: shiftStart itself is inside the shift, shiftEnd is not.
     */
    fun isWithinShift(timestamp: Long) = shiftStart <= timestamp && shiftEnd > timestamp

    /**
     * Returns the live set, not a copy.
     */
    fun getSeatPassengerTimestamps() = seatPassengerTimestamps

    /**
     * Grows the consecutive sleeper run. The first non-sleeper log closes the run and credits it
     * to breakTime only when its length is at least the excluded-from-duration threshold and below
     * the small-reset threshold, the log starts after shiftStart and it is not the cut log.
     */
    fun accumulateSleeper(lastLog: LogEntry, logDuration: Long) {
        if (lastLog.dutyType == DutyType.SLEEPER) {
            sleeperTime += logDuration // increase sleeper timer
            // Keeps the timestamp of the first sleeper log in the run, so later sleeper logs leave
            // it unchanged.
            sleeperStart =
                sleeperStart.takeIf { it != 0L } ?: lastLog.timestamp // remember when the sleeper period started
        } else {
            // break the sleeper reset chain
            // a qualifying sleeper period shorter than the full break counts as break time
            if (sleeperTime >= timeline.getConsSleeperRequiredForExcludedFromDurationMs(shiftStart) && sleeperTime < timeline.consOffDutyRequiredForSmallResetMs && lastLog.timestamp > shiftStart && !isCutTimestamp(
                    lastLog
                )
            ) breakTime += sleeperTime
            // Reset on every non-sleeper log, whether or not the run was credited.
            sleeperTime = 0
            sleeperStart = 0
        }
    }

    /**
     * Walks backwards from the newest log, summing consecutive sleeper logs. An OFF_DUTY log
     * restarts the sum, other non-active types leave it alone, and the first active log stops the
     * walk. offDutyTime keeps the largest sum found.
     */
    fun getLongestOffDutyTime(): Long {
        var offDutyTime: Long = 0
        var longestOffDutyTime: Long = 0
        var currentSleeperTime = 0L
        synchronized(logs) {
            for (i in logs.size - 1 downTo 0) {
                val currentLog = logs[i]
                if (currentLog.dutyType == DutyType.SLEEPER) {
                    currentSleeperTime += currentLog.endTimestamp - currentLog.timestamp
                    if (offDutyTime <= currentSleeperTime) {
                        offDutyTime = currentSleeperTime
                    }
                } else if (currentLog.dutyType == DutyType.OFF_DUTY) {
                    currentSleeperTime = 0
                } else if (DutyTypeUtils.isDutyTypeActive(currentLog)) break
            }
        }

        // sleeper break split
        if (offDutyTime >= logs.last().let {
                timeline.getConsSleeperRequiredForSplitBreakMs(
                    timeline.hasCodriver(it), it.timestamp
                )
            }) longestOffDutyTime = offDutyTime
        return longestOffDutyTime
    }

    fun applyCutDeduction(lastLog: T) {
        // At the cut log, the whole current consecutive non-active stretch is added to breakTime.
        if (isCutTimestamp(lastLog)) {
            breakTime += nonActiveTime
        }
    }

    /**
     * True only for the log that starts exactly at a set cutTimestamp, and only after the fixed
     * instant.
     */
    private fun isCutTimestamp(log: LogEntry) =
        cutTimestamp > 0 && log.timestamp == cutTimestamp && log.timestamp > 1601352000000L // 2020-09-29 04:00 UTC

    /**
     * For example, two consecutive 20-minute off-duty logs: after the first, 20 min elapsed sets
     * nonActive10Time to 20. After the second, 40 min elapsed starts nonActive30Time at 40, and
     * nonActive10Time grows to 40.
     */
    fun accumulateNonActive(lastLog: LogEntry, currentTimeSlot: Long) {
        // non active duty
        if (DutyTypeUtils.isDutyTypeNonActive(lastLog)) {
            nonActiveTime += currentTimeSlot
            totalNonActive += currentTimeSlot
            if (nonActiveStart == 0L) nonActiveStart = lastLog.timestamp

            if (nonActive30Time > 0) {
                // keep accumulating the running 30-minute break
                totalNonActiveOver30min += currentTimeSlot
                nonActive30Time += currentTimeSlot
            } else if (elapsedSinceNonActiveStart(lastLog) >= 1800000L) { // 30 min
                // Once the 30-minute mark is reached, the whole elapsed stretch is credited at
                // once, not just this slot.
                totalNonActiveOver30min += elapsedSinceNonActiveStart(lastLog)
                nonActive30Time += elapsedSinceNonActiveStart(lastLog)
                nonActiveStart30 = nonActiveStart
            }

            if (nonActive10Time > 0) {
                // keep accumulating the running 10-minute break
                nonActive10Time += currentTimeSlot
            } else if (elapsedSinceNonActiveStart(lastLog) >= 600000L) { // 10 min
                nonActive10Time += elapsedSinceNonActiveStart(lastLog)
                nonActiveStart10 = nonActiveStart
            }

        } else {
            // Any other log ends the stretch and clears every tracker, so the next stretch is
            // measured from zero.
            nonActiveTime = 0
            nonActiveStart = 0
            nonActiveStart30 = 0
            nonActiveStart10 = 0
            nonActive30Time = 0
            nonActive10Time = 0
        }
    }

    /**
     * Wall-clock time from the stretch start to this log's end, independent of the slot length
     * passed in.
     */
    private fun elapsedSinceNonActiveStart(log: LogEntry) = log.endTimestamp - nonActiveStart

    /**
     * Each log grows one of the two consecutive counters and zeroes the other.
     */
    fun accumulateDriving(lastLog: LogEntry, duration: Long) {
        if (lastLog.dutyType == DutyType.DRIVING) {
            this.drivingTime += duration
            nonDrivingTime = 0
        } else {
            this.drivingTime = 0
            nonDrivingTime += duration
        }
    }

    /**
     * Reads the counters through getOffDutyElapsed, so its result depends on whether the
     * accumulate methods have already run for this log.
     */
    fun updateLastOnDuty(lastLog: LogEntry) {
        // tracks the end of the last on-duty stretch for the over-8-hour-without-break check
        if (this.shiftStart < 1601352000000L) { // 2020-09-29 04:00 UTC
            if (DutyTypeUtils.isDutyTypeNonActive(lastLog) && getOffDutyElapsed() <= 0) lastOnDutyEnd = lastLog.endTimestamp
        } else {
            if (lastLog.dutyType != DutyType.DRIVING && getOffDutyElapsed() <= 0) {
                lastOnDutyEnd = lastLog.endTimestamp
                breakReset = 0
            }
        }
    }

    /**
     * Time still needed to complete a short break. Before the fixed instant, consecutive
     * non-active time counts toward it; after it, consecutive non-driving time counts. A value of
     * zero or less means the break is complete.
     */
    fun getOffDutyElapsed(): Long {
        return if (this.shiftStart < 1601352000000L) {
            timeline.consBreakRequiredForShortBreakMs - nonActiveTime
        } else {
            timeline.consBreakRequiredForShortBreakMs - nonDrivingTime
        }
    }

    fun addBreakEvents(currLog: LogEntry) {
        if (DutyTypeUtils.isDutyTypeActive(currLog)) {
            if (nonActive30Time > 0) {
                // A stretch of 40 minutes or more yields a start marker and an end marker 10
                // minutes apart. One can then satisfy a 30-minute window and the other a 10-minute
                // window.
                if (nonActive30Time >= 2400000L) { // 40 min
                    // auto split
                    breaks.add(StartMarker(nonActiveStart30))
                    breaks.add(EndMarker(nonActiveStart30 + 600000L))
                } else {
                    breaks.add(EndMarker(nonActiveStart30))
                }
            } else if (nonActive10Time > 0) {
                breaks.add(StartMarker(nonActiveStart10))
            }
        }
    }

    /**
     * Computes how long until a 30-minute break and a 10-minute break are due, relative to
     * shiftEnd. The result stays at the sentinel when every window already holds a marker.
     */
    fun computeRestBreaks(): BreakAllowance {
        // 9223372034707292160L marks "no break due"
        var leftTo30minBreak = 9223372034707292160L
        var leftTo10minBreak = 9223372034707292160L

        val shiftList = breaks.toMutableList()

        // 5-hour windows, at most two
        for (i in 1L..min(2L, ((shiftEnd - shiftStart) / 18000000L) + 1)) {
            val shiftLimitStart = shiftStart + (i - 1) * 5 * 3600000L
            val shiftLimitEnd = shiftLimitStart + 18000000L
            val break30Match = shiftList.filterIsInstance<EndMarker>()
                .lastOrNull { it.timestamp in shiftLimitStart..shiftLimitEnd }
            if (break30Match != null) {
                // Removing the matched marker stops it from satisfying a later window or the
                // 10-minute pass.
                shiftList.remove(break30Match)
            } else if (leftTo30minBreak == 9223372034707292160L) leftTo30minBreak = shiftLimitEnd - shiftEnd
        }

        // 4-hour windows
        for (i in 1L..(((shiftEnd - shiftStart) / 14400000L) + 1)) {
            val shiftLimitStart = shiftStart + (i - 1) * 4 * 3600000L
            val shiftLimitEnd = shiftLimitStart + 14400000L
            val break10Match = shiftList.filter { it is EndMarker || it is StartMarker }
                .lastOrNull { it.timestamp in shiftLimitStart..shiftLimitEnd }
            if (break10Match != null) {
                shiftList.remove(break10Match)
            } else if (leftTo10minBreak == 9223372034707292160L) leftTo10minBreak = shiftLimitEnd - shiftEnd
        }

        return BreakAllowance(leftTo30minBreak, leftTo10minBreak)
    }

    /**
     * Seat-passenger logs grow both counters, sleeper logs grow only the combined one, and any
     * other log ends the run.
     */
    fun accumulateSeatPassenger(lastLog: LogEntry, logDuration: Long) {
        if (lastLog.isSeatPassenger) {
            seatPassengerTimestamps.add(lastLog.timestamp)
            seatPassengerTime += logDuration
            seatOrSleeperTime += logDuration
            // Backdates the violation to where the maximum was crossed. With a 2 h maximum, 3 h of
            // seat time and a log end of 14:00, this gives 13:00.
            if (seatPassengerTime > timeline.maximumSeatPassengerTimeMs && seatPassengerViolation == 0L) seatPassengerViolation =
                lastLog.endTimestamp - seatPassengerTime + timeline.maximumSeatPassengerTimeMs
        } else if (lastLog.dutyType == DutyType.SLEEPER) {
            seatOrSleeperTime += logDuration
        } else {
            // At the end of the run, the violation is stamped at this log's end.
            if (isSeatPassengerExceeded() && seatPassengerViolation == 0L) seatPassengerViolation =
                lastLog.endTimestamp
            seatPassengerTime = 0
            seatOrSleeperTime = 0
        }
    }

    /**
     * True when there is seat time and the sleeper part of the combined run is below the sleeper
     * threshold for seat passengers.
     */
    fun isSeatPassengerExceeded(): Boolean {
        return seatPassengerTime > 0 && seatOrSleeperTime - seatPassengerTime < timeline.consSleeperRequiredForSeatPassengerMs
    }

    /**
     * Compares against the seat-passenger sleeper threshold, not the split or reset thresholds.
     */
    fun isSleeperBelowThreshold() = sleeperTime < timeline.consSleeperRequiredForSeatPassengerMs

    /**
     * Adds the short-haul extension and the adverse-conditions extension independently, so both
     * can apply together.
     */
    fun getDailyLimit(): Long {
        var shiftLimit = timeline.workshiftLengthLimitMs
        if (extendedLimit) shiftLimit += timeline.workshiftLengthAddedByShorthaulMs
        if (adjustedLimit) shiftLimit += timeline.getWorkshiftLengthAddedByAdverseConditionsMs(shiftStart)
        return shiftLimit
    }

    fun getDrivingLimit(): Long {
        var drivingLimit = timeline.drivingInWorkshiftLimitMs
        if (adjustedLimit) drivingLimit += timeline.drivingInWorkshiftLimitAddedByAdverseConditionsMs
        return drivingLimit
    }

    fun getMaxShift(): Long {
        return timeline.ondutyInWorkshiftLimitMs
    }

    fun accumulateWaiting(lastLog: LogEntry, duration: Long) {
        if (lastLog.isOilfieldException) waitingTime += duration
    }

    fun addLog(currLog: T) {
        synchronized(logs) {
            logs.add(currLog)
        }
    }

    fun checkDrivingDaily(lastLog: LogEntry) {
        // For example, an 11 h limit, 11.5 h driven and a log from 10:00 to 12:00 give max(10:00,
        // 12:00 - 30 min) = 11:30. The violation never falls before the log's start.
        setViolationDrivingDaily(max(lastLog.timestamp, lastLog.endTimestamp + getRestWindow()))
    }

    fun setViolationDrivingDaily(timestamp: Long) {
        if (violationDrivingDaily <= 0) {
            violationDrivingDaily = timestamp
            // Integer division truncates the label, so 13.5 h reads "13H".
            violationDrivingDailyLabel = (getDrivingLimit() / 3600000L).toString() + "H"
        }
    }

    fun checkWorkshiftViolation(lastLog: LogEntry) {
        // getDrivingRemaining subtracts elapsed shift time, not driving time, from getDailyLimit.
        setViolationWorkshift(max(lastLog.timestamp, lastLog.endTimestamp + getDrivingRemaining()))
    }

    fun setViolationWorkshift(timestamp: Long) {
        if (violationWorkshift <= 0) {
            violationWorkshift = timestamp
            violationWorkshiftLabel = (getDailyLimit() / 3600000L).toString() + "H"
        }
    }

    fun splitLogsAfter(cutPoint: T): List<T> =
        synchronized(logs) { logs.indexOf(cutPoint).let { logs.subList(it + 1, logs.size).toMutableList().also { r -> logs.removeAll(r) } } }

    fun getRestWindow(): Long {
        // Turns negative once drivingTotal passes the limit, which places the violation inside the
        // log.
        return getDrivingLimit() - drivingTotal
    }

    fun getOnDutyWindow(): Long {
        return getMaxShift() - max(activeTime, 0)
    }

    fun getDrivingRemaining(): Long {
        if (fixedLength > 0L) return getDailyLimit()
        // For example, a 14 h limit with a 10 h span, 1 h of breaks and 30 min of waiting leaves
        // 5.5 h. When isBusPassenger2 is set, activeTime replaces the span-based duration.
        return getDailyLimit() - (if (timeline.isBusPassenger2) max(activeTime, 0) else max(computeBaseDuration(), 0))
    }

    // like getDrivingRemaining, but also deducts a qualifying split-sleeper period
    fun getDrivingRemainingAlt(): Long {
        if (fixedLength > 0L) return getDailyLimit()
        // Differs from getDrivingRemaining only in using computeAdjustedDuration.
        return getDailyLimit() - (if (timeline.isBusPassenger2) max(
            activeTime,
            0
        ) else max(computeAdjustedDuration(), 0))
    }

    fun getOver8hrRemaining(): Long {
        // If the limit is zero or less, the sentinel is returned. Shifts after the fixed instant
        // subtract breakReset. Earlier shifts subtract the time since the later of lastOnDutyEnd
        // and shiftStart.
        return if (timeline.withoutBreakLimitMs <= 0) 9223372034707292160L else if (shiftStart > 1601352000000L)
            (timeline.withoutBreakLimitMs - breakReset) else (timeline.withoutBreakLimitMs - max(
            shiftEnd - max(lastOnDutyEnd, shiftStart), 0))
    }

    fun isNotAdjusted() = !adjustedLimit

    // set only once
    fun setFixedLengthOnce(timeStamp: Long) {
        if (this.fixedLength == 0L) {
            this.fixedLength = timeStamp
        }
    }

    /**
     * Counters print only when positive, and every log's toString follows under the lock.
     */
    fun describe() = StringBuilder().apply {
        this.append("Workshift ${TimeFormat2.formatDurationText(shiftStart)} - ${TimeFormat2.formatDurationText(shiftEnd)}, $shiftLabel${if (cutTimestamp > 0) " (at ${TimeFormat2.formatDurationText(cutTimestamp)})" else ""}")
            .appendLine()
        if (nonActiveTime > 0) this.appendLine("consecutiveNonActiveTime: ${TimeFormat2.formatDuration(nonActiveTime)}")
        if (nonActiveStart > 0) this.appendLine("consecutiveNonActiveTimeStartTimestamp: ${TimeFormat2.formatDuration(nonActiveStart)}")
        if (nonActiveStart30 > 0) this.appendLine("consecutiveNonActiveTimeStartTimestampForOver30minCalc: ${TimeFormat2.formatDuration(nonActiveStart30)}")
        if (sleeperTime > 0) this.appendLine("consecutiveSleeperTime: ${TimeFormat2.formatDuration(sleeperTime)}")
        if (sleeperStart > 0) this.appendLine("consecutiveSleeperTimeStartTimestamp: ${TimeFormat2.formatDuration(sleeperStart)}")
        if (drivingTime > 0) this.appendLine("consecutiveDrivingTime: ${TimeFormat2.formatDuration(drivingTime)}")
        if (waitingTime > 0) this.appendLine("totalWaitingTime: ${TimeFormat2.formatDuration(waitingTime)}")
        if (totalNonActive > 0) this.appendLine("totalNonActiveTime: ${TimeFormat2.formatDuration(totalNonActive)}")
        if (totalNonActiveOver30min > 0) this.appendLine("totalNonActiveTimeInPartsOver30min: ${TimeFormat2.formatDuration(totalNonActiveOver30min)}")
        if (activeTime > 0) this.appendLine("totalActiveTime: ${TimeFormat2.formatDuration(activeTime)}")
        if (drivingTotal > 0) this.appendLine("totalDrivingTime: ${TimeFormat2.formatDuration(drivingTotal)}")
        if (seatPassengerTime > 0) this.appendLine("consecutiveSeatPassengerTime: ${TimeFormat2.formatDuration(seatPassengerTime)}")
        if (seatOrSleeperTime > 0) this.appendLine("consecutiveSeatPassengerOrSleeperTime: ${TimeFormat2.formatDuration(seatOrSleeperTime)}")
        if (violationWorkshift > 0) this.appendLine("violationWorkshift: ${TimeFormat2.formatDurationText(violationWorkshift)}, ${violationWorkshiftLabel}")
        if (violationDrivingDaily > 0) this.appendLine("violationDrivingDaily: ${TimeFormat2.formatDurationText(violationDrivingDaily)}, ${violationDrivingDailyLabel}")
        if (violationOnDutyDaily > 0) this.appendLine("violationOnDutyDaily: ${TimeFormat2.formatDurationText(violationOnDutyDaily)}, ${violationOnDutyDailyLabel}")
        if (violationOver8hr > 0) this.appendLine("violationOver8hrWithoutBreak: ${TimeFormat2.formatDurationText(violationOver8hr)}")
        if (seatPassengerViolation > 0) this.appendLine("seatPassengerViolation: ${TimeFormat2.formatDurationText(seatPassengerViolation)}")
        this.appendLine()
        synchronized(logs) {
            this.apply {
                logs.forEach { this.appendLine(it.toString()) }
            }
        }
    }.toString()

    // pushes an already recorded workshift violation later by the extra time
    fun extendWorkshiftViolation() {
        if (violationWorkshift > 0) {
            violationWorkshift += extraTime
        }
    }

    fun clearWorkshiftViolation() {
        violationWorkshift = 0
        violationWorkshiftLabel = null
    }

    fun clearDrivingDailyViolation() {
        violationDrivingDaily = 0
        violationDrivingDailyLabel = null
    }

    fun checkOnDutyDaily(lastLog: LogEntry) {
        if (violationOnDutyDaily <= 0) {
            // The violation is the log end plus the remaining on-duty allowance, but never before
            // the log's start.
            violationOnDutyDaily = max(lastLog.timestamp, lastLog.endTimestamp + getOnDutyWindow())
            violationOnDutyDailyLabel = (getMaxShift() / 3600000L).toString() + "H"
        }
    }

    fun checkOver8hrWithoutBreak(lastLog: LogEntry) {
        if (violationOver8hr <= 0) {
            violationOver8hr = max(lastLog.timestamp, lastLog.endTimestamp + getOver8hrRemaining())
        }
    }

    fun checkRest(lastLog: LogEntry) {
        if (restEnd <= 0) {
            // Break windows are recomputed from the current markers on each call, but only the
            // first result is kept.
            val breakAllowance = computeRestBreaks()
            restEnd = max(lastLog.timestamp, lastLog.endTimestamp + breakAllowance.leftTo10minBreak)
            restLabel = "Rest"
        }
    }

    fun checkLunch(lastLog: LogEntry) {
        if (lunchEnd <= 0) {
            val breakAllowance = computeRestBreaks()
            lunchEnd =
                max(lastLog.timestamp, lastLog.endTimestamp + breakAllowance.leftTo30minBreak)
            lunchLabel = "Lunch"
        }
    }

    /**
     * Starts counting when a non-active log is marked as planned split sleeper. The count is
     * seeded with timeline.getCurrentDuty().nonActiveTime and then grows by each following
     * non-active log.
     */
    fun accumulateSplitSleeper(currLog: LogEntry, lastLog: LogEntry, duration: Long) {
        if (DutyTypeUtils.isDutyTypeNonActive(lastLog)) {
            if (splitSleeperActive) {
                splitSleeperTime += duration
            } else if (lastLog.isPlanningSplitSleeper) {
                splitSleeperActive = true
                splitSleeperTime += timeline.getCurrentDuty().nonActiveTime
            }
        }

        if (DutyTypeUtils.isDutyTypeActive(currLog)) {
            // deactivate and reset the timer if needed
            splitSleeperActive = false
            // An active log stops the count. Time below the split-break threshold is dropped,
            // while a qualifying amount stays for computeAdjustedDuration.
            if (splitSleeperTime < timeline.getConsAnyBreakRequiredForSplitBreakMs(false)) splitSleeperTime =
                0
        }

        // split sleeper reset on a full sleeper break
        if (sleeperTime >= timeline.getConsSleeperRequiredForExcludedFromDurationMs(shiftStart)) {
            splitSleeperTime = 0
            splitSleeperActive = false
        }

        // split sleeper reset on immediate cut
        if (isCutTimestamp(currLog)) {
            splitSleeperTime = 0
            splitSleeperActive = false
        }
    }

    companion object {
        private val TAG: String = Workshift::class.java.simpleName
    }

}
