/*
 * Stores queued requests in the SQLite table store_forward_record through Room and maps each
 * QueuedRequest to eleven columns and back. The constructor builds one insertion adapter, one
 * id-keyed deletion adapter and three shared statements, all tied to the single RoomDatabase, and
 * the methods reuse them. Every write runs inside a begin/setSuccessful/end transaction, so a
 * failed write is rolled back. Every read binds its arguments, walks a cursor to rebuild
 * QueuedRequest objects or a count, and then closes the cursor and releases the query. getByKey
 * returns one record chosen by dispatch flag, priority and time.
 */
package com.brisazo.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brisazo.data.entity.QueuedRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements EventDao over one Room database, and every method blocks the calling thread until
 * SQLite finishes.
 */
public final class StoreForwardRecordDaoImpl implements EventDao {
    /**
     * Database that all adapters and statements are bound to; it supplies the transactions,
     * compiled statements and query execution used throughout.
     */
    private final RoomDatabase __db;
    /**
     * Writes a whole record with INSERT OR REPLACE, so a record whose id already exists overwrites
     * that row instead of failing.
     */
    private final EntityInsertionAdapter<QueuedRequest> __insertionAdapterOfQueuedRequest;
    /**
     * Removes rows matching only the record's id; every other field of the passed record is
     * ignored.
     */
    private final EntityDeletionOrUpdateAdapter<QueuedRequest> __deletionAdapterOfQueuedRequest;
    /**
     * Shared statement that is compiled once and handed out by acquire; each use must release it
     * again, as updateStatus does in its finally block.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;
    private final SharedSQLiteStatement __preparedStmtOfDeleteByName;
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    public StoreForwardRecordDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // The column list in the query and the bind indexes below must stay in the same order,
        // eleven values with id last.
        this.__insertionAdapterOfQueuedRequest = new EntityInsertionAdapter<QueuedRequest>(__db) {
            @Override
            public String createQuery() {
                // An id of 0 is stored as NULL so that SQLite assigns a new row id.
                return "INSERT OR REPLACE INTO `store_forward_record` (`createTimestamp`,`dischargeAfterTimestamp`,`requestAsBase64`,`fingerprint`,`priority`,`functionName`,`driverId`,`wasDispatchedOffline`,`deferCounter`,`afterLogout`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, QueuedRequest value) {
                stmt.bindLong(1, value.getCreateTimestamp());
                // Nullable fields are bound as SQL NULL instead of throwing, so
                // dischargeAfterTimestamp, requestAsBase64, fingerprint, priority and functionName
                // may be absent in stored rows.
                if (value.getDischargeAfterTimestamp() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getDischargeAfterTimestamp());
                }
                if (value.getRequest() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getRequest());
                }
                if (value.getFingerprint() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getFingerprint());
                }
                if (value.getPriority() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.getPriority());
                }
                if (value.getFunctionName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getFunctionName());
                }
                stmt.bindLong(7, value.getDriverId());
                // Booleans are stored as 1 or 0; the read methods turn any nonzero value back into
                // true.
                final int _tmp;
                _tmp = value.isDispatchedOffline() ? 1 : 0;
                stmt.bindLong(8, _tmp);
                stmt.bindLong(9, value.getDeferCounter());
                final int _tmp_1;
                _tmp_1 = value.isAfterLogout() ? 1 : 0;
                stmt.bindLong(10, _tmp_1);
                // Bound last to match nullif(?, 0) in the query: an id of 7 replaces row 7, while
                // an id of 0 inserts a new row.
                stmt.bindLong(11, value.getId());
            }
        };
        // Used by update and updateAll, which therefore delete rows by id instead of changing
        // them.
        this.__deletionAdapterOfQueuedRequest = new EntityDeletionOrUpdateAdapter<QueuedRequest>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `store_forward_record` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, QueuedRequest value) {
                stmt.bindLong(1, value.getId());
            }
        };
        // Matches on fingerprint rather than id, so every row sharing the fingerprint gets the
        // same discharge time and defer count.
        this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final StringBuilder _stringBuilder = new StringBuilder();
                _stringBuilder.append("UPDATE store_forward_record ");
                _stringBuilder.append("\n");
                _stringBuilder.append("        SET dischargeAfterTimestamp = ?, deferCounter = ?");
                _stringBuilder.append("\n");
                _stringBuilder.append("        WHERE fingerprint = ?");
                return _stringBuilder.toString();
            }
        };
        // Backs countById; a NULL name makes the comparison unknown in SQL, so no row is removed.
        this.__preparedStmtOfDeleteByName = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM store_forward_record WHERE functionName = ?";
                return _query;
            }
        };
        // Backs deleteById with a single long argument.
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM store_forward_record WHERE id = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(QueuedRequest record) {
        // Room check that the call is not being made from inside a suspending transaction, which
        // this blocking code cannot join.
        __db.assertNotSuspendingTransaction();
        // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls the insert back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfQueuedRequest.insert(record);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Deletes the row whose id equals record.getId(); a record with no matching id changes
     * nothing.
     */
    @Override
    public void update(QueuedRequest record) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfQueuedRequest.handle(record);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateAll(List<QueuedRequest> record) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfQueuedRequest.handleMultiple(record);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateStatus(long dischargeTime, int defersCount, String fingerprint) {
        __db.assertNotSuspendingTransaction();
        // Arguments are bound before the transaction starts, and the statement goes back to the
        // shared pool in finally even when execution throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
        _stmt.bindLong(1, dischargeTime);
        _stmt.bindLong(2, defersCount);
        if (fingerprint == null) {
            _stmt.bindNull(3);
        } else {
            _stmt.bindString(3, fingerprint);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateStatus.release(_stmt);
        }
    }

