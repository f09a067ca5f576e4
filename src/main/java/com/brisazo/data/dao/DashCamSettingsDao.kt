/*
 * Reads and writes dash-cam settings rows keyed by car_id: the upsert inserts a new row or updates
 * the one with the same key, and a lookup returns null when no row matches.
 */
package com.brisazo.data.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.brisazo.data.entity.DashCamSettings

@Dao
interface DashCamSettingsDao {
    @Upsert
    suspend fun upsert(item: DashCamSettings)

    @Query("SELECT * FROM dash_cam_settings WHERE car_id = :id")
    suspend fun getByCarId(id: Long): DashCamSettings?

}
