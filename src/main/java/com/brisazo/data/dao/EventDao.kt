/*
 * Room queries over the request_queue table that read, insert, update, delete and count queued
 * requests. Rows are matched by id, by the request or TYPE column, by field2 and by device_stamp.
 * None of these methods suspend, and the database builder shown does not allow main-thread
 * queries, so callers must run them off the main thread or Room throws.
 */
package com.brisazo.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.brisazo.data.entity.QueuedRequest

@Dao
interface EventDao {
    @Query("SELECT * FROM request_queue")
    fun getAll(): List<QueuedRequest>

    @Query("SELECT * FROM request_queue WHERE id = :key LIMIT 1")
    fun getByType(key: String): List<QueuedRequest?>

    /**
     * The bound is inclusive, so a row stamped exactly at since is returned along with later ones.
     */
    @Query("SELECT * FROM request_queue WHERE id = :key AND device_stamp >= :since")
    fun getByTypeSince(key: String, since: Long): List<QueuedRequest?>

    @Query("SELECT * FROM request_queue where id IN (:key1, :key2, :key3)")
    fun getByKey(key1: Long, key2: Long, key3: Long): QueuedRequest?

    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    fun insert(request: QueuedRequest)

    /**
     * Changes only status and err_msg; an id with no row updates nothing and raises no error.
     */
    @Query("UPDATE request_queue SET status = :status, err_msg = :text WHERE id = :id")
    fun updateStatus(id: Long, status: Int, text: String?)

    @Update(onConflict = OnConflictStrategy.Companion.REPLACE)
    fun update(request: QueuedRequest)

    @Update(onConflict = OnConflictStrategy.Companion.REPLACE)
    fun updateAll(requests: MutableList<QueuedRequest>)

    @Query("DELETE FROM request_queue WHERE id = :id")
    fun deleteById(id: Long)

    @Query("SELECT COUNT(*) FROM request_queue WHERE id = :id")
    fun countById(id: String): Int

    @Query("DELETE FROM request_queue WHERE request_queue.request IN (:types)")
    fun deleteTypes(types: MutableList<String?>)

    @Query("SELECT COUNT(*) FROM request_queue WHERE TYPE IN (:types)")
    fun countByTypes(vararg types: String?): Int

    /**
     * eventId is nullable, but id = NULL never matches in SQL, so passing null always counts zero
     * rows.
     */
    @Query("SELECT COUNT(*) FROM request_queue WHERE TYPE = :type AND id=:eventId AND device_stamp >= :since")
    fun countByName(type: String?, eventId: Long?, since: Long): Int

    @Query("SELECT COUNT(*) FROM request_queue WHERE request IN (:types) AND field2=:carId")
    fun countMatching(carId: Long, vararg types: String?): Int
}
