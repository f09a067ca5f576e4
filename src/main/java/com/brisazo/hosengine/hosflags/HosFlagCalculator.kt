/*
 * Builds the hours-of-service flag list for an HosLogEngine and answers time-range queries over
 * it. computeFlags clears the shared pendingFlags list and walks each timeline's cycle tracker,
 * cycles and workshifts, sending every flag through addFlagForRuleSet, which keeps only the parts
 * lying in that timeline's ruleset periods. It can add engine result flags and ruleset-change
 * markers, then cuts interval violations down to driving logs, sorts by start time and joins
 * adjoining intervals into the cached flags list. getFlagsInRange reuses that list for up to a
 * second; only that method is synchronized.
 */
package com.brisazo.hosengine.hosflags

import com.brisazo.hosengine.DutyType
import com.brisazo.hosengine.HosFlag
import com.brisazo.hosengine.HosLogEngine
import com.brisazo.hosengine.RulesetAssignment
import com.brisazo.hosengine.Workshift
import com.brisazo.hosengine.WorkshiftTracker
import com.brisazo.hosengine.HosCalculator2
import com.brisazo.hosengine.api.DriverTimeContext
import com.brisazo.hosengine.api.LogEntry
import com.brisazo.hosengine.util.DutyTypeUtils
import java.util.ArrayList
import java.util.LinkedList

class HosFlagCalculator<T : LogEntry, D : DriverTimeContext> {
    /**
     * Scratch list filled during one computeFlags run; it is null until the first run.
     */
    private var pendingFlags: MutableList<HosFlag>? = null
    /**
     * Wall-clock millis at the start of the last run; 0 means never computed, and the helpers also
     * use it as the current time when the engine has no current log.
     */
    private var lastComputedAt: Long = 0
    /**
     * computeFlags argument of the last run; asking with the other value forces a recompute, since
     * the two results differ.
     */
    private var lastComputeFlags: Boolean = false
    /**
     * Last sorted and merged result, replaced as a whole on each run.
     */
    private var flags: List<HosFlag> = emptyList()

    /**
     * Serves from the cache unless no run has happened, the last run used the other computeFlags
     * value, or it is more than 1000 ms old: a call 600 ms after a run with the same value only
     * filters, one 1001 ms after recomputes. Java callers see this method as getFlags.
     */
    @Synchronized
    @JvmName("getFlags")
    fun getFlagsInRange(hosEngine: HosLogEngine<T, D>, rangeStart: Long, rangeEnd: Long, computeFlags: Boolean): Collection<HosFlag> {
        // Recompute at most once per second
        if (lastComputedAt == 0L || computeFlags != lastComputeFlags || System.currentTimeMillis() - lastComputedAt > 1000L) {
            computeFlags(hosEngine, computeFlags)
        }
        return filterByRange(flags, rangeStart, rangeEnd)
    }

    /**
     * Rebuilds and returns the full list; the order of steps matters because merging expects the
     * split, time-ordered list.
     */
    fun computeFlags(hosEngine: HosLogEngine<T, D>, computeFlags: Boolean): Collection<HosFlag> {
        pendingFlags = LinkedList()
        // Set before the timelines are walked, because the cycle helpers fall back to this value
        // as the current time.
        lastComputedAt = System.currentTimeMillis()
        lastComputeFlags = computeFlags
        hosEngine.forEachTimeline { timeline ->
            addTimelineFlags(hosEngine, timeline)
        }
        if (computeFlags) {
            hosEngine.calcResult?.let {
                // Engine result flags are added as they are and skip the ruleset filter in
                // addFlagForRuleSet.
                pendingFlags!!.addAll(it.flags)
            }
            // Starts at 1 because the first assignment is the starting ruleset, not a change;
            // three assignments give two CHANGE_RULESET markers, at the second and third
            // timestamps.
            var i = 1
            val ruleSetChangesSize = hosEngine.ruleSetChanges.size
            while (i < ruleSetChangesSize) {
                pendingFlags!!.add(
                    HosFlag(
                        HosFlag.Type.BONUS,
                        "CHANGE_RULESET",
                        hosEngine.ruleSetChanges[i].timestamp
                    )
                )
                i += 1
            }
        }
        // Splitting comes before the merge so pieces from back-to-back driving logs join again: a
        // violation 100–400 over driving logs 100–200 and 200–300 becomes 100–200 and 200–300,
        // then merges to 100–300.
        splitViolationFlags(hosEngine)
        flags = pendingFlags?.sortedWith(TimestampComparator<HosFlag>())?.let { mergeFlags(it) } ?: emptyList()
        return flags
    }

