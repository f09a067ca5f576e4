/*
 * Writes, deletes and reads generated_report rows for a driver through Room. The constructor
 * prepares an insertion adapter and a reusable delete statement over the same RoomDatabase. insert
 * is a suspending write run through CoroutinesRoom. deleteBefore and getBetween block the calling
 * thread, and each first asserts that it is not inside a suspending transaction.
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
import androidx.room.SharedSQLiteStatement;

import com.brisazo.data.entity.GeneratedReport2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class GeneratedReportDaoImpl implements MessageDao {
    private final RoomDatabase database;
    private final SharedSQLiteStatement deleteByDriverIdStatement;
    private final EntityInsertionAdapter<GeneratedReport2> insertionAdapterOfGeneratedReport;

    public GeneratedReportDaoImpl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        this.insertionAdapterOfGeneratedReport = new EntityInsertionAdapter<GeneratedReport2>(roomDatabase) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL before insert, so 0 is never stored literally,
                // while 42 stays 42. OR REPLACE overwrites a row on a constraint conflict.
                return "INSERT OR REPLACE INTO `generated_report` (`reportType`,`driverId`,`comment`,`timestamp`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GeneratedReport2 generatedReport2) {
                // Indexes 1 to 5 follow the column list order. The id goes to index 5, which feeds
                // the nullif.
                statement.bindLong(1, generatedReport2.getReportType());
                statement.bindLong(2, generatedReport2.getDriverId());
                if (generatedReport2.getComment() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, generatedReport2.getComment());
                }
                statement.bindLong(4, generatedReport2.getTimestamp());
                statement.bindLong(5, generatedReport2.getId());
            }
        };
        // A shared statement compiled once. Callers must pair each acquire with a release, as
        // deleteBefore does.
        this.deleteByDriverIdStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM generated_report WHERE driverId = ?";
            }
        };
    }

    @Override // com.brisazo.data.dao.MessageDao
    public Object insert(final GeneratedReport2 generatedReport2, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                GeneratedReportDaoImpl.this.database.beginTransaction();
                try {
                    GeneratedReportDaoImpl.this.insertionAdapterOfGeneratedReport.insert(generatedReport2);
                    GeneratedReportDaoImpl.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    GeneratedReportDaoImpl.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.brisazo.data.dao.MessageDao
    public void deleteBefore(long driverId) {
        // Runs synchronously, so it must not be called from inside a suspending Room transaction
        // on this thread. Room throws here if it is.
        this.database.assertNotSuspendingTransaction();
        // The bound value lives on the shared statement until release, so binding happens right
        // after acquire and release happens in finally.
        SupportSQLiteStatement statement = this.deleteByDriverIdStatement.acquire();
        statement.bindLong(1, driverId);
        this.database.beginTransaction();
        try {
            // Removes every row whose driverId matches. If none match, the delete affects zero
            // rows and still commits.
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByDriverIdStatement.release(statement);
        }
    }

    @Override // com.brisazo.data.dao.MessageDao
    public List<GeneratedReport2> getBetween(long driverId, long timestamp) {
        // Selects rows whose timestamp equals the argument exactly, for one driver.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM generated_report WHERE driverId = ? AND timestamp =?", 2);
        query.bindLong(1, driverId);
        query.bindLong(2, timestamp);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int reportTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "reportType");
            int driverIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "driverId");
            int commentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "comment");
            int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            // The list is presized to the row count. No match yields an empty list, never null.
            ArrayList<GeneratedReport2> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // No ORDER BY is given, so rows arrive in whatever order SQLite returns them.
                arrayList.add(new GeneratedReport2(cursor.getInt(reportTypeIndex), cursor.getLong(driverIdIndex), cursor.getString(commentIndex), cursor.getLong(timestampIndex), cursor.getLong(idIndex)));
            }
            return arrayList;
        } finally {
            // Closing the cursor and releasing the query happen even if mapping a row throws.
            cursor.close();
            query.release();
        }
    }
}
