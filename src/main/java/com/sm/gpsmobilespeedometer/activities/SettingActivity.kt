/*
 * Shows and saves the app's settings: the unit, vehicle and app mode selectors, three switches and
 * a speed limit field, all stored through AppPref. Each selector first writes its preference and
 * then restyles all of its options, so the highlight follows the stored value. The switches save
 * on every toggle, but the speed limit is saved only in onBackPressed. Background mode has to pass
 * a chain of checks: network, location permissions, GPS, then overlay permission. Each failed step
 * opens a dialog or a system screen, and the answer comes back through request codes 11, 12 and 17
 * to re-run the chain or start BackgroundModeService. A broadcast with the window mode action
 * switches the screen back to window mode.
 */
package com.sm.gpsmobilespeedometer.activities

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputFilter
import android.text.Spanned
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import app.attrs.ViewIds
import app.helpers.AdBannerHelper
import app.helpers.PermissionHelper
import app.helpers.backgroundModeKey
import app.helpers.isGpsEnabled
import app.helpers.isNetworkConnected
import app.helpers.isServiceRunning
import app.helpers.openAppSettings
import app.helpers.showAdFreePendingDialog
import app.helpers.showGpsPermissionDialog
import app.helpers.showNoInternetDialog
import app.helpers.showOverlayPermissionDialog
import app.helpers.windowModeKey
import com.common.module.storage.AppPref
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.sm.gpsmobilespeedometer.R
import com.sm.gpsmobilespeedometer.service.BackgroundModeService
import app.listeners.CompletionListener
import app.logging.Logger

/**
 * The activity is its own click handler and completion listener, so onClick and onComplete below
 * are reached through the views and through getCompletionListener rather than called directly.
 */
class SettingActivity : BaseActivity(), CompletionListener, View.OnClickListener {

    /**
     * Fine location, with the coarse location that Android 12 and later require beside it. The
     * same array is passed again to the rationale dialog after a denial.
     */
    private val locationPermissions = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

    override fun getLayoutId(): Int? = R.layout.activity_settings

    /**
     * Returns this activity, so BaseActivity's completion callback ends in onComplete, which
     * refreshes the ad area and the pending purchase dialog.
     */
    override fun getCompletionListener(): CompletionListener? = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * The banner is shown before settings load, and onComplete may later hide it when
     * REMOVE_ADS_KEY is true. The receiver registered last is removed in onDestroy.
     */
    private fun init() {
        AdBannerHelper.showBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdBannerHelper.initialize(this)
        setupHeader()
        setClickListeners()
        loadSettings()
        registerAppModeReceiver()
    }