    // Deletes all records of the given function and returns how many rows were removed.
    @Override
    public int countById(String functionName) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByName.acquire();
        if (functionName == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, functionName);
        }
        __db.beginTransaction();
        try {
            // executeUpdateDelete returns the number of rows removed, which is what the caller
            // receives; the value is read before the transaction ends.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByName.release(_stmt);
        }
    }

    @Override
    public void deleteById(long notificationId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        _stmt.bindLong(1, notificationId);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    @Override
    public List<QueuedRequest> getAll() {
        final String _sql = "SELECT * FROM store_forward_record";
        // Borrowed query object with zero bind arguments; it must be released, which the finally
        // block does after the cursor closes.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // The false argument means no transaction wraps the read, and the null means the query
        // cannot be cancelled.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Indexes are looked up by column name once before the loop, so the table's column
            // order does not matter, but a missing column throws at once.
            final int _cursorIndexOfCreateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "createTimestamp");
            final int _cursorIndexOfDischargeAfterTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "dischargeAfterTimestamp");
            final int _cursorIndexOfRequest = CursorUtil.getColumnIndexOrThrow(_cursor, "requestAsBase64");
            final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfFunctionName = CursorUtil.getColumnIndexOrThrow(_cursor, "functionName");
            final int _cursorIndexOfDriverId = CursorUtil.getColumnIndexOrThrow(_cursor, "driverId");
            final int _cursorIndexOfDispatchedOffline = CursorUtil.getColumnIndexOrThrow(_cursor, "wasDispatchedOffline");
            final int _cursorIndexOfDeferCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "deferCounter");
            final int _cursorIndexOfAfterLogout = CursorUtil.getColumnIndexOrThrow(_cursor, "afterLogout");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            // Pre-sizes the list to the row count; an empty table yields an empty list, never
            // null.
            final List<QueuedRequest> _result = new ArrayList<QueuedRequest>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final QueuedRequest _item;
                final long _tmpCreateTimestamp;
                _tmpCreateTimestamp = _cursor.getLong(_cursorIndexOfCreateTimestamp);
                final Long _tmpDischargeAfterTimestamp;
                // Only dischargeAfterTimestamp and priority are checked for NULL, because the
                // entity holds them as Long and Integer; the other columns are read straight into
                // primitives or strings.
                if (_cursor.isNull(_cursorIndexOfDischargeAfterTimestamp)) {
                    _tmpDischargeAfterTimestamp = null;
                } else {
                    _tmpDischargeAfterTimestamp = _cursor.getLong(_cursorIndexOfDischargeAfterTimestamp);
                }
                final String _tmpRequest;
                _tmpRequest = _cursor.getString(_cursorIndexOfRequest);
                final String _tmpFingerprint;
                _tmpFingerprint = _cursor.getString(_cursorIndexOfFingerprint);
                final Integer _tmpPriority;
                if (_cursor.isNull(_cursorIndexOfPriority)) {
                    _tmpPriority = null;
                } else {
                    _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
                }
                final String _tmpFunctionName;
                _tmpFunctionName = _cursor.getString(_cursorIndexOfFunctionName);
                final long _tmpDriverId;
                _tmpDriverId = _cursor.getLong(_cursorIndexOfDriverId);
                final boolean _tmpWasDispatchedOffline;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDispatchedOffline);
                _tmpWasDispatchedOffline = _tmp != 0;
                final int _tmpDeferCounter;
                _tmpDeferCounter = _cursor.getInt(_cursorIndexOfDeferCounter);
                final boolean _tmpAfterLogout;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfAfterLogout);
                _tmpAfterLogout = _tmp_1 != 0;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                // Constructor arguments follow the same order as the insert's column list, with id
                // last.
                _item = new QueuedRequest(_tmpCreateTimestamp,_tmpDischargeAfterTimestamp,_tmpRequest,_tmpFingerprint,_tmpPriority,_tmpFunctionName,_tmpDriverId,_tmpWasDispatchedOffline,_tmpDeferCounter,_tmpAfterLogout,_tmpId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public QueuedRequest getByKey(long userId, long user0, long timestamp) {
        final String _sql = "SELECT * \n        FROM store_forward_record \n        WHERE (driverId = 0 OR driverId = ? OR driverId = ? OR afterLogout = 1) \n            AND dischargeAfterTimestamp < ?\n        ORDER BY wasDispatchedOffline, priority, dischargeAfterTimestamp ASC\n        LIMIT 1";
        // Three placeholders, bound in query order: the two driver ids, then the cutoff timestamp.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, userId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, user0);
        _argIndex = 3;
        _statement.bindLong(_argIndex, timestamp);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfCreateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "createTimestamp");
            final int _cursorIndexOfDischargeAfterTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "dischargeAfterTimestamp");
            final int _cursorIndexOfRequest = CursorUtil.getColumnIndexOrThrow(_cursor, "requestAsBase64");
            final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfFunctionName = CursorUtil.getColumnIndexOrThrow(_cursor, "functionName");
            final int _cursorIndexOfDriverId = CursorUtil.getColumnIndexOrThrow(_cursor, "driverId");
            final int _cursorIndexOfDispatchedOffline = CursorUtil.getColumnIndexOrThrow(_cursor, "wasDispatchedOffline");
            final int _cursorIndexOfDeferCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "deferCounter");
            final int _cursorIndexOfAfterLogout = CursorUtil.getColumnIndexOrThrow(_cursor, "afterLogout");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final QueuedRequest _result;
            // LIMIT 1 gives at most one row, and an empty cursor makes the method return null, so
            // callers must handle that.
            if(_cursor.moveToFirst()) {
                final long _tmpCreateTimestamp;
                _tmpCreateTimestamp = _cursor.getLong(_cursorIndexOfCreateTimestamp);
                final Long _tmpDischargeAfterTimestamp;
                if (_cursor.isNull(_cursorIndexOfDischargeAfterTimestamp)) {
                    _tmpDischargeAfterTimestamp = null;
                } else {
                    _tmpDischargeAfterTimestamp = _cursor.getLong(_cursorIndexOfDischargeAfterTimestamp);
                }
                final String _tmpRequest;
                _tmpRequest = _cursor.getString(_cursorIndexOfRequest);
                final String _tmpFingerprint;
                _tmpFingerprint = _cursor.getString(_cursorIndexOfFingerprint);
                final Integer _tmpPriority;
                if (_cursor.isNull(_cursorIndexOfPriority)) {
                    _tmpPriority = null;
                } else {
                    _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
                }
                final String _tmpFunctionName;
                _tmpFunctionName = _cursor.getString(_cursorIndexOfFunctionName);
                final long _tmpDriverId;
                _tmpDriverId = _cursor.getLong(_cursorIndexOfDriverId);
                final boolean _tmpWasDispatchedOffline;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDispatchedOffline);
                _tmpWasDispatchedOffline = _tmp != 0;
                final int _tmpDeferCounter;
                _tmpDeferCounter = _cursor.getInt(_cursorIndexOfDeferCounter);
                final boolean _tmpAfterLogout;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfAfterLogout);
                _tmpAfterLogout = _tmp_1 != 0;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result = new QueuedRequest(_tmpCreateTimestamp,_tmpDischargeAfterTimestamp,_tmpRequest,_tmpFingerprint,_tmpPriority,_tmpFunctionName,_tmpDriverId,_tmpWasDispatchedOffline,_tmpDeferCounter,_tmpAfterLogout,_tmpId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<QueuedRequest> getByTypeSince(String function, long userId) {
        // Argument 1 is the function name and argument 2 the user id, matching the binds below.
        final String _sql = "SELECT * \n        FROM store_forward_record \n        WHERE functionName=? AND (driverId = 0 OR driverId = ?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (function == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, function);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, userId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfCreateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "createTimestamp");
            final int _cursorIndexOfDischargeAfterTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "dischargeAfterTimestamp");
            final int _cursorIndexOfRequest = CursorUtil.getColumnIndexOrThrow(_cursor, "requestAsBase64");
            final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfFunctionName = CursorUtil.getColumnIndexOrThrow(_cursor, "functionName");
            final int _cursorIndexOfDriverId = CursorUtil.getColumnIndexOrThrow(_cursor, "driverId");
            final int _cursorIndexOfDispatchedOffline = CursorUtil.getColumnIndexOrThrow(_cursor, "wasDispatchedOffline");
            final int _cursorIndexOfDeferCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "deferCounter");
            final int _cursorIndexOfAfterLogout = CursorUtil.getColumnIndexOrThrow(_cursor, "afterLogout");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final List<QueuedRequest> _result = new ArrayList<QueuedRequest>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final QueuedRequest _item;
                final long _tmpCreateTimestamp;
                _tmpCreateTimestamp = _cursor.getLong(_cursorIndexOfCreateTimestamp);
                final Long _tmpDischargeAfterTimestamp;
                if (_cursor.isNull(_cursorIndexOfDischargeAfterTimestamp)) {
                    _tmpDischargeAfterTimestamp = null;
                } else {
                    _tmpDischargeAfterTimestamp = _cursor.getLong(_cursorIndexOfDischargeAfterTimestamp);
                }
                final String _tmpRequest;
                _tmpRequest = _cursor.getString(_cursorIndexOfRequest);
                final String _tmpFingerprint;
                _tmpFingerprint = _cursor.getString(_cursorIndexOfFingerprint);
                final Integer _tmpPriority;
                if (_cursor.isNull(_cursorIndexOfPriority)) {
                    _tmpPriority = null;
                } else {
                    _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
                }
                final String _tmpFunctionName;
                _tmpFunctionName = _cursor.getString(_cursorIndexOfFunctionName);
                final long _tmpDriverId;
                _tmpDriverId = _cursor.getLong(_cursorIndexOfDriverId);
                final boolean _tmpWasDispatchedOffline;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDispatchedOffline);
                _tmpWasDispatchedOffline = _tmp != 0;
                final int _tmpDeferCounter;
                _tmpDeferCounter = _cursor.getInt(_cursorIndexOfDeferCounter);
                final boolean _tmpAfterLogout;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfAfterLogout);
                _tmpAfterLogout = _tmp_1 != 0;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item = new QueuedRequest(_tmpCreateTimestamp,_tmpDischargeAfterTimestamp,_tmpRequest,_tmpFingerprint,_tmpPriority,_tmpFunctionName,_tmpDriverId,_tmpWasDispatchedOffline,_tmpDeferCounter,_tmpAfterLogout,_tmpId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<QueuedRequest> getByType(String fp) {
        final String _sql = "SELECT * FROM store_forward_record WHERE fingerprint = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (fp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, fp);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfCreateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "createTimestamp");
            final int _cursorIndexOfDischargeAfterTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "dischargeAfterTimestamp");
            final int _cursorIndexOfRequest = CursorUtil.getColumnIndexOrThrow(_cursor, "requestAsBase64");
            final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
            final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final int _cursorIndexOfFunctionName = CursorUtil.getColumnIndexOrThrow(_cursor, "functionName");
            final int _cursorIndexOfDriverId = CursorUtil.getColumnIndexOrThrow(_cursor, "driverId");
            final int _cursorIndexOfDispatchedOffline = CursorUtil.getColumnIndexOrThrow(_cursor, "wasDispatchedOffline");
            final int _cursorIndexOfDeferCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "deferCounter");
            final int _cursorIndexOfAfterLogout = CursorUtil.getColumnIndexOrThrow(_cursor, "afterLogout");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final List<QueuedRequest> _result = new ArrayList<QueuedRequest>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final QueuedRequest _item;
                final long _tmpCreateTimestamp;
                _tmpCreateTimestamp = _cursor.getLong(_cursorIndexOfCreateTimestamp);
                final Long _tmpDischargeAfterTimestamp;
                if (_cursor.isNull(_cursorIndexOfDischargeAfterTimestamp)) {
                    _tmpDischargeAfterTimestamp = null;
                } else {
                    _tmpDischargeAfterTimestamp = _cursor.getLong(_cursorIndexOfDischargeAfterTimestamp);
                }
                final String _tmpRequest;
                _tmpRequest = _cursor.getString(_cursorIndexOfRequest);
                final String _tmpFingerprint;
                _tmpFingerprint = _cursor.getString(_cursorIndexOfFingerprint);
                final Integer _tmpPriority;
                if (_cursor.isNull(_cursorIndexOfPriority)) {
                    _tmpPriority = null;
                } else {
                    _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
                }
                final String _tmpFunctionName;
                _tmpFunctionName = _cursor.getString(_cursorIndexOfFunctionName);
                final long _tmpDriverId;
                _tmpDriverId = _cursor.getLong(_cursorIndexOfDriverId);
                final boolean _tmpWasDispatchedOffline;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDispatchedOffline);
                _tmpWasDispatchedOffline = _tmp != 0;
                final int _tmpDeferCounter;
                _tmpDeferCounter = _cursor.getInt(_cursorIndexOfDeferCounter);
                final boolean _tmpAfterLogout;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfAfterLogout);
                _tmpAfterLogout = _tmp_1 != 0;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item = new QueuedRequest(_tmpCreateTimestamp,_tmpDischargeAfterTimestamp,_tmpRequest,_tmpFingerprint,_tmpPriority,_tmpFunctionName,_tmpDriverId,_tmpWasDispatchedOffline,_tmpDeferCounter,_tmpAfterLogout,_tmpId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countByName(String name, Long driverId, long since) {
        final String _sql = "SELECT COUNT(*) \n        FROM store_forward_record \n        WHERE functionName = ? \n            AND (driverId = 0 OR driverId = ?)\n            AND createTimestamp < ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        _argIndex = 2;
        if (driverId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, driverId);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, since);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) always yields one row, so the fallback of 0 only covers an unexpected empty
            // cursor.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countMatching(long userId, String... functions) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT COUNT(*) ");
        _stringBuilder.append("\n");
        _stringBuilder.append("        FROM store_forward_record ");
        _stringBuilder.append("\n");
        _stringBuilder.append("        WHERE functionName IN (");
        final int _inputSize = functions.length;
        // Writes one comma-separated placeholder per name; for functions {"a","b"} the clause
        // becomes IN (?,?), and the driver placeholder is argument 3.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND (driverId = 0 OR driverId = ");
        _stringBuilder.append("?");
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Total binds are the names plus one for userId; this must match the placeholders written
        // above or binding fails.
        final int _argCount =1 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : functions) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        // userId is bound after all names, at index names + 1, because its placeholder comes last
        // in the SQL.
        _argIndex = 1 + _inputSize;
        _statement.bindLong(_argIndex, userId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countByTypes(String... types) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT COUNT(*) ");
        _stringBuilder.append("\n");
        _stringBuilder.append("        FROM store_forward_record ");
        _stringBuilder.append("\n");
        _stringBuilder.append("        WHERE functionName IN (");
        final int _inputSize = types.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : types) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Marks the records with the given fingerprints as dispatched offline.
    @Override
    public void deleteTypes(List<String> types) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE store_forward_record ");
        _stringBuilder.append("\n");
        _stringBuilder.append("        SET wasDispatchedOffline = 1");
        _stringBuilder.append("\n");
        _stringBuilder.append("        WHERE fingerprint in (");
        // The placeholder count follows the list size, so the statement is compiled afresh on each
        // call instead of coming from a shared statement.
        final int _inputSize = types.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Values bind in list order starting at index 1, and a null entry binds NULL, which
        // matches no fingerprint.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : types) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        // Runs the single UPDATE in a transaction so it is committed only when it completes
        // without throwing.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
