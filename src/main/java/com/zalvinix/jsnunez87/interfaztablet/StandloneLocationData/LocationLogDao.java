/*
 * Declares the Room queries on `locations` used by the initializer: full reads, LIMIT/OFFSET
 * pages, a row count, inserts, and deletes by entity, by timestamp or by uid ceiling.
 */
package com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

//Function that perform database actions

@Dao
public interface LocationLogDao {
    @Query("SELECT * FROM locations")
    List<LocationLog> getAll();

    /**
     * With no ORDER BY, a page follows SQLite's scan order.
     */
    @Query("SELECT * FROM locations LIMIT :limit  OFFSET :from")
    List<LocationLog> getPartialRegisters(int from, int limit);

    @Query("SELECT COUNT(uid) FROM locations")
    int countRegisters();

    @Insert
    void insertAll(LocationLog... locationLog);

    @Delete
    void delete(LocationLog user);

    @Query("DELETE FROM locations WHERE time = :time")
    void deleteSavedRegister(Long time);

    /**
     * Removes every row whose uid is at most the argument, not only the rows of one page.
     */
    @Query("DELETE FROM locations WHERE uid <= :uidToDelete")
    void deleteLoggedRows(int uidToDelete);

}
