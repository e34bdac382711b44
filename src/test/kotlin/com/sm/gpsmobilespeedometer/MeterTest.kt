/*
 * Drives the meter screen end to end under Robolectric: each test opens a meter through its tile
 * on the home screen, starts a trip, and feeds the shadow LocationManager GPS fixes that move
 * north one second apart. It then reads the text views, the trip database and the shadows for
 * notifications, sensors, services and toasts. lat is shared between fix calls within a test, so
 * fixes accumulate and each distance is measured from the previous fix. The helpers must run in
 * order: meterScreen or openMeter, then start, then fix. start also creates the GpsServices
 * instance itself, because Robolectric only records a started service and does not run it.
 */
package com.sm.gpsmobilespeedometer

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import com.sm.gpsmobilespeedometer.activities.AnalogMeterActivity
import com.sm.gpsmobilespeedometer.activities.MainActivity
import com.sm.gpsmobilespeedometer.datalayers.database.DatabaseForTrip
import com.sm.gpsmobilespeedometer.service.GpsServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

class MeterTest : AppTest() {
    /**
     * Latitude of the last simulated fix, in degrees; it starts at 0 for each test instance and
     * fix only ever adds to it.
     */
    private var lat = 0.0
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Opens a meter from its home tile, with permission and GPS on, under its lifecycle controller. */
    private fun meterScreen(tile: Int): ActivityController<AnalogMeterActivity> {
        // Both are set before anything launches, so neither the home screen nor the meter is
        // created without them.
        grantLocation()
        gps(true)
        val home = launch(MainActivity::class.java)
        // A device's clock has run far longer than the 1.5 s tap guard.
        idle(2000)
        click(home, tile)
        // The meter is built from the intent that started() returns, so it carries whatever the
        // tile put in it; setup runs create, start and resume, and idle then drains what those
        // steps posted.
        return Robolectric.buildActivity(AnalogMeterActivity::class.java, started()).setup().also { idle() }
    }

    /**
     * For tests that never need to drive the lifecycle past resume.
     */
    private fun openMeter(tile: Int): AnalogMeterActivity = meterScreen(tile).get()

