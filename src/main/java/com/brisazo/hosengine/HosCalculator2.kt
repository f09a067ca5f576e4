/*
 * Replays duty-status logs in the order given, splitting them into cycles (WorkshiftTracker) and
 * workshifts (Workshift) and adding driving, on-duty and non-active time to the current workshift.
 * addLog closes the open log where the new log starts and adds its duration. It then calls
 * checkSplit, which may start a new cycle or workshift, or close the workshift at an earlier split
 * anchor and replay the later logs into the next one. The current cycle and workshift are created
 * on first use and cached in currentCycle and currentDuty. Most remaining-time properties read the
 * current workshift, so they follow the last log passed to addLog.
 */
package com.brisazo.hosengine

import com.brisazo.hosengine.api.DriverTimeContext
import com.brisazo.hosengine.api.LogEntry
import com.brisazo.hosengine.api.RuleSet2
import com.brisazo.hosengine.util.DutyTypeUtils
import com.brisazo.hosengine.util.TimeFormat2
import kotlin.math.max

/**
 * The init block passes every entry of logs through addLog; printLine only receives diagnostic
 * text.
 */
class HosCalculator2<T : LogEntry, D : DriverTimeContext>(private val engine: HosLogEngine<T, D>, private val printLine: (String) -> Unit, ruleset: RuleSet2, logs : List<T>) : HosLimits() {
    /**
     * Start of the most recent continuous non-active stretch that reached 36h, set by
     * updateResetTimestamps; it stays 0 until such a stretch occurs.
     */
    var reset36hTimestamp: Long = 0
        private set
    var reset72hTimestamp: Long = 0
        private set

    /**
     * The open log: the last one appended by addLog, whose end moves forward with each later call;
     * null only before the first log.
     */
    private var currentLog: T? = null
    /**
     * Time up to which the open log's duration has already been added, so repeated replace-mode
     * calls add only the increment; 0 until the first call.
     */
    private var lastTimestamp = 0L
    internal var currentCycle: WorkshiftTracker<T, D>? = null
    internal var currentDuty: Workshift<T, D>? = null
    /**
     * Non-active time since the last active log; breakStart is the timestamp of that stretch's
     * first log, and the next active log zeroes both.
     */
    private var continuousOffDuty : Long = 0
    private var breakStart : Long = 0
    /**
     * Start of the 14-day window for the 24h-rest check; 0 means unset, and get14DayRestRemaining
     * then sets it.
     */
    private var fourteenDayStart : Long = 0
    /**
     * Base ruleset; init replaces it with its south variant when one exists, and rules picks the
     * north variant by latitude.
     */
    private var ruleset: RuleSet2 = ruleset

    val cycleTracker = HosCalculator(engine, this)

    fun forEachCycle(runForCycle : (WorkshiftTracker<T, D>) -> Unit) {
        // Null entries are removed under the list's lock before the callback runs on each
        // remaining cycle in list order.
        synchronized(cycles) {
            try {
                (cycles as MutableCollection<WorkshiftTracker<T, D>?>).removeAll(setOf(null))
            } catch (e: IndexOutOfBoundsException) {
                printLine("getCycles: Shouldn't happen but happened")
            }

            for(e in cycles)
                runForCycle(e)
        }
    }

    /**
     * Lookup order: the cached currentCycle, then the last cycle in the list, then a new tracker
     * appended to the list. It never returns null, and the first call on an empty list creates the
     * first cycle.
     */
    fun getCurrentCycle(): WorkshiftTracker<T, D> {
        synchronized(cycles) {
            return when {
                currentCycle != null -> currentCycle!!
                cycles.isNotEmpty() -> {
                    val o = cycles[cycles.size - 1]
                    currentCycle = o
                    o
                }

                else -> {
                    currentCycle = WorkshiftTracker(engine, this)
                    cycles.add(currentCycle!!)
                    currentCycle!!
                }
            }
        }
    }

    /**
     * When no workshift is cached, it is obtained through the current cycle, so this also creates
     * the cycle if needed.
     */
    fun getCurrentDuty(): Workshift<T, D> = currentDuty ?: getCurrentCycle().getOrCreateWorkshift(this).also {
        currentDuty = it
    }

    /**
     * Declared before the init block, so the list is already initialised when init replays the
     * logs; moving init above this line would let addLog reach an uninitialised list.
     */
    private val cycles: MutableList<WorkshiftTracker<T, D>> = ArrayList()

