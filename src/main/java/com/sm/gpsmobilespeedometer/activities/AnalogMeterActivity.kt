/*
 * Runs the speedometer screen in one of three layouts (analog, digital or map), picked by an
 * intent extra, and records trips. toggleTracking starts a trip after network, permission and GPS
 * checks, marking the static shared Data as running, starting GpsServices and a once-a-second
 * timer. A second call stops it, shows a save dialog, writes a TblTrip and stops the service.
 * While a trip runs, the Data update callback feeds the speed figures in the chosen unit.
 * LocationManager GPS fixes drive the speed-limit alarm, fused-provider fixes move the map marker,
 * and accelerometer plus magnetometer events turn the compass images. isTracking, tripStartTime
 * and the static sharedData tie these paths together; sharedData outlives any one instance of the
 * screen.
 */
package com.sm.gpsmobilespeedometer.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.common.module.storage.AppPref
import com.github.capur16.digitspeedviewlib.DigitSpeedView
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.SphericalUtil
import com.sm.gpsmobilespeedometer.R
import com.sm.gpsmobilespeedometer.datalayers.database.DatabaseForTrip
import com.sm.gpsmobilespeedometer.datalayers.database.TblTrip
import com.sm.gpsmobilespeedometer.datalayers.model.Data
import com.sm.gpsmobilespeedometer.service.GpsServices
import com.sm.gpsmobilespeedometer.speedometer.GpsSpeedometerView

import app.attrs.ViewIds
import app.listeners.CompletionListener
import app.helpers.AdBannerHelper
import app.helpers.PermissionHelper
import app.helpers.cancelNotification
import app.helpers.createSaveTripDialog
import app.helpers.createSplashIntent
import app.helpers.createTextGradient
import app.helpers.formatElapsedTime
import app.helpers.homeScreenKey
import app.helpers.isGpsEnabled
import app.helpers.isNetworkConnected
import app.helpers.openAppSettings
import app.helpers.screenNameKey
import app.helpers.showDiscardTripDialog
import app.helpers.showGpsPermissionDialog
import app.helpers.showNoInternetDialog
import app.helpers.showNotification
import app.logging.Logger
import app.adapters.SpinnerAdapter

import java.io.IOException

/**
 * The activity is its own listener for clicks, sensor events, GPS-provider fixes and map events,
 * so every one of those callbacks lands in a method of this class; onCreate hands all setup to
 * init.
 */
