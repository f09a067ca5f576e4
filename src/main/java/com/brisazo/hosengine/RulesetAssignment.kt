/*
 * Pairs a timestamp with a ruleset id that may be null.
 */
package com.brisazo.hosengine

class RulesetAssignment(val timestamp: Long, val rulesetId: Int?)