    private fun setupHeader() {
        makeStatusBarTransparent()
        // Top padding equal to the status bar height keeps the toolbar content out from under the
        // status bar, which was just made transparent.
        findViewById<View>(ViewIds.toolbarLayout).setPadding(0, getStatusBarHeight(this), 0, 0)
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.settings)
        findViewById<AppCompatImageView>(ViewIds.ivToolbarAction)?.visibility = View.GONE
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvMph)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvKmph)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvKnot)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivCar)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivBike)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivBicycle)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivWalk)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvWindows)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvBackground)?.setOnClickListener(this)
    }

    /**
     * The stored values are put into the switches before their listeners are attached, so
     * restoring isChecked here does not write the same values straight back.
     */
    private fun loadSettings() {
        val prefs = AppPref.getInstance().sharedPreferences

        findViewById<SwitchCompat>(ViewIds.switchMaxNotification)?.isChecked = prefs.getBoolean("MAX_NOTIFICATION_ENABLE", false)
        findViewById<SwitchCompat>(ViewIds.switchSpeedLimitAlarm)?.isChecked = prefs.getBoolean("SPEED_LIMIT_ALARM", false)
        findViewById<SwitchCompat>(ViewIds.switchShowClock)?.isChecked = prefs.getBoolean("SHOW_CLOCK", true)

        // Load speed limit
        findViewById<AppCompatEditText>(ViewIds.edtSpeedLimit)?.setText(
            prefs.getString("SPEED_LIMIT", "60")
        )
        findViewById<AppCompatEditText>(ViewIds.edtSpeedLimit)?.isCursorVisible = true
        // Typed values are limited to the range 1 to 240, and the default "60" lies inside it.
        findViewById<AppCompatEditText>(ViewIds.edtSpeedLimit).filters = arrayOf(RangeInputFilter("1", "240"))

        // Save listeners
        findViewById<SwitchCompat>(ViewIds.switchMaxNotification).setOnCheckedChangeListener { buttonView, isChecked ->
            saveMaxNotification(buttonView, isChecked)
        }

        // Each listener saves on every toggle, so leaving the screen needs no separate save for
        // the switches.
        findViewById<SwitchCompat>(ViewIds.switchSpeedLimitAlarm).setOnCheckedChangeListener { buttonView, isChecked ->
            saveSpeedLimitAlarm(buttonView, isChecked)
        }

        findViewById<SwitchCompat>(ViewIds.switchShowClock).setOnCheckedChangeListener { buttonView, isChecked ->
            saveShowClock(buttonView, isChecked)
        }

        // Load unit type
        val unitType = prefs.getString("UNIT_TYPE", getString(R.string.kmph_type)) as String
        // The stored unit goes back through setUnitType, which writes it again and highlights the
        // matching label. On first run the kmph type string is written as the default.
        setUnitType(unitType)

        // Load vehicle type
        val vehicleType = prefs.getString("VEHICLE_TYPE", getString(R.string.car)) as String
        setVehicleType(vehicleType)

        // Load app mode
        val appMode = prefs.getString("APP_MODE", windowModeKey) as String
        // The stored mode is applied first, including its highlight and any service stop.
        setAppMode(appMode)

        // Check service status
        if (!isServiceRunning(BackgroundModeService::class.java)) {
            // If BackgroundModeService is not running, the screen falls back to window mode
            // whatever APP_MODE held, and that overwrites the stored value.
            setAppMode(windowModeKey)
        }
    }

    /**
     * Only the new checked state is written, under its own key, at the moment the switch changes.
     */
    private fun saveMaxNotification(buttonView: CompoundButton, isChecked: Boolean) {
        AppPref.getInstance().setValue("MAX_NOTIFICATION_ENABLE", isChecked)
    }

    private fun saveSpeedLimitAlarm(buttonView: CompoundButton, isChecked: Boolean) {
        AppPref.getInstance().setValue("SPEED_LIMIT_ALARM", isChecked)
    }

    private fun saveShowClock(buttonView: CompoundButton, isChecked: Boolean) {
        AppPref.getInstance().setValue("SHOW_CLOCK", isChecked)
    }

    /**
     * All four icons are reset to the plain background and image, and then only the one whose
     * string matches vehicleType is marked. An unmatched value is still stored but leaves no icon
     * selected.
     */
    private fun setVehicleType(vehicleType: String) {
        AppPref.getInstance().setValue("VEHICLE_TYPE", vehicleType)

        // Reset all backgrounds
        findViewById<AppCompatImageView>(ViewIds.ivCar)?.background = ContextCompat.getDrawable(this, R.drawable.drawable_vehicle_bg)
        findViewById<AppCompatImageView>(ViewIds.ivBike)?.background = ContextCompat.getDrawable(this, R.drawable.drawable_vehicle_bg)
        findViewById<AppCompatImageView>(ViewIds.ivBicycle)?.background = ContextCompat.getDrawable(this, R.drawable.drawable_vehicle_bg)
        findViewById<AppCompatImageView>(ViewIds.ivWalk)?.background = ContextCompat.getDrawable(this, R.drawable.drawable_vehicle_bg)

        findViewById<AppCompatImageView>(ViewIds.ivCar)?.setImageResource(R.drawable.ic_car)
        findViewById<AppCompatImageView>(ViewIds.ivBike)?.setImageResource(R.drawable.ic_bike)
        findViewById<AppCompatImageView>(ViewIds.ivBicycle)?.setImageResource(R.drawable.ic_bicycle)
        findViewById<AppCompatImageView>(ViewIds.ivWalk)?.setImageResource(R.drawable.ic_walk)

        // Set selected
        when (vehicleType) {
            // The branch labels are string resources compared by value, so a stored VEHICLE_TYPE
            // only matches while its text equals the current resource text.
            getString(R.string.car) -> {
                findViewById<AppCompatImageView>(ViewIds.ivCar)?.background = ContextCompat.getDrawable(this, R.drawable.drawable_vehicle_selected_bg)
                findViewById<AppCompatImageView>(ViewIds.ivCar)?.setImageResource(R.drawable.ic_car_selected)
            }
            getString(R.string.bike) -> {
                findViewById<AppCompatImageView>(ViewIds.ivBike)?.background = ContextCompat.getDrawable(this, R.drawable.drawable_vehicle_selected_bg)
                findViewById<AppCompatImageView>(ViewIds.ivBike)?.setImageResource(R.drawable.ic_bike_selected)
            }
            getString(R.string.bicycle) -> {
                findViewById<AppCompatImageView>(ViewIds.ivBicycle)?.background = ContextCompat.getDrawable(this, R.drawable.drawable_vehicle_selected_bg)
                findViewById<AppCompatImageView>(ViewIds.ivBicycle)?.setImageResource(R.drawable.ic_bicycle_selected)
            }
            getString(R.string.walk) -> {
                findViewById<AppCompatImageView>(ViewIds.ivWalk)?.background = ContextCompat.getDrawable(this, R.drawable.drawable_vehicle_selected_bg)
                findViewById<AppCompatImageView>(ViewIds.ivWalk)?.setImageResource(R.drawable.ic_walk_selected)
            }
        }
    }

    /**
     * Window mode also calls stopService on BackgroundModeService. Background mode only restyles,
     * and starting the service is left to checkBackgroundPermissions and to the code 17 result.
     */
    private fun setAppMode(appMode: String) {
        AppPref.getInstance().setValue("APP_MODE", appMode)

        // Reset
        findViewById<AppCompatImageView>(ViewIds.ivWindowsSelected)?.visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivBackgroundSelected)?.visibility = View.GONE
        findViewById<AppCompatTextView>(ViewIds.tvWindows)?.setTextColor(ContextCompat.getColor(this, R.color.gray_icon))
        findViewById<AppCompatTextView>(ViewIds.tvBackground)?.setTextColor(ContextCompat.getColor(this, R.color.gray_icon))

        // Both labels drop back to 12 before the chosen one grows to 18, so two labels are never
        // enlarged at the same time.
        findViewById<AppCompatTextView>(ViewIds.tvWindows)?.textSize = 12f
        findViewById<AppCompatTextView>(ViewIds.tvBackground)?.textSize = 12f

        when (appMode) {
            windowModeKey -> {
                findViewById<AppCompatImageView>(ViewIds.ivWindowsSelected)?.visibility = View.VISIBLE
                findViewById<AppCompatTextView>(ViewIds.tvWindows)?.textSize = 18f
                findViewById<AppCompatTextView>(ViewIds.tvWindows)?.setTextColor(ContextCompat.getColor(this, R.color.white))
                stopService(Intent(this, BackgroundModeService::class.java))
            }
            backgroundModeKey -> {
                findViewById<AppCompatImageView>(ViewIds.ivBackgroundSelected)?.visibility = View.VISIBLE
                findViewById<AppCompatTextView>(ViewIds.tvBackground)?.textSize = 18f
                findViewById<AppCompatTextView>(ViewIds.tvBackground)?.setTextColor(ContextCompat.getColor(this, R.color.white))
            }
        }
    }

    /**
     * Like setVehicleType, this writes first and then resets all three labels to grey. A match
     * turns one label white and sets the tvSpeedUnit text. An unmatched value leaves every label
     * grey and tvSpeedUnit unchanged.
     */
    private fun setUnitType(unitType: String) {
        AppPref.getInstance().setValue("UNIT_TYPE", unitType)

        findViewById<AppCompatTextView>(ViewIds.tvMph)?.setTextColor(ContextCompat.getColor(this, R.color.gray_icon))
        findViewById<AppCompatTextView>(ViewIds.tvKmph)?.setTextColor(ContextCompat.getColor(this, R.color.gray_icon))
        findViewById<AppCompatTextView>(ViewIds.tvKnot)?.setTextColor(ContextCompat.getColor(this, R.color.gray_icon))

        when (unitType) {
            getString(R.string.mph_type) -> {
                findViewById<AppCompatTextView>(ViewIds.tvMph)?.setTextColor(ContextCompat.getColor(this, R.color.white))
                findViewById<AppCompatTextView>(ViewIds.tvSpeedUnit)?.text = getString(R.string.mph)
            }
            getString(R.string.kmph_type) -> {
                findViewById<AppCompatTextView>(ViewIds.tvKmph)?.setTextColor(ContextCompat.getColor(this, R.color.white))
                findViewById<AppCompatTextView>(ViewIds.tvSpeedUnit)?.text = getString(R.string.kmph)
            }
            getString(R.string.knot_type) -> {
                findViewById<AppCompatTextView>(ViewIds.tvKnot)?.setTextColor(ContextCompat.getColor(this, R.color.white))
                findViewById<AppCompatTextView>(ViewIds.tvSpeedUnit)?.text = getString(R.string.knot)
            }
        }
    }

    /**
     * The ad area is hidden when REMOVE_ADS_KEY is true and refilled otherwise. While
     * IS_PURCHASE_PENDING stays true, every call shows the pending dialog again.
     */
    override fun onComplete() {
        val prefs = AppPref.getInstance().sharedPreferences
        val isAdsRemoved = prefs.getBoolean("REMOVE_ADS_KEY", false)
        if (isAdsRemoved) {
            findViewById<RelativeLayout>(ViewIds.rlAds)?.visibility = View.GONE
        } else {
            AdBannerHelper.showBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        }
        val isPurchasePending = AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)
        if (isPurchasePending) {
            showAdFreePendingDialog(this)
        }
    }

    /**
     * Views are matched by R.id values. The window label switches mode at once, but the background
     * label must first pass checkBackgroundPermissions.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> onBackPressed()
            R.id.tvMph -> setUnitType(getString(R.string.mph_type))
            R.id.tvKmph -> setUnitType(getString(R.string.kmph_type))
            R.id.tvKnot -> setUnitType(getString(R.string.knot_type))
            R.id.ivCar -> setVehicleType(getString(R.string.car))
            R.id.ivBike -> setVehicleType(getString(R.string.bike))
            R.id.ivBicycle -> setVehicleType(getString(R.string.bicycle))
            R.id.ivWalk -> setVehicleType(getString(R.string.walk))
            R.id.tvWindows -> setAppMode(windowModeKey)
            R.id.tvBackground -> checkBackgroundPermissions()
        }
    }

    /**
     * The raw text is stored as typed. For example, inserting "0" in front of "75" passes the
     * filter, because "075" parses to 75, so "075" is saved as it stands.
     */
    override fun onBackPressed() {
        if (findViewById<AppCompatEditText>(ViewIds.edtSpeedLimit) != null) {
            val speedValue = findViewById<AppCompatEditText>(ViewIds.edtSpeedLimit).text!!.toString()
            // The filter cannot stop the field from becoming blank or zero, such as "0" or "00",
            // so those values are skipped here. The previously stored SPEED_LIMIT is then kept.
            if (speedValue.trim { it <= ' ' }.isNotEmpty() && speedValue.trim().toIntOrNull() != 0) {
                AppPref.getInstance().setValue("SPEED_LIMIT", findViewById<AppCompatEditText>(ViewIds.edtSpeedLimit)?.text.toString())
            }
        }
        // The interstitial is requested before super.onBackPressed closes the screen.
        AdBannerHelper.showInterstitial(this)
        super.onBackPressed()
    }

    /**
     * Each failed check ends in a dialog or request whose answer can call this method again, so
     * the whole chain is re-checked from the network step onward. Only when all four checks pass
     * is background mode set and the service started.
     */
    private fun checkBackgroundPermissions() {
        if (isNetworkConnected()) {
            if (PermissionHelper.hasPermissions(this, locationPermissions)) {
                if (isGpsEnabled()) {
                    if (PermissionHelper.canDrawOverlays(this)) {
                        setAppMode(backgroundModeKey)
                        if (!isServiceRunning(BackgroundModeService::class.java)) {
                            val intent = Intent(this@SettingActivity, BackgroundModeService::class.java)
                            // From Android O onward, a service started this way must be a
                            // foreground service, so startForegroundService is used there. Older
                            // versions use a plain startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                applicationContext.startForegroundService(intent)
                            } else {
                                startService(intent)
                            }
                        }
                    } else {
                        showOverlayPermissionDialog(
                            this,
                            { onOverlayLater(it) },
                            { onOverlayAllow(it) }

                        )
                    }
                } else {
                    showGpsPermissionDialog(
                        this
                    ) { onGpsAllow(it) }
                }
            } else {
                // Request code 11 is matched in onRequestPermissionsResult, and also in
                // onActivityResult for the return from app settings.
                PermissionHelper.requestPermissions(this, locationPermissions, 11)
            }
        } else {
            showNoInternetDialog(this,
                { onNoInternet(it) }
            )
        }
    }

    /**
     * The Later and no-internet buttons take no action, so the app mode stays as it was.
     */
    private fun onOverlayLater(view: View) { }
    private fun onOverlayAllow(view: View) { requestOverlayPermission() }
    private fun onNoInternet(view: View) { }
    private fun onGpsAllow(view: View) { checkLocationSettings() }
    private fun onPermissionRationaleDeny(view: View) { }
    /**
     * If the system will no longer show a rationale for these permissions, asking again would show
     * nothing, so the app settings screen opens with the same request code. Otherwise the
     * permissions are requested again.
     */
    private fun onPermissionRationaleAllow(
        activity: SettingActivity,
        permissions: Array<String>,
        requestCode: Int,
        view: View
    )
    { if (!PermissionHelper.shouldShowRationale(activity, permissions)) { activity.openAppSettings(requestCode) } else { PermissionHelper.requestPermissions(activity, permissions, requestCode) } }
    /**
     * The cast assumes the settings client failed with an ApiException. RESOLUTION_REQUIRED opens
     * the system dialog, whose answer returns with code 12. SETTINGS_CHANGE_UNAVAILABLE is only
     * logged, and other codes are ignored.
     */
    private fun handleLocationSettingsError(activity: SettingActivity, exception: Exception) {
        when ((exception as ApiException).statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                (exception as ResolvableApiException).startResolutionForResult(activity, 12)
            } catch (sendEx: IntentSender.SendIntentException) { Logger.log("SettingActivity", "Unable to execute request.") }

            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Logger.log("SettingActivity", "Location settings are inadequate, and cannot be " + "fixed here. Fix in Settings.")
        }
    }
    /**
     * If location settings already satisfy the request, nothing re-runs the chain from here. The
     * user has to tap the background option again.
     */
    private fun onLocationSettingsSuccess(locationSettingsResponse: LocationSettingsResponse) { }
    private fun onLocationSettingsCanceled() { }

    /**
     * The chain resumes only when every result is a grant. For example, fine location denied but
     * coarse granted gives 1 of 2, which shows the rationale. An empty result array gives 0 == 0,
     * and the isNotEmpty check then does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 11)
        {
            val permissionsGranted = ArrayList<String>()
            for (i in grantResults.indices)
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) { permissionsGranted.add(permissions[i]) }
            }
            if (permissionsGranted.size == grantResults.size)
            {
                if (grantResults.isNotEmpty()) { checkBackgroundPermissions() }
            } else {
                val title = getString(R.string.all_permission)
                val msg = getString(R.string.all_permission_message)
                showPermissionRationale(requestCode, title, msg, locationPermissions)
            }
        }
    }

    /**
     * Any dialog PermissionHelper is tracking is dismissed before the rationale dialog opens. Its
     * Allow button keeps the original request code and permission array.
     */
    private fun showPermissionRationale(requestCode: Int, title: String, msg: String, permissions: Array<String>) {
        PermissionHelper.dismissDialog()
        PermissionHelper.showRationaleDialog(
            this
            , title, msg,
            { onPermissionRationaleAllow(this, permissions, requestCode, it) }
            ,
            { onPermissionRationaleDeny(it) }
        )
    }

    /**
     * The request asks for high accuracy, so the settings client checks that location is on in a
     * mode that can deliver it. Its result reaches handleLocationSettingsError or the handlers
     * above.
     */
    private fun checkLocationSettings() {
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
        builder.setAlwaysShow(true)
        val task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
        task.addOnSuccessListener { locationSettingsResponse -> onLocationSettingsSuccess(locationSettingsResponse) }
            .addOnFailureListener { exception -> handleLocationSettingsError(this@SettingActivity, exception) }
            .addOnCanceledListener { onLocationSettingsCanceled() }
    }

    /**
     * BaseActivity's background flag is cleared for every result, whatever the code. Code 12
     * resumes the chain only on RESULT_OK, and code 11 resumes it whatever the result. Code 17
     * checks only the overlay permission before setting background mode and starting the service.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.setAppInBackground(false)
        when (requestCode) {
            12 -> {
                if (resultCode == Activity.RESULT_OK) { checkBackgroundPermissions() }
            }
            11 -> checkBackgroundPermissions()
            17 -> {
                if (PermissionHelper.canDrawOverlays(this)) {
                    setAppMode(backgroundModeKey)
                    if (!isServiceRunning(BackgroundModeService::class.java)) {
                        val intent = Intent(this@SettingActivity, BackgroundModeService::class.java)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { applicationContext.startForegroundService(intent) } else { startService(intent) }
                    }
                }
            }
        }
    }

    /**
     * Below Android N no screen is opened, so Allow in the overlay dialog has no further effect
     * there.
     */
    private fun requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivityForResult(intent, 17)
        }
    }

    /**
     * The filter holds only the window mode action, so no other broadcast reaches the receiver.
     */
    private fun registerAppModeReceiver() {
        val filter = IntentFilter()
        filter.addAction(windowModeKey)
        registerReceiver(appModeReceiver, filter)
    }

    /**
     * The property is initialized with the activity instance, before onCreate runs, so it exists
     * when registerAppModeReceiver uses it. onReceive checks the action again before switching to
     * window mode.
     */
    private val appModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (windowModeKey == intent.action) { setAppMode(windowModeKey) }
        }
    }


    /**
     * The keyboard is set to stay hidden before super.onResume, so the speed limit field does not
     * open it when the screen appears.
     */
    override fun onResume() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        super.onResume()
    }

    override fun onDestroy() {
        // The receiver was registered in init, so a closed screen stops reacting to the broadcast.
        unregisterReceiver(appModeReceiver)
        super.onDestroy()
    }




    /**
     * Both bounds are parsed once, when the filter is built. A bound that is not a number throws
     * at that point.
     */
    private class RangeInputFilter(min: String, max: String) : InputFilter {
        private val min: Int = min.toInt()
        private val max: Int = max.toInt()

        /**
         * Returning null keeps the edit, and returning an empty string drops the inserted text.
         */
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            try {
                // Value the field would hold after this edit
                val input = (dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length)).toInt()
                if (isInRange(min, max, input)) {
                    return null
                }
            } catch (nfe: NumberFormatException) {
                nfe.printStackTrace()
            }

            // The edit is dropped when the result does not parse or is out of range. With bounds 1
            // and 240, adding "5" after "60" gives 605 and is dropped, while "2" after "4" gives
            // 42 and is kept.
            return ""
        }

        /**
         * The bounds may come in either order, so (240, 1) accepts the same values as (1, 240).
         */
        private fun isInRange(a: Int, b: Int, c: Int): Boolean {
            return if (b > a) c >= a && c <= b else c >= b && c <= a
        }
    }
}
