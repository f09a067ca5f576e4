/*
 * Supplies a fixed ruleset: 8 hours without a break, a 30-minute break, a 14-hour shift, 11 hours
 * of driving, 10-hour and 34-hour off-duty resets, and 70 hours on duty over 8 days. The per-shift
 * on-duty limit uses the large value the calculator treats as effectively unlimited, and no
 * off-duty time per 24 hours is required.
 */
package com.brisazo.hosengine

class UsFederal70Hour8DayRuleset : BaseHosRuleSet() {
    override val rulesetServerId: Int = 0
    override val name: String = "US Federal - 70 Hours over 8 Days"
    override val withoutBreakLimit_ms: Long = 8 * 60 * 60 * 1000L
    override val workshiftLengthLimit_ms: Long = 14 * 60 * 60 * 1000L
    override val consBreakRequiredForShortBreak_ms: Long = 30 * 60 * 1000L
    override val drivingInWorkshiftLimit_ms: Long = 11 * 60 * 60 * 1000L
    override val calculationCycle_d: Int = 8
    override val consOffDutyRequiredForSmallReset_ms: Long = 10 * 60 * 60 * 1000L
    override val consOffDutyRequiredForBigReset_ms: Long = 34 * 60 * 60 * 1000L
    override val ondutyInWorkshiftLimit_ms: Long = 9223372034707292160L
    override val ondutyInCycleLimit_ms: Long = 70 * 60 * 60 * 1000L
    override val offdutyIn24hRequired_ms: Long = 0
}
