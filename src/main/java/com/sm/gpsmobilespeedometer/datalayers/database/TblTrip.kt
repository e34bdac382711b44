/*
 * Defines the Room row for one recorded trip in trip_detail_table, with speeds, limit and distance
 * stored as strings and start and end times as Long values; Serializable lets a row be written
 * whole.
 */
package com.sm.gpsmobilespeedometer.datalayers.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import java.io.Serializable

/**
 * Because tripId is autoGenerate, inserting a row with tripId 0 makes SQLite assign the next id,
 * while a nonzero tripId is stored as given.
 */
@Entity(tableName = "trip_detail_table")
data class TblTrip(
        @PrimaryKey(autoGenerate = true)
        var tripId: Int,
        @ColumnInfo(name = "tripName")
        var tripName: String,
        @ColumnInfo(name = "speedUnits")
        var speedUnits: String,
        @ColumnInfo(name = "speedLimit")
        var speedLimit: String,
        @ColumnInfo(name = "averageSpeed")
        var averageSpeed: String,
        @ColumnInfo(name = "maxSpeed")
        var maxSpeed: String,
        @ColumnInfo(name = "distance")
        var distance: String,
        @ColumnInfo(name = "vehicleType")
        var vehicleType: String,
        @ColumnInfo(name = "statTimeDate")
        var statTimeDate: Long,
        @ColumnInfo(name = "endTime")
        var endTime: Long,
        @ColumnInfo(name = "isSelected")
        var isSelected: Boolean

) : Serializable
