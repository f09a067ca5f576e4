package com.brisazo.hosengine.api

/**
 * Limits and thresholds of one ruleset; the _ms suffix marks milliseconds and _d marks days.
 */
interface RuleSet2 {
    fun getName(): String?
    fun getRulesetServerId(): Int?
    fun getCalculationCycle_d(): Int
    fun getNorthRulesetId(): Int
    fun getSouthRulesetId(): Int
    fun getDrivingInWorkshiftLimit_ms(): Long
    fun getOndutyInWorkshiftLimit_ms(): Long
    fun getOndutyInCycleLimit_ms(): Long
    fun getDrivingInWorkshiftLimitAddedByAdverseConditions_ms(): Long
    fun getWorkshiftLengthLimit_ms(): Long
    /**
     * Takes a timestamp so the allowance can depend on when the shift runs.
     */
    fun getWorkshiftLengthAddedByAdverseConditions_ms(timestamp: Long): Long
    fun getWorkshiftLengthAddedByShorthaul_ms(): Long
    fun getConsAnyBreakRequiredForSplitBreak_ms(usingAsTeam: Boolean): Long
    fun getConsSleeperRequiredForExcludedFromDuration_ms(timestamp: Long): Long
    fun getWithoutBreakLimit_ms(): Long
    fun getConsSleeperRequiredForSplitBreak_ms(usingAsTeam: Boolean, timestamp: Long): Long
    /**
     * Team use and parallel operation change the required sum.
     */
    fun getSplitSleeperSum_ms(usingAsTeam: Boolean, above60Parallel: Boolean): Long
    fun getOffdutyIn24hRequired_ms(): Long
    fun getConsOffDutyRequiredForSmallReset_ms(): Long
    fun getConsOffDutyRequiredForBigReset_ms(): Long
    fun getCanadianDeferTime_ms(): Long
    fun getMaximumSeatPassengerTime_ms(): Long
    fun getConsSleeperRequiredForSeatPassenger_ms(): Long
    fun getConsBreakPartRequiredForOilfieldSplitBreak_ms(): Long
    fun getConsBreakSumRequiredForOilfieldSplitBreak_ms(): Long
    fun getConsBreakRequiredForShortBreak_ms(): Long
    fun isCanadian(): Boolean
    fun isExempt(): Boolean
    fun isOilfield(): Boolean
    fun isBusPassenger(): Boolean
}