    /**
     * Scans cycles in list order and answers from the first whose windowEnd is after time; a time
     * past every window falls back to the current cycle.
     */
    fun isCycleRestAt(time: Long): Boolean = synchronized(cycles) {
        for (c in cycles)
            if (c.windowEnd > time) return c.canStartShift(time)
        getCurrentCycle().canStartShift(time)
    }

    /**
     * Same first-match search over workshifts by shiftEnd, returning that workshift's
     * isNotAdjusted; a time past every shift falls back to the current workshift.
     */
    fun isOnDutyAt(time: Long): Boolean = synchronized(cycles) {
        for (p in cycles)
            for(d in p.workshifts)
                if (d.shiftEnd > time) return d.isNotAdjusted()
        getCurrentDuty().isNotAdjusted()
    }

    /**
     * Unlike the two queries below, this keeps scanning every workshift that contains time and
     * returns false if any has isRulesActive or isExempt set; it also returns true when no
     * workshift contains time.
     */
    fun isCompliantAt(time: Long): Boolean = synchronized(cycles) {
        for (p in cycles)
            for (d in p.workshifts)
                if(d.isWithinShift(time)) {
                    if (d.isRulesActive || d.isExempt)
                        return false
                }
        true
    }

    /**
     * Answers from the first workshift containing time only; false when none does.
     */
    fun isCycleViolatedAt(time: Long): Boolean = synchronized(cycles) {
        for (p in cycles)
            for(d in p.workshifts)
                if(d.isWithinShift(time)) {
                    return d.isRulesActive
                }
        false
    }

    /**
     * Same first-match search as above, returning isExempt instead.
     */
    fun isRuleViolatedAt(time: Long): Boolean = synchronized(cycles) {
        for (p in cycles)
            for(d in p.workshifts)
                if(d.isWithinShift(time)) {
                    return d.isExempt
                }
        false
    }

    /**
     * Each getter delegates to the current workshift, so it reflects the state after the last
     * addLog; checkViolations tests these for negative values.
     */
    val drivingLimitRemaining: Long
        get() = getCurrentDuty().getDailyLimit()
    val drivingInWorkshiftLimit: Long
        get() = getCurrentDuty().getDrivingLimit()
    val onDutyInWorkshiftLimit: Long
        get() = getCurrentDuty().getMaxShift()
    val drivingInWorkshiftRemaining: Long
        get() = getCurrentDuty().getRestWindow()
    val workshiftRemaining: Long
        get() = getCurrentDuty().getDrivingRemaining()
    val cycleRemaining: Long
        get() = getCurrentDuty().getDrivingRemainingAlt()
    val onDutyInWorkshiftRemaining: Long
        get() = getCurrentDuty().getOnDutyWindow()
    val requiredBreakRemaining: Long
        get() = getCurrentDuty().getOver8hrRemaining()

    val cycleLimits: BreakAllowance
        get() = getCurrentDuty().computeRestBreaks()

    val restPeriodRemaining: Long
        get() = getCurrentDuty().getOffDutyElapsed()

    /**
     * For example, a 34h requirement with 10h accumulated leaves 24h; zero or below means the
     * reset is complete, and checkSplit starts a new cycle.
     */
    val cycleTimeRemaining: Long
        get() = consOffDutyRequiredForBigResetMs - getCurrentDuty().nonActiveTime

    fun getAdjustedRemaining(time: Long): Long {
        // While an active log is still open, the time since its recorded end is subtracted,
        // because the scheduler only counts through that end.
        var limit = getCurrentCycle().scheduler.getCycleRemaining(time)
        if (currentLog != null && DutyTypeUtils.isDutyTypeActive(currentLog!!) && currentLog!!.endTimestamp > 0)
            limit -= time - currentLog!!.endTimestamp
        return limit
    }

    val canadianDrivingRemaining: Long
        get() {
            // Starts as the small-reset requirement minus accumulated non-active time, e.g. 8h
            // required and 3h accumulated gives 5h.
            var shiftIn24h = consOffDutyRequiredForSmallResetMs - getCurrentDuty().nonActiveTime
            // Under Canadian rules the 24h off-duty requirement, less non-active time in breaks
            // over 30 minutes, is also computed, and the larger shortfall wins. For example, 10h
            // required and 4h taken gives 6h, which beats 5h. At zero or below checkSplit starts a
            // new workshift.
            if (ruleset.isCanadian) {
                var in24h = offdutyIn24hRequiredMs
                // isRulesActive lowers the 24h requirement by the defer time; otherwise isExempt
                // adds the previous workshift's shortfall to both measures.
                if (getCurrentDuty().isRulesActive) {
                    in24h -= canadianDeferTimeMs
                } else if (getCurrentDuty().isExempt) {
                    val over30 = canadianRemaining
                    shiftIn24h += over30
                    in24h += over30
                }
                shiftIn24h = max(shiftIn24h, in24h - getCurrentDuty().totalNonActiveOver30min)

            }
            return shiftIn24h
        }

