/*
 * Keeps a single Room trip database and passes inserts, reads, deletes and renames straight to its
 * DAO. initialize must run first, since each call dereferences the field with !! and throws
 * NullPointerException while it is still null.
 */
package com.sm.gpsmobilespeedometer.datalayers.database

import android.content.Context

import androidx.room.Room

import com.sm.gpsmobilespeedometer.R

object DatabaseForTrip {
    private var database: TripDatabase?= null

    fun put(tblTrip: TblTrip){
        database!!.tripDao().insert(tblTrip)
    }

    fun getAllTrip(): List<TblTrip>? {
        return database!!.tripDao().allTrip
    }
    fun deleteTrip(tblTrip: TblTrip){
        database!!.tripDao().deleteTrip(tblTrip)
    }

    fun updateTripName(tblTrip: TblTrip){
        database!!.tripDao().updateTripName(tblTrip)
    }
    fun initialize(context: Context) {
        // Main-thread queries are allowed, so Room does not reject these calls when made from the
        // UI thread.
        database = Room.databaseBuilder(
                context,
                TripDatabase::class.java, context.getString(R.string.trip_database)
        ).allowMainThreadQueries().build()
    }
}
