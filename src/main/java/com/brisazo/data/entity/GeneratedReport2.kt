/*
 * Room entity recording each log export a driver asked for, together with companion helpers that
 * store, clear and read those records. An instance saves itself through refresh by inserting
 * through the message DAO and blocking the caller. buildFileComment reads the comments back as one
 * text for the exported file. All access goes through FWDatabase.getDatabase().
 */
package com.brisazo.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brisazo.data.FWDatabase
import com.brisazo.data.Refreshable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * A log export the driver requested (report type 1 web services, 2 e-mail, 3 both), with the
 * comment given for the output file.
 */
@Entity(tableName = "generated_report")
data class GeneratedReport2(
    var reportType: Int,
    var driverId: Long,
    var comment: String?,
    var timestamp: Long,
    @PrimaryKey(autoGenerate = true) var id: Long
) : Refreshable {

    /** A report requested now. */
    constructor(reportType: Int, driverId: Long, comment: CharSequence?) :
            this(reportType, driverId, comment?.toString(), System.currentTimeMillis(), 0L)

    /** Stores this report; a report with id 0 gets a new row. */
    override fun refresh() {
        // runBlocking makes refresh return only after the insert has run, and it holds the calling
        // thread meanwhile.
        runBlocking {
            FWDatabase.getDatabase().getMessageDao().insert(this@GeneratedReport2)
        }
    }

    companion object {
        /**
         * Runs on the caller's thread, unlike buildFileComment, which switches to Dispatchers.IO.
         */
        fun deleteAllForDriver(driverId: Long) {
            // The generated deleteBefore removes every report of the driver.
            FWDatabase.getDatabase().getMessageDao().deleteBefore(driverId)
        }

        /** The comments of the driver's reports stamped with the given time, joined; read off the main thread, as Room requires. */
        fun buildFileComment(driverId: Long?, timestamp: Long): String {
            // A null driver gives an empty comment without touching the database.
            if (driverId == null) return ""
            // Null and blank comments are dropped and the rest joined with "; ". For example,
            // comments "late", null, " " and "fuel" give "late; fuel". No matching rows give an
            // empty string.
            return runBlocking(Dispatchers.IO) { FWDatabase.getDatabase().getMessageDao().getBetween(driverId, timestamp) }
                .mapNotNull { it.comment }
                .filter { it.isNotBlank() }
                .joinToString("; ")
        }
    }
}
