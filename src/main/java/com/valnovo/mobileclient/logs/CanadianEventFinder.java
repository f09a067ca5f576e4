/*
 * Decides whether a rule set may apply, based on when the current driver last used a Canadian rule
 * set. The constructor queries the driver's latest event for each Canadian rule set in the list
 * and keeps the newest one. isApplicableRuleSet then compares that single event with the active
 * engine's cycle start times. Non-Canadian rule sets always pass.
 */
package com.valnovo.mobileclient.logs;

import com.brisazo.hosengine.HosLogEngine;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.session.DriverSession2;

import java.util.List;

public class CanadianEventFinder {
    private ELEventFinal latestEvent;

    public CanadianEventFinder(List<RuleSet> ruleSets) {
        latestEvent = findLatestEvent(ruleSets);
    }

    private ELEventFinal findLatestEvent(List<RuleSet> ruleSets) {
        ELEventFinal latest = null;
        for (RuleSet canadianRuleset : new RulesetFilter().getFiltered(ruleSets)) {
            ELEventFinal canadianEvent = EventLogQuery.findLatestRuleSetEvent(
                    DriverSession2.getCurrentDriver(),
                    canadianRuleset.getRulesetServerId());
            // A null best is replaced even by a null result; after that only a strictly newer
            // timestamp wins, so ties keep the earlier rule set's event.
            if (latest == null || (canadianEvent != null && canadianEvent.getTimestamp() > latest.getTimestamp())) {
                latest = canadianEvent;
            }
        }
        return latest;
    }

    public boolean isApplicableRuleSet(RuleSet ruleSet) {
        if (ruleSet.isCanadian()) {
            // Reference comparison: only a Canadian rule set that is its own south rule set can
            // pass; every other Canadian rule set is rejected.
            if (ruleSet.getSouthRuleset() == ruleSet) {
                if (latestEvent != null) {
                    // If the newest Canadian event already uses this rule set, it applies without
                    // checking cycles.
                    if (latestEvent.getRuleSetId().equals(ruleSet.getRulesetServerId())) {
                        return true;
                    }
                    final HosLogEngine<ELEventFinal, Driver> engineEvents = DriverSession2.getActiveEngineEvents();
                    // A "Cycle 1" rule set is rejected when the newest Canadian event is later
                    // than the engine's cycle 1 start, and "Cycle 2" is checked against cycle 2 in
                    // the same way; a name with neither text passes.
                    if (ruleSet.getName().contains("Cycle 1")) {
                        long cycle1Start = engineEvents.getCycle1Start();

                        if (latestEvent.getTimestamp() > cycle1Start) {
                            return false;
                        }
                    } else {
                        if (ruleSet.getName().contains("Cycle 2")) {
                            long cycle2Start = engineEvents.getCycle2Start();
                            if (latestEvent.getTimestamp() > cycle2Start) {
                                return false;
                            }
                        }
                    }
                    return true;
                } else {
                    // With no Canadian event for the driver, any Canadian rule set that is its own
                    // south rule set applies.
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private class RulesetFilter extends ItemFilter<RuleSet> {
        @Override
        public boolean shouldRetain(RuleSet element) {
            return isCanadianRuleSet(element);
        }

        public boolean isCanadianRuleSet(RuleSet rs) {
            return rs.isCanadian();
        }
    }
}
