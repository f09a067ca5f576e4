/*
 * Stores per-minute generated reports and reads or prunes them by device_stamp; both bounds of
 * getBetween and the deleteBefore cutoff are inclusive. Only insert suspends; the other two block
 * the calling thread.
 */
package com.brisazo.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.brisazo.data.entity.GeneratedReport2

@Dao
interface MessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(report: GeneratedReport2)

    @Query("SELECT * from message_by_minutes where device_stamp >= :fromTs and device_stamp <=:toTs")
    fun getBetween(fromTs: Long, toTs: Long): List<GeneratedReport2>

    @Query("DELETE FROM message_by_minutes where device_stamp <= :ts")
    fun deleteBefore(ts: Long)
}
