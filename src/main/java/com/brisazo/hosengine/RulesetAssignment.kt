package com.brisazo.hosengine

/**
 * A null ruleSetId marks an assignment with no ruleset from this timestamp.
 */
internal class RulesetAssignment(val timestamp: Long, val ruleSetId: Int?)
