/*
 * Keeps one driver's duty logs in arrival order and feeds each new log into a timeline per rule
 * set, a history of rule set changes and a daily-totals calculator. Logs arrive through addEvent,
 * either one at a time or as a batch that calculateLogs sorts by timestamp and sequenceId,
 * optionally on a background thread. addEvent appends the log, creates any missing timeline,
 * records rule set changes and moves currentLog, all under the logs lock. The lookup methods then
 * scan that list under the same lock. The calculation result is built lazily once logs arrive, and
 * isInitialized, set after a batch or after a single event with a driver present, gates advanceTo;
 * subclasses supply data sources, settings, rule set lookup, the async choice and logging.
 */
package com.brisazo.hosengine

import com.brisazo.hosengine.api.DriverTimeContext
import com.brisazo.hosengine.api.LocationFix
import com.brisazo.hosengine.api.LogEntry
import com.brisazo.hosengine.api.RuleSet2
import com.brisazo.hosengine.api.VehicleStatus
import com.brisazo.hosengine.util.DutyTypeUtils
import com.brisazo.hosengine.util.TimeFormat2
import java.util.Calendar
import java.util.LinkedList
import kotlin.concurrent.thread

/**
 * The driver may start as null and is filled at most once later through setDriverIfAbsent, which
 * also rebuilds the calculation result.
 */
