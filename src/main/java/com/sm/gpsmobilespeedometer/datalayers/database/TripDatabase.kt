/*
 * Room database at schema version 1 that holds the TblTrip table and is reached through tripDao.
 */
package com.sm.gpsmobilespeedometer.datalayers.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [TblTrip::class], version = 1, exportSchema = false)
abstract class TripDatabase : RoomDatabase() {
    abstract fun tripDao(): TripDao
}