    /**
     * Shortfall of the previous workshift's non-active time in breaks over 30 minutes against the
     * 24h requirement, never negative. For example, 10h required and 8h taken gives 2h; with no
     * previous workshift it is 0.
     */
    private val canadianRemaining: Long
        get() {
            val last = getCurrentCycle().getPreviousWorkshift()
            return if (last != null)
                max(0, offdutyIn24hRequiredMs - last.totalNonActiveOver30min)
            else
                0
        }

    fun get14DayRestRemaining(): Long {
        // Outside Canadian reset rules a very large positive value is returned, so the 14-day
        // check in checkViolations never fires.
        if (!isCanadianForResets)
            return Long.MAX_VALUE - Int.MAX_VALUE
        if (fourteenDayStart == 0L)
            // On first use the window is anchored 24h before the engine's first log; this needs
            // getFirstLog to return a log and currentLog to be set.
            fourteenDayStart = engine.getFirstLog()!!.timestamp - 24 * 3600_000
        // 14 * 24 * 3600_000 is 1,209,600,000, still within Int range before it is added to the
        // Long; a negative result means the window ended without a qualifying 24h rest.
        return fourteenDayStart + 14 * 24 * 3600_000 - currentLog!!.endTimestamp
    }

    /**
     * A log that is not the open one starts at its own timestamp and closes the open log there.
     * Passing the open log again (replace mode) instead extends it to timestamp, which defaults to
     * the clock, and appends nothing.
     */
    fun addLog(currLog: T, timestamp: Long = System.currentTimeMillis()) {
        var time = timestamp
        val replaceMode = currLog === currentLog
        if(!replaceMode)
            time = currLog.timestamp

        var live = false
        if (currentLog != null) {
            // Duration counts from the end of what was already added. For example, an open log at
            // 08:00 and a replace call at 09:00 add 1h; a new log at 09:30 then adds 30 minutes.
            // max turns an earlier time into 0.
            val lastTS = if (lastTimestamp > 0) lastTimestamp else currentLog!!.timestamp
            val duration = max(0, time - lastTS)

            // The open log, workshift and cycle are moved to the new end before any accounting, so
            // the limit getters see it.
            lastTimestamp = time
            getCurrentDuty().shiftEnd = time
            getCurrentCycle().windowEnd = time
            currentLog!!.endTimestamp = time
            // While isExempt2 holds, only the end times move; nothing is accumulated, checked or
            // split.
            if (!isExempt2) {
                cycleTracker.recordDutyStatus(currentLog!!)

                // Break flags are applied before the accumulators and checkViolations, so extended
                // or adjusted limits already hold for this log's time.
                updateBreakState()
                getCurrentCycle().addEvent(currentLog!!)

                getCurrentDuty().applyCutDeduction(currentLog!!)
                getCurrentDuty().accumulateSleeper(currentLog!!, duration)
                getCurrentDuty().accumulateNonActive(currentLog!!, duration)
                getCurrentDuty().accumulateDriving(currentLog!!, duration)
                getCurrentDuty().accumulateWaiting(currentLog!!, duration)
                getCurrentDuty().accumulateSeatPassenger(currentLog!!, duration)
                getCurrentDuty().accumulateSplitSleeper(currLog, currentLog!!, duration)
                getCurrentDuty().updateLastOnDuty(currentLog!!)
                getCurrentDuty().addBreakEvents(currLog)
                updateOffDuty(currentLog!!, duration)

                // checkViolations runs only for driving logs, and only after the driving totals
                // include this duration.
                if (DutyTypeUtils.isDutyTypeActive(currentLog!!)) {
                    getCurrentDuty().activeTime += duration

                    if(currentLog!!.dutyType == DutyType.DRIVING) {
                        getCurrentDuty().drivingTotal += duration
                        getCurrentDuty().breakReset += duration
                        checkViolations()
                    }

                    // A negative break allowance hands the log to the workshift's lunch or rest
                    // check.
                    val allowance = cycleLimits
                    if (allowance.leftTo30minBreak < 0)
                        getCurrentDuty().checkLunch(currentLog!!)
                    if (allowance.leftTo10minBreak < 0)
                        getCurrentDuty().checkRest(currentLog!!)
                }
                // checkSplit sees the open log already accounted; currLog is the incoming log that
                // decides whether a split closes now.
                live = checkSplit(currLog, replaceMode)
            }
        } else {
            // First log: it opens both the cycle window and the workshift, with no duration to
            // add.
            getCurrentCycle().windowStart = currLog.timestamp
            getCurrentDuty().shiftStart = currLog.timestamp
        }

        if (!replaceMode) {
            // When checkSplit has closed a workshift, closePeriodWith has already replayed the
            // later logs and moved currentLog. The incoming log is then passed through addLog
            // again so it lands in the new workshift; otherwise it is appended and becomes the
            // open log.
            if (live)
                addLog(currLog)
            else {
                getCurrentDuty().addLog(currLog)
                currentLog = currLog
            }
        }
    }

