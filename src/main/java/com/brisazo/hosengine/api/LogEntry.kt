package com.brisazo.hosengine.api

import com.brisazo.hosengine.DutyType

interface LogEntry {
    fun getSequenceId(): Int
    /**
     * Start of the entry in epoch milliseconds.
     */
    fun getTimestamp(): Long
    fun getEndTimestamp(): Long
    fun getDutyType(): DutyType
    fun isDutyEvent(): Boolean
    /**
     * Lets the engine close an entry once the next one is known.
     */
    fun setEndTimestamp(value: Long)
    fun getVin(): String?
    fun getVehicleName(): String?
    fun getVehicleServerId(): Long?
    fun getTotalVehicleMiles(): Double
    fun getTotalEngineHours(): Double
    fun getLat(): Double
    fun getRuleSetId(): Int?
    fun isSeatPassenger(): Boolean
    fun isCMVPersonalUse(): Boolean
    fun isAdverseConditions(): Boolean
    fun haveCodriver(): Boolean
    fun isOutsideVehicleMode(): Boolean
    fun isExceed16hrUsed(): Boolean
    fun isPlanningSplitSleeper(): Boolean
    fun isDeferringOffduty(): Boolean
    fun isOilfieldException(): Boolean
}
