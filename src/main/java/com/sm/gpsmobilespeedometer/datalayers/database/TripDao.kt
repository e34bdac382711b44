/*
 * Room implements these synchronous trip_detail_table operations, so each one blocks the calling
 * thread.
 */
package com.sm.gpsmobilespeedometer.datalayers.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface TripDao {
    @Insert
    fun insert(tblTrip: TblTrip)

    @get:Query("SELECT * FROM trip_detail_table")
    val allTrip: List<TblTrip>

    @Delete
    fun deleteTrip(tblTrip: TblTrip)

    @Update
    fun updateTripName(tblTrip: TblTrip)
}