class AnalogMeterActivity : BaseActivity(), CompletionListener, View.OnClickListener, SensorEventListener,
    LocationListener, OnMapReadyCallback, OnMapLongClickListener, OnMarkerDragListener,
    OnMyLocationButtonClickListener {

    /**
     * Taken from the screen-name extra and compared with the analog, digital and map strings in
     * showSelectedMeter; it is also shown as the toolbar title. A null extra matches none of them,
     * so no meter layout is made visible.
     */
    private var meterType: String? = null

    /**
     * Read from the homeScreenKey extra; leaveScreen uses it to choose between the default back
     * behaviour and starting MainActivity.
     */
    private var returnToCaller: Boolean = false

    /**
     * Set when the device reports no magnetic field sensor; the compass views are then hidden and
     * onSensorChanged skips its animations.
     */
    private var noMagneticSensor: Boolean = false
    /**
     * True only between a start and a stop in toggleTracking (or until leaveScreen). It gates the
     * Data update callback and onLocationChanged, and decides whether back asks about the running
     * trip.
     */
    private var isTracking: Boolean = false
    /**
     * These hold the figures last formatted by the update callback, in the unit chosen at that
     * moment. saveTrip stores them as they are, so a trip with no update keeps "00".
     */
    private var distanceText = "00"
    private var maxSpeedText = "00"
    private var avgSpeedText = "00"
    /**
     * Limits the speed notification to one per stretch above the limit; it is cleared when speed
     * drops below the limit and at every toggleTracking call.
     */
    private var maxSpeedNotified: Boolean = false
    /**
     * Wall-clock milliseconds. The timer and the average speed both measure from the start; the
     * end is set only when a trip is stopped.
     */
    private var tripStartTime: Long = 0
    private var tripEndTime: Long = 0

    companion object {
        /**
         * Static, so it survives this activity instance; setupSpeedometer replaces it on every
         * onCreate with a Data bound to the new instance's callback.
         */
        private var sharedData: Data? = null
        /**
         * Both accessors return the same static object, which is null until a screen of this type
         * has created one.
         */
        fun fetchData(): Data? {
            return sharedData
        }

        /*
         * get shared data object
         */
        fun getData(): Data? {
            return fetchData()
        }
    }

    /*
     * sensor manager for the accelerometer and magnetic field readings of the compass
     */
    private lateinit var sensorManager: SensorManager
    /**
     * End angle in degrees of the last compass animation, used as the start angle of the next one
     * so the needle turns on from where it stopped.
     */
    private var compassRotation = 0f
    /**
     * Created in setupSpeedometer, started on each over-limit fix when the alarm is on, and
     * released in leaveScreen.
     */
    private var beepPlayer: MediaPlayer? = null
    /**
     * Built once on first use and then reused; createMapTypePopup gives it a new list every time
     * it opens.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * to get gps current location
     */
    private var locationManager: LocationManager? = null
    /**
     * Unit label written to the unit views and saved with the trip; it stays null if the stored
     * UNIT_TYPE matches none of the three unit strings.
     */
    private var speedUnit: String? = null

    /*
    * to show progress of loading map
    */
    private var mapProgressBar: ProgressBar? = null

    /**
     * to show toast after trip saved
     */
    private val saveTripRunnable = Runnable {
        toast = Toast.makeText(
            applicationContext,
            getString(R.string.trip_data_saved),
            Toast.LENGTH_SHORT
        )
        // NO_GRAVITY with a y offset of 200 places the toast relative to its default position
        // rather than a screen edge.
        toast!!.setGravity(Gravity.NO_GRAVITY, 0, 200)
        toast!!.show()
        // Dismissing here closes the save dialog that toggleTracking opened, so that dialog shows
        // for about three seconds.
        dialog?.dismiss()
    }
    /**
     * A new Handler is made on every stop; leaveScreen uses it to cancel a save toast still
     * pending.
     */
    private var handler: Handler? = null

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so timer ticks run on the UI thread.
     */
    private val uiHandler = Handler()
    private val timerRunnable = object : Runnable {
        override fun run() {
            // Each tick passes the trip start time, not a tick count, to formatElapsedTime, and
            // the same text goes to all three timer views.
            findViewById<AppCompatTextView>(ViewIds.tvTimer1)?.text =
                formatElapsedTime(tripStartTime)
            findViewById<AppCompatTextView>(ViewIds.tvTimer2)?.text =
                formatElapsedTime(tripStartTime)
            findViewById<AppCompatTextView>(ViewIds.tvTimer3)?.text =
                formatElapsedTime(tripStartTime)

            // Re-posts itself each second. It runs until toggleTracking removes it on stop, or
            // leaveScreen when the trip is discarded.
            uiHandler.postDelayed(this, 1000L)
        }
    }

    private var dialog: Dialog? = null


    /**
     * Stays null until onMapReady keeps the map, which needs both location permissions; every map
     * call here uses a safe call, so until then they do nothing.
     */
    private var googleMap: GoogleMap? = null

    /**
     * Created only for the map meter in setupMap; onMarkerDragEnd dereferences it with !!.
     */
    private var geocoder: Geocoder? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Built in setupMap with a 500 ms interval; startLocationUpdates needs it and
     * fusedLocationClient both non-null.
     */
    private var locationRequest: LocationRequest? = null

    /**
     * Added on the first accepted fix and moved on later ones, so the map holds a single position
     * marker.
     */
    private var currentMarker: Marker? = null
    /**
     * Starts with latitude and longitude 0 and changes only when updateMapLocation accepts a fix.
     * It serves the 5 metre filter, the heading, the GPS recentre button and the shared text.
     */
    private var lastLocation = Location("last")

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            // Fixes are dropped until onMapReady has stored the map, which it does only when both
            // location permissions are held; a grant on this screen asks for the map again.
            if (googleMap != null) {
                locationResult.lastLocation?.let {
                    updateMapLocation(it)
                }
            }
        }
    }

    /**
     * A 3x3 rotation matrix stored flat, and azimuth, pitch and roll in radians. The last reading
     * of each sensor is kept because each event carries only one sensor's values.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)

    /**
     * Order matters: positions 0 to 3 in this list are the positions setMapType maps to normal,
     * satellite, terrain and hybrid.
     */
    private val mapTypeNames = ArrayList<String>()
    private var mapTypeListView: ListView? = null

    // From Android 12 a request for fine location must include coarse location too.
    private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Common exit for back and for discarding a trip: it stops the trip state, timer, service,
     * beep player and toast without saving anything, then navigates.
     */
    private fun leaveScreen() {
        isTracking = false
        handler?.removeCallbacks(saveTripRunnable)
        sharedData?.isRunning = false
        // A trip left without saving stops its clock and the GPS service as well.
        uiHandler.removeCallbacks(timerRunnable)
        stopService(Intent(this, GpsServices::class.java))
        beepPlayer?.release()
        toast?.cancel()

        // When true the default back behaviour ends this screen; otherwise MainActivity is started
        // with CLEAR_TOP, which removes activities above an existing MainActivity in the task.
        if (returnToCaller)
            super.onBackPressed()
        else {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        AdBannerHelper.destroyBanner(this)
    }

    /**
     * Every one of these views goes to the single onClick below; a view the current layout lacks
     * is skipped by the safe call.
     */
    private fun bindClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivSetting)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivMeterView)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clStart)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clMeterType1)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clMeterType2)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clMeterType3)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.cvMeterType)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clMeterPreview)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivGps)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clShare)?.setOnClickListener(this)
    }


    /**
     * Saves trip data to the database.
     */
    private fun saveTrip() {
        // The saved figures come from the text fields filled by the update callback, not from
        // sharedData, so they are read after this call as well.
        sharedData?.clearData()

        // The speed limit and vehicle type are read from preferences at save time, so a trip
        // records the settings in force when it stopped.
        val trip = TblTrip(
            0,
            getString(R.string.my_trip_name),
            speedUnit!!,
            AppPref.getInstance().getValue("SPEED_LIMIT", "60"),
            avgSpeedText,
            maxSpeedText,
            distanceText,
            AppPref.getInstance()
                .getValue("VEHICLE_TYPE", getString(R.string.car)),
            tripStartTime, tripEndTime,
            false
        )
        DatabaseForTrip.put(trip)
    }

    /**
     * Sets up the accelerometer and magnetic field sensors for the compass.
     */
    private fun setupSensors() {
        // The magnetometer is checked first, so noMagneticSensor is set before the views are
        // hidden below.
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
            noMagneticSensor = true
        }

        // Each sensor is registered only if the device has it; both report to onSensorChanged on
        // this activity.
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also { accelerometer ->
            sensorManager.registerListener(
                this,
                accelerometer,
                SensorManager.SENSOR_DELAY_NORMAL,
                SensorManager.SENSOR_DELAY_UI
            )
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.also { magneticField ->
            sensorManager.registerListener(
                this,
                magneticField,
                SensorManager.SENSOR_DELAY_NORMAL,
                SensorManager.SENSOR_DELAY_UI
            )
        }
        // Without a magnetometer no heading can be computed, so every compass image and mark is
        // hidden.
        if (noMagneticSensor) {
            findViewById<AppCompatImageView>(ViewIds.ivCompass1)?.visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.ivCompassMark1)?.visibility = View.INVISIBLE

            findViewById<AppCompatImageView>(ViewIds.ivCompass2)?.visibility = View.GONE
            findViewById<AppCompatImageView>(ViewIds.ivCompassMark2)?.visibility = View.GONE

            findViewById<AppCompatImageView>(ViewIds.ivCompass3)?.visibility = View.GONE
            findViewById<AppCompatImageView>(ViewIds.ivCompassMark3)?.visibility = View.GONE

            findViewById<AppCompatImageView>(ViewIds.ivCompassIcon)?.visibility = View.GONE
            findViewById<AppCompatImageView>(ViewIds.ivCompass4)?.visibility = View.GONE

            findViewById<AppCompatImageView>(ViewIds.ivCompassMark4)?.visibility = View.GONE
            findViewById<AppCompatImageView>(ViewIds.ivCompass5)?.visibility = View.GONE

            findViewById<AppCompatImageView>(ViewIds.ivCompassMark5)?.visibility = View.GONE
        }

    }


    /**
     * Updates the speed display based on the current speed.
     *
     * @param currentSpeed The current speed value.
     */
    private fun updateSpeedDisplay(currentSpeed: Double) {
        // "%.0f" rounds to the nearest whole number, e.g. 47.6 shows as "48".
        findViewById<AppCompatTextView>(ViewIds.tvCurrentSpeed)?.text =
            String.format("%.0f", currentSpeed)
        findViewById<AppCompatTextView>(ViewIds.tvCurrentSpeed2)?.text =
            String.format("%.0f", currentSpeed)
        findViewById<AppCompatTextView>(ViewIds.tvCurrentSpeed3)?.text =
            String.format("%.0f", currentSpeed)

        findViewById<GpsSpeedometerView>(ViewIds.speedometer1)?.currentNumber =
            currentSpeed.toFloat()
        findViewById<GpsSpeedometerView>(ViewIds.speedometer2)?.currentNumber =
            currentSpeed.toFloat()
        findViewById<GpsSpeedometerView>(ViewIds.speedometer3)?.currentNumber =
            currentSpeed.toFloat()

        // toInt truncates instead of rounding, so 47.6 shows as 47 here and as 48 in the text
        // views above.
        findViewById<DigitSpeedView>(ViewIds.digitSpeedView)?.updateSpeed(currentSpeed.toInt())
    }

    /**
     * Sets up the map and its related components.
     */
    private fun setupMap() {
        // getMapAsync returns at once; the map arrives later through onMapReady.
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        geocoder = Geocoder(this)
        mapProgressBar = findViewById(R.id.pbMap)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // A 500 ms interval and fastest interval with high accuracy give the marker about two
        // updates a second.
        locationRequest = LocationRequest.create().apply {
            interval = 500
            fastestInterval = 500
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }

    /**
     * Sets the map type based on the selected index.
     *
     * @param position The index of the selected map type.
     */
    private fun setMapType(position: Int) {
        Logger.log("AnalogSreen", "map position $position")
        // Before onMapReady has kept a map the choice is ignored, while the popup still updates
        // the label.
        val mMap = googleMap ?: return
        when (position) {
            0 -> mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            1 -> mMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
            2 -> mMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
            3 -> mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
        }
    }

    /*
     * set the speed unit, the GPS data callback and the location updates
     */
    private fun setupSpeedometer() {
        // One player is created per onCreate and reused for every beep.
        beepPlayer = MediaPlayer.create(this, R.raw.bip)

        // Falls back to km/h when no unit has been saved.
        val type = AppPref.getInstance().getValue("UNIT_TYPE", getString(R.string.kmph_type))

        when (type) {
            getString(R.string.kmph_type) -> {
                speedUnit = getString(R.string.kmph)
            }

            getString(R.string.mph_type) -> {
                speedUnit = getString(R.string.mph)
            }

            getString(R.string.knot_type) -> {
                speedUnit = getString(R.string.knot)
            }
        }
        findViewById<AppCompatTextView>(ViewIds.tvSpeedUnit1)?.text = speedUnit
        findViewById<AppCompatTextView>(ViewIds.tvSpeedUnit2)?.text = speedUnit
        findViewById<AppCompatTextView>(ViewIds.tvSpeedUnit3)?.text = speedUnit
        findViewById<AppCompatTextView>(ViewIds.tvSpeedUnit4)?.text = speedUnit

        findViewById<AppCompatTextView>(ViewIds.tvAvgSpeedUnit)?.text = speedUnit
        findViewById<AppCompatTextView>(ViewIds.tvDistanceUnit)?.text = speedUnit
        findViewById<AppCompatTextView>(ViewIds.tvMaxSpeedUnit)?.text = speedUnit

        // Runs when the shared Data reports an update; nothing changes on screen unless a trip is
        // being tracked.
        gpsUpdateCallback = Data.OnGpsServiceUpdate {
            if (isTracking) {
                val currentSpeed = sharedData!!.curSpeed
                val distance = sharedData!!.distance
                // Whole seconds through Long division, e.g. 125,400 ms elapsed gives 125.
                val duration = (System.currentTimeMillis() - tripStartTime) / 1000
                // Distance is treated as metres, so m/s times 3.6 gives km/h: 1,000 m over 125 s
                // is 8 m/s, which is 28.8 km/h.
                val averageSpeed = (distance / duration) * 3.6
                val distanceKm = distance / 1000.0
                // The unit is read again on every update, so a unit changed in settings applies to
                // a trip already running.
                val speedTypeMain = AppPref.getInstance().getValue("UNIT_TYPE", getString(R.string.kmph_type))

                when (speedTypeMain) {
                    getString(R.string.kmph_type) -> {
                        maxSpeedText = String.format("%.0f", sharedData!!.maxSpeed)
                        avgSpeedText = String.format("%.0f", averageSpeed)
                        distanceText = String.format("%.1f", distanceKm)
                        updateSpeedDisplay(currentSpeed)
                    }

                    // 1 km/h is 0.62 mph and 0.54 knots; 1 km is 0.62 miles and 0.54 nautical miles.
                    getString(R.string.mph_type) -> {
                        maxSpeedText = String.format("%.0f", sharedData!!.maxSpeed * 0.62)
                        avgSpeedText = String.format("%.0f", averageSpeed * 0.62)
                        distanceText = String.format("%.1f", distanceKm * 0.62)
                        updateSpeedDisplay(currentSpeed * 0.62)
                    }

                    getString(R.string.knot_type) -> {
                        maxSpeedText = String.format("%.0f", sharedData!!.maxSpeed * 0.54)
                        avgSpeedText = String.format("%.0f", averageSpeed * 0.54)
                        distanceText = String.format("%.1f", distanceKm * 0.54)
                        updateSpeedDisplay(currentSpeed * 0.54)
                    }
                }
                // When the average comes out as NaN, or infinite within the first second, the
                // formatter prints "NaN" or "Infinity". That text is kept off screen and the
                // previous value stays.
                if (averageSpeed.isFinite()) {
                    findViewById<AppCompatTextView>(ViewIds.tvAvgSpeedValue)?.text = avgSpeedText
                }
                findViewById<AppCompatTextView>(ViewIds.tvDistanceSpeedValue)?.text = distanceText
                findViewById<AppCompatTextView>(ViewIds.tvMaxSpeedValue)?.text = maxSpeedText
            }
        }

        // The new Data carries this instance's callback; onResume later re-attaches the same
        // callback if the object is kept.
        sharedData = Data(gpsUpdateCallback!!)
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager

        // Below Android M no GPS-provider updates are requested, so the speed alarm in
        // onLocationChanged never fires there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // GPS-provider fixes every 500 ms with no minimum distance; they feed only the
                // speed-limit alarm and last until onDestroy.
                locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    500,
                    0f,
                    this
                )
            }
        }
    }

    /**
     * Sets up the map type options and click listener for selecting the map type.
     */
    private fun setupMapTypes() {
        // Added once per onCreate, in the order setMapType expects.
        mapTypeNames.add(getString(R.string.normal))
        mapTypeNames.add(getString(R.string.satellite))
        mapTypeNames.add(getString(R.string.terrain))
        mapTypeNames.add(getString(R.string.hybrid))

        findViewById<ConstraintLayout>(ViewIds.clMapType)?.setOnClickListener {
            // The arrow is flipped while the popup is open; the dismiss listener turns it to 360,
            // which looks the same as 0.
            findViewById<AppCompatImageView>(ViewIds.ivMapTypeArrow)?.rotation = 180f
            createMapTypePopup().showAsDropDown(findViewById(ViewIds.clMapType), 0, 0)
        }
    }

    /**
     * Updates the meter selection UI based on user preference.
     */
    private fun updateMeterSelection() {
        // Picking a meter also closes the chooser panel.
        if (findViewById<ConstraintLayout>(ViewIds.cvMeterType)?.visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(ViewIds.cvMeterType)?.visibility = View.GONE
        }

        // All three choices and meters are reset first, so only the saved one ends up highlighted
        // and shown.
        findViewById<ConstraintLayout>(ViewIds.clMeterType1)?.setBackground(
            ContextCompat.getDrawable(
                this, R.drawable.drawable_transparent_bg
            )
        )
        findViewById<ConstraintLayout>(ViewIds.clMeterType2)?.setBackground(
            ContextCompat.getDrawable(
                this, R.drawable.drawable_transparent_bg
            )
        )
        findViewById<ConstraintLayout>(ViewIds.clMeterType3)?.setBackground(
            ContextCompat.getDrawable(
                this, R.drawable.drawable_transparent_bg
            )
        )

        findViewById<ConstraintLayout>(ViewIds.clMeter1).visibility = View.GONE
        findViewById<ConstraintLayout>(ViewIds.clMeter2).visibility = View.GONE
        findViewById<ConstraintLayout>(ViewIds.clMeter3).visibility = View.GONE

        // Defaults to 1. A stored value outside 1 to 3 leaves all three meters hidden.
        when (AppPref.getInstance().getValue("SELECTED_METER_TYPE", 1)) {
            1 -> {
                findViewById<ConstraintLayout>(ViewIds.clMeterType1)?.setBackground(
                    ContextCompat.getDrawable(
                        this, R.drawable.drawable_timer_bg
                    )
                )
                findViewById<ConstraintLayout>(ViewIds.clMeter1).visibility = View.VISIBLE
            }

            2 -> {
                findViewById<ConstraintLayout>(ViewIds.clMeterType2)?.setBackground(
                    ContextCompat.getDrawable(
                        this, R.drawable.drawable_timer_bg
                    )
                )
                findViewById<ConstraintLayout>(ViewIds.clMeter2).visibility = View.VISIBLE
            }

            3 -> {
                findViewById<ConstraintLayout>(ViewIds.clMeterType3)?.setBackground(
                    ContextCompat.getDrawable(
                        this, R.drawable.drawable_timer_bg
                    )
                )
                findViewById<ConstraintLayout>(ViewIds.clMeter3).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows the selected meter UI based on the meter type.
     */
    private fun showSelectedMeter() {
        // The extra is compared with localized strings, so it must have been built from the same
        // resources.
        when (meterType) {
            getString(R.string.analog) -> findViewById<ConstraintLayout>(ViewIds.clAnalogMeter)?.visibility =
                View.VISIBLE

            getString(R.string.digital) -> findViewById<ConstraintLayout>(ViewIds.clDigitalMeter)?.visibility =
                View.VISIBLE

            getString(R.string.map) -> {
                findViewById<ConstraintLayout>(ViewIds.clMapMeter)?.visibility =
                    View.VISIBLE
                // Only the map meter builds the location client and the request; the other layouts
                // leave them null, so startLocationUpdates does nothing for them.
                setupMap()
            }
        }
    }

    /**
     * Sets the text gradients for various text views.
     */
    private fun applyTextGradients() {
        // The gradient is set as the paint's shader, so it colours the glyphs instead of a
        // background.
        findViewById<AppCompatTextView>(ViewIds.tvAvgSpeedValue)?.paint?.shader =
            createTextGradient(findViewById(ViewIds.tvAvgSpeedValue), this)
        findViewById<AppCompatTextView>(ViewIds.tvDistanceSpeedValue)?.paint?.shader =
            createTextGradient(findViewById(ViewIds.tvDistanceSpeedValue), this)
        findViewById<AppCompatTextView>(ViewIds.tvMaxSpeedValue)?.paint?.shader =
            createTextGradient(findViewById(ViewIds.tvMaxSpeedValue), this)
        findViewById<AppCompatTextView>(ViewIds.tvCurrentSpeed)?.paint?.shader =
            createTextGradient(findViewById(ViewIds.tvCurrentSpeed), this)
    }

    /**
     * Applies the digital typeface to specific text views.
     */
    private fun applyDigitalTypeface() {
        // One typeface is loaded from assets and shared by all six text views.
        val typeface = Typeface.createFromAsset(assets, "Oswald-Medium.ttf")
        findViewById<AppCompatTextView>(ViewIds.tvCurrentSpeed)?.typeface = typeface
        findViewById<AppCompatTextView>(ViewIds.tvCurrentSpeed2)?.typeface = typeface
        findViewById<AppCompatTextView>(ViewIds.tvCurrentSpeed3)?.typeface = typeface

        findViewById<AppCompatTextView>(ViewIds.tvAvgSpeedValue)?.typeface = typeface
        findViewById<AppCompatTextView>(ViewIds.tvDistanceSpeedValue)?.typeface = typeface
        findViewById<AppCompatTextView>(ViewIds.tvMaxSpeedValue)?.typeface = typeface
    }

    /**
     * Sets up the toolbar for the activity.
     */
    private fun setupToolbar() {
        // With a transparent status bar the layout draws beneath it, so the toolbar is padded down
        // by the status bar height.
        makeStatusBarTransparent()
        findViewById<View>(ViewIds.toolbar).setPadding(0,
            getStatusBarHeight(this), 0, 0)
        findViewById<AppCompatTextView>(ViewIds.tvTitle)?.text = meterType
        findViewById<AppCompatImageView>(ViewIds.ivSetting)?.visibility = View.GONE
    }

    /**
     * Updates the map location and adds markers or animations as needed.
     *
     * @param location The new location to update the map with.
     */
    private fun updateMapLocation(location: Location) {
        // The progress bar goes away on the first fix even if the 5 metre filter then drops that
        // fix.
        mapProgressBar?.visibility = View.GONE
        val latLng = LatLng(location.latitude, location.longitude)
        // Only update if moved at least 5 meters
        val distance = SphericalUtil.computeDistanceBetween(
            LatLng(lastLocation.latitude, lastLocation.longitude), LatLng(
                location.latitude,
                location.longitude
            )
        )
        // lastLocation moves only on accepted fixes, so small steps add up: after 3 m then another
        // 3 m the second fix is 6 m from the last accepted point and is shown.
        if (distance < 5.0) {
            // No significant movement, skip update
            return
        }
        // On the first accepted fix there is no earlier point to take a heading from, so the fix's
        // own bearing turns the camera.
        if (currentMarker == null) {
            currentMarker = googleMap?.addMarker(
                MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_navigation))
                    .rotation(0f)
            )
            animateMapToLocation(location.bearing.toDouble(), location)
        } else {
            currentMarker?.position = latLng
            // The icon keeps rotation 0 and the camera bearing follows the heading, so the map is
            // turned rather than the icon.
            currentMarker?.rotation = 0f
            // Degrees clockwise from north between the last accepted point and this fix, e.g. a
            // move due east gives 90.
            val heading = SphericalUtil.computeHeading(
                LatLng(lastLocation.latitude, lastLocation.longitude), LatLng(
                    location.latitude,
                    location.longitude
                )
            )
            animateMapToLocation(heading, location)
        }
        // Updated only after an accepted fix, which keeps the filter and heading anchored on the
        // last point shown.
        lastLocation = location
    }

    /**
     * Built in setupSpeedometer during onCreate, before onResume dereferences it with !!.
     */
    private var gpsUpdateCallback: Data.OnGpsServiceUpdate? = null

    /**
     * Updates the vehicle icons based on the selected vehicle type.
     */
    private fun updateVehicleIcons() {
        // Falls back to car; an unknown type leaves the layout's own icons.
        val vehicleType = AppPref.getInstance().getValue("VEHICLE_TYPE", getString(R.string.car))

        when (vehicleType) {
            getString(R.string.car) -> {
                findViewById<AppCompatImageView>(ViewIds.ivVehicle1)?.setImageResource(R.drawable.ic_car_selected)
                findViewById<AppCompatImageView>(ViewIds.ivVehicle2)?.setImageResource(R.drawable.ic_car_selected)
                findViewById<AppCompatImageView>(ViewIds.ivVehicle3)?.setImageResource(R.drawable.ic_car_selected)
            }

            getString(R.string.bike) -> {
                findViewById<AppCompatImageView>(ViewIds.ivVehicle1)?.setImageResource(R.drawable.ic_bike_selected)
                findViewById<AppCompatImageView>(ViewIds.ivVehicle2)?.setImageResource(R.drawable.ic_bike_selected)
                findViewById<AppCompatImageView>(ViewIds.ivVehicle3)?.setImageResource(R.drawable.ic_bike_selected)
            }

            getString(R.string.bicycle) -> {
                findViewById<AppCompatImageView>(ViewIds.ivVehicle1)?.setImageResource(R.drawable.ic_bicycle_selected)
                findViewById<AppCompatImageView>(ViewIds.ivVehicle2)?.setImageResource(R.drawable.ic_bicycle_selected)
                findViewById<AppCompatImageView>(ViewIds.ivVehicle3)?.setImageResource(R.drawable.ic_bicycle_selected)
            }

            getString(R.string.walk) -> {
                findViewById<AppCompatImageView>(ViewIds.ivVehicle1)?.setImageResource(R.drawable.ic_walk_selected)
                findViewById<AppCompatImageView>(ViewIds.ivVehicle2)?.setImageResource(R.drawable.ic_walk_selected)
                findViewById<AppCompatImageView>(ViewIds.ivVehicle3)?.setImageResource(R.drawable.ic_walk_selected)
            }
        }
    }

    /**
     * Shares the last known location as plain text.
     */
    private fun shareLocation() {

        // The text is the URL prefix resource, then "latitude,longitude", then a suffix resource;
        // before any accepted fix it carries 0,0.
        val url = (getString(R.string.location_send_url)
                + lastLocation.latitude + "," + lastLocation.longitude
                + getString(R.string.my_location_))
        // Plain-text ACTION_SEND goes through a chooser, so the user picks the app that receives
        // it.
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, url)
            type = getString(R.string.text_plain)
        }
        startActivity(
            Intent.createChooser(
                sendIntent, getString(R.string.share_in)

            )
        )

    }

    /**
     * Creates the popup window for selecting the map type.
     *
     * @return The configured PopupWindow.
     */
    @SuppressLint("WrongConstant")
    private fun createMapTypePopup(): PopupWindow {
        if (popupWindow == null) {
            popupWindow = PopupWindow(this)
        }
        // A new adapter and ListView are made on each open and set as the reused window's content.
        val adapter = SpinnerAdapter(this, mapTypeNames)
        mapTypeListView = ListView(this).apply {
            background = ContextCompat.getDrawable(this@AnalogMeterActivity, R.drawable.drawable_meter_bg)
            dividerHeight = 0
            this.adapter = adapter
        }
        // The row position goes straight to setMapType and picks the label from the same list, so
        // both follow the order set in setupMapTypes.
        mapTypeListView?.setOnItemClickListener { _, _, position, _ ->
            setMapType(position)
            findViewById<AppCompatTextView>(ViewIds.tvMapType)?.text = mapTypeNames[position]
            popupWindow!!.dismiss()
        }
        popupWindow?.apply {
            // A focusable popup takes focus and closes on a touch outside it, which fires the
            // dismiss listener below.
            isFocusable = true
            setOnDismissListener {
                findViewById<AppCompatImageView>(ViewIds.ivMapTypeArrow)?.rotation = 360f
            }
            // Width matches the map-type bar the popup hangs from, so the list lines up under it.
            width = findViewById<ConstraintLayout>(ViewIds.clMapType).width
            height = WindowManager.LayoutParams.WRAP_CONTENT
            contentView = mapTypeListView
        }
        return popupWindow!!
    }

    /**
     * Shows a notification when the speed limit is reached.
     */
    private fun showSpeedLimitNotification() {
        // The channel id is the package name plus a fixed suffix, so it is distinct per app
        // package.
        val channelId = packageName + "MAX_SPEED_LIMIT"
        val intent = createSplashIntent()
        val title = resources.getString(R.string.app_name)
        val message = resources.getString(R.string.speed_limit_message)
        // The same id goes to cancel and show, so a new alert replaces the previous one.
        cancelNotification(this, 12456)
        showNotification(
            channelId,
            12456,
            title,
            message,
            intent
        )
    }

    /**
     * Displays a rationale dialog for permission requests.
     * @param requestCode The code for the permission request.
     * @param title The title of the dialog.
     * @param message The message to display in the dialog.
     * @param permissions The array of permissions that are being requested.
     */
    private fun showPermissionRationale(
        requestCode: Int,
        title: String,
        message: String,
        permissions: Array<String>
    ) {
        // Any open rationale dialog is closed first, so repeated denials do not stack dialogs.
        PermissionHelper.dismissDialog()
        PermissionHelper.showRationaleDialog(
            this,
            title,
            message,
            onPositiveClick = {
                if (!PermissionHelper.shouldShowRationale(this, permissions)) {
                    // When the system will no longer show its own prompt, the user is sent to app
                    // settings; that return arrives in onActivityResult with the same request
                    // code, 11 here.
                    openAppSettings(requestCode)
                } else {
                    PermissionHelper.requestPermissions(this, permissions, requestCode)
                }
            },
            onNegativeClick = {
            }
        )
    }

    /**
     * Starts location updates if permission is granted.
     */
    private fun startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Both are non-null only after setupMap, that is for the map meter.
            if (locationRequest != null && fusedLocationClient != null) {
                // Results go to locationCallback on the main looper, so map updates run on the UI
                // thread.
                fusedLocationClient?.requestLocationUpdates(
                    locationRequest!!, locationCallback, Looper.getMainLooper()
                )
            }
        }
    }

    /**
     * Toggles the tracking state (start or stop).
     * Handles internet connectivity, permissions, GPS status, and starts or stops tracking accordingly.
     */
    private fun toggleTracking() {
        maxSpeedNotified = false
        // Checks run in order: network, then both location permissions, then GPS. A failed check
        // shows a dialog or asks for permission rather than starting.
        if (isNetworkConnected()) {
            if (PermissionHelper.hasPermissions(this, locationPermissions)) {
                if (isGpsEnabled()) {
                    // Start branch: reached only when every check passes and no trip is running.
                    if (!sharedData!!.isRunning) {
                        findViewById<AppCompatImageView>(ViewIds.ivMeterView)?.visibility =
                            View.GONE
                        sharedData!!.isRunning = true
                        sharedData!!.firstTime = true

                        if (sharedData!!.isRunning) {
                            isTracking = true
                            findViewById<AppCompatTextView>(ViewIds.tvStart)?.text = getString(R.string._stop)
                            startService(Intent(this, GpsServices::class.java))
                            // The start time is written to preferences as well as kept in
                            // tripStartTime.
                            AppPref.getInstance()
                                .setValue(getString(R.string.start_time), System.currentTimeMillis())
                            tripStartTime = System.currentTimeMillis()
                            // A zero delay shows the first timer tick at once; it then re-posts
                            // itself every second.
                            uiHandler.postDelayed(timerRunnable, 0L)
                        }
                        // Returning here keeps a start from running into the stop section below.
                        return
                    }
                } else {
                    // GPS is off: the dialog's callback runs checkLocationSettings, whose system
                    // prompt answers through onActivityResult code 12.
                    showGpsPermissionDialog(this) {
                        checkLocationSettings()
                    }
                }
            } else {
                // Code 11 comes back to onRequestPermissionsResult, which calls this method again
                // when everything is granted.
                PermissionHelper.requestPermissions(this, locationPermissions, 11)
            }
        } else {
            showNoInternetDialog(this) { }
        }

        // A running trip is stopped and saved
        if (!sharedData!!.isRunning) return
        // Every path that did not return above reaches this point, including ones that failed a
        // check, so whenever a trip is running it is stopped and saved here.
        findViewById<AppCompatImageView>(ViewIds.ivMeterView)?.visibility =
            View.VISIBLE
        // The toast runnable fires three seconds later and closes the dialog shown next.
        handler = Handler()
        handler?.postDelayed(saveTripRunnable, 3000L)
        dialog = createSaveTripDialog(this@AnalogMeterActivity)
        dialog?.show()
        isTracking = false
        uiHandler.removeCallbacks(timerRunnable)
        findViewById<AppCompatTextView>(ViewIds.tvStart)?.text = getString(R.string.start)
        // Timer and summary views go back to their zero texts; the figure fields keep their values
        // for saveTrip.
        findViewById<AppCompatTextView>(ViewIds.tvTimer1)?.text =
            getString(R.string._00_00_00)
        findViewById<AppCompatTextView>(ViewIds.tvTimer2)?.text =
            getString(R.string._00_00_00)
        findViewById<AppCompatTextView>(ViewIds.tvTimer3)?.text =
            getString(R.string._00_00_00)
        findViewById<AppCompatTextView>(ViewIds.tvAvgSpeedValue)?.text = getString(R.string._00)
        findViewById<AppCompatTextView>(ViewIds.tvDistanceSpeedValue)?.text = getString(R.string._00)
        findViewById<AppCompatTextView>(ViewIds.tvMaxSpeedValue)?.text = getString(R.string._00)


        // isRunning is cleared before saving so the running state is off whatever the save does.
        sharedData!!.isRunning = false
        tripEndTime = System.currentTimeMillis()
        // A trip shorter than a second gets a second added to its end: start 10,000 ms and stop
        // 10,400 ms gives an end of 11,400 ms.
        if (tripEndTime - tripStartTime < 1000) {
            tripEndTime += 1000
        }
        // The meters drop to zero, with the value passed as is whatever the unit.
        updateSpeedDisplay(0.0)
        saveTrip()

        // The service is stopped after the save.
        stopService(Intent(this, GpsServices::class.java))
    }

    /**
     * Stops location updates.
     */
    private fun stopLocationUpdates() {
        // Fused updates are removed only while fine location is held, matching the start in
        // startLocationUpdates.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationClient?.removeLocationUpdates(locationCallback)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All setup lives in init, run after the base class onCreate.
        init()

    }

    private fun init() {
        // init order matters: showSelectedMeter builds the map client before onResume starts fused
        // updates, and setupSpeedometer sets the callback onResume dereferences.
        AdBannerHelper.showBanner(this, findViewById(ViewIds.rlAds))
        AdBannerHelper.initialize(this)
        meterType = intent.getStringExtra(screenNameKey)
        returnToCaller = intent.getBooleanExtra(homeScreenKey, false)

        showSelectedMeter()
        setupToolbar()
        bindClickListeners()
        applyTextGradients()
        applyDigitalTypeface()
        setupSensors()
        updateVehicleIcons()
        setupSpeedometer()
        updateMeterSelection()
        setupMapTypes()
        applyClockVisibility()
        // All three dials top out at 240, whatever unit is chosen.
        findViewById<GpsSpeedometerView>(ViewIds.speedometer1)?.setMaxNumber(240f)
        findViewById<GpsSpeedometerView>(ViewIds.speedometer2)?.setMaxNumber(240f)
        findViewById<GpsSpeedometerView>(ViewIds.speedometer3)?.setMaxNumber(240f)
    }


    override fun getLayoutId(): Int? {
        return R.layout.activity_analog_meter
    }

    override fun getCompletionListener(): CompletionListener? {
        return this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setAppInBackground(false)
        // 11 returns from app settings opened by the rationale dialog; 12 returns from the
        // location-settings prompt of checkLocationSettings.
        when (requestCode) {
            11 -> {
                // A map that came before the grant was not kept by onMapReady, so it is asked for
                // again (the map meter alone has a location client).
                if (googleMap == null && fusedLocationClient != null) (supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment?)?.getMapAsync(this)
                toggleTracking()
            }

            // Tracking is retried only if the user turned location on; a cancel is ignored.
            12 -> if (resultCode == Activity.RESULT_OK) {
                toggleTracking()
            }
        }
    }

    override fun onBackPressed() {
        if (isTracking) {
            // Cancel stays on the screen. Discard leaves without saving. Allow stops and saves the
            // running trip through toggleTracking.
            showDiscardTripDialog(
                this,
                {  },
                {
                    leaveScreen()
                },
                {
                    toggleTracking()
                }
            )
        } else {
            leaveScreen()
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The toolbar back button follows the same path as the system back, including the
            // running-trip dialog.
            R.id.ivBack -> onBackPressed()
            R.id.ivSetting -> startActivity(Intent(this, SettingActivity::class.java))
            R.id.ivMeterView -> {
                // The meter chooser can be toggled only while no trip is running.
                if (!sharedData!!.isRunning)
                    if (findViewById<ConstraintLayout>(ViewIds.cvMeterType)?.visibility == View.VISIBLE) {
                        findViewById<ConstraintLayout>(ViewIds.cvMeterType)?.visibility =
                            View.GONE
                    } else {
                        findViewById<ConstraintLayout>(ViewIds.cvMeterType)?.visibility =
                            View.VISIBLE
                    }
            }

            R.id.clStart -> {
                // While the chooser is open, a tap on start closes it instead of starting or
                // stopping a trip.
                if (findViewById<ConstraintLayout>(ViewIds.cvMeterType)?.visibility == View.VISIBLE) {
                    findViewById<ConstraintLayout>(ViewIds.cvMeterType)?.visibility =
                        View.GONE
                } else {
                    toggleTracking()
                }
            }

            R.id.clMeterType1 -> {
                // The choice is stored as 1, 2 or 3 and shown at once by updateMeterSelection;
                // clMeterType2 and clMeterType3 follow the same pattern.
                AppPref.getInstance().setValue("SELECTED_METER_TYPE", 1)
                updateMeterSelection()
            }

            R.id.clMeterType2 -> {
                AppPref.getInstance().setValue("SELECTED_METER_TYPE", 2)
                updateMeterSelection()
            }

            R.id.clMeterType3 -> {
                AppPref.getInstance().setValue("SELECTED_METER_TYPE", 3)
                updateMeterSelection()
            }

            // Tapping the chooser's own area closes it, and the preview opens it again.
            R.id.cvMeterType -> findViewById<ConstraintLayout>(ViewIds.cvMeterType)?.visibility =View.GONE
            R.id.clMeterPreview -> findViewById<ConstraintLayout>(ViewIds.cvMeterType)?.visibility =
                View.VISIBLE

            // Recentres on the last accepted fix with that fix's bearing; before any fix this
            // points at 0,0.
            R.id.ivGps -> animateMapToLocation(lastLocation.bearing.toDouble(), lastLocation)
            R.id.clShare->{
                shareLocation()
            }
        }
    }

    override fun onMapReady(map: GoogleMap) {
        // Without both permissions the map is not stored yet. A later grant (request code 11)
        // asks for the map again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // The map is kept only once both permissions are held; long-click, drag and my-location
        // events then come back to this activity.
        googleMap = map.apply {
            mapType = GoogleMap.MAP_TYPE_NORMAL
            setOnMapLongClickListener(this@AnalogMeterActivity)
            setOnMarkerDragListener(this@AnalogMeterActivity)
            uiSettings.isMyLocationButtonEnabled = true
            // The built-in location dot is off; the marker from updateMapLocation shows the
            // position.
            isMyLocationEnabled = false
            setOnMyLocationButtonClickListener(this@AnalogMeterActivity)
            uiSettings.isCompassEnabled = false
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                16
            )
        }

        try {
            // The camera starts on the first address geocoded from a place-name resource, zoomed
            // to 16. An IOException is only printed and leaves the camera where it was.
            val addressList = geocoder?.getFromLocationName(getString(R.string.london), 1)
            if (!addressList.isNullOrEmpty()) {
                val address = addressList[0]
                val location = LatLng(address.latitude, address.longitude)
                googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16f))
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onMapLongClick(latLng: LatLng) {
    }

    override fun onMarkerDrag(marker: Marker) {
    }

    override fun onMarkerDragEnd(marker: Marker) {

        // The dragged marker's final position is reverse geocoded to one address.
        val position = marker.position
        val latitude = position.latitude
        val longitude = position.longitude
        // Reverse geocode the new location
        try {
            val addresses = geocoder!!.getFromLocation(latitude, longitude, 1)
            if (addresses != null && addresses.isNotEmpty()) {
                val locationName = addresses[0].getAddressLine(0)
                // The first address line becomes the marker's title; no match leaves the title
                // unchanged.
                marker.title = locationName
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onMarkerDragStart(marker: Marker) {
    }

    override fun onMyLocationButtonClick(): Boolean {
        // Returning false lets the map run its default my-location behaviour.
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            11 -> {
                // The granted count is compared with the number of results to tell all from some.
                val permissionsGranted = ArrayList<String>()
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted.add(permissions[i])
                    }
                }
                // Both granted gives 2 == 2 and tracking is retried. An empty result, when the
                // request was interrupted, gives 0 == 0 but the isNotEmpty check skips the retry.
                // A single denial shows the rationale.
                if (permissionsGranted.size == grantResults.size) {
                    if (googleMap == null && fusedLocationClient != null) (supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment?)?.getMapAsync(this)
                    if (grantResults.isNotEmpty()) toggleTracking()
                } else {
                    showPermissionRationale(
                        requestCode,
                        getString(R.string.all_permission),
                        getString(R.string.all_permission_message),
                        locationPermissions
                    )
                }
            }
        }
    }

    override fun onComplete() {
    }

    override fun onResume() {
        super.onResume()
        // Instantiate or update the shared Data object
        if (sharedData == null) {
            // Reached only if sharedData became null; the new Data is made without this screen's
            // callback.
            sharedData = Data()
        } else {
            // Re-attaches this instance's callback so updates reach the views of the screen in
            // front.
            sharedData!!.setOnGpsServiceUpdate(gpsUpdateCallback!!)
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Fused updates resume here and stop in onStop, so the map tracks only while the
            // screen is visible.
            startLocationUpdates()
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {

        // Only the first three values, x, y and z, are copied for each sensor.
        if (event != null && event.sensor?.type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(
                event.values,
                0,
                accelerometerReading,
                0,
                accelerometerReading.size
            )
        } else if (event != null && event.sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(
                event.values,
                0,
                magnetometerReading,
                0,
                magnetometerReading.size
            )
        }
        // Uses the latest reading of both sensors, so one sensor's event is combined with the
        // other's last stored values; the matrix is used whether or not this call succeeded.
        SensorManager.getRotationMatrix(
            rotationMatrix,
            null,
            accelerometerReading,
            magnetometerReading
        )

        SensorManager.getOrientation(rotationMatrix, orientationAngles)
        val azimuthInRadians = orientationAngles[0]
        val azimuthInDegree = Math.toDegrees(azimuthInRadians.toDouble())
        // Azimuth runs from -180 to 180 degrees; adding 360 and taking the remainder maps it into
        // 0 to 360, e.g. -90 becomes 270 and 45 stays 45.
        val rotation = (azimuthInDegree + 360) % 360

        // Turns about the image centre from the previous angle to the negated heading, so the dial
        // turns opposite to the device and keeps pointing north.
        val rotate = RotateAnimation(
            compassRotation,
            (-rotation).toFloat(), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )

        // how long the animation will take place
        rotate.duration = 210

        // fillAfter holds the image at the end angle after the 210 ms animation.
        rotate.fillAfter = true
        if (!noMagneticSensor) {
            findViewById<AppCompatImageView>(ViewIds.ivCompass1)
                .startAnimation(rotate)
            findViewById<AppCompatImageView>(ViewIds.ivCompass2)
                .startAnimation(rotate)
            findViewById<AppCompatImageView>(ViewIds.ivCompass3)
                .startAnimation(rotate)
            findViewById<AppCompatImageView>(ViewIds.ivCompass4)
                ?.startAnimation(rotate)
            findViewById<AppCompatImageView>(ViewIds.ivCompass5)
                ?.startAnimation(rotate)
        }
        // The end angle is kept even when no animation ran, ready as the start of the next one.
        compassRotation = (-rotation).toFloat()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onLocationChanged(location: Location) {

        // Fixes outside a trip are ignored, so the alarm only sounds during tracking.
        if (isTracking.not()) return
        try {
            // location.speed is in metres per second, and times 3.6 gives km/h, e.g. 20 m/s gives
            // 72 km/h. The limit is set in the unit chosen in settings, so the speed is converted
            // to that unit as the display's figures are (mph × 0.62, knots × 0.54).
            val speedInUnit =
                (location.speed * 3.6).toFloat() * when (AppPref.getInstance().getValue("UNIT_TYPE", getString(R.string.kmph_type))) {
                    getString(R.string.mph_type) -> 0.62f
                    getString(R.string.knot_type) -> 0.54f
                    else -> 1f
                }
            // A stored limit that is not a whole number makes toInt throw; the catch below ends
            // the check with no alarm.
            val speedLimit = AppPref.getInstance()
                .getValue("SPEED_LIMIT", "60").toInt()
            // Example: limit 60 with mph chosen and 30 m/s measured gives 108 km/h times 0.62 =
            // 66.96, which is at least 60, so the alarm runs.
            if (speedInUnit >= speedLimit) {
                if (AppPref.getInstance().getValue("SPEED_LIMIT_ALARM", false)) {
                    // The beep restarts on every over-limit fix, about every 500 ms, for as long
                    // as the alarm setting is on.
                    beepPlayer?.start()
                }
                if (maxSpeedNotified.not() && AppPref.getInstance()
                        .getValue("MAX_NOTIFICATION_ENABLE", false)
                ) {
                    maxSpeedNotified = true
                    showSpeedLimitNotification()
                }
            } else {
                // Dropping below the limit removes the alert and allows a new one on the next
                // stretch above it.
                cancelNotification(this, 12456)
                maxSpeedNotified = false
            }
        } catch (e: Exception) {
            e.message
        }
    }

    override fun onStop() {
        // Only the fused map updates stop here; the GPS-provider updates for the alarm continue
        // until onDestroy.
        stopLocationUpdates()
        super.onStop()

    }

    override fun onDestroy() {
        // The compass sensors and the GPS provider updates were registered in onCreate.
        sensorManager.unregisterListener(this)
        locationManager?.removeUpdates(this)
        super.onDestroy()
    }

    private fun animateMapToLocation(bearing: Double, location: Location) {
        // Every camera move in this class goes through this one helper, centred on the fix at zoom
        // 16 with the given bearing.
        val cameraPosition = CameraPosition.Builder()
            .target(LatLng(location.latitude, location.longitude))
            .bearing(bearing.toFloat())
            .zoom(16f)
            .build()
        googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    private fun checkLocationSettings() {
        // A high-accuracy request is checked so the system asks for precise location if it is off.
        val builder = LocationSettingsRequest.Builder().addLocationRequest(
            LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        )

        // setAlwaysShow asks for the prompt to be shown every time.
        builder.setAlwaysShow(true)
        val locationSettingsRequest: LocationSettingsRequest = builder.build()
        val settingsClient: SettingsClient = LocationServices.getSettingsClient(this)

        settingsClient.checkLocationSettings(locationSettingsRequest)
            .addOnSuccessListener { response: LocationSettingsResponse? ->

            }
            .addOnFailureListener { e: Exception ->
                when ((e as ApiException).statusCode) {
                    // The system prompt opens with request code 12, and its result returns through
                    // onActivityResult.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        val resolvableApiException = e as ResolvableApiException
                        resolvableApiException.startResolutionForResult(this, 12)
                    } catch (ex: IntentSender.SendIntentException) {
                        val msg = getString(R.string.unable_to_execute_request)
                        Logger.log("AnalogMeterActivity", msg)
                    }

                    // Settings that cannot be changed are only logged; tracking stays off.
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        val msg = getString(R.string.location_not_fix)
                        Logger.log("AnalogMeterActivity", msg)
                    }
                }
            }
            .addOnCanceledListener { }
    }

    /**
     * Applies the visibility setting to the clock views based on the SHOW_CLOCK preference.
     *
     * If `SHOW_CLOCK` is false, the clock views are hidden; otherwise they are left as they are.
     *
     * The following views are affected:
     * - [ViewIds.clClock1]
     * - [ViewIds.clClock2]
     * - [ViewIds.clClock3]
     */
    private fun applyClockVisibility() {
        // Defaults to showing the clocks, so hiding them needs an explicit false.
        val showClock = AppPref.getInstance().getValue(
            "SHOW_CLOCK", true
        )

        if (showClock.not()) {
            findViewById<ConstraintLayout>(ViewIds.clClock1)?.visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.clClock2)?.visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.clClock3)?.visibility = View.GONE
        }
    }

}
