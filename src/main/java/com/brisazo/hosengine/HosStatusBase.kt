/*
 * Exposes hours-of-service values for the current status by reading fields of the HosCalculator2
 * returned by status. When there is no status, each value falls back to a limit from HosLimits, to
 * zero, or to a fixed boolean. Subclasses supply the status lookups and a HosCalculator, which
 * getDutyTotals uses when the current cycle has no scheduler. The second half exposes the same
 * values under further method names, each delegating to one property or limit, so changing a
 * property changes every alias that returns it.
 */
package com.brisazo.hosengine

import com.brisazo.hosengine.api.DriverTimeContext
import com.brisazo.hosengine.api.LogEntry

/**
 * Subclasses decide which HosCalculator2 is current and how an index or timestamp maps to one; all
 * other members derive from those answers.
 */
abstract class HosStatusBase<T : LogEntry, D : DriverTimeContext> : HosLimits() {
    abstract fun getStatusByIndex(statusIndex: Int?): HosCalculator2<T, D>?
    abstract fun getStatusAt(timestamp: Long): HosCalculator2<T, D>?
    abstract val status: HosCalculator2<T, D>?
    abstract val calculator: HosCalculator<T, D>

    /**
     * False with no status or no current duty.
     */
    val isEnabled: Boolean get() = status?.currentDuty?.isSleeperBelowThreshold() ?: false
    val startTime: Long get() = status?.reset36hTimestamp ?: 0
    val endTime: Long get() = status?.reset72hTimestamp ?: 0
    val resetTime: Long get() = status?.currentDuty?.seatPassengerTime ?: 0
    /**
     * Trace each property by the status field it reads, not by its own name: shiftRemaining reads
     * drivingLimitRemaining and otherwise gives the shift length limit.
     */
    val shiftRemaining: Long get() = status?.drivingLimitRemaining ?: workshiftLengthLimitMs
    val cycleRemaining: Long get() = status?.drivingInWorkshiftLimit ?: drivingInWorkshiftLimitMs
    /**
     * These three give zero with no status.
     */
    val drivingUsed: Long get() = status?.cycleTimeRemaining ?: 0
    val onDutyUsed: Long get() = status?.restPeriodRemaining ?: 0
    val offDutyUsed: Long get() = status?.canadianDrivingRemaining ?: 0
    val drivingLimitRemaining: Long get() = status?.requiredBreakRemaining ?: withoutBreakLimitMs
    /**
     * Fallbacks chain: with no status, onDutyLimitRemaining and drivingWindowRemaining give
     * workshiftLengthLimitMs, and cycleWindowRemaining gives drivingInWorkshiftLimitMs through
     * cycleRemaining.
     */
    val onDutyLimitRemaining: Long get() = status?.workshiftRemaining ?: shiftRemaining
    val drivingWindowRemaining: Long get() = status?.cycleRemaining ?: shiftRemaining
    val cycleWindowRemaining: Long get() = status?.drivingInWorkshiftRemaining ?: cycleRemaining

    /**
     * Gives the full cycle limit with no status.
     */
    fun getCycleRemainingAt(timestamp: Long): Long = status?.getAdjustedRemaining(timestamp) ?: ondutyInCycleLimitMs
    /**
     * The current cycle's scheduler is preferred; without one, the subclass's calculator answers.
     */
    fun getDutyTotals(offset: Int, timestamp: Long, cutCurrent: Boolean): LongArray = (status?.currentCycle?.scheduler ?: calculator).getDailyTotals(offset, timestamp, cutCurrent)
    /**
     * Zero without a current cycle.
     */
    val totalMs: Long get() = status?.currentCycle?.windowStart ?: 0
    val dutyPlan: WorkshiftTracker<T, D>? get() = status?.currentCycle
    val statusRules: Workshift<T, D>? get() = status?.currentDuty

    /**
     * These three return true when no status is found for the index.
     */
    fun isWithinLimit(timestamp: Long, statusIndex: Int?): Boolean = getStatusByIndex(statusIndex)?.isOnDutyAt(timestamp) ?: true
    fun isWithinCycle(timestamp: Long, statusIndex: Int?): Boolean = getStatusByIndex(statusIndex)?.isCycleRestAt(timestamp) ?: true
    fun isWithinBreak(timestamp: Long, statusIndex: Int?): Boolean = getStatusByIndex(statusIndex)?.isCompliantAt(timestamp) ?: true
    /**
     * The status found at timestamp only gates the call; the check runs on status, and the result
     * is false if either is missing.
     */
    fun hasCycleViolation(timestamp: Long): Boolean = getStatusAt(timestamp)?.let { status?.isCycleViolatedAt(timestamp) } ?: false
    fun hasBreakViolation(timestamp: Long): Boolean = getStatusAt(timestamp)?.let { status?.isRuleViolatedAt(timestamp) } ?: false

