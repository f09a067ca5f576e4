/*
 * Describes one hours-of-service ruleset: a calculation cycle in days, north and south counterpart
 * ruleset ids, and driving, on-duty, workshift, break, reset, sleeper and seat-passenger limits in
 * milliseconds. Some limits are functions of a timestamp or of team driving rather than fixed
 * values. Flags mark Canadian, exempt, oilfield and bus-passenger rules.
 */
package com.brisazo.hosengine.api

interface RuleSet2 {
    val name: String?
    val rulesetServerId: Int?
    val calculationCycle_d: Int
    val northRulesetId: Int
    val southRulesetId: Int
    val drivingInWorkshiftLimit_ms: Long
    val ondutyInWorkshiftLimit_ms: Long
    val ondutyInCycleLimit_ms: Long
    val drivingInWorkshiftLimitAddedByAdverseConditions_ms: Long
    val workshiftLengthLimit_ms: Long
    fun getWorkshiftLengthAddedByAdverseConditions_ms(timestamp: Long): Long
    val workshiftLengthAddedByShorthaul_ms: Long
    fun getConsAnyBreakRequiredForSplitBreak_ms(usingAsTeam: Boolean): Long
    fun getConsSleeperRequiredForExcludedFromDuration_ms(timestamp: Long): Long
    val withoutBreakLimit_ms: Long
    fun getConsSleeperRequiredForSplitBreak_ms(usingAsTeam: Boolean, timestamp: Long): Long
    fun getSplitSleeperSum_ms(usingAsTeam: Boolean, above60Parallel: Boolean): Long
    val offdutyIn24hRequired_ms: Long
    val consOffDutyRequiredForSmallReset_ms: Long
    val consOffDutyRequiredForBigReset_ms: Long
    val canadianDeferTime_ms: Long
    val maximumSeatPassengerTime_ms: Long
    val consSleeperRequiredForSeatPassenger_ms: Long
    val consBreakPartRequiredForOilfieldSplitBreak_ms: Long
    val consBreakSumRequiredForOilfieldSplitBreak_ms: Long
    val consBreakRequiredForShortBreak_ms: Long
    val isCanadian: Boolean
    val isExempt: Boolean
    val isOilfield: Boolean
    val isBusPassenger: Boolean
}
