/*
 * Describes one driver log record: its sequence id, start time, duty type and settable end time,
 * vehicle identity and totals, ruleset id, and flags for cases such as personal use, adverse
 * conditions, co-driver, split sleeper and oilfield work.
 */
package com.brisazo.hosengine.api

import com.brisazo.hosengine.DutyType

interface LogEntry {
    val sequenceId: Int
    val timestamp: Long
    val dutyType: DutyType
    val isDutyEvent: Boolean
    var endTimestamp: Long
    val vin: String?
    val vehicleName: String?
    val vehicleServerId: Long?
    val totalVehicleMiles: Double
    val totalEngineHours: Double
    val lat: Double
    val ruleSetId: Int?
    val isSeatPassenger: Boolean
    val isCMVPersonalUse: Boolean
    val isAdverseConditions: Boolean
    fun haveCodriver(): Boolean
    val isOutsideVehicleMode: Boolean
    val isExceed16hrUsed: Boolean
    val isPlanningSplitSleeper: Boolean
    val isDeferringOffduty: Boolean
    val isOilfieldException: Boolean
}