    // Joins interval flags that continue exactly where an earlier flag of the same kind ends.
    private fun mergeFlags(sortedFlags: List<HosFlag>): List<HosFlag> {
        val result = LinkedList<HosFlag>()
        val it = sortedFlags.iterator()
        while (it.hasNext()) {
            val flag = it.next()
            // Only interval flags can be joined; point flags always pass through.
            if (flag.endTimestamp > 0) {
                val matchingFlag = findMatchingFlag(result, flag)
                // SS shift markers are never joined, even when one ends where the next starts.
                if (matchingFlag == null || flag.type == HosFlag.Type.SS) {
                    result.add(flag)
                } else {
                    // Searched by reference so the very flag found is replaced. After BR 100–200
                    // and BR 200–300 become BR 100–300, a later BR 300–350 matches that replaced
                    // flag and extends it to 100–350.
                    val index = result.indexOfFirst { f -> f === matchingFlag }
                    result[index] = HosFlag(matchingFlag.type, matchingFlag.info, matchingFlag.timestamp, flag.endTimestamp)
                }
            } else {
                result.add(flag)
            }
        }
        return result
    }

    /**
     * Returns the first kept flag of the same type and info that ends exactly where t starts, or
     * null; the linear scan makes merging quadratic in the flag count.
     */
    private fun findMatchingFlag(flags: List<HosFlag>, t: HosFlag): HosFlag? {
        val iterator = flags.iterator()
        while (iterator.hasNext()) {
            val f = iterator.next()
            if (f.endTimestamp == t.timestamp && f.info == t.info && f.type == t.type) {
                return f
            }
        }
        return null
    }

    private fun addTimelineFlags(hosEngine: HosLogEngine<T, D>, timeline: HosCalculator2<T, D>) {
        // The current time is the end of the engine's current log, or the start of this run when
        // there is none.
        val currentTimestamp = hosEngine.currentLog?.endTimestamp ?: lastComputedAt
        val scheduler2 = timeline.cycleTracker
        scheduler2.getFlags(currentTimestamp)?.let { currentFlags ->
            currentFlags.forEach { f ->
                addFlagForRuleSet(hosEngine, timeline, f)
            }
        }
        timeline.forEachCycle { cycle ->
            addCycleFlags(hosEngine, timeline, cycle)
        }
    }

    /**
     * Adds a cycle's scheduler flags for the current time, point violations when maxTime or cutoff
     * is positive (used as the flag time), a SHORTHAUL marker per start, then each workshift's
     * flags.
     */
    private fun addCycleFlags(
        hosEngine: HosLogEngine<T, D>,
        timeline: HosCalculator2<T, D>,
        cycle: WorkshiftTracker<T, D>
    ) {
        cycle.scheduler.getCurrentFlags(hosEngine.currentLog?.endTimestamp ?: lastComputedAt)?.let { currentFlags ->
            currentFlags.forEach {
                addFlagForRuleSet(hosEngine, timeline, it)
            }
        }
        if (cycle.maxTime > 0) {
            addFlagForRuleSet(
                hosEngine,
                timeline,
                HosFlag(HosFlag.Type.VIOLATION, "Third16HExceed", cycle.maxTime)
            )
        }
        if (cycle.cutoff > 0) {
            addFlagForRuleSet(
                hosEngine,
                timeline,
                HosFlag(HosFlag.Type.VIOLATION, "SecAdvCond", cycle.cutoff)
            )
        }
        cycle.shortHaulStarts.forEach {
            addFlagForRuleSet(
                hosEngine,
                timeline,
                HosFlag(HosFlag.Type.BONUS, "SHORTHAUL", it.toLong())
            )
        }
        // Copies the workshifts while holding the list's monitor and walks the copy, so code
        // locking the same list can change it meanwhile without disturbing this loop.
        synchronized(cycle.workshifts) { cycle.workshifts.toList() }.forEach {
            addDailyFlags(hosEngine, timeline, it)
        }
    }

    /**
     * A non-empty shiftLabel gives an SS interval from shiftStart to cutTimestamp when that is
     * positive, or else a CP point at shiftStart; a null or empty label gives no shift marker, but
     * violation and bonus flags follow in either case.
     */
    private fun addDailyFlags(
        hosEngine: HosLogEngine<T, D>,
        timeline: HosCalculator2<T, D>,
        workshift: Workshift<T, D>
    ) {
        val shiftLabel = workshift.shiftLabel
        shiftLabel?.let {
            if (it.isNotEmpty()) {
                if (workshift.cutTimestamp > 0){
                    addFlagForRuleSet(
                        hosEngine,
                        timeline,
                        HosFlag(HosFlag.Type.SS, shiftLabel, workshift.shiftStart, workshift.cutTimestamp)
                    )
                }else {
                    addFlagForRuleSet(hosEngine, timeline, HosFlag(HosFlag.Type.CP, shiftLabel, workshift.shiftStart))
                }
            }
        }
        addViolationFlags(hosEngine, timeline, workshift)
        addBonusFlags(hosEngine, timeline, workshift)
    }

