/*
 * Holds one car's dash-cam settings as a Room row keyed by car_id, with a default for every
 * column, and saves or loads it through the shared database's settings DAO. persist either queues
 * the upsert on an IO coroutine and returns at once, or blocks the caller until the write
 * finishes. loadForCar always blocks.
 */
package com.brisazo.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brisazo.data.FWDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@Entity(tableName = "dash_cam_settings")
data class DashCamSettings constructor(
    @ColumnInfo(name = "rtmp_uri") var rtmpUri: String? = "",
    @ColumnInfo(name = "ftp_uri_0") var ftpUri0: String? = "",
    @ColumnInfo(name = "ftp_uri_1") var ftpUri1: String? = "",
    @ColumnInfo(name = "ftp_uri_2") var ftpUri2: String? = "",
    @ColumnInfo(name = "hour_period") var hourPeriod: Int = 12,
    @ColumnInfo(name = "incident_limit") var incidentLimit: Int = 5,
    @ColumnInfo(name = "speed_limit") var speedLimit: Int = 0,
    @ColumnInfo(name = "incident_speeding") var isIncidentSpeedingEnabled: Boolean = true,
    @ColumnInfo(name = "incident_harsh_break") var isIncidentHarshBreakingEnabled: Boolean = true,
    @ColumnInfo(name = "incident_harsh_acc") var isIncidentHarshAccelerationEnabled: Boolean = true,
    @ColumnInfo(name = "record_audio") var isRecordAudioEnabled: Boolean = true,
    @ColumnInfo(name = "auto_record") var isAutoRecordEnabled: Boolean = true,
    @ColumnInfo(name = "speed_limit_duration") var speedLimitDuration: Int = 5,
    @ColumnInfo(name = "garmin_camera") var isGarminCamera: Boolean = false,
    @PrimaryKey
    @ColumnInfo(name = "car_id") var carId: Long = 0L
) {

    /** Saves these settings, in the background if asked, else blocking until written. */
    fun persist(inBackground: Boolean) {
        if (inBackground) {
            // A new scope is made on each call and its Job is not kept, so the caller gets no
            // result or error back from the write.
            CoroutineScope(Dispatchers.IO).launch {
                FWDatabase.getDatabase().getSettingsDao().upsert(this@DashCamSettings)
            }
        } else {
            runBlocking {
                FWDatabase.getDatabase().getSettingsDao().upsert(this@DashCamSettings)
            }
        }
    }

    companion object Factory {
        @JvmStatic
        fun loadForCar(carId: Long) = runBlocking {
            FWDatabase.getDatabase().getSettingsDao()
                .getByCarId(carId)
        }
    }
}
