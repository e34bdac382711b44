/*
 * Requests GPS fixes every 500 ms once fine location is granted and writes each fix into the Data
 * held by AnalogMeterActivity, skipping fixes while no trip runs. lastLocation lives in the
 * service across trips, so firstTime has to be set at each start to keep the previous trip's last
 * point out of the distance.
 */
package com.sm.gpsmobilespeedometer.service

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.sm.gpsmobilespeedometer.activities.AnalogMeterActivity

/**
 * Fills the meter screen's shared Data from GPS fixes while a trip runs: the current speed from
 * each fix, the distance between successive fixes, and through Data the maximum speed.
 */
class GpsServices : Service(), LocationListener {

    private var locationManager: LocationManager? = null
    private var lastLocation: Location? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0f, this)
        }
    }

    override fun onLocationChanged(location: Location) {
        // When there is no screen data yet, the fix is dropped and lastLocation stays as it was.
        val data = AnalogMeterActivity.getData() ?: return
        if (!data.isRunning) return
        if (data.firstTime || lastLocation == null) {
            // The first fix of a trip only marks where it starts.
            data.firstTime = false
        } else {
            // Adds the metres between this fix and the last one; fixes 8 m apart every 500 ms add
            // 16 m a second.
            data.distance += lastLocation!!.distanceTo(location)
        }
        lastLocation = location
        // m/s to km/h
        data.curSpeed = location.speed * 3.6
        // Called last, so the listener sees speed, maximum and distance from the same fix, for
        // example 5 m/s already stored as 18 km/h.
        data.update()
    }

    override fun onDestroy() {
        locationManager?.removeUpdates(this)
        super.onDestroy()
    }
}