    /**
     * On an active log the reset timestamps are refreshed from the stretch that just ended before
     * the counters are zeroed; on a non-active log only the stretch's first log sets breakStart.
     */
    private fun updateOffDuty(e: T, duration: Long) {
        if (DutyTypeUtils.isDutyTypeNonActive(e)) {
            continuousOffDuty += duration
            if (breakStart == 0L)
                breakStart = e.timestamp
            updateResetTimestamps()
        } else {
            updateResetTimestamps()
            continuousOffDuty = 0
            breakStart = 0
        }
    }

    private fun updateResetTimestamps() {
        if (continuousOffDuty >= 24 * 3600_000)
            // continuousOffDuty is at least 24h here, so max always takes the second value, 24h
            // before the stretch's current end; for example, 30h off from time T gives T + 6h.
            fourteenDayStart = max(breakStart, breakStart + continuousOffDuty - 24 * 3600_000)
        // The 36h and 72h marks are independent; a 72h stretch sets both to breakStart.
        if (continuousOffDuty >= 36 * 3600_000)
            reset36hTimestamp = breakStart
        if (continuousOffDuty >= 72 * 3600_000)
            reset72hTimestamp = breakStart
    }

    private fun updateBreakState() {
        if(currentLog!!.isExceed16hrUsed) {
            if (getCurrentCycle().canStartShift(currentLog!!.timestamp)) {
                // 16h shift has been activated and a shift can start here,
                // so use longer limits
                getCurrentDuty().extendedLimit = true
                getCurrentCycle().shortHaulStarts.add(currentLog!!.timestamp)
                if (getCurrentDuty().violationWorkshift > 0) {
                    // 2h grace period
                    val newTime = getCurrentDuty().violationWorkshift + 2 * 3600_000
                    getCurrentDuty().clearWorkshiftViolation()
                    if (newTime < currentLog!!.timestamp) {
                        getCurrentDuty().violationWorkshift = newTime
                    }
                }
            } else if (!getCurrentCycle().shortHaulStarts.contains(currentLog!!.timestamp)) {
                // 16h limits cannot be used here
                getCurrentCycle().maxTime = currentLog!!.timestamp
            }
        }

        if (currentLog!!.isAdverseConditions) {
            // The first adverse-conditions log adjusts limits and moves a pending daily-driving
            // violation by the ruleset's extension, keeping it only if still before the log. A
            // later log with a different timestamp sets the cycle cutoff, while reprocessing the
            // same log does nothing.
            if (getCurrentDuty().isNotAdjusted()) {
                getCurrentDuty().adjustedLimit = true
                getCurrentDuty().dailyLimitEnd = currentLog!!.timestamp
                if (getCurrentDuty().violationDrivingDaily > 0) {
                    val newTime = getCurrentDuty().violationDrivingDaily + rules.drivingInWorkshiftLimitAddedByAdverseConditions_ms
                    getCurrentDuty().clearDrivingDailyViolation()
                    if (newTime < currentLog!!.timestamp) {
                        getCurrentDuty().violationDrivingDaily = newTime
                    }
                }
            } else if (getCurrentDuty().dailyLimitEnd != currentLog!!.timestamp) {
                getCurrentCycle().cutoff = currentLog!!.timestamp
            }
        }

        if (currentLog!!.isDeferringOffduty) {
            getCurrentDuty().isRulesActive = true
        }
    }

