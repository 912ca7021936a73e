/*
 * Stores and reads LocationLog rows in the SQLite table `locations` through a RoomDatabase. The
 * constructor builds one insertion adapter, one delete-by-uid adapter and two shared DELETE
 * statements, all tied to the same database. Each write method runs its statement inside a
 * transaction and commits only if no exception escapes. The read methods run a query, find each
 * column's index by name, copy every cursor row into a new LocationLog, and close the cursor and
 * release the query in a finally block. Shared statements must be acquired before binding and
 * released afterwards so they can be reused.
 */
package com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class LocationLogDao_Impl implements LocationLogDao {
    // Every adapter, statement, transaction and query in this class goes through this one
    // database.
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfLocationLog;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfLocationLog;
    private final SharedSQLiteStatement __preparedStmtOfDeleteSavedRegister;
    private final SharedSQLiteStatement __preparedStmtOfDeleteLoggedRows;

    public LocationLogDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLocationLog = new EntityInsertionAdapter<LocationLog>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a uid of 0 into NULL, so an unset uid leaves the key for the
                // table to fill in, while a nonzero uid such as 42 is stored as given. OR ABORT
                // makes a constraint conflict, such as a duplicate uid, throw from the insert.
                return "INSERT OR ABORT INTO `locations`(`uid`,`key`,`lat`,`lon`,`time`,`vel`,`status`,`distance`,`progress`,`aar`,`driver`,`vehicle`,`travelType`,`busId`,`schoolId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocationLog value) {
                // Bind indices are 1-based and must follow the column order written in createQuery
                // above; adding a column means updating both the list and these indices.
                stmt.bindLong(1, value.getUid());
                // Reference-typed fields (key, time, status, vehicle, busId, schoolId) are bound
                // as SQL NULL when null, because bindString and bindLong cannot take null;
                // primitive fields are bound directly.
                if (value.getKey() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getKey());
                }
                stmt.bindDouble(3, value.getLat());
                stmt.bindDouble(4, value.getLon());
                if (value.getTime() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.getTime());
                }
                stmt.bindDouble(6, value.getVel());
                if (value.getStatus() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getStatus());
                }
                stmt.bindDouble(8, value.getDistance());
                // progress, aar, driver and travelType are bound with bindLong, so they are stored
                // as SQLite integers.
                stmt.bindLong(9, value.getProgress());
                stmt.bindLong(10, value.getAar());
                stmt.bindLong(11, value.getDriver());
                if (value.getVehicle() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getVehicle());
                }
                stmt.bindLong(13, value.getTravelType());
                 if (value.getBusId() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getBusId());
                }
                if (value.getSchoolId() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getSchoolId());
                }

            }
        };
        this.__deletionAdapterOfLocationLog = new EntityDeletionOrUpdateAdapter<LocationLog>(__db) {
            @Override
            public String createQuery() {
                // Only the uid identifies the row, so the other fields of the passed object play
                // no part in the delete.
                return "DELETE FROM `locations` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocationLog value) {
                stmt.bindLong(1, value.getUid());
            }
        };
        this.__preparedStmtOfDeleteSavedRegister = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every row whose time equals the bound value, so several rows can go at
                // once; a NULL value matches nothing, because `time = NULL` is never true in SQL.
                return "DELETE FROM locations where time = ?";
            }
        };
        this.__preparedStmtOfDeleteLoggedRows = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every row at or below the bound uid; for example, 100 deletes uids 1
                // through 100 and any lower ones.
                return "DELETE FROM locations WHERE uid <= ?";
            }
        };
    }

    @Override
    public void insertAll(LocationLog... locationLogs) {
        // A single transaction makes the whole batch all-or-nothing: if any row aborts,
        // setTransactionSuccessful is skipped and endTransaction rolls back the rows already
        // inserted.
        __db.beginTransaction();
        try {
            __insertionAdapterOfLocationLog.insert(locationLogs);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(LocationLog locationLog) {
        __db.beginTransaction();
        try {
            // Deletes the row with this object's uid; if no row matches, nothing changes and
            // nothing is thrown.
            __deletionAdapterOfLocationLog.handle(locationLog);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteSavedRegister(Long time) {
        // acquire hands out the compiled statement for reuse; the finally block returns it through
        // release even when execution fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSavedRegister.acquire();
        __db.beginTransaction();
        try {

            // A null time is bound as NULL, which deletes nothing, as noted on the query.
            if (time == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindLong(1, time);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteSavedRegister.release(_stmt);
        }

    }

    @Override
    public void deleteLoggedRows(int uid) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLoggedRows.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // Binds the threshold used by `uid <= ?`.
            _stmt.bindLong(_argIndex, uid);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteLoggedRows.release(_stmt);
        }

    }

    @Override
    public List<LocationLog> getAll() {
        final String _sql = "SELECT * FROM locations";
        // The query takes no arguments, so it is acquired with an argument count of 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Each column index is looked up once by name, before the loop; getColumnIndexOrThrow
            // throws IllegalArgumentException if the table lacks that column.
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
            final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
            final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("lon");
            final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
            final int _cursorIndexOfVel = _cursor.getColumnIndexOrThrow("vel");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
            final int _cursorIndexOfProgress = _cursor.getColumnIndexOrThrow("progress");
            final int _cursorIndexOfAAR = _cursor.getColumnIndexOrThrow("aar");
            final int _cursorIndexOfDriverId = _cursor.getColumnIndexOrThrow("driver");
            final int _cursorIndexOfVehicleId = _cursor.getColumnIndexOrThrow("vehicle");
            final int _cursorIndexOfTravelType = _cursor.getColumnIndexOrThrow("travelType");
            final int _cursorIndexOfBusId = _cursor.getColumnIndexOrThrow("busId");
            final int _cursorIndexOfSchoolId = _cursor.getColumnIndexOrThrow("schoolId");
            // The initial capacity is the cursor's row count, so the list does not grow while rows
            // are added.
            final List<LocationLog> _result = new ArrayList<LocationLog>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final LocationLog _item;
                _item = new LocationLog();
                _item.setUid(_cursor.getInt(_cursorIndexOfUid));
                _item.setKey(_cursor.getString(_cursorIndexOfKey));
                _item.setLat(_cursor.getDouble(_cursorIndexOfLat));
                _item.setLon(_cursor.getDouble(_cursorIndexOfLon));
                final Long _tmpTime;
                // time is a nullable Long, so NULL is checked explicitly and kept as null instead
                // of being read as a number.
                if (_cursor.isNull(_cursorIndexOfTime)) {
                    _tmpTime = null;
                } else {
                    _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                }
                _item.setTime(_tmpTime);
                _item.setVel(_cursor.getDouble(_cursorIndexOfVel));
                _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
                _item.setDistance(_cursor.getDouble(_cursorIndexOfDistance));
                _item.setProgress(_cursor.getInt(_cursorIndexOfProgress));
                _item.setAar(_cursor.getInt(_cursorIndexOfAAR));
                _item.setDriver(_cursor.getInt(_cursorIndexOfDriverId));
                _item.setVehicle(_cursor.getString(_cursorIndexOfVehicleId));
                _item.setTravelType(_cursor.getInt(_cursorIndexOfTravelType));
                _item.setBusId(_cursor.getString(_cursorIndexOfBusId));
                _item.setSchoolId(_cursor.getString(_cursorIndexOfSchoolId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<LocationLog> getPartialRegisters(int start, int numRegisters) {
        // LIMIT ?,? means offset then count, applied after sorting by uid from highest to lowest;
        // start 10 with numRegisters 5 returns the rows with the 11th to 15th highest uids.
        final String _sql = "SELECT * FROM locations ORDER BY uid DESC LIMIT ?,?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // The offset must be bound at index 1 and the count at index 2 to match the LIMIT order.
        _statement.bindLong(_argIndex, start);
        _argIndex = 2;
        _statement.bindLong(_argIndex, numRegisters);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
            final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
            final int _cursorIndexOfLon = _cursor.getColumnIndexOrThrow("lon");
            final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
            final int _cursorIndexOfVel = _cursor.getColumnIndexOrThrow("vel");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
            final int _cursorIndexOfProgress = _cursor.getColumnIndexOrThrow("progress");
            final int _cursorIndexOfAAR = _cursor.getColumnIndexOrThrow("aar");
            final int _cursorIndexOfDriverId = _cursor.getColumnIndexOrThrow("driver");
            final int _cursorIndexOfVehicleId = _cursor.getColumnIndexOrThrow("vehicle");
            final int _cursorIndexOfTravelType = _cursor.getColumnIndexOrThrow("travelType");
            final int _cursorIndexOfBusId = _cursor.getColumnIndexOrThrow("busId");
            final int _cursorIndexOfSchoolId = _cursor.getColumnIndexOrThrow("schoolId");
            // The mapping loop below is the same as in getAll, so a column change must be made in
            // both methods.
            final List<LocationLog> _result = new ArrayList<LocationLog>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final LocationLog _item;
                _item = new LocationLog();
                _item.setUid(_cursor.getInt(_cursorIndexOfUid));
                _item.setKey(_cursor.getString(_cursorIndexOfKey));
                _item.setLat(_cursor.getDouble(_cursorIndexOfLat));
                _item.setLon(_cursor.getDouble(_cursorIndexOfLon));
                final Long _tmpTime;
                if (_cursor.isNull(_cursorIndexOfTime)) {
                    _tmpTime = null;
                } else {
                    _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                }
                _item.setTime(_tmpTime);
                _item.setVel(_cursor.getDouble(_cursorIndexOfVel));
                _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
                _item.setDistance(_cursor.getDouble(_cursorIndexOfDistance));
                _item.setProgress(_cursor.getInt(_cursorIndexOfProgress));
                _item.setAar(_cursor.getInt(_cursorIndexOfAAR));
                _item.setDriver(_cursor.getInt(_cursorIndexOfDriverId));
                _item.setVehicle(_cursor.getString(_cursorIndexOfVehicleId));
                _item.setTravelType(_cursor.getInt(_cursorIndexOfTravelType));
                _item.setBusId(_cursor.getString(_cursorIndexOfBusId));
                _item.setSchoolId(_cursor.getString(_cursorIndexOfSchoolId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countRegisters() {
        // COUNT(*) yields a single row holding the number of rows, which is 0 for an empty table.
        final String _sql = "SELECT COUNT(*) from locations";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            // The value is read from column 0 of the first row; a cursor with no rows falls back
            // to 0.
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
}
