package com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/**
 * The Room database of location logs waiting for backup. Room finds LocationAppDatabase_Impl by
 * name. Its callers query on the main thread.
 */
@Database(entities = {LocationLog.class}, version = 1)
public abstract class LocationAppDatabase extends RoomDatabase {

    private static LocationAppDatabase INSTANCE;

    public abstract LocationLogDao locationLogDao();

    public static synchronized LocationAppDatabase getAppDatabase(Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), LocationAppDatabase.class, "location-database")
                    .allowMainThreadQueries()
                    .build();
        }
        return INSTANCE;
    }
}
