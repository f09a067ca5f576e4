/*
 * Supplies default hours-of-service rule values, as millisecond durations built from a one-hour
 * constant, for RuleSet2 implementations to inherit or override. Several answers branch on
 * isCanadian, which is false here, so only a subclass that overrides it reaches the Canadian team
 * and split-sleeper values. Two methods also compare their timestamp with a fixed cutoff.
 */
package com.brisazo.hosengine

import com.brisazo.hosengine.api.RuleSet2

/**
 * One hour is 3,600,000 ms; the L suffix makes the product a Long, so multiples such as 10 hours
 * (36,000,000) stay in Long arithmetic.
 */
private const val HOURS_IN_MILLISECONDS = 60 * 60 * 1000L

abstract class BaseHosRuleSet : RuleSet2 {
    override val consSleeperRequiredForSeatPassenger_ms: Long
        get() = 8 * HOURS_IN_MILLISECONDS
    override fun getConsAnyBreakRequiredForSplitBreak_ms(usingAsTeam: Boolean): Long {
        // The break becomes 4 hours only when isCanadian is overridden to true and usingAsTeam is
        // set; otherwise it is 2 hours.
        return if (isCanadian && usingAsTeam) {
            4 * HOURS_IN_MILLISECONDS
        } else {
            2 * HOURS_IN_MILLISECONDS
        }
    }
    override val maximumSeatPassengerTime_ms: Long
        get() = 2 * HOURS_IN_MILLISECONDS
    override val consBreakPartRequiredForOilfieldSplitBreak_ms: Long
        get() = 2 * HOURS_IN_MILLISECONDS
    override val consBreakSumRequiredForOilfieldSplitBreak_ms: Long
        get() = 10 * HOURS_IN_MILLISECONDS
    override val workshiftLengthAddedByShorthaul_ms: Long
        get() = 2 * HOURS_IN_MILLISECONDS
    override val canadianDeferTime_ms: Long
        get() = 2 * HOURS_IN_MILLISECONDS
    /**
     * Both ruleset ids default to -1.
     */
    override val northRulesetId: Int
        get() = -1
    override val southRulesetId: Int
        get() = -1
    override val isCanadian: Boolean
        get() = false
    override val isBusPassenger: Boolean
        get() = false
    override val isExempt: Boolean
        get() = false
    override val isOilfield: Boolean
        get() = false

    override fun getConsSleeperRequiredForSplitBreak_ms(
        usingAsTeam: Boolean,
        timestamp: Long
    ): Long {
        // Canadian rule sets return before the timestamp check, so the cutoff only changes
        // non-Canadian results.
        if (isCanadian) {
            return if (usingAsTeam) {
                4 * HOURS_IN_MILLISECONDS
            } else {
                2 * HOURS_IN_MILLISECONDS
            }
        }

        // 1601352000000 ms = 2020-09-29 04:00 UTC
        if (timestamp > 1601352000000L) {
            // Only timestamps strictly after the cutoff get 7 hours; a timestamp equal to it gets
            // 8 hours.
            return 7 * HOURS_IN_MILLISECONDS
        }

        return 8 * HOURS_IN_MILLISECONDS
    }

    override fun getWorkshiftLengthAddedByAdverseConditions_ms(timestamp: Long): Long {
        // 1601352000000 ms = 2020-09-29 04:00 UTC
        return if (timestamp > 1601352000000L) {
            2 * HOURS_IN_MILLISECONDS
        } else {
            // Timestamps at or before the cutoff add nothing.
            0
        }
    }

    override val drivingInWorkshiftLimitAddedByAdverseConditions_ms: Long
        get() = 2 * HOURS_IN_MILLISECONDS

    override fun getConsSleeperRequiredForExcludedFromDuration_ms(timestamp: Long): Long {
        // The result is 8 hours for any timestamp.
        return 8 * HOURS_IN_MILLISECONDS
    }

    override fun getSplitSleeperSum_ms(
        usingAsTeam: Boolean,
        above60Parallel: Boolean
    ): Long {
        // Canadian rule sets used as a team or above the 60th parallel get 8 hours; all other
        // cases, including every non-Canadian one, get 10 hours.
        return if (isCanadian && (usingAsTeam || above60Parallel)) {
            8 * HOURS_IN_MILLISECONDS
        } else {
            10 * HOURS_IN_MILLISECONDS
        }
    }
}
