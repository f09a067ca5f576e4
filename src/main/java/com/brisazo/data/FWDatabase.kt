package com.brisazo.data

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.brisazo.data.dao.DashCamSettingsDao
import com.brisazo.data.dao.EventDao
import com.brisazo.data.dao.MessageDao
import com.brisazo.data.entity.DashCamSettings
import com.brisazo.data.entity.GeneratedReport2
import com.brisazo.data.entity.QueuedRequest
import com.brisazo.util.AppContextHolder

@Database(
    entities = [
        QueuedRequest::class, DashCamSettings::class, GeneratedReport2::class
    ], version = 13
)
abstract class FWDatabase : RoomDatabase() {
    companion object {
        @Volatile
        private var instance: FWDatabase? = null

        /**
         * Double-checked lazy build: the volatile read skips the lock once built, and a second
         * caller waiting on the lock re-checks the field inside and returns the instance
         * already built.
         */
        fun getDatabase(): FWDatabase =
            instance ?: synchronized(this) {
                // Needs the holder's context set first; a null context throws here through the
                // non-null assertion.
                instance ?: Room.databaseBuilder(
                    AppContextHolder.getContext()!!,
                    FWDatabase::class.java,
                    "FW_Database"
                ).build()
                    .also {
                        // Publishes the built database so later calls return it without locking.
                        instance = it
                    }
            }
    }

    /**
     * Room generates these DAO implementations for the entities listed above.
     */
    abstract fun getEventDao(): EventDao
    abstract fun getSettingsDao(): DashCamSettingsDao
    abstract fun getMessageDao(): MessageDao
}
