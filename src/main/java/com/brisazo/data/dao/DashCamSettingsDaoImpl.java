/*
 * Saves dash-cam settings into the dash_cam_settings table and reads them back by car id, through
 * Room. The constructor builds one insertion adapter that both holds the INSERT OR REPLACE text
 * and binds each DashCamSettings field to a numbered placeholder. upsert hands that adapter to a
 * suspending write, and getByCarId runs a suspending read that maps the first matching row back
 * into a DashCamSettings. Booleans travel as 1/0 integers: they are written with a ternary and
 * read back with a nonzero test.
 */
package com.brisazo.data.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.RoomSQLiteQuery;

import com.brisazo.data.entity.DashCamSettings;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class DashCamSettingsDaoImpl implements DashCamSettingsDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<DashCamSettings> insertionAdapterOfDashCamSettings;

    public DashCamSettingsDaoImpl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        // Built once per DAO and reused by every upsert, so the SQL text and binding logic are
        // defined in a single place.
        this.insertionAdapterOfDashCamSettings = new EntityInsertionAdapter<DashCamSettings>(roomDatabase) {
            @Override
            public String createQuery() {
                // The fifteen placeholders match the column list by position and bind indexes 1 to
                // 15 below. Adding a column means updating this list, bind, and the constructor
                // call in getByCarId together. OR REPLACE makes a constraint conflict overwrite
                // the existing row instead of failing.
                return "INSERT OR REPLACE INTO `dash_cam_settings` (`rtmpUri`,`ftp0`,`ftp1`,`ftp2`,`hourPeriod`,`incidentLimit`,`speedLimit`,`incidentSpeedingEnabled`,`incidentHarshBreakingEnabled`,`incidentHarshAccelerationEnabled`,`recordAudioEnabled`,`autoRecordEnabled`,`speedLimitDuration`,`garminCamera`,`carId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, DashCamSettings dashCamSettings) {
                // The nullable string columns get an explicit bindNull because bindString does not
                // accept null.
                if (dashCamSettings.getRtmpUri() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, dashCamSettings.getRtmpUri());
                }
                if (dashCamSettings.getFtpUri0() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, dashCamSettings.getFtpUri0());
                }
                if (dashCamSettings.getFtpUri1() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, dashCamSettings.getFtpUri1());
                }
                if (dashCamSettings.getFtpUri2() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, dashCamSettings.getFtpUri2());
                }
                // Int getters are widened to long for bindLong; SQLite stores them as INTEGER
                // either way.
                statement.bindLong(5, dashCamSettings.getHourPeriod());
                statement.bindLong(6, dashCamSettings.getIncidentLimit());
                statement.bindLong(7, dashCamSettings.getSpeedLimit());
                // Each flag is stored as 1 or 0, for example true becomes 1L, and getByCarId turns
                // it back into a boolean with != 0.
                statement.bindLong(8, dashCamSettings.isIncidentSpeedingEnabled() ? 1L : 0L);
                statement.bindLong(9, dashCamSettings.isIncidentHarshBreakingEnabled() ? 1L : 0L);
                statement.bindLong(10, dashCamSettings.isIncidentHarshAccelerationEnabled() ? 1L : 0L);
                statement.bindLong(11, dashCamSettings.isRecordAudioEnabled() ? 1L : 0L);
                statement.bindLong(12, dashCamSettings.isAutoRecordEnabled() ? 1L : 0L);
                statement.bindLong(13, dashCamSettings.getSpeedLimitDuration());
                statement.bindLong(14, dashCamSettings.isGarminCamera() ? 1L : 0L);
                // carId comes last in the column list, so it takes the last index, 15.
                statement.bindLong(15, dashCamSettings.getCarId());
            }
        };
    }

    @Override // com.brisazo.data.dao.DashCamSettingsDao
    public Object upsert(final DashCamSettings dashCamSettings, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // The transaction commits only if setTransactionSuccessful is reached. If insert
                // throws, endTransaction in finally rolls back and the exception propagates to the
                // caller.
                DashCamSettingsDaoImpl.this.database.beginTransaction();
                try {
                    DashCamSettingsDaoImpl.this.insertionAdapterOfDashCamSettings.insert(dashCamSettings);
                    DashCamSettingsDaoImpl.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    DashCamSettingsDaoImpl.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.brisazo.data.dao.DashCamSettingsDao
    public Object getByCarId(long carId, Continuation<? super DashCamSettings> continuation) {
        // The pooled query is bound before execution and must stay unreleased until the Callable's
        // finally block has read the cursor.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM dash_cam_settings WHERE carId = ?", 1);
        query.bindLong(1, carId);
        return CoroutinesRoom.execute(this.database, false, new Callable<DashCamSettings>() {
            @Override
            public DashCamSettings call() {
                Cursor cursor = DBUtil.query(DashCamSettingsDaoImpl.this.database, query, false, null);
                try {
                    // Columns are looked up by name, so the column order of SELECT * does not
                    // matter. A missing column throws here, before any row is read.
                    int rtmpUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "rtmpUri");
                    int ftp0Index = CursorUtil.getColumnIndexOrThrow(cursor, "ftp0");
                    int ftp1Index = CursorUtil.getColumnIndexOrThrow(cursor, "ftp1");
                    int ftp2Index = CursorUtil.getColumnIndexOrThrow(cursor, "ftp2");
                    int hourPeriodIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hourPeriod");
                    int incidentLimitIndex = CursorUtil.getColumnIndexOrThrow(cursor, "incidentLimit");
                    int speedLimitIndex = CursorUtil.getColumnIndexOrThrow(cursor, "speedLimit");
                    int incidentSpeedingEnabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "incidentSpeedingEnabled");
                    int incidentHarshBreakingEnabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "incidentHarshBreakingEnabled");
                    int incidentHarshAccelerationEnabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "incidentHarshAccelerationEnabled");
                    int recordAudioEnabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "recordAudioEnabled");
                    int autoRecordEnabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "autoRecordEnabled");
                    int speedLimitDurationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "speedLimitDuration");
                    int garminCameraIndex = CursorUtil.getColumnIndexOrThrow(cursor, "garminCamera");
                    int carIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "carId");
                    // Stays null when no row has this carId, so callers get null rather than an
                    // exception. Only the first row is read; any further matches are ignored.
                    DashCamSettings dashCamSettings = null;
                    if (cursor.moveToFirst()) {
                        // Argument order must follow the DashCamSettings constructor, which
                        // interleaves strings, ints and flags. carId is read with getLong, and the
                        // remaining numbers with getInt.
                        dashCamSettings = new DashCamSettings(cursor.getString(rtmpUriIndex), cursor.getString(ftp0Index), cursor.getString(ftp1Index), cursor.getString(ftp2Index), cursor.getInt(hourPeriodIndex), cursor.getInt(incidentLimitIndex), cursor.getInt(speedLimitIndex), cursor.getInt(incidentSpeedingEnabledIndex) != 0, cursor.getInt(incidentHarshBreakingEnabledIndex) != 0, cursor.getInt(incidentHarshAccelerationEnabledIndex) != 0, cursor.getInt(recordAudioEnabledIndex) != 0, cursor.getInt(autoRecordEnabledIndex) != 0, cursor.getInt(speedLimitDurationIndex), cursor.getInt(garminCameraIndex) != 0, cursor.getLong(carIdIndex));
                    }
                    return dashCamSettings;
                } finally {
                    // The cursor is closed before the query goes back to the pool, and both happen
                    // even if mapping throws.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }
}