    /**
     * Each limit is checked on its own, so one driving log can record several violations.
     */
    private fun checkViolations() {
        if (workshiftRemaining < 0) {
            logViolation("workshift length", workshiftRemaining, drivingLimitRemaining)
            getCurrentDuty().checkWorkshiftViolation(currentLog!!)
        }

        if (drivingInWorkshiftRemaining < 0) {
            logViolation("driving in workshift", drivingInWorkshiftRemaining, drivingInWorkshiftLimit)
            getCurrentDuty().checkDrivingDaily(currentLog!!)
        }

        if (onDutyInWorkshiftRemaining < 0) {
            logViolation("onDuty in workshift", onDutyInWorkshiftRemaining, onDutyInWorkshiftLimit)
            getCurrentDuty().checkOnDutyDaily(currentLog!!)
        }

        if (requiredBreakRemaining < 0) {
            logViolation("required break", requiredBreakRemaining, withoutBreakLimitMs)
            getCurrentDuty().checkOver8hrWithoutBreak(currentLog!!)
        }

        if (get14DayRestRemaining() < 0) {
            logViolation("day long break in 14days", get14DayRestRemaining(), 14 * 24 * 3600_000)
            addRestViolation(currentLog!!)
        }
    }

    private fun addRestViolation(e: T) {
        // Violation time is the log end plus the negative remaining, never before the log start.
        // For example, a log from 10:00 to 12:00 with -30min gives 11:30, and with -3h gives
        // 10:00.
        val restViolation = max(e.timestamp, e.endTimestamp + get14DayRestRemaining())
        cycleTracker.recordBreakAt(restViolation)
    }

    private fun logViolation(s: String, remaining: Long, total: Long) {
        // Uses the same timing formula as addRestViolation.
        printLine("Added violation about $s, violation ${TimeFormat2.formatDurationText(max(currentLog!!.timestamp, currentLog!!.endTimestamp + remaining))}, time left ${TimeFormat2.formatDuration(remaining)}, of possible ${TimeFormat2.formatDuration(total)}")
    }

    /**
     * Returns true only when a split handler closed the workshift at an earlier anchor; new cycles
     * and workshifts started here return false, and the log is then appended normally.
     */
    private fun checkSplit(c: T, replaceMode: Boolean): Boolean {
        // Applies only to a new active log while at most one cycle with at most one workshift
        // exists.
        if (!replaceMode && DutyTypeUtils.isDutyTypeActive(c) && getCurrentDuty().nonActiveTime > 0 && getCurrentDuty().activeTime == 0L && (cycles.size == 0 || cycles.size == 1 && cycles[0].workshifts.size <= 1)) {
            startNewCycle() // off duty before the first activity starts a new cycle
            return false
        } else if (cycleTimeRemaining <= 0) {
            if (!replaceMode && DutyTypeUtils.isDutyTypeActive(c)) {
                getCurrentDuty().setFixedLengthOnce(c.timestamp + cycleTimeRemaining)
                startNewCycle(true)
                return false
            } else {
                getCurrentDuty().setFixedLengthOnce(currentLog!!.endTimestamp + cycleTimeRemaining)
            }
        }

        // Bus passengers skip split-sleeper handling. A sleeper total meeting the sleeper
        // requirement goes to handleShortSleeper, whose isActive flag here means any duty type
        // other than SLEEPER; otherwise the accumulated break goes to handleSleeper.
        val split = if (!isBusPassenger2) {
            val codriver = hasCodriver(c)
            val isSouth = rules.southRulesetId >= 0
            val required = getConsSleeperRequiredForSplitBreakMs(codriver, getCurrentDuty().shiftStart)

            val required2 = getConsAnyBreakRequiredForSplitBreakMs(codriver)

            // Diagnostic line, printed only when the engine enables recalc checks.
            if (engine.isRecalcCheckEnabled)
                printLine(
                    "calcSplit ${TimeFormat2.formatDuration(getCurrentDuty().sleeperTime)} / ${
                        TimeFormat2.formatDuration(
                            required
                        )
                    } --- ${TimeFormat2.formatDuration(getBreakAccumulated())} / ${
                        TimeFormat2.formatDuration(
                            required2
                        )
                    } --- ${
                        TimeFormat2.formatDuration(getCurrentDuty().extraTime)
                    } | ${TimeFormat2.formatDuration(getCurrentDuty().cutoff)} / ${
                        TimeFormat2.formatDuration(getSplitSleeperSumMs(codriver, isSouth))
                    }"
                )

            when {
                getCurrentDuty().sleeperTime >= required -> handleShortSleeper(replaceMode, c.dutyType != DutyType.SLEEPER, getCurrentDuty().sleeperTime, codriver, isSouth)
                getBreakAccumulated() >= required2 -> handleSleeper(replaceMode, DutyTypeUtils.isDutyTypeActive(c), getBreakAccumulated(), codriver, isSouth)
                else -> false
            }
        } else
            false