    // The same values under the names the app's screens and dialogs read them by.
    /** Length limit of the current shift, with its 16-hour and adverse-condition extensions. */
    fun getShiftTotal(): Long = shiftRemaining
    /**
     * These return shiftRemaining, while getShiftLimit returns the fixed workshiftLengthLimitMs.
     */
    fun getShiftLengthLimit(): Long = shiftRemaining
    fun getOnDutyLimitMs(): Long = shiftRemaining
    fun getShiftLimit(): Long = workshiftLengthLimitMs
    /** Driving limit of the current shift, with its adverse-condition extension. */
    fun getDrivingLimit(): Long = cycleRemaining
    /**
     * Same as getDrivingLimit, the status's drivingInWorkshiftLimit.
     */
    fun getDrivingLimitMs(): Long = cycleRemaining
    /**
     * These three return cycleWindowRemaining, the status's drivingInWorkshiftRemaining.
     */
    fun getDrivingRemaining(): Long = cycleWindowRemaining
    fun getRemaining1(): Long = cycleWindowRemaining
    fun getRemainingDrivingTime(): Long = cycleWindowRemaining
    /**
     * These two return onDutyLimitRemaining, the status's workshiftRemaining.
     */
    fun getRemaining2(): Long = onDutyLimitRemaining
    fun getRemainingDailyOnDutyTime(): Long = onDutyLimitRemaining
    fun getSplitSleeperRemaining2(): Long = drivingWindowRemaining
    /**
     * These three return drivingLimitRemaining, the status's requiredBreakRemaining.
     */
    fun getBreakRemaining(): Long = drivingLimitRemaining
    fun getRemaining3(): Long = drivingLimitRemaining
    fun getTimeUntilRestBreak(): Long = drivingLimitRemaining
    /**
     * All four delegate to getCycleRemainingAt.
     */
    fun getCycleRemaining(timestamp: Long): Long = getCycleRemainingAt(timestamp)
    fun getRemaining4(timestamp: Long): Long = getCycleRemainingAt(timestamp)
    fun getRemainingWeeklyOnDutyTime(timestamp: Long): Long = getCycleRemainingAt(timestamp)
    fun getRemainingTime(timestamp: Long): Long = getCycleRemainingAt(timestamp)
    /**
     * The rest timers map to offDutyUsed, onDutyUsed and drivingUsed; with no status each is zero.
     */
    fun getRestTimer1(): Long = offDutyUsed
    fun getRequiredRestTime(): Long = offDutyUsed
    fun getRestTimer2(): Long = onDutyUsed
    fun getRestTimer3(): Long = drivingUsed
    fun getResetRemaining(): Long = drivingUsed
    fun getPassengerTimeMs(): Long = resetTime
    fun isSleeperAfterSeatPassenger(): Boolean = isEnabled
    /** Starts of the last 36-hour and 72-hour off-duty resets (Canadian cycle 1 and cycle 2 switches). */
    fun getCycle1Start(): Long = startTime
    fun getCycle2Start(): Long = endTime
    fun calculateDurations(offset: Int, timestamp: Long, cutCurrent: Boolean): LongArray = getDutyTotals(offset, timestamp, cutCurrent)
    /**
     * Adverse-weather names use isWithinLimit, short-haul names use isWithinCycle and deferral
     * names use isWithinBreak.
     */
    fun canUseInclementWeather(timestamp: Long, statusIndex: Int?): Boolean = isWithinLimit(timestamp, statusIndex)
    fun isAdverseAvailable(timestamp: Long, statusIndex: Int?): Boolean = isWithinLimit(timestamp, statusIndex)
    fun canUseShortHaul(timestamp: Long, statusIndex: Int?): Boolean = isWithinCycle(timestamp, statusIndex)
    fun isShorthaulAvailable(timestamp: Long, statusIndex: Int?): Boolean = isWithinCycle(timestamp, statusIndex)
    fun canDeferCanadianOffDuty(timestamp: Long, statusIndex: Int?): Boolean = isWithinBreak(timestamp, statusIndex)
    fun isDeferAvailable(timestamp: Long, statusIndex: Int?): Boolean = isWithinBreak(timestamp, statusIndex)
    /**
     * The limits below come straight from HosLimits and do not depend on the status.
     */
    fun getCycleLimit(): Long = ondutyInCycleLimitMs
    fun getOnDutyLimit(): Long = ondutyInCycleLimitMs
    fun getWeeklyLimit(): Long = ondutyInCycleLimitMs
    fun getCycleLimitMs(): Long = ondutyInCycleLimitMs
    fun getBreakLimit(): Long = withoutBreakLimitMs
    fun getBreakTotal(): Long = withoutBreakLimitMs
    fun getBreakLimitMs(): Long = withoutBreakLimitMs
    fun getBreakResetMs(): Long = consBreakRequiredForShortBreakMs
    fun getResetDuration(): Long = consOffDutyRequiredForBigResetMs
    fun getCycleResetLimitMs(): Long = consOffDutyRequiredForBigResetMs
    fun getShiftResetLimitMs(): Long = consOffDutyRequiredForSmallResetMs
    fun getDrivingResetMs(): Long = consOffDutyRequiredForSmallResetMs
    fun getOnDutyResetMs(): Long = consOffDutyRequiredForSmallResetMs
    fun getDrivingInWorkshiftLimit(): Long = drivingInWorkshiftLimitMs
    /** Driving time used in the current shift. */
    fun getDrivingInWorkshiftUsed(): Long = statusRules?.drivingTotal ?: 0
    /** Driving time left before the daily driving, shift window or cycle limit is reached. */
    fun getAvailableDrivingTime(): Long = minOf(cycleWindowRemaining, onDutyLimitRemaining, getCycleRemainingAt(System.currentTimeMillis()))
}
