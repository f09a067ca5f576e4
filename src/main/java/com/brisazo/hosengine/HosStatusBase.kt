package com.brisazo.hosengine

import com.brisazo.hosengine.api.DriverTimeContext
import com.brisazo.hosengine.api.LogEntry

abstract class HosStatusBase<T : LogEntry, D : DriverTimeContext> : HosLimits() {
    abstract fun getStatusByIndex(statusIndex: Int?): HosCalculator2<T, D>?
    abstract fun getStatusAt(timestamp: Long): HosCalculator2<T, D>?
    abstract val status: HosCalculator2<T, D>?
    abstract val calculator: HosCalculator<T, D>

    /**
     * Every property falls back to a default when there is no status: zero, or the full configured
     * limit, so a driver with no status appears to have full time left.
     */
    val isEnabled: Boolean get() = status?.currentDuty?.isSleeperBelowThreshold() ?: false
    val startTime: Long get() = status?.reset36hTimestamp ?: 0
    val endTime: Long get() = status?.reset72hTimestamp ?: 0
    val resetTime: Long get() = status?.currentDuty?.seatPassengerTime ?: 0
    val shiftRemaining: Long get() = status?.drivingLimitRemaining ?: workshiftLengthLimitMs
    val cycleRemaining: Long get() = status?.drivingInWorkshiftLimit ?: drivingInWorkshiftLimitMs
    val drivingUsed: Long get() = status?.cycleTimeRemaining ?: 0
    val onDutyUsed: Long get() = status?.restPeriodRemaining ?: 0
    val offDutyUsed: Long get() = status?.canadianDrivingRemaining ?: 0
    val drivingLimitRemaining: Long get() = status?.requiredBreakRemaining ?: withoutBreakLimitMs
    val onDutyLimitRemaining: Long get() = status?.workshiftRemaining ?: shiftRemaining
    val drivingWindowRemaining: Long get() = status?.cycleRemaining ?: shiftRemaining
    val cycleWindowRemaining: Long get() = status?.drivingInWorkshiftRemaining ?: cycleRemaining

    fun getCycleUsedAt(timestamp: Long): Long = status?.getAdjustedRemaining(timestamp) ?: ondutyInCycleLimitMs
    /**
     * Uses the current cycle's scheduler when there is one and otherwise this object's own
     * calculator.
     */
    fun getDutyTotals(offset: Int, timestamp: Long, cutCurrent: Boolean): LongArray = (status?.currentCycle?.scheduler ?: calculator).getDailyTotals(offset, timestamp, cutCurrent)
    val totalMs: Long get() = status?.currentCycle?.windowStart ?: 0
    val dutyPlan: WorkshiftTracker<T, D>? get() = status?.currentCycle
    val statusRules: Workshift<T, D>? get() = status?.currentDuty

    /**
     * These checks return true when no status exists at the given index.
     */
    fun isWithinLimit(timestamp: Long, statusIndex: Int): Boolean = getStatusByIndex(statusIndex)?.isOnDutyAt(timestamp) ?: true
    fun isWithinCycle(timestamp: Long, statusIndex: Int): Boolean = getStatusByIndex(statusIndex)?.isCycleRestAt(timestamp) ?: true
    fun isWithinBreak(timestamp: Long, statusIndex: Int): Boolean = getStatusByIndex(statusIndex)?.isCompliantAt(timestamp) ?: true
    /**
     * getStatusAt only gates the check; the result comes from the current status, and it is false
     * when either status is null.
     */
    fun hasCycleViolation(timestamp: Long): Boolean = getStatusAt(timestamp)?.let { status?.isCycleViolatedAt(timestamp) } ?: false
    fun hasBreakViolation(timestamp: Long): Boolean = getStatusAt(timestamp)?.let { status?.isRuleViolatedAt(timestamp) } ?: false
}