        // Same pattern as the cycle reset, at workshift level: the negative remaining back-dates
        // the length, and the new workshift keeps sleeper state.
        if (canadianDrivingRemaining <= 0) {
            if (!replaceMode && DutyTypeUtils.isDutyTypeActive(c)) {
                getCurrentDuty().setFixedLengthOnce(c.timestamp + canadianDrivingRemaining)
                startNewPeriod(true)
                return false
            } else {
                getCurrentDuty().setFixedLengthOnce(currentLog!!.endTimestamp + canadianDrivingRemaining)
            }
        }

        // The oilfield split is tried only once the current non-active time reaches the per-part
        // requirement.
        val oilfieldSplit = if (isOilfield2 && getCurrentDuty().nonActiveTime >= consBreakPartRequiredForOilfieldSplitBreakMs) {
            handleOss(replaceMode, DutyTypeUtils.isDutyTypeActive(c))
        } else
            false

        return split || oilfieldSplit
    }

    /**
     * A codriver counts only under Canadian break rules.
     */
    fun hasCodriver(currLog: LogEntry) =
        if (isCanadianForBreakRules) currLog.haveCodriver() else false

    /**
     * Canadian rules count only sleeper time as break; other rules count all non-active time.
     */
    private fun getBreakAccumulated() = if (isCanadian2) getCurrentDuty().sleeperTime else getCurrentDuty().nonActiveTime

    /**
     * Returns true if new session has passed
     */
    private fun handleOss(replaceMode: Boolean, isActive: Boolean): Boolean {
        // The workshift's currentLog is the active log that followed the previous qualifying
        // break, and lengthLimit is that break's length, so the test sums two parts, e.g. 3h + 7h
        // against the required total. A new active log closes the workshift at that anchor;
        // otherwise only setFixedLengthOnce is called.
        var result = false

        if (getCurrentDuty().currentLog != null && getCurrentDuty().currentLog !== currentLog &&
            consBreakSumRequiredForOilfieldSplitBreakMs <= getCurrentDuty().lengthLimit + getCurrentDuty().nonActiveTime
        ) {
            if (!replaceMode && isActive) {
                closePeriodWith(getCurrentDuty().currentLog!!, "OSS", currentLog!!.endTimestamp)
                result = true
            } else {
                getCurrentDuty().setFixedLengthOnce(getCurrentDuty().currentLog!!.endTimestamp)
            }
        }

        // Only an active log becomes the next anchor, with the current break as the first part of
        // the next pair.
        if (isActive) {
            getCurrentDuty().currentLog = currentLog
            getCurrentDuty().lengthLimit = getCurrentDuty().nonActiveTime
        }

        return result
    }

    /**
     * True when the current non-active stretch, starting at the open log's end minus
     * nonActiveTime, began before the later recorded anchor ended; with neither anchor set, both
     * fall back to Long.MIN_VALUE and the result is false.
     */
    private fun isOffDutyRecent() = currentLog!!.endTimestamp - getCurrentDuty().nonActiveTime <
               max(getCurrentDuty().lastLog?.endTimestamp ?: Long.MIN_VALUE, getCurrentDuty().firstLog?.endTimestamp ?: Long.MIN_VALUE)

    /**
     * Handle situations where short sleeper is involved
     * If enough sleeper time has been picked up to complete split sleeper, but it's too short, advance timers so a new session is created
     * @return true if new session has passed
     */
    private fun handleShortSleeper(replaceMode: Boolean, isActive: Boolean, sleeperTime: Long, codriver: Boolean, isSouth: Boolean): Boolean {
        // An anchor inside the current stretch would count the same break twice, so no split is
        // tried.
        if (isOffDutyRecent()) {
            return false
        }

        var result = false

        // Sleeper time is paired first with the part stored by handleSleeper (lastLog, extraTime),
        // then with the part stored here (firstLog, cutoff). Either pair needs its sum to reach
        // the split total while at least one part stays below the small reset.
        if (getCurrentDuty().lastLog != null && getCurrentDuty().extraTime + sleeperTime >= getSplitSleeperSumMs(codriver, isSouth) &&
            (getCurrentDuty().extraTime < consOffDutyRequiredForSmallResetMs || sleeperTime < consOffDutyRequiredForSmallResetMs)
        ) {
            if (!replaceMode && isActive) {
                closePeriodWith(getCurrentDuty().lastLog!!, "SS", currentLog!!.endTimestamp)
                result = true
                // Both closing branches clear the lastLog pair, not firstLog.
                getCurrentDuty().lastLog = null
                getCurrentDuty().extraTime = 0L
            } else {
                getCurrentDuty().setFixedLengthOnce(getCurrentDuty().lastLog!!.endTimestamp)
            }
        } else if (getCurrentDuty().firstLog != null && getCurrentDuty().firstLog !== currentLog && getCurrentDuty().cutoff + sleeperTime >= getSplitSleeperSumMs(
                codriver,
                isSouth
            ) &&
            (getCurrentDuty().cutoff < consOffDutyRequiredForSmallResetMs || sleeperTime < consOffDutyRequiredForSmallResetMs)
        ) {
            if (!replaceMode && isActive) {
                closePeriodWith(getCurrentDuty().firstLog!!, "SS", currentLog!!.endTimestamp)
                result = true
                getCurrentDuty().lastLog = null
                getCurrentDuty().extraTime = 0L
            } else {
                getCurrentDuty().setFixedLengthOnce(getCurrentDuty().firstLog!!.endTimestamp)
            }
        }

        // Any non-sleeper log becomes firstLog, with the sleeper time as cutoff.
        if (isActive) {
            getCurrentDuty().firstLog = currentLog
            getCurrentDuty().cutoff = sleeperTime
        }

        return result
    }

    /**
     * Handle situations when regular sleeper is involved to avoid it being merged with first reset
     * If enough off duty time has been picked up to complete split sleeper, advance timer so a new split is started
     * The start time isn't updated unless current duty is active
     *
     * @return true if new session has passed
     */
    private fun handleSleeper(replaceMode: Boolean, isActive: Boolean, nonactiveTime: Long, codriver: Boolean, isSouth: Boolean): Boolean {
        // elapsed is when the current non-active stretch began; a firstLog ending after it lies
        // inside the stretch, so nothing is done.
        val elapsed = currentLog!!.endTimestamp - getCurrentDuty().nonActiveTime
        val split = getSplitSleeperSumMs(codriver, isSouth)
        val timeframe = getCurrentDuty().firstLog?.endTimestamp ?: Long.MIN_VALUE

        var result = false

        if (timeframe > elapsed) {
            return false
        } else if (getCurrentDuty().nonActiveStart > timeframe &&
            getCurrentDuty().cutoff + nonactiveTime >= split && getCurrentDuty().firstLog != null &&
            (getCurrentDuty().cutoff < consOffDutyRequiredForSmallResetMs || nonactiveTime < consOffDutyRequiredForSmallResetMs)
        ) {
            if (!replaceMode && isActive) {
                closePeriodWith(getCurrentDuty().firstLog!!, "SS", currentLog!!.endTimestamp)
                result = true
                getCurrentDuty().firstLog = null
                getCurrentDuty().cutoff = 0L
            } else {
                getCurrentDuty().setFixedLengthOnce(timeframe)
            }
        }

        // The lastLog pair records this break for handleShortSleeper's first pairing.
        if (isActive) {
            getCurrentDuty().lastLog = currentLog
            getCurrentDuty().extraTime = nonactiveTime
        }

        return result
    }

    private fun startNewPeriod(countSleeper: Boolean = false) {
        // The new workshift's isExempt takes the old one's isRulesActive.
        val wasExempt = currentDuty?.isRulesActive ?: false
        val d = Workshift<T, D>(this)

        val sleeper = if (currentDuty != null) currentDuty!!.sleeperTime else 0L
        var sleeperLog: T? = null
        var extra: Long? = null
        // A lastLog inside the old workshift is carried over while continuous off duty is below
        // the small reset. Otherwise, with countSleeper, an off-duty open log whose stretch meets
        // the any-break requirement is carried, with continuousOffDuty as its length.
        if (currentDuty != null && currentDuty!!.lastLog != null && currentDuty!!.lastLog!!.endTimestamp > currentDuty!!.shiftStart && continuousOffDuty < consOffDutyRequiredForSmallResetMs) {
            sleeperLog = currentDuty!!.lastLog
            extra = currentDuty!!.extraTime
        } else if (countSleeper && currentLog?.dutyType == DutyType.OFF_DUTY &&
            continuousOffDuty >= getConsAnyBreakRequiredForSplitBreakMs(hasCodriver(currentLog!!))
        ) {
            sleeperLog = currentLog
            extra = continuousOffDuty
        }

        // Needs an existing workshift and is read before currentDuty is replaced.
        val big = currentDuty!!.getLongestOffDutyTime()

        currentDuty = d
        d.isExempt = wasExempt

        getCurrentCycle().addWorkshift(d)

        // closePeriodWith overrides this start and the label.
        d.shiftStart = currentLog!!.endTimestamp
        // Integer hours, e.g. a 10h requirement gives "10H".
        d.shiftLabel = "${consOffDutyRequiredForSmallResetMs / 3600_000}H"

        // Without countSleeper, as in closePeriodWith, the new workshift starts with no sleeper
        // state.
        if (countSleeper) {
            d.sleeperTime = sleeper
            d.lastLog = sleeperLog
            d.extraTime = extra ?: 0

            if (big > 0) {
                d.firstLog = currentLog
                d.cutoff = big
            }
        }
    }

    private fun closePeriodWith(e: T, label: String, timestamp: Long) {
        val d = currentDuty!!
        // The old workshift is captured before startNewPeriod replaces currentDuty, so its
        // violation is extended and its logs are split from it.
        d.extendWorkshiftViolation()
        startNewPeriod()
        val next = currentDuty!!
        next.shiftLabel = label
        next.cutTimestamp = timestamp
        // The new workshift starts where the anchor log ended, not at the open log's end.
        next.shiftStart = e.endTimestamp
        val part = d.splitLogsAfter(e)
        // currentLog points back at the anchor, so replayed logs, including the previously open
        // one, are not taken as replace-mode calls.
        currentLog = e
        for (c in part)
            addLog(c)
    }

    private fun startNewCycle(countSleeper: Boolean = false) {
        // Totals are read from the old workshift before it is replaced.
        val nonactive = if (currentDuty != null) currentDuty!!.nonActiveTime else 0L
        val sleeper = if (currentDuty != null) currentDuty!!.sleeperTime else 0L

        var sleeperLog: T? = null
        var extra: Long? = null
        if (countSleeper) {
            if (continuousOffDuty >= getConsAnyBreakRequiredForSplitBreakMs(hasCodriver(currentLog!!))) {
                sleeperLog = currentLog
                extra = continuousOffDuty
            }
        }

        // currentCycle must be set, which holds once any workshift has been requested.
        currentCycle!!.closeWindow()
        currentCycle = WorkshiftTracker(engine, this)
        synchronized(cycles) {
            cycles.add(currentCycle!!)
        }
        // Clearing currentDuty first makes getCurrentDuty create the workshift in the new cycle.
        currentDuty = null
        currentDuty = getCurrentDuty()
        // A requirement of 999 hours or more gets the label "CP" instead of an hour count.
        if (consOffDutyRequiredForBigResetMs / 3600_000 < 999)
            currentDuty!!.shiftLabel = "${consOffDutyRequiredForBigResetMs / 3600_000}H"
        else
            currentDuty!!.shiftLabel = "CP"

        currentCycle!!.windowStart = currentLog!!.endTimestamp
        currentDuty!!.shiftStart = currentCycle!!.windowStart
        // An off-duty open log seeds the lastLog pair with the old non-active time; with
        // countSleeper the block below overwrites it.
        if (currentLog?.dutyType == DutyType.OFF_DUTY) {
            currentDuty?.lastLog = currentLog
            currentDuty?.extraTime = nonactive
        }

        if (countSleeper) {
            currentDuty!!.sleeperTime = sleeper
            currentDuty!!.lastLog = sleeperLog
            currentDuty!!.extraTime = extra ?: 0
            if (currentLog!!.dutyType == DutyType.SLEEPER) {
                currentDuty!!.firstLog = currentLog
                currentDuty!!.cutoff = sleeper
            }
        }
    }

    /**
     * A negative id means the ruleset has no such variant.
     */
    private fun getSouthRuleset(e: RuleSet2): RuleSet2? =
        if (e.southRulesetId >= 0) engine.getRuleSetById(e.southRulesetId) else null

    private fun getNorthRuleset(e: RuleSet2): RuleSet2? =
        if (e.northRulesetId >= 0) engine.getRuleSetById(e.northRulesetId) else null

    override val rules: RuleSet2
        get() = if (currentLog != null && currentLog!!.lat >= 60) getNorthRuleset(ruleset)
            ?: ruleset else ruleset

    init {
        // The south variant becomes the base before any log is replayed, so every addLog call sees
        // it.
        this.ruleset = getSouthRuleset(ruleset) ?: ruleset
        for(l in logs)
            addLog(l)
    }
}