    /**
     * Each positive violation time becomes a VIOLATION interval from that time to shiftEnd, for
     * example 1000–5000 for violationDrivingDaily 1000 and shiftEnd 5000; splitViolationFlags
     * later trims it to driving logs.
     */
    private fun addViolationFlags(hosEngine: HosLogEngine<T, D>, timeline: HosCalculator2<T, D>, workshift: Workshift<T, D>) {
        if (workshift.violationOver8hr > 0){
            addFlagForRuleSet(
                hosEngine,
                timeline,
                HosFlag(HosFlag.Type.VIOLATION, "BR", workshift.violationOver8hr, workshift.shiftEnd)
            )
        }

        if (workshift.violationDrivingDaily > 0){
            addFlagForRuleSet(
                hosEngine,
                timeline,
                HosFlag(
                    HosFlag.Type.VIOLATION,
                    workshift.violationDrivingDailyLabel,
                    workshift.violationDrivingDaily,
                    workshift.shiftEnd
                )
            )
        }

        if (workshift.violationOnDutyDaily > 0){
            addFlagForRuleSet(
                hosEngine,
                timeline,
                HosFlag(
                    HosFlag.Type.VIOLATION,
                    workshift.violationOnDutyDailyLabel,
                    workshift.violationOnDutyDaily,
                    workshift.shiftEnd
                )
            )
        }

        if (workshift.violationWorkshift > 0){
            addFlagForRuleSet(
                hosEngine,
                timeline,
                HosFlag(
                    HosFlag.Type.VIOLATION,
                    workshift.violationWorkshiftLabel,
                    workshift.violationWorkshift,
                    workshift.shiftEnd
                )
            )
        }
    }

    /**
     * Adds point BONUS flags for adverse conditions, each seat-passenger start, a seat-passenger
     * violation, DAY1 and DAY2 at shiftStart (both can appear for one shift), and lunch, rest and
     * REASON markers only when the engine's recalc check is on.
     */
    private fun addBonusFlags(
        hosEngine: HosLogEngine<T, D>,
        timeline: HosCalculator2<T, D>,
        workshift: Workshift<T, D>
    ) {
        if (workshift.adjustedLimit) {
            addFlagForRuleSet(
                hosEngine,
                timeline,
                HosFlag(HosFlag.Type.BONUS, "ADVERSE_CONDITIONS", workshift.dailyLimitEnd)
            )
        }

        workshift.getSeatPassengerTimestamps().forEach {
            val long = it.toLong()
            addFlagForRuleSet(
                hosEngine,
                timeline,
                HosFlag(HosFlag.Type.BONUS, "SEAT_PASSENGER_START", long)
            )
        }

        if (workshift.seatPassengerViolation > 0){
            addFlagForRuleSet(
                hosEngine,
                timeline,
                HosFlag(
                    HosFlag.Type.BONUS,
                    "SEAT_PASSENGER_VIOLATION",
                    workshift.seatPassengerViolation
                )
            )
        }

        if(hosEngine.isRecalcCheckEnabled){
            if (workshift.lunchEnd > 0){
                addFlagForRuleSet(
                    hosEngine,
                    timeline,
                    HosFlag(HosFlag.Type.BONUS, workshift.lunchLabel, workshift.lunchEnd)
                )
            }
            if (workshift.restEnd > 0){
                addFlagForRuleSet(
                    hosEngine,
                    timeline,
                    HosFlag(HosFlag.Type.BONUS, workshift.restLabel, workshift.restEnd)
                )
            }
        }

        if (workshift.isRulesActive){
            addFlagForRuleSet(
                hosEngine,
                timeline,
                HosFlag(HosFlag.Type.BONUS, "DAY1", workshift.shiftStart)
            )
        }

        if (workshift.isExempt){
            addFlagForRuleSet(
                hosEngine,
                timeline,
                HosFlag(HosFlag.Type.BONUS, "DAY2", workshift.shiftStart)
            )
        }

        if (workshift.fixedLength > 0 && hosEngine.isRecalcCheckEnabled){
            addFlagForRuleSet(
                hosEngine,
                timeline,
                HosFlag(HosFlag.Type.BONUS, "REASON", workshift.fixedLength)
            )
        }
    }

