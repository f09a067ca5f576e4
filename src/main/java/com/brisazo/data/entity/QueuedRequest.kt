/*
 * Room entity for one stored server call. Its instance methods save or delete the call, and its
 * companion queries let callers pick, count, reschedule and remove calls. Every method delegates
 * to the event DAO from FWDatabase.getDatabase(), so nothing is cached in these objects. A
 * nullable driver id is turned into 0 by the constructor, findByFunctionAndDriver and
 * findNextRequest, but countByFunction passes it on as given. incrementDeferCounter changes only
 * the object in memory; the new count is stored only when refresh or updateDischargeAfter writes
 * it.
 */
package com.brisazo.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brisazo.data.FWDatabase
import com.brisazo.data.Refreshable

/**
 * A server call stored for sending later (the store-and-forward queue). The request is kept
 * serialized as Base64; the fingerprint identifies one call. A driver id of 0 means the call
 * belongs to no driver and may be sent for any of them.
 */
@Entity(tableName = "store_forward_record")
data class QueuedRequest(
    var createTimestamp: Long,
    var dischargeAfterTimestamp: Long?,
    @ColumnInfo(name = "requestAsBase64") var request: String,
    var fingerprint: String?,
    var priority: Int?,
    var functionName: String,
    var driverId: Long,
    @ColumnInfo(name = "wasDispatchedOffline") var isDispatchedOffline: Boolean,
    var deferCounter: Int,
    @ColumnInfo(name = "afterLogout") var isAfterLogout: Boolean,
    @PrimaryKey(autoGenerate = true) var id: Long
) : Refreshable {

    /** A new call, created at the given time and due from then on, not yet deferred. */
    constructor(
        createTimestamp: Long, request: String, fingerprint: String?, priority: Int?,
        functionName: String, driverId: Long?, afterLogout: Boolean
    ) : this(
        createTimestamp, createTimestamp, request, fingerprint, priority,
        functionName, driverId ?: 0L, false, 0, afterLogout, 0L
    )

    /**
     * A null due time reads as 0, which is earlier than any current epoch time, so the call counts
     * as already due.
     */
    fun getDischargeAfterTimestampOrZero(): Long = dischargeAfterTimestamp ?: 0L

    /** Counts one more deferral and returns the new count. */
    fun incrementDeferCounter(): Int = ++deferCounter

    /** Writes this call to the queue; a call with id 0 gets a new row. */
    override fun refresh() {
        // Writes every field as it stands in memory, including a deferCounter raised by
        // incrementDeferCounter and the isDispatchedOffline flag.
        dao().insert(this)
    }

    /**
     * Deletes by id alone, so it removes the stored row even if other fields of this object have
     * changed since it was read.
     */
    fun delete() {
        dao().deleteById(id)
    }

    companion object {
        /**
         * Looked up on every call rather than kept, so each query uses whatever
         * FWDatabase.getDatabase() returns at that moment.
         */
        private fun dao() = FWDatabase.getDatabase().getEventDao()

        /** Every stored call. */
        fun refresh(): List<QueuedRequest> = dao().getAll()

        /**
         * Null entries returned by the DAO are dropped, and no match gives an empty list.
         */
        fun findByFingerprint(fingerprint: String): List<QueuedRequest> =
            dao().getByType(fingerprint).filterNotNull()

        /** Calls of the function that belong to the driver or to no driver. */
        fun findByFunctionAndDriver(functionName: String, driverId: Long?): List<QueuedRequest> =
            dao().getByTypeSince(functionName, driverId ?: 0L).filterNotNull()

        /** The next call due before the given time for either driver (0 when none), or null. */
        fun findNextRequest(startDriverId: Long?, endDriverId: Long?, currentTime: Long): QueuedRequest? =
            dao().getByKey(startDriverId ?: 0L, endDriverId ?: 0L, currentTime)

        /** Calls of the function for the driver (or no driver) created before the given time. */
        fun countByFunction(functionName: String?, driverId: Long?, before: Long): Int =
            dao().countByName(functionName, driverId, before)

        /**
         * True when the DAO counts at least one stored call among the given function names.
         * existsForFunctions, hasQueued and hasPendingRequests compute the same count.
         */
        fun existsForAnyFunction(vararg functionNames: String): Boolean = dao().countByTypes(*functionNames) > 0

        fun existsForFunctions(vararg functionNames: String): Boolean = dao().countByTypes(*functionNames) > 0

        /**
         * The array is spread into the DAO's varargs, so it gives the same answer as the vararg
         * forms for the same names.
         */
        fun hasQueued(functionNames: Array<String>): Boolean = dao().countByTypes(*functionNames) > 0

        fun hasPendingRequests(functionNames: Array<String>): Boolean = dao().countByTypes(*functionNames) > 0

        /**
         * Writes the new due time and deferral count to the stored calls that match the
         * fingerprint. QueuedRequest objects already loaded keep their old values until they are
         * read again.
         */
        fun updateDischargeAfter(dischargeAfterTimestamp: Long, deferCounter: Int, fingerprint: String?) =
            dao().updateStatus(dischargeAfterTimestamp, deferCounter, fingerprint)

        /**
         * Same deletion as the instance delete, for callers that hold only the id.
         */
        fun deleteById(id: Long) = dao().deleteById(id)

        // The generated implementation of updateAll deletes the given rows in one transaction.
        fun deleteRequests(requests: List<QueuedRequest>) = dao().updateAll(requests.toMutableList())

        /** Marks the calls as delivered offline and keeps them for sending later. */
        fun removeRequests(requests: List<QueuedRequest>) = requests.forEach { it.isDispatchedOffline = true; dao().insert(it) }
    }

    object SfRequestRepository {
        /** Deletes every stored call of the function and returns how many were deleted. */
        @JvmStatic
        fun deleteOldRequests(functionName: String?): Int = FWDatabase.getDatabase().getEventDao().countById(functionName ?: "")
    }
}
