package com.brisazo.data.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.n;
import androidx.room.q;

import com.brisazo.data.entity.GeneratedReport2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for the generated_report table, even though it implements MessageDao.
 */
public final class GeneratedReportDaoImpl implements MessageDao {
    private final RoomDatabase database;
    private final q deleteByDriverIdStatement;
    private final androidx.room.e<GeneratedReport2> insertionAdapterOfGeneratedReport;

    public GeneratedReportDaoImpl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        this.insertionAdapterOfGeneratedReport = new androidx.room.e<GeneratedReport2>(roomDatabase) {
            @Override
            public String a() {
                // With nullif(?, 0), an id of 0 is stored as NULL, so SQLite assigns a new row id;
                // any nonzero id replaces the row that already has it.
                return "INSERT OR REPLACE INTO `generated_report` (`reportType`,`driverId`,`comment`,`timestamp`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void a(androidx.k.a.f statement, GeneratedReport2 generatedReport2) {
                statement.a(1, generatedReport2.getReportType());
                statement.a(2, generatedReport2.getDriverId());
                if (generatedReport2.getComment() == null) {
                    statement.a(3);
                } else {
                    statement.a(3, generatedReport2.getComment());
                }
                statement.a(4, generatedReport2.getTimestamp());
                // An id of 0 marks a report that has not been saved yet; see the nullif in the
                // insert SQL.
                statement.a(5, generatedReport2.getId());
            }
        };
        // A reusable statement that deletes every report for a driver, whatever the timestamp.
        this.deleteByDriverIdStatement = new q(roomDatabase) {
            @Override // androidx.room.q
            public String a() {
                return "DELETE FROM generated_report WHERE driverId = ?";
            }
        };
    }

    @Override // com.brisazo.data.dao.MessageDao
    public Object insert(final GeneratedReport2 generatedReport2, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                GeneratedReportDaoImpl.this.database.h();
                try {
                    GeneratedReportDaoImpl.this.insertionAdapterOfGeneratedReport.a(generatedReport2);
                    GeneratedReportDaoImpl.this.database.l();
                    return Unit.INSTANCE;
                } finally {
                    GeneratedReportDaoImpl.this.database.i();
                }
            }
        }, continuation);
    }

    @Override // com.brisazo.data.dao.MessageDao
    public void deleteBefore(long driverId) {
        // Checks that this runs off the main thread, because this method blocks, unlike the
        // suspend methods.
        this.database.g();
        // Acquires the shared compiled statement, which has to be handed back in finally so it can
        // be used again.
        androidx.k.a.f statement = this.deleteByDriverIdStatement.c();
        statement.a(1, driverId);
        this.database.h();
        try {
            // Runs the delete inside a transaction, which is rolled back if the delete throws
            // before it is marked successful.
            statement.a();
            this.database.l();
        } finally {
            this.database.i();
            this.deleteByDriverIdStatement.a(statement);
        }
    }

    @Override // com.brisazo.data.dao.MessageDao
    public List<GeneratedReport2> getBetween(long driverId, long timestamp) {
        // Matches only reports whose timestamp is exactly equal to the given one, not a range of
        // timestamps.
        n query = n.a("SELECT * FROM generated_report WHERE driverId = ? AND timestamp =?", 2);
        query.a(1, driverId);
        query.a(2, timestamp);
        // Checks that this runs off the main thread, because this query blocks the caller.
        this.database.g();
        Cursor cursor = androidx.room.b.c.a(this.database, query, false, null);
        try {
            int reportTypeIndex = androidx.room.b.b.a(cursor, "reportType");
            int driverIdIndex = androidx.room.b.b.a(cursor, "driverId");
            int commentIndex = androidx.room.b.b.a(cursor, "comment");
            int timestampIndex = androidx.room.b.b.a(cursor, "timestamp");
            int idIndex = androidx.room.b.b.a(cursor, "id");
            // Presizes the list to the number of rows; when nothing matches, an empty list is
            // returned rather than null.
            ArrayList<GeneratedReport2> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                arrayList.add(new GeneratedReport2(cursor.getInt(reportTypeIndex), cursor.getLong(driverIdIndex), cursor.getString(commentIndex), cursor.getLong(timestampIndex), cursor.getLong(idIndex)));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.a();
        }
    }
}