    // Replaces each interval violation with its parts that overlap driving logs.
    private fun splitViolationFlags(hosEngine: HosLogEngine<T, D>) {
        val newFlagList: MutableList<HosFlag> = ArrayList()
        pendingFlags!!.forEach {
            // Only interval VIOLATION flags are split; every other flag is kept as it is.
            if (it.type === HosFlag.Type.VIOLATION && it.endTimestamp > 0) {
                // Yields one piece per overlapping driving log and none if no driving log
                // overlaps, so the violation can vanish: 100–500 over driving logs 50–200 and
                // 300–400 becomes 100–200 and 300–400.
                hosEngine.forEachLogFn { log ->
                    if (overlapsDriving(log, it)) {
                        newFlagList.add(
                            HosFlag(
                                it.type,
                                it.info,
                                maxOf(log.timestamp, it.timestamp),
                                minOf(log.endTimestamp, it.endTimestamp)
                            )
                        )
                    }
                }
            } else {
                newFlagList.add(it)
            }
        }
        pendingFlags = newFlagList
    }

    /**
     * A driving log ending exactly where the flag starts does not count: log 50–100 against flag
     * 100–200 fails every test in DutyTypeUtils.overlaps.
     */
    private fun overlapsDriving(log: T, flag: HosFlag): Boolean {
        return log.dutyType == DutyType.DRIVING && DutyTypeUtils.overlaps(
            log.timestamp,
            log.endTimestamp,
            flag.timestamp,
            flag.endTimestamp
        )
    }

    // Keeps the flag only within the periods where the timeline's ruleset was assigned.
    private fun addFlagForRuleSet(
        hosEngine: HosLogEngine<T, D>,
        timeline: HosCalculator2<T, D>,
        flag: HosFlag
    ) {
        var prev: RulesetAssignment
        // With no ruleset assignments the flag is dropped.
        if (hosEngine.ruleSetChanges.isEmpty()) return
        val list = hosEngine.ruleSetChanges
        var index = 0
        prev = list.get(0)
        while (index < list.size) {
            // The period runs from prev to the next assignment; the last one gets a sentinel at
            // Long.MAX_VALUE with the same ruleset, so it stays open.
            val next =
                if (index < hosEngine.ruleSetChanges.size - 1) hosEngine.ruleSetChanges.get(1 + index) else RulesetAssignment(Long.MAX_VALUE, prev.rulesetId)
            if (prev.rulesetId == timeline.rules.rulesetServerId) {
                // An interval flag gets one clampTo piece per overlapping period: with A at 0, B
                // at 100, A at 200 and a timeline on A, a flag 50–250 calls clampTo with 0 to 100
                // and with 200 to Long.MAX_VALUE.
                if (flag.endTimestamp > 0) {
                    if (DutyTypeUtils.overlaps(flag.timestamp, flag.endTimestamp, prev.timestamp, next.timestamp)) {
                        pendingFlags?.add(flag.clampTo(prev.timestamp, next.timestamp))
                    }
                } else if (prev.timestamp <= flag.timestamp && next.timestamp > flag.timestamp) {
                    pendingFlags?.add(flag)
                    return
                }
            }
            index += 1
            prev = next
        }
    }

    /**
     * Returns a new list in stored order, so callers cannot change the cache through it.
     */
    private fun filterByRange(flags: Collection<HosFlag>, rangeStart: Long, rangeEnd: Long): List<HosFlag> {
        val result: MutableList<HosFlag> = ArrayList()
        for (flag in flags) {
            if (isInRange(flag, rangeStart, rangeEnd)) {
                result.add(flag)
            }
        }
        return result
    }

    /**
     * Point flags must start in [rangeStart, rangeEnd); interval flags need only end after
     * rangeStart and start before rangeEnd. For range 100–200, an interval 50–150 is kept, 50–100
     * is dropped, and a point at 200 is dropped.
     */
    private fun isInRange(flag: HosFlag, rangeStart: Long, rangeEnd: Long): Boolean {
        return (flag.endTimestamp == 0L && flag.timestamp >= rangeStart
                || flag.endTimestamp > rangeStart)
                && flag.timestamp < rangeEnd
    }


    /**
     * Orders flags by start time, ascending; it casts each element to HosFlag, so other element
     * types throw ClassCastException.
     */
    class TimestampComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as HosFlag).timestamp, (o2 as HosFlag).timestamp)
        }
    }
}
