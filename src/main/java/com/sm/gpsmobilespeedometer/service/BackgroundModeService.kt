/*
 * Runs as a foreground service with an ongoing low-importance notification and adds the speed
 * overlay window when it is created. The overlay stays hidden until the process lifecycle reports
 * ON_STOP. GPS fixes every 500 ms rewrite its text, and an in-app broadcast hides it again.
 * Everything onCreate registers (the location updates, the lifecycle observer, the receiver and
 * the overlay view) is released in onDestroy, which also runs after the close button calls
 * stopSelf.
 */
package com.sm.gpsmobilespeedometer.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.helpers.windowModeKey
import com.sm.gpsmobilespeedometer.R

/**
 * Background mode: a small overlay window with the current speed, shown while the app is in the
 * background and hidden while one of its screens is on top. Its close button ends the mode.
 */
class BackgroundModeService : Service(), LocationListener, LifecycleEventObserver {

    private var windowManager: WindowManager? = null
    private var locationManager: LocationManager? = null
    private var overlay: View? = null
    private var tvSpeed: TextView? = null

    /**
     * Any broadcast with the action below hides the overlay, and the intent's contents are not
     * read.
     */
    private val visibleReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            overlay?.visibility = View.GONE
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIFICATION_ID, buildNotification())
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        addOverlay()
        val filter = IntentFilter("ACTION_SPEED_METER_VIEW_VISIBLE")
        // The exported flag exists from Android 13, and not exported keeps broadcasts from other
        // apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(visibleReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(visibleReceiver, filter)
        }
        // It observes the whole app's lifecycle rather than one screen, so ON_STOP means no screen
        // of the app is visible any more.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Without fine location no updates are requested, and the overlay keeps showing 0.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // GPS only, at most one fix every 500 ms, with no minimum distance, so a phone
            // standing still still gets fixes.
            locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0f, this)
        }
    }

    /**
     * On Android 8 and later the channel is created before build(), because notifications there
     * need one, and creating an existing channel again only updates its name.
     */
    private fun buildNotification() = NotificationCompat.Builder(this, CHANNEL_ID).also {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, getString(R.string.background_mode), NotificationManager.IMPORTANCE_LOW
            )
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }.setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.background_mode_running))
        .setOngoing(true)
        .build()

    private fun addOverlay() {
        tvSpeed = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 22f
            text = getString(R.string.overlay_speed, 0, getString(R.string.kmph))
        }
        val close = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 22f
            text = getString(R.string.overlay_close)
            setPadding(32, 0, 0, 0)
            setOnClickListener { closeFromOverlay() }
        }
        overlay = LinearLayout(this).apply {
            // Dark blue at alpha 200 of 255, about 78 percent opaque.
            setBackgroundColor(Color.argb(200, 20, 30, 60))
            setPadding(24, 12, 24, 12)
            addView(tvSpeed)
            addView(close)
            // Hidden until the app goes to the background.
            visibility = View.GONE
        }
        // From Android 8 TYPE_APPLICATION_OVERLAY is the overlay type apps may use, and the
        // deprecated TYPE_PHONE is used only below that.
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE
        // The window wraps its content and, being not focusable, leaves key input and touches
        // outside it to the window beneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        )
        // Top corner on the end side: right in left-to-right layouts, left in right-to-left ones.
        params.gravity = Gravity.TOP or Gravity.END
        windowManager?.addView(overlay, params)
    }

    /** Ended from the overlay, outside the app's screens: settings goes back to window mode. */
    private fun closeFromOverlay() {
        // setPackage limits the broadcast to receivers in this app, and stopSelf then leads to
        // onDestroy, which removes the overlay.
        sendBroadcast(Intent(windowModeKey).setPackage(packageName))
        stopSelf()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only ON_STOP is acted on here, and hiding comes from the receiver.
        if (event == Lifecycle.Event.ON_STOP) overlay?.visibility = View.VISIBLE
    }

    override fun onLocationChanged(location: Location) {
        // Location speed is in m/s: 13.9 m/s times 3.6 is 50.04, shown as 50 after truncation.
        tvSpeed?.text = getString(R.string.overlay_speed, (location.speed * 3.6).toInt(), getString(R.string.kmph))
    }

    override fun onDestroy() {
        locationManager?.removeUpdates(this)
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        unregisterReceiver(visibleReceiver)
        overlay?.let { windowManager?.removeView(it) }
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "background_mode"
        /**
         * This differs from the reminder's id 1001, so the two notifications do not replace each
         * other.
         */
        private const val NOTIFICATION_ID = 2001
    }
}
