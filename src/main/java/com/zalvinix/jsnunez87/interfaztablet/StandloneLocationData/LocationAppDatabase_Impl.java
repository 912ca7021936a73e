/*
 * Builds and opens the SQLite store for a single `locations` table on top of Room's base database
 * class. createOpenHelper wraps a delegate in a RoomOpenHelper. The delegate creates or drops the
 * table, runs any registered callbacks on create and open, and records the database and starts
 * invalidation tracking on open. Its validateMigration check fails the open when the live table
 * shape differs from the expected column list. clearAllTables empties the table and then compacts
 * the file, and locationLogDao hands out one lazily built DAO per database instance.
 */
package com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class LocationAppDatabase_Impl extends LocationAppDatabase {
    /**
     * Volatile so the unlocked read in locationLogDao sees a DAO fully published by another
     * thread.
     */
    private volatile LocationLogDao _locationLogDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 is the schema version. The first hash string is the same one createAllTables
        // writes into room_master_table.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column names, types and NOT NULL flags here must stay in step with the TableInfo
                // built in validateMigration, or the check there throws.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `locations` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `time` INTEGER, `vel` REAL NOT NULL, `status` TEXT, `distance` REAL NOT NULL, `progress` INTEGER NOT NULL, `aar` INTEGER NOT NULL, `driver` INTEGER NOT NULL, `vehicle` TEXT, `travelType` INTEGER NOT NULL, `busId` TEXT, `schoolId` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id 42 keeps exactly one identity row however
                // often this runs.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"383f49882388abcc8d94e0140795c85e\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `locations`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks is null when no callbacks were registered, so it is checked before
                // looping.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored and invalidation tracking is set up before user callbacks
                // run, so callbacks already see a working database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Capacity 15 matches the fifteen columns put below.
                final HashMap<String, TableInfo.Column> _columnsLocationLogs = new HashMap<String, TableInfo.Column>(15);
                // The third argument is the not-null flag and the last is the position in the
                // primary key: 1 for uid, 0 for every other column.
                _columnsLocationLogs.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
                _columnsLocationLogs.put("key", new TableInfo.Column("key", "TEXT", false, 0));
                _columnsLocationLogs.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
                _columnsLocationLogs.put("lon", new TableInfo.Column("lon", "REAL", true, 0));
                _columnsLocationLogs.put("time", new TableInfo.Column("time", "INTEGER", false, 0));
                _columnsLocationLogs.put("vel", new TableInfo.Column("vel", "REAL", true, 0));
                _columnsLocationLogs.put("status", new TableInfo.Column("status", "TEXT", false, 0));
                _columnsLocationLogs.put("distance", new TableInfo.Column("distance", "REAL", true, 0));
                _columnsLocationLogs.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0));
                _columnsLocationLogs.put("aar", new TableInfo.Column("aar", "INTEGER", true, 0));
                _columnsLocationLogs.put("driver", new TableInfo.Column("driver", "INTEGER", true, 0));
                _columnsLocationLogs.put("vehicle", new TableInfo.Column("vehicle", "TEXT", false, 0));
                _columnsLocationLogs.put("travelType", new TableInfo.Column("travelType", "INTEGER", true, 0));
                _columnsLocationLogs.put("busId", new TableInfo.Column("busId", "TEXT", false, 0));
                _columnsLocationLogs.put("schoolId", new TableInfo.Column("schoolId", "TEXT", false, 0));
                // The empty sets declare no foreign keys and no indices; TableInfo.equals compares
                // these too, so adding either to the table breaks this check.
                final HashSet<TableInfo.ForeignKey> _foreignKeysLocationLogs = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesLocationLogs = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLocationLogs = new TableInfo("locations", _columnsLocationLogs, _foreignKeysLocationLogs, _indicesLocationLogs);
                final TableInfo _existingLocationLogs = TableInfo.read(_db, "locations");
                // Any difference in a column's name, type, nullability or key position fails the
                // open, and both table descriptions go into the message.
                if (! _infoLocationLogs.equals(_existingLocationLogs)) {
                    throw new IllegalStateException("Migration didn't properly handle locations(com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationLog).\n"
                            + " Expected:\n" + _infoLocationLogs + "\n"
                            + " Found:\n" + _existingLocationLogs);
                }
            }
        }, "383f49882388abcc8d94e0140795c85e", "8619df9157a358087a188857c4bfa290");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory from the configuration decides which concrete helper is built; this class
        // only supplies the name and callback.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Observers registered through this tracker are notified for changes to `locations` only.
        return new InvalidationTracker(this, "locations");
    }

    @Override
    public void clearAllTables() {
        // Room refuses this call on the main thread because the delete and VACUUM below block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The DELETE runs inside a transaction so it either removes every row or none.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `locations`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally, so it happens even when the delete throws. The FULL checkpoint
            // moves write-ahead log content into the main file before VACUUM rebuilds it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so this step is skipped while an outer
            // transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public LocationLogDao locationLogDao() {
        // Double-checked locking: only the first call, or calls racing with it, take the lock.
        if (_locationLogDao != null) {
            return _locationLogDao;
        } else {
            synchronized(this) {
                if(_locationLogDao == null) {
                    _locationLogDao = new LocationLogDao_Impl(this);
                }
                return _locationLogDao;
            }
        }
    }
}