abstract class HosLogEngine<T : LogEntry, D : DriverTimeContext>(
    var driver: D?,
) : HosStatusBase<T, D>() {
    /**
     * Guarded by synchronized(logs); the same list instance is handed to every timeline when it is
     * created, so timelines read the live list rather than a copy.
     */
    private val logs = LinkedList<T>()

    /**
     * Keyed by ruleSetId, and HashMap accepts a null key, so logs without a rule set share one
     * timeline under null; writes and forEachTimeline lock on the map itself.
     */
    private val timelines = HashMap<Int?, HosCalculator2<T, D>>()

    /**
     * An entry is appended whenever a log's ruleSetId differs from the previous log's; for the
     * very first log the previous id is null, so it adds an entry unless its own id is also null.
     */
    val ruleSetChanges = ArrayList<RulesetAssignment>()

    override val calculator = HosCalculator(this)
    var isInitialized = false
        private set
    var calcResult: HosLogCalculator? = null
        private set

    @get:JvmName("getCurrentEvent")
    var currentLog: T? = null
        private set

    abstract fun getLogs(): List<T>

    abstract fun getMileageAt(time: Long?): Double?
    abstract fun getSettings(): LocationFix
    abstract fun getRawEvents(): List<VehicleStatus>

    abstract fun isRecalcEnabled(): Boolean
    abstract val isRecalcCheckEnabled: Boolean
    abstract fun getRuleSetById(id: Int): RuleSet2?
    abstract fun isAsync(): Boolean
    abstract fun log(message: String)

    fun getHosCalculator(): HosCalculator<T, D> = calculator

    fun calculateMileage(dayIndex: Int, timestamp: Long, isRemember: Boolean): LongArray? {
        return calculator.getDailyTotals(dayIndex, timestamp, isRemember)
    }


    /**
     * The suppliers read getLogs, getRawEvents, driver and getMileageAt when they are invoked, not
     * when the result is built, so a driver set later is still seen by the calendar lambda.
     */
    private fun buildCalcResult(
        calcLogs: List<LogEntry>? = null,
        asyncCalc: Boolean = isAsync(),
        timestamp: Long = System.currentTimeMillis(),
    ): HosLogCalculator {
        return HosLogCalculator(
            calcLogs,
            asyncCalc,
            null,
            { getLogs() },
            { getRawEvents() },
            { DutyTypeUtils.calendarAtTimestamp(it, driver) },
            { getMileageAt(it) },
            getSettings(),
            timestamp,
        )
    }

    fun calculateMileage(dayIndex: Int, timestamp: Long): LongArray? =
        calculator.getDailyTotals(dayIndex, timestamp, true)

    /**
     * Unlike the lazy builds in calculateLogsInOrder and addEvent, this always replaces any
     * existing result.
     */
    fun recalculate(calcLogs: List<LogEntry>?, isAsync: Boolean) {
        calcResult = buildCalcResult(calcLogs, isAsync, System.currentTimeMillis())
    }

    fun getDutyType2(): DutyType? {
        // With no logs yet, the duty type comes from the driver context, and is null when there is
        // no driver either.
        return getLastLog()?.dutyType ?: driver?.getDutyTypeFromServer()
    }

    override fun getStatusByIndex(index: Int?): HosCalculator2<T, D>? =
        if (index != null) timelines[index] else null

    /**
     * Before any log is added, this is whichever timeline the HashMap yields first, or null when
     * the map is empty.
     */
    override val status: HosCalculator2<T, D>? get() {
        val log = currentLog
        return if (log != null) timelines[log.ruleSetId] else timelines.values.firstOrNull()
    }

    /**
     * Walks consecutive assignment pairs, treating each as a half-open range [start, next start);
     * e.g. changes (100, A) and (500, B) give A for 300, B for 700 through the open-ended last
     * range, and for 50 nothing matches so it falls back to status.
     */
    override fun getStatusAt(timestamp: Long): HosCalculator2<T, D>? {
        if (ruleSetChanges.isNotEmpty()) {
            var prevChange = ruleSetChanges[0]
            ruleSetChanges.forEachIndexed { i, _ ->
                // The last assignment stays in effect with no end
                val rsChange = if (i < ruleSetChanges.size - 1)
                    ruleSetChanges[i + 1]
                else
                    RulesetAssignment(Long.MAX_VALUE, prevChange.rulesetId)
                val startTimestamp = prevChange.timestamp
                val endTimestamp = rsChange.timestamp
                if (startTimestamp <= timestamp && endTimestamp > timestamp) {
                    return timelines[prevChange.rulesetId]
                }
                prevChange = rsChange
            }
        }
        return status
    }

    /**
     * Picks the log with the greatest timestamp strictly below the given one; with logs at 100,
     * 200 and 300, a query for 250 gives 200 and a query for 100 gives null.
     */
    fun getLogBefore(timestamp: Long): T? {
        var closest: Long = 0
        var result: T? = null
        synchronized(logs) {
            for (log in logs) {
                if (log.timestamp < timestamp && (closest == 0L || closest < log.timestamp)) {
                    closest = log.timestamp
                    result = log
                }
            }
        }
        return result
    }

    /**
     * Picks the log with the smallest timestamp strictly above the given one, skipping exceptLog
     * by identity, so an equal copy of it is still eligible.
     */
    fun getLogAfter(timestamp: Long, exceptLog: T?): T? {
        var closest: Long = 0
        var result: T? = null
        synchronized(logs) {
            for (log in logs) {
                if (log !== exceptLog) {
                    if (log.timestamp > timestamp && (closest == 0L || closest > log.timestamp)) {
                        closest = log.timestamp
                        result = log
                    }
                }
            }
        }
        return result
    }

    fun getNextLog(timestamp: Long): T? = getLogAfter(timestamp, null)

    fun setDriverIfAbsent(driver: D?) {
        if (this.driver == null && driver != null) {
            this.driver = driver
            this.calcResult = buildCalcResult(timestamp = System.currentTimeMillis())
        }
    }

    fun getLastLog(): T? = currentLog ?: logs.lastOrNull()

    /**
     * This is the first log added, which is the earliest only when logs arrived in time order.
     */
    fun getFirstLog(): T? = if (logs.isNotEmpty()) logs.first else null

    fun isPersonalUseLast(): Boolean {
        val last = getLastLog()
        return last != null && last.isCMVPersonalUse
    }

    fun isOutsideVehicleModeLast(): Boolean {
        val last = getLastLog()
        return last != null && last.isOutsideVehicleMode
    }

    /**
     * Falls back from the current log's timeline, to the driver's current rule set, to a default
     * federal rule set, so this never returns null.
     */
    override val rules: RuleSet2 get() =
        getStatusByIndex(currentLog?.ruleSetId)?.rules
            ?: (driver?.let(::getRuleSetFor))
            ?: UsFederal70Hour8DayRuleset()

    /**
     * Copying under the lock lets callers iterate the result without holding the lock or seeing
     * later additions.
     */
    fun getLogsCopy(): List<T> = synchronized(logs) { LinkedList<T>(logs) }

    @get:JvmName("isListEmpty")
    val isLogsEmpty: Boolean
        get() = synchronized(logs) { logs.isEmpty() }

    /**
     * Finds where the trailing run of off-duty personal-use logs began; any other log resets pm,
     * so pm is null unless the newest logs are personal use.
     */
    fun findPersonalUseStart(): LogEntry? {
        var pm: T? = null
        var lastPmWithMileage: T? = null
        var lastWithMileage: T? = null
        synchronized(logs) {
            for (log in logs) {
                if (log.totalVehicleMiles != 0.0) {
                    lastWithMileage = log
                }
                if (log.dutyType == DutyType.OFF_DUTY && log.isCMVPersonalUse) {
                    // Remember the first log of the current personal-use run
                    if (pm == null) {
                        // lastWithMileage was already updated for this log above, so it is this
                        // log itself when it has mileage, or else the latest earlier log with
                        // mileage, possibly null.
                        lastPmWithMileage = lastWithMileage
                        pm = log
                    }
                    continue
                }
                pm = null
            }
        }
        val start = pm ?: return null
        // E.g. a driving log at 1200 miles followed by two personal-use logs with zero mileage
        // returns the driving log, giving a start point with an odometer value.
        return if (start.totalVehicleMiles != 0.0) start else lastPmWithMileage
    }

    fun hasRulesetChangedRemotely(): Boolean {
        val lastLog = getLastLog()

        log("hasRulesetChangedRemotely: checking...")

        // A missing driver or last log, or a rule set id of null or -1, means there is nothing to
        // compare, and it is reported as no change.
        if (
            driver == null ||
            lastLog == null ||
            lastLog.ruleSetId == null ||
            lastLog.ruleSetId == -1
        ) {
            log("hasRulesetChangedRemotely: skipping...")
            if (driver == null) log("hasRulesetChangedRemotely: driver null")
            if (lastLog == null) {
                log("hasRulesetChangedRemotely: lastLog null")
            } else {
                if (lastLog.ruleSetId == null) {
                    log("hasRulesetChangedRemotely: lastLog.getRuleSetId == null")
                }
                if (lastLog.ruleSetId == -1) {
                    log("hasRulesetChangedRemotely: lastLog.getRuleSetId == -1")
                }
            }
            return false
        }

        log(buildString {
            append("hasRulesetChangedRemotely: lastLog.getRuleSetId = ")
            append(lastLog.ruleSetId)
            append(" driver.getAobrdRuleSetId() = ")
            append(driver?.getCurrentRuleSetId())
            append(" result: ")
            append(lastLog.ruleSetId != driver?.getCurrentRuleSetId())
        })

        return lastLog.ruleSetId != driver?.getCurrentRuleSetId()
    }

    /**
     * Java callers see this as recalculate; it does not clash with the Kotlin recalculate because
     * the parameter types differ.
     */
    @JvmName("recalculate")
    fun calculateLogs(
        logList: List<T>,
        onCalculationCompleted: CalculationCallback?,
    ) {
        if (!isAsync()) {
            calculateLogsInOrder(logList, onCalculationCompleted)
        } else {
            // In async mode the callback runs on this new thread, not on the caller's.
            thread {
                Thread.currentThread().name = javaClass.simpleName
                calculateLogsInOrder(logList, onCalculationCompleted)
            }
        }
    }

    private fun calculateLogsInOrder(
        calcLogs: List<T>,
        callback: CalculationCallback?,
    ) {
        // Sorting by timestamp and then sequenceId keeps the order fixed for logs with equal
        // timestamps, which addEvent requires.
        val comparator: Comparator<T> =
            compareBy<T> { it.timestamp }
                .then(compareBy { it.sequenceId })

        val sorted =
            calcLogs.sortedWith(comparator)

        // Each log goes through addEvent in sorted order, so rule set changes and timelines are
        // built in time order, which getStatusAt and the lookup scans depend on.
        sorted.forEach(::addEvent)

        // Built once; its timestamp is the current log's end time when there is one, otherwise
        // now.
        if (calcResult == null) {
            calcResult = buildCalcResult(
                asyncCalc = isAsync(),
                timestamp = currentLog?.endTimestamp ?: System.currentTimeMillis(),
            )
        }

        // Lets the callback tell the first completed calculation from later ones.
        val wasInit = !isInitialized

        isInitialized = true
        callback?.onCalculationCompletes(itIsInit = wasInit)
    }

    /**
     * Records the log and builds the result even without a driver, but only marks the engine
     * initialized and notifies the callback once a driver is set.
     */
    fun addEvent(
        el: T,
        callback: CalculationCallback?,
    ) {
        val wasInit = !isInitialized
        addEvent(el)
        if (calcResult == null) {
            calcResult = buildCalcResult(
                asyncCalc = isAsync(),
                timestamp = currentLog?.endTimestamp ?: System.currentTimeMillis(),
            )
        }
        if (driver == null) {
            return
        }
        isInitialized = true
        callback?.onCalculationCompletes(itIsInit = wasInit)
        log("ELEngine recalculated (first log)")
    }

    interface CalculationCallback {
        fun onCalculationCompletes(itIsInit: Boolean)
    }

    /**
     * Holding the logs lock while forEachTimeline takes the timelines lock keeps the same lock
     * order as addEvent.
     */
    fun advanceTo(time: Long) {
        synchronized(logs) {
            if (!isInitialized || !isRecalcEnabled()) {
                return
            }
            currentLog?.let {
                forEachTimeline { cal -> cal.addLog(it, time) }
            }
        }
    }


    fun forEachTimeline(runForTimeline: (HosCalculator2<T, D>) -> Unit) {
        synchronized(timelines) {
            timelines.values.forEach(runForTimeline)
        }
    }

    fun filterLogs(predicate: (T) -> Boolean): List<T> {
        synchronized(logs) {
            val filteredLogs: MutableList<T> = ArrayList<T>()
            logs.forEach {
                if (predicate(it)) {
                    filteredLogs.add(it)
                }
            }
            return filteredLogs
        }
    }

    /**
     * Returns the log that follows the timestamp; with logs at 100, 200 and 300, a query for 50
     * gives 100, 150 gives 200, 200 gives 300, and 300 gives null. The pairwise scan assumes the
     * list is in timestamp order.
     */
    fun findLogAt(timestamp: Long): T? {
        synchronized(logs) {
            if (logs.isEmpty()) return null

            val logBefore = getLastLog()
            val firstLog = getFirstLog()

            if (logBefore == null) return null
            if (firstLog == null) return null
            // The log that follows the timestamp: before the first log that is the first one, and
            // at or after the newest log there is none.
            if (timestamp < firstLog.timestamp) return firstLog
            if (timestamp >= logBefore.timestamp) return null

            for (i in 0..<logs.size - 1) {
                if (logs[i].timestamp <= timestamp && logs[i + 1].timestamp > timestamp) {
                    return logs[i + 1]
                }
            }
            return null
        }
    }

    /**
     * Returns the log that started before the timestamp; a log starting exactly at the
     * timestamp is not counted.
     */
    fun findLogAtOrBefore(timestamp: Long): T? {
        synchronized(logs) {
            if (logs.isEmpty()) return null

            val logBefore = getLastLog()
            val firstLog = getFirstLog()

            if (logBefore == null) return null
            if (firstLog == null) return null
            if (timestamp < firstLog.timestamp) return null
            if (timestamp > logBefore.timestamp) return logBefore

            for (i in 0..<logs.size - 1) {
                // Shifting both bounds by one moves the boundary; with logs at 100, 200 and 300, a
                // query for 200 falls in [101, 201) and returns the log at 100, while 300 falls in
                // [201, 301) and returns 200.
                val s = logs[i].timestamp + 1
                val e = logs[i + 1].timestamp + 1
                if (s <= timestamp && e > timestamp) {
                    return logs[i]
                }
            }
            return null
        }
    }

    fun interface LogRunner<T : LogEntry?> {
        fun runForLog(log: T)
    }

    fun forEachLog(runner: LogRunner<T>) {
        synchronized(logs) {
            logs.forEach { runner.runForLog(it) }
        }
    }

    fun forEachLogFn(runner: (T) -> Unit) {
        synchronized(logs) {
            logs.forEach(runner)
        }
    }

    open fun addEvent(el: T) {
        synchronized(logs) {
            // Collect data from previous log
            val previousLog = currentLog
            // Read before currentLog moves, so it compares against the log that el follows.
            val prevRsId = previousLog?.ruleSetId

            // Rule set change logs
            if (prevRsId != el.ruleSetId) {
                // The assignment takes effect at this log's timestamp and stays in effect until
                // the next one.
                val rulesetAssignment = RulesetAssignment(el.timestamp, el.ruleSetId)
                ruleSetChanges.add(rulesetAssignment)

            }


            // Timelines
            if (!timelines.containsKey(el.ruleSetId)) {
                // A null ruleSetId has no rule set to look up, so it gets the default below.
                val ruleSet = el.ruleSetId?.let { getRuleSetById(it) }
                    ?: run {
                        log("Created timeline with unknown ruleset, id ${el.ruleSetId}. Probably log was created on different HosType")
                        UsFederal70Hour8DayRuleset()
                    }

                synchronized(timelines) {
                    // A new timeline gets the shared live logs list, not a snapshot.
                    timelines[el.ruleSetId] =
                        HosCalculator2(this, this::log, ruleSet, logs)
                }
            }


            // Timelines are fed before the log joins the list and before currentLog moves, so
            // during addEvent they still see the previous log as current.
            forEachTimeline { cal -> cal.addLog(el) }
            logs.add(el)
            currentLog = el

            // Receives the log that el has just closed; it is null for the first log.
            calculator.recordDutyStatus(previousLog)

            // Subclasses are told only about the previous log, so the newest one is reported once
            // another log follows it.
            previousLog?.let(::onEventRecorded)
        }
    }

    /**
     * Builds a text dump of every timeline's cycles, shift-limit markers and workshifts; the rule
     * set heading is added only when more than one timeline exists.
     */
    fun describeTimelines(): String {
        val sb = StringBuilder()
        forEachTimeline { timeline ->
            // If there are multiple timelines, add description which timeline is it
            if (timelines.values.size > 1) {
                sb.append("\nTimeline for ruleset: ")
                    .append(timeline.rules.name)
                    .append("\n")
            }

            timeline.forEachCycle { cycle ->
                sb.append("Cycle ")
                    .append(TimeFormat2.formatDurationText(cycle.windowStart))
                    .append(" - ")
                    .append(TimeFormat2.formatDurationText(cycle.windowEnd))
                    .append("\n")

                for (start in cycle.shortHaulStarts) {
                    sb.append("16hr Exceed: ")
                        .append(TimeFormat2.formatDurationText(start))
                        .append("\n")
                }

                if (cycle.cutoff > 0) {
                    sb.append("violationSecondTimeOfAdverseConditions: ")
                        .append(TimeFormat2.formatDurationText(cycle.cutoff))
                        .append("\n")
                }

                if (cycle.maxTime > 0) {
                    sb.append("violationThirdTimeOf16hrExceed: ")
                        .append(TimeFormat2.formatDurationText(cycle.maxTime))
                        .append("\n")
                }

                // The workshifts are copied under their own lock so the description is built from
                // a stable list.
                for (shift in synchronized(cycle.workshifts) { cycle.workshifts.toList() }) {
                    sb.append(shift.describe()).append("\n")
                }
            }
        }

        return sb.toString()
    }

    /**
     * True only when the driver's current rule set resolves and its exempt flag differs from that
     * of the last log's rule set; any missing piece yields false.
     */
    fun isExemptionChanged(): Boolean {
        val rsId = getLastLog()?.ruleSetId ?: return false
        val rs = getRuleSetById(rsId) ?: return false
        val d = driver ?: return false
        return getRuleSetFor(d)
            ?.takeIf { it.isExempt != rs.isExempt } != null
    }

    @JvmName("isExceed16HrUsed")
    fun hasDrivingExceeded(): Boolean = statusRules?.extendedLimit ?: false

    @JvmName("isAdverseConditions")
    fun hasAdverseConditions(): Boolean {
        return statusRules?.adjustedLimit ?: false
    }

    val cycleName: String
        get() = dutyPlan?.workshifts?.get(0)?.shiftLabel ?: ""

    val cycleStartTime: Long
        get() = dutyPlan?.windowStart ?: 0L

    // The same members under the names the app's Java code calls them by.
    fun isReady(): Boolean = isInitialized
    fun isFirstLoadCompleted(): Boolean = isInitialized
    /** The engine records duty time once its first calculation is done and recalculation is on. */
    fun isRecording(): Boolean = isInitialized && isRecalcEnabled()
    fun getFirstEvent(): T? = getFirstLog()
    fun getLastEvent(): T? = getLastLog()
    /**
     * Same as getLastEvent; no filtering is applied here.
     */
    fun getLastFinalEvent(): T? = getLastLog()
    fun getEvents(): List<T> = getLogsCopy()
    fun getRuleSet(): RuleSet2 = rules
    fun getMileageTracker(): HosLogCalculator? = calcResult
    fun getDutyTimes(dayIndex: Int, timestamp: Long, isRemember: Boolean): LongArray? = calculateMileage(dayIndex, timestamp, isRemember)
    fun getLastResetTimestamp(): Long = cycleStartTime

    /**
     * @param timestamp - Timestamp in milliseconds.
     * @return Calendar for the timestamp, resolved for the current driver.
     */
    fun toCalendar(timestamp: Long): Calendar = DutyTypeUtils.calendarAtTimestamp(timestamp, driver)

    /**
     * @return Calendar shifted by the given offset, resolved for the current driver.
     */
    fun toCalendarFromOffset(offsetMins: Int): Calendar = DutyTypeUtils.calendarAtDayShift(offsetMins, driver)

    /**
     * Called from addEvent while the logs lock is held, with the log just superseded.
     */
    abstract fun onEventRecorded(log: T)

    private fun getRuleSetFor(driver: D): RuleSet2? {
        val id = driver.getCurrentRuleSetId()
        // A driver without a current rule set id is looked up as -1.
        return getRuleSetById(id ?: -1)
    }
}