    private fun start(meter: AnalogMeterActivity) {
        click(meter, R.id.clStart)
        // Android creates the service the screen started.
        assertEquals(GpsServices::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Building and creating the service here runs its onCreate, as Android would after the
        // start request recorded above.
        Robolectric.buildService(GpsServices::class.java).create()
    }

    /** A fix [metres] north of the last one, at [speed] m/s, one second later. */
    private fun fix(metres: Double, speed: Float) {
        // Advances the looper clock first, so consecutive fixes carry times one second apart.
        idle(1000)
        // Converts metres to degrees of latitude at about 110,574 m per degree; longitude stays 0,
        // so every step is due north. For example, fix(1000.0, …) adds about 0.009044 degrees.
        lat += metres / 110574.0
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 0.0; this.speed = speed; accuracy = 1f
            // Both clocks are stamped, so the fix is current by wall time and by elapsed realtime.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The location goes to every listener registered for the GPS provider; idle then runs the
        // UI updates it posted.
        shadowOf(locationManager).simulateLocation(location)
        idle()
    }

    @Test
    fun eachMeterShowsItsOwnContainerTitleAndUnit() {
        pref.setValue("UNIT_TYPE", app.getString(R.string.knot_type))
        // Each triple pairs a home tile with the container that must become visible and the title
        // the meter must show.
        for ((tile, container, title) in listOf(
            Triple(R.id.clAnalog, R.id.clAnalogMeter, "Analog"),
            Triple(R.id.clDigital, R.id.clDigitalMeter, "Digital"),
            Triple(R.id.clMap, R.id.clMapMeter, "Map"))) {
            val meter = openMeter(tile)
            assertEquals(View.VISIBLE, meter.findViewById<View>(container).visibility)
            assertEquals(title, text(meter, R.id.tvTitle))
            assertEquals("knot", text(meter, R.id.tvSpeedUnit1))
            // Waits past the tap guard so the next click on the home tile is not ignored.
            idle(2000)
        }
    }

    @Test
    fun recordsATripInTheChosenUnitAndStoresItOnStop() {
        pref.setValue("UNIT_TYPE", app.getString(R.string.mph_type))
        val meter = openMeter(R.id.clAnalog)
        start(meter)
        assertEquals("Stop", text(meter, R.id.tvStart))
        // The trip clock is the wall clock, which the looper does not move.
        Thread.sleep(1100)
        // The first fix only sets a starting point; the second, 1000 m further on, supplies the
        // distance.
        fix(0.0, 20f)
        fix(1000.0, 20f)
        // 20 m/s is 72 km/h. The expected reading of 44.64 equals 72 × 0.62 and shows rounded as
        // 45, and 1 km × 0.62 = 0.62 mi shows as 0.6.
        assertEquals("45", text(meter, R.id.tvCurrentSpeed))
        assertEquals("45", text(meter, R.id.tvMaxSpeedValue))
        assertEquals("0.6", text(meter, R.id.tvDistanceSpeedValue))
        assertEquals(44.64f, meter.findViewById<com.sm.gpsmobilespeedometer.speedometer.GpsSpeedometerView>(R.id.speedometer1).currentNumber, 0.01f)
        // The 1.1 s sleep guarantees at least one second on the timer; the upper bound leaves room
        // for a slow run.
        assertTrue(text(meter, R.id.tvTimer1).matches(Regex("00:00:0[1-5]")))

        // A second tap on the same control stops the trip and stores it.
        click(meter, R.id.clStart)
        assertTrue(dialog()!!.isShowing)
        // single() also proves that the stop stored exactly one trip.
        val trip = DatabaseForTrip.getAllTrip()!!.single()
        assertEquals("mph", trip.speedUnits)
        assertEquals("45", trip.maxSpeed)
        assertEquals("0.6", trip.distance)
        // The speed limit and vehicle were never set in this test, so these are the values the app
        // uses when nothing is stored.
        assertEquals("60", trip.speedLimit)
        assertEquals("Car", trip.vehicleType)
        // The screen resets its maximum once the trip is stored.
        assertEquals("00", text(meter, R.id.tvMaxSpeedValue))
        assertEquals("Start", text(meter, R.id.tvStart))
        // The saved dialog closes on its own after a delay; 3 s of looper time lets it close and
        // lets the toast appear.
        idle(3000)
        assertEquals("Trip data saved", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog()!!.isShowing)
    }

    @Test
    fun kmhAndKnotsReadTheSameFixes() {
        // The text views round, the digit view truncates: 72 km/h is 38.88 knots.
        for ((unit, expected, digits) in listOf(Triple("kmph_type", "72", "72"), Triple("knot_type", "39", "38"))) {
            // Reads the preference value from the string resource whose name the triple gives.
            pref.setValue("UNIT_TYPE", app.getString(app.resources.getIdentifier(unit, "string", app.packageName)))
            val meter = openMeter(R.id.clDigital)
            start(meter)
            fix(0.0, 20f)
            fix(1000.0, 20f)
            assertEquals(expected, text(meter, R.id.tvCurrentSpeed2))
            assertEquals(digits, text(meter, R.id.digitSpeedView))
            // Stops the trip and lets its saved dialog finish before the next unit's meter opens.
            click(meter, R.id.clStart)
            idle(3000)
        }
    }

    @Test
    fun distanceAddsUpFromTheSecondFixAndTheFirstKeepsTheAverageOff() {
        val meter = openMeter(R.id.clAnalog)
        start(meter)
        // A 5000 m jump on the very first fix must not count, because there is no earlier fix to
        // measure from.
        fix(5000.0, 10f)
        // First fix: no distance yet, and the average is not shown.
        assertEquals("0.0", text(meter, R.id.tvDistanceSpeedValue))
        assertEquals("00", text(meter, R.id.tvAvgSpeedValue))
        // The next three fixes add 500 + 700 + 300 = 1500 m, which shows as 1.5 km; the fastest of
        // them, 30 m/s, is 108 km/h and becomes the maximum.
        fix(500.0, 10f)
        fix(700.0, 30f)
        // Makes sure at least one whole wall-clock second separates Start from the last fix, so
        // the average divides by a non-zero number of seconds.
        Thread.sleep(1100)
        fix(300.0, 10f)
        assertEquals("1.5", text(meter, R.id.tvDistanceSpeedValue))
        assertEquals("108", text(meter, R.id.tvMaxSpeedValue))
        // 1500 m over the whole seconds since Start, in km/h
        val seconds = (System.currentTimeMillis() - pref.getValue("START_TIME", 0L)) / 1000
        val shown = text(meter, R.id.tvAvgSpeedValue)
        // The app computed its average before this line read the clock, so the app's count of
        // whole seconds can be one lower, and either result is accepted. For example, seconds = 3
        // gives 1500 / 3 × 3.6 = 1800, and seconds − 1 = 2 gives 2700.
        assertTrue(shown, shown == String.format("%.0f", 1500.0 / seconds * 3.6) ||
                shown == String.format("%.0f", 1500.0 / (seconds - 1) * 3.6))
    }

    @Test
    fun backWhileRecordingOffersStayDiscardOrSave() {
        val meter = openMeter(R.id.clAnalog)
        start(meter)
        // Back during a trip opens a three-way dialog instead of leaving; tvCancel keeps the trip
        // running.
        meter.onBackPressed(); idle()
        clickInDialog(R.id.tvCancel)
        assertFalse(meter.isFinishing)
        assertEquals("Stop", text(meter, R.id.tvStart))

        meter.onBackPressed(); idle()
        // tvAllow stores the trip and stops it, and the screen stays open.
        clickInDialog(R.id.tvAllow)
        assertEquals(1, DatabaseForTrip.getAllTrip()!!.size)
        assertEquals("Start", text(meter, R.id.tvStart))

        // A new trip is started so that the discard path has something to drop.
        start(meter)
        meter.onBackPressed(); idle()
        clickInDialog(R.id.tvDiscard)
        assertTrue(meter.isFinishing)
        // Discarding finishes the screen and adds nothing to the one stored trip.
        assertEquals(1, DatabaseForTrip.getAllTrip()!!.size)
    }

    @Test
    fun aMeterLeftWithoutSavingStopsItsTripAndLetsGoOfSensorsAndGps() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Adding a magnetic sensor makes the meter register a sensor listener, so the test can
        // check that teardown removes it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        val screen = meterScreen(R.id.clAnalog)
        val meter = screen.get()
        start(meter)
        meter.onBackPressed(); idle()
        clickInDialog(R.id.tvDiscard)
        // Discarding stops the GPS service that start launched.
        assertEquals(GpsServices::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The trip clock no longer ticks on the screen left behind.
        meter.findViewById<android.widget.TextView>(R.id.tvTimer1).text = ""
        idle(2000)
        assertEquals("", text(meter, R.id.tvTimer1))

        // Discarding alone keeps the sensor listener; it is released only when the lifecycle is
        // torn down.
        assertTrue(shadowOf(sensors).hasListener(meter))
        screen.pause().stop().destroy()
        assertFalse(shadowOf(sensors).hasListener(meter))
        // After destroy, the meter must no longer be among the GPS listeners.
        assertFalse(shadowOf(locationManager).locationUpdateListeners.contains(meter))
    }

    @Test
    fun speedLimitInItsUnitNotifiesOnceUntilTheSpeedDropsBelowIt() {
        // Both switches are on, and the limit of 50 is read in the chosen unit, mph.
        pref.setValue("MAX_NOTIFICATION_ENABLE", true)
        pref.setValue("SPEED_LIMIT_ALARM", true)
        pref.setValue("UNIT_TYPE", app.getString(R.string.mph_type))
        pref.setValue("SPEED_LIMIT", "50")
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The host's media player knows the beep's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.bip}"),
            ShadowMediaPlayer.MediaInfo(250, 0))
        val meter = openMeter(R.id.clAnalog)
        start(meter)
        // beepPlayer is private, so it is read by reflection to check its playback state.
        val beep = AnalogMeterActivity::class.java.getDeclaredField("beepPlayer").apply { isAccessible = true }.get(meter)
        // 18 m/s is 40 mph: under the limit of 50 mph, though 64.8 km/h.
        fix(0.0, 18f)
        // While the speed is under the limit, nothing is posted and nothing plays.
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        assertFalse(shadowOf(beep as android.media.MediaPlayer).state == ShadowMediaPlayer.State.STARTED)
        // 25 m/s is 56 mph.
        fix(20.0, 25f)
        assertEquals("Speed limit reached", shadowOf(shadowOf(notifications).allNotifications.single()).contentText)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).state)
        // Clearing the notification makes any repeated post visible.
        notifications.cancelAll()
        // Staying above the limit posts nothing new.
        fix(20.0, 25f)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        // 5 m/s is 18 km/h, about 11 mph. Dropping below the limit re-arms the alert, so the next
        // 25 m/s fix notifies again.
        fix(20.0, 5f)
        fix(20.0, 25f)
        assertEquals(1, shadowOf(notifications).allNotifications.size)
        // Dropping below the limit again also removes the posted notification.
        fix(20.0, 5f)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun meterStyleIsKeptForTheNextVisit() {
        val meter = openMeter(R.id.clAnalog)
        assertEquals(View.VISIBLE, meter.findViewById<View>(R.id.clMeter1).visibility)
        // ivMeterView opens the style picker card; picking clMeterType3 closes it and swaps the
        // first meter style for the third.
        click(meter, R.id.ivMeterView)
        assertEquals(View.VISIBLE, meter.findViewById<View>(R.id.cvMeterType).visibility)
        click(meter, R.id.clMeterType3)
        assertEquals(View.GONE, meter.findViewById<View>(R.id.cvMeterType).visibility)
        assertEquals(View.GONE, meter.findViewById<View>(R.id.clMeter1).visibility)
        assertEquals(View.VISIBLE, meter.findViewById<View>(R.id.clMeter3).visibility)
        // Waits past the tap guard, then opens the meter again to show that the chosen style was
        // stored.
        idle(2000)
        val again = openMeter(R.id.clAnalog)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.clMeter3).visibility)
    }

    @Test
    fun mapMeterListsMapTypesAndSharesTheLastFix() {
        val meter = openMeter(R.id.clMap)
        // The map type list appears in a popup window, reached through the shadow application.
        click(meter, R.id.clMapType)
        val popup = shadowOf(app).latestPopupWindow
        val list = popup.contentView as android.widget.ListView
        assertEquals(listOf("Normal", "Satellite", "Terrain", "Hybrid"), (0 until list.count).map { list.getItemAtPosition(it) })
        // Position 1 is Satellite in the list just checked.
        shadowOf(list).performItemClick(1)
        assertEquals("Satellite", text(meter, R.id.tvMapType))

        // No fix has been simulated, so the shared link carries the coordinates 0.0,0.0.
        click(meter, R.id.clShare)
        val chooser = started()!!
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://maps.google.com/?q=0.0,0.0"))
    }

    @Test
    fun compassHidesWithoutMagneticSensorAndTurnsWithOne() {
        // With SHOW_CLOCK off, the clock layout is hidden; it is checked alongside the compass.
        pref.setValue("SHOW_CLOCK", false)
        // No magnetic sensor is registered yet, so both compass views are hidden.
        val without = openMeter(R.id.clAnalog)
        assertEquals(View.INVISIBLE, without.findViewById<View>(R.id.ivCompass1).visibility)
        assertEquals(View.GONE, without.findViewById<View>(R.id.ivCompass2).visibility)
        assertEquals(View.GONE, without.findViewById<View>(R.id.clClock1).visibility)
        idle(2000)

        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        val with = openMeter(R.id.clAnalog)
        assertEquals(View.VISIBLE, with.findViewById<View>(R.id.ivCompass1).visibility)
        // No rotation runs before a reading arrives.
        assertNull(with.findViewById<View>(R.id.ivCompass1).animation)
        val event = org.robolectric.shadows.SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(floatArrayOf(0f, 20f, -40f)).build()
        // Delivering a reading straight to the activity starts the compass rotation animation.
        with.onSensorChanged(event)
        assertNotNull(with.findViewById<View>(R.id.ivCompass1).animation)
    }

    @Test
    fun startAsksForWhatIsMissing() {
        val meter = openMeter(R.id.clAnalog)
        // The permission is denied after the meter opened, so Start asks for it; the test checks
        // the request code that ask uses.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        click(meter, R.id.clStart)
        assertEquals(11, shadowOf(meter).lastRequestedPermission.requestCode)

        grantLocation()
        // With permission back but GPS off, Start shows the dialog that has tvAllow.
        gps(false)
        click(meter, R.id.clStart)
        assertNotNull(dialog()!!.findViewById<View>(R.id.tvAllow))

        // Offline with GPS on, Start shows the dialog that has only tvOk, and no trip starts.
        offline()
        click(meter, R.id.clStart)
        assertNotNull(dialog()!!.findViewById<View>(R.id.tvOk))
        assertEquals("Start", text(meter, R.id.tvStart))
    }
}
