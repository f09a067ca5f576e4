package com.brisazo.hosengine

import com.brisazo.hosengine.api.RuleSet2

/**
 * Read-only view over a RuleSet2: every limit and flag here is fetched from rules on each access,
 * so swapping the rules instance changes all values at once and nothing is cached.
 */
abstract class HosLimits {
    /**
     * Subclasses supply the active rule set; all getters below delegate to it.
     */
    abstract val rules: RuleSet2

    // region Variables

    /** @return Limit of time without a break
     */
    @get:JvmName("getWithoutBreakLimit")
    val withoutBreakLimitMs: Long
        get() = rules.withoutBreakLimit_ms

    /** @return ON_DUTY - Limit of on-duty time within a cycle
     */
    @get:JvmName("getOndutyInCycleLimit")
    val ondutyInCycleLimitMs: Long
        get() = rules.ondutyInCycleLimit_ms

    /** @return OFF_DUTY - Required off-duty time within 24 hours
     */
    val offdutyIn24hRequiredMs: Long
        get() = rules.offdutyIn24hRequired_ms

    /** @return BREAK - Minimal required time of consecutive rest for a short break
     */
    @get:JvmName("getConsBreakRequiredForShortBreak")
    val consBreakRequiredForShortBreakMs: Long
        get() = rules.consBreakRequiredForShortBreak_ms

    /** @return DRIVING - Workshift limit of DRIVING
     */
    val drivingInWorkshiftLimitMs: Long
        get() = rules.drivingInWorkshiftLimit_ms

    /** @return DRIVING  - Added workshift limit of DRIVING(adverse condition)
     */
    val drivingInWorkshiftLimitAddedByAdverseConditionsMs: Long
        get() = rules.drivingInWorkshiftLimitAddedByAdverseConditions_ms

    /** @return ON_DUTY - Workshift limit of DUTY
     */
    val ondutyInWorkshiftLimitMs: Long
        get() = rules.ondutyInWorkshiftLimit_ms

    /** @return WORKSHIFT - Limit of workshift length
     */
    @get:JvmName("getWorkshiftLengthLimit")
    val workshiftLengthLimitMs: Long
        get() = rules.workshiftLengthLimit_ms

    /** @return WORKSHIFT - Workshift length added by shorthaul
     */
    val workshiftLengthAddedByShorthaulMs: Long
        get() = rules.workshiftLengthAddedByShorthaul_ms

    /** @return RESET - Consecutive off-duty time required for a big reset
     */
    @get:JvmName("getConsOffDutyRequiredForCycleReset")
    val consOffDutyRequiredForBigResetMs: Long
        get() = rules.consOffDutyRequiredForBigReset_ms

    /** @return RESET - Consecutive off-duty time required for a small reset
     */
    @get:JvmName("getConsOffDutyRequiredForWorkshiftReset")
    val consOffDutyRequiredForSmallResetMs: Long
        get() = rules.consOffDutyRequiredForSmallReset_ms

    /** @return CANADIAN - Canadian defer time
     */
    val canadianDeferTimeMs: Long
        get() = rules.canadianDeferTime_ms

    /** @return EXEMPT_PASSENGER - Minimal required time of consecutive sleeper for SEAT passenger
     */
    val consSleeperRequiredForSeatPassengerMs: Long
        get() = rules.consSleeperRequiredForSeatPassenger_ms

    /** @return EXEMPT_PASSENGER - Max length of SEAT passenger time
     */
    @get:JvmName("getPassengerLimitMs")
    val maximumSeatPassengerTimeMs: Long
        get() = rules.maximumSeatPassengerTime_ms

    /** @return OILFIELD - Minimal required time of one consecutive part of an oilfield split break
     */
    val consBreakPartRequiredForOilfieldSplitBreakMs: Long
        get() = rules.consBreakPartRequiredForOilfieldSplitBreak_ms

    /** @return OILFIELD - Minimal required sum time of an oilfield split break
     */
    val consBreakSumRequiredForOilfieldSplitBreakMs: Long
        get() = rules.consBreakSumRequiredForOilfieldSplitBreak_ms

    /** @return EXEMPT_PASSENGER - Is bus passenger
     */
    val isBusPassenger2: Boolean
        get() = rules.isBusPassenger

    /** @return CANADIAN - Applies Canadian rules
     */
    val isCanadian2: Boolean
        get() = rules.isCanadian

    /** @return CANADIAN  - Applies Canadian rules for break
     */
    val isCanadianForBreakRules: Boolean
        get() = rules.isCanadian

    /** @return CANADIAN  - Applies Canadian rules for reset
     */
    val isCanadianForResets: Boolean
        get() = rules.isCanadian

    /** @return OILFIELD - Oilfield rules applied
     */
    val isOilfield2: Boolean
        get() = rules.isOilfield

    /** @return EXEMPT - Exempt driver
     */
    val isExempt2: Boolean
        get() = rules.isExempt

    /** @return Calculation cycle length in days
     */
    @get:JvmName("getCycleDays")
    val calculationCycleD: Int
        get() = rules.calculationCycle_d

    /** @return WORKSHIFT - Workshift length added by adverse conditions
     */
    fun getWorkshiftLengthAddedByAdverseConditionsMs(v_kmh: Long): Long {
        // Delegates with the speed in km/h as given; any unit conversion or range check is left to
        // the rule set.
        return rules.getWorkshiftLengthAddedByAdverseConditions_ms(v_kmh)
    }

    /** @return BREAK - Minimal required time of consecutive break for a split break
     */
    fun getConsAnyBreakRequiredForSplitBreakMs(isSwitchedFromDriving: Boolean): Long {
        // The required break length depends on whether the duty status switched away from DRIVING,
        // so callers must pass that state rather than a default.
        return rules.getConsAnyBreakRequiredForSplitBreak_ms(isSwitchedFromDriving)
    }

    /** @return SLEEPER_RULES - Minimal required time of consecutive sleeper for a split break
     */
    fun getConsSleeperRequiredForSplitBreakMs(isSwitchedFromDriving: Boolean, shortBreakTimeMs: Long): Long {
        // The sleeper length required for a split can depend on the short break already taken, so
        // shortBreakTimeMs must be the length of that other part.
        return rules.getConsSleeperRequiredForSplitBreak_ms(isSwitchedFromDriving, shortBreakTimeMs)
    }

    /** @return SLEEPER_RULES - Sum required time of split sleeper
     */
    fun getSplitSleeperSumMs(isCanadian: Boolean, isOilfield: Boolean): Long {
        // Takes the Canadian and oilfield switches as arguments instead of reading isCanadian2 and
        // isOilfield2, so a caller can ask for a combination other than the one the rules
        // currently apply.
        return rules.getSplitSleeperSum_ms(isCanadian, isOilfield)
    }

    /** @return EXEMPT_PASSENGER - Minimal required time of consecutive sleeper to be excluded from duration
     */
    fun getConsSleeperRequiredForExcludedFromDurationMs(hr: Long): Long {
        // Passes hr through unchanged; its meaning and unit are defined by the rule set.
        return rules.getConsSleeperRequiredForExcludedFromDuration_ms(hr)
    }
}
