/*
 * Converts the nullable fields of a record read from the older database into one QueuedRequest.
 * Defaults are supplied only where the Room entity needs a non-null value, and each call returns a
 * new object.
 */
package com.brisazo.data.entity

/**
 * Builds the Room entity from the fields of a record stored by the older (Sugar) database, as a
 * new row. A record missing a value is taken as created now, for no driver, not dispatched
 * offline.
 */
object EntityFactory {
    /**
     * Fingerprint, priority and dischargeAfterTimestamp stay null when absent, and deferCounter
     * and afterLogout are copied unchanged. The final 0L id makes QueuedRequest.refresh insert it
     * as a new row. A missing createTimestamp reads the clock at each call, so records converted
     * in one batch can get different times.
     */
    @JvmStatic
    fun create(
        createTimestamp: Long?, dischargeAfterTimestamp: Long?, requestAsBase64: String?,
        fingerprint: String?, priority: Int?, functionName: String?, driverId: Long?,
        wasDispatchedOffline: Boolean?, deferCounter: Int, afterLogout: Boolean
    ): QueuedRequest = QueuedRequest(
        createTimestamp ?: System.currentTimeMillis(), dischargeAfterTimestamp, requestAsBase64 ?: "",
        fingerprint, priority, functionName ?: "", driverId ?: 0L, wasDispatchedOffline ?: false,
        deferCounter, afterLogout, 0L
    )
}
