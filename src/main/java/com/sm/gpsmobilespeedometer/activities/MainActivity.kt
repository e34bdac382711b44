/*
 * Runs the home screen of a GPS speedometer, wiring its tiles, toolbar icons and navigation drawer
 * to other screens, and checks network, location permission and GPS before opening any of the
 * three meter views. Each meter opener first records pendingAction (13 analog, 14 digital, 15
 * map). If a check fails, it starts a permission request (code 11) or a location settings
 * resolution (code 12). onRequestPermissionsResult and onActivityResult later read pendingAction
 * to reopen the same meter. lastClickTime debounces taps and is reset before those reopenings.
 * onCreate runs init once, while onResume and onComplete switch between the ad and ad-free layouts
 * using the REMOVE_ADS_KEY preference.
 */
package com.sm.gpsmobilespeedometer.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.material.navigation.NavigationView
import com.module.activities.ExitActivity
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import com.sm.gpsmobilespeedometer.R
import com.sm.gpsmobilespeedometer.datalayers.serverad.OnAdLoaded
import com.sm.gpsmobilespeedometer.notification.workmanager.NotificationWorkStart
import com.sm.gpsmobilespeedometer.service.BackgroundModeService

import app.attrs.ViewIds
import app.helpers.AdBannerHelper
import app.helpers.PermissionHelper
import app.helpers.getMinutesUntilNextSlot
import app.helpers.homeScreenKey
import app.helpers.isGpsEnabled
import app.helpers.isNetworkConnected
import app.helpers.isServiceRunning
import app.helpers.openAppSettings
import app.helpers.openPlayStore
import app.helpers.screenNameKey
import app.helpers.shareText
import app.helpers.showAdFreePendingDialog
import app.helpers.showAppUpdateDialog
import app.helpers.showDialogForCheckUpdate
import app.helpers.showGpsPermissionDialog
import app.helpers.showInternetConnectionDialog
import app.helpers.showNoInternetDialog

import app.logging.Logger

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import updates.VersionChecker
import updates.VersionCheckListener

import app.listeners.CompletionListener

class MainActivity : BaseActivity(),  CompletionListener, OnAdLoaded, View.OnClickListener,
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * Elapsed-realtime timestamp of the last accepted meter tap, shared by all three openers. For
     * example, a tap at 10000 ms is accepted, and a second tap at 11200 ms is ignored because 1200
     * < 1500.
     */
    private var lastClickTime = 0L

    /**
     * Runs the checks in a fixed order: network, then location permission, then GPS. Only when all
     * three pass is AnalogMeterActivity started, with the home flag and the analog screen name. A
     * failed check ends in a dialog or request whose callback may reopen the meter later.
     */
    private fun openAnalogMeter() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1500L) return
        lastClickTime = SystemClock.elapsedRealtime()

        // Set before any check, because the permission and settings callbacks arrive later and use
        // this value to decide which meter to reopen.
        pendingAction = 13 // Analog

        if (isNetworkConnected()) {

            if (PermissionHelper.hasPermissions(this, locationPermissions)) {

                if (isGpsEnabled()) {

                    val intent = Intent(this, AnalogMeterActivity::class.java)
                    intent.putExtra(homeScreenKey, true)
                    intent.putExtra(screenNameKey, getString(R.string.analog))
                    startScreen(intent)

                } else {
                    // The dialog's action runs checkLocationSettings. A successful resolution
                    // returns through onActivityResult with code 12, which opens the meter without
                    // running these checks again.
                    showGpsPermissionDialog(this) {
                        checkLocationSettings()
                    }
                }
            } else {
                // Request code 11 sends the result to the matching branch of
                // onRequestPermissionsResult, which calls this opener again if every permission
                // was granted.
                PermissionHelper.requestPermissions(this, locationPermissions, 11)
            }

        } else {
            // The dialog's action is empty, so nothing resumes when the connection returns and the
            // user must tap again.
            showNoInternetDialog(this) { }
        }
    }

    /**
     * Same flow as openAnalogMeter, using pendingAction 14 and the digital screen name. It starts
     * the same AnalogMeterActivity, and the screen name extra is the only difference in the
     * intent.
     */
    private fun openDigitalMeter() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1500L) return
        lastClickTime = SystemClock.elapsedRealtime()

        pendingAction = 14 // Digital

        if (isNetworkConnected()) {

            if (PermissionHelper.hasPermissions(this, locationPermissions)) {

                if (isGpsEnabled()) {
                    val intent = Intent(this, AnalogMeterActivity::class.java)
                    intent.putExtra(homeScreenKey, true)
                    intent.putExtra(screenNameKey, getString(R.string.digital))
                    startScreen(intent)

                } else {
                    showGpsPermissionDialog(this) {
                        checkLocationSettings()
                    }
                }
            } else {
                PermissionHelper.requestPermissions(this, locationPermissions, 11)
            }
        } else {
            showNoInternetDialog(this) { }
        }
    }

    /**
     * Same flow as the other two openers, using pendingAction 15 and the map screen name extra.
     */
    private fun openMapMeter() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1500L) return
        lastClickTime = SystemClock.elapsedRealtime()

        pendingAction = 15 // Map

        if (isNetworkConnected()) {

            if (PermissionHelper.hasPermissions(this, locationPermissions)) {

                if (isGpsEnabled()) {

                    val intent = Intent(this, AnalogMeterActivity::class.java)
                    intent.putExtra(homeScreenKey, true)
                    intent.putExtra(screenNameKey, getString(R.string.map))
                    startScreen(intent)

                } else {
                    showGpsPermissionDialog(this) {
                        checkLocationSettings()
                    }
                }
            } else {
                PermissionHelper.requestPermissions(this, locationPermissions, 11)
            }
        } else {
            showNoInternetDialog(this) { }
        }
    }

    private fun openTripHistory() {
        startActivity(Intent(this, TripHistoryActivity::class.java))
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingActivity::class.java))
    }

    private fun openPrivacyPolicy() {

        val intent = Intent(this, PrivacyPolicyActivity::class.java)
        intent.putExtra("url", "http://consent.example:8081/consent/policy/AppInfo")
        startActivity(intent)

    }

    private fun openLicenseDetail() {
        startScreen(Intent(this, LicenseDetailActivity::class.java))
    }

    /**
     * Each tile exists in a regular and an AdsFree variant, and both use the same listener.
     * onClick maps each pair of ids to one action, so whichever layout onComplete or onResume
     * makes visible behaves the same. The safe calls skip any view that is absent from the layout.
     */
    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivRateHome)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivInApp)?.setOnClickListener(this)

        findViewById<ConstraintLayout>(ViewIds.clAnalog)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clAnalogAdsFree)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clDigital)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clDigitalAdsFree)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clMap)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clMapAdsFree)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clSetting)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clSettingAdsFree)?.setOnClickListener(this)

        findViewById<ConstraintLayout>(ViewIds.clHistory)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clHistoryAdsFree)?.setOnClickListener(this)
    }

    /**
     * True when the launching intent carries the comeFromDemo extra. Only its presence matters,
     * not its value. adLoad redirects to DemoActivity only while this is false.
     */
    private var fromDemo = false

    /**
     * When online and ads are not removed, opens the ad-free screen. When ads are already removed,
     * it hides the consent drawer item instead. When offline, it only shows the connection dialog.
     */
    private fun handleUserConsentClick() {
        if (isNetworkConnected()) {
            val isRemoveAd = AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)

            if (isRemoveAd.not()) {
                openAdFreeScreen()
            } else {
                hideMenuItem(R.id.navUserConsent)
            }

        } else {
            showInternetConnectionDialog()
        }
    }

    /**
     * The purchase dialog's confirm action calls handleAdFreeBuy. No purchase dialog is shown
     * while offline.
     */
    private fun showAdFreeDialog() {
        if (isNetworkConnected()) {
            showDialogBuyAdFree(this) { handleAdFreeBuy() }
        } else {
            showInternetConnectionDialog()
        }
    }

    private fun openPrivacyPolicyOrPrompt() {
        if (isNetworkConnected()) {
            openPrivacyPolicy()
        } else {
            showInternetConnectionDialog()
        }
    }

    private fun showRateDialog() {
        showRateAppDialog(this) {
            openPlayStore()
        }
    }

    private fun showConsentForm() {
        showConsent(this)
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is requested on
     * older versions. Request code 1234 has no branch in onRequestPermissionsResult, so the user's
     * answer is not acted on here.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (PermissionHelper.hasPermissions(this, notificationPermissions).not()) {
                PermissionHelper.requestPermissions(
                    this,
                    notificationPermissions,
                    1234
                )
            }
        }
    }

    /**
     * The toggle is added as a drawer listener so it tracks opening and closing. syncState then
     * aligns its indicator with the drawer's current state. Drawer item taps are routed to
     * onNavigationItemSelected.
     */
    private fun setupDrawer() {
        val drawerToggle = ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(ViewIds.drawerLayout),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        findViewById<DrawerLayout>(ViewIds.drawerLayout).addDrawerListener(drawerToggle)
        drawerToggle.syncState()

        findViewById<NavigationView>(ViewIds.navView).setNavigationItemSelectedListener(this)
    }

    /**
     * Runs from init and again at the end of onComplete, so the pending-purchase dialog can appear
     * on both paths.
     */
    private fun checkPurchasePending() {
        val isPurchasePending = AppPref.getInstance().getValue("IS_PURCHASE_PENDING", false)
        if (isPurchasePending == true) {
            showAdFreePendingDialog(this@MainActivity)
        }
    }

    /**
     * Any rationale dialog already showing is dismissed first. The positive action opens the app
     * settings screen with requestCode when shouldShowRationale reports false; that path returns
     * through onActivityResult, where code 11 reruns the opener. Otherwise the positive action
     * asks for the permissions again. The negative action does nothing.
     */
    private fun showPermissionRationale(
        requestCode: Int,
        title: String,
        message: String,
        permissions: Array<String>
    ) {
        PermissionHelper.dismissDialog()
        PermissionHelper.showRationaleDialog(
            this,
            title,
            message,
            { _ ->
                if (!PermissionHelper.shouldShowRationale(this, permissions)) {
                    openAppSettings(requestCode)
                } else {
                    PermissionHelper.requestPermissions(
                        this,
                        permissions,
                        requestCode
                    )
                }
            },
            { }
        )
    }

    private fun scheduleNotificationWork() {
        // The first run is delayed until the next slot. The work is unique, so a later onCreate
        // replaces the pending request instead of adding another.
        val minutesUntilNextSlot: Long = getMinutesUntilNextSlot()
        val nextSlotWork: OneTimeWorkRequest = OneTimeWorkRequest.Builder(NotificationWorkStart::class.java)
            .setInitialDelay(minutesUntilNextSlot, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork(NotificationWorkStart::class.java.name, ExistingWorkPolicy.REPLACE, nextSlotWork)
    }

    /**
     * Called once from onCreate after super.onCreate. The status bar is made transparent before
     * the toolbar is padded by its height, so the toolbar content sits below the status bar.
     * fromDemo is read here before adLoad can use it.
     */
    private fun init() {
        makeStatusBarTransparent()

        val root = findViewById<View>(ViewIds.toolbar)
        root?.setPadding(0, getStatusBarHeight(this), 0, 0)

        fromDemo = intent.hasExtra("comeFromDemo")
        setClickListeners()
        setUpToolbar()
        scheduleNotificationWork()
        checkPlayStoreVersion()
        setupConsent()
        checkPurchasePending()
        setupDrawer()
        requestNotificationPermission()
    }

    /**
     * Reads the installed package info and passes it to VersionChecker. When the listener reports
     * isPublish, an update dialog is shown whose action opens the store and finishes this
     * activity.
     */
    private fun checkPlayStoreVersion() {
        val versionChecker = VersionChecker(this)
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        versionChecker.checkVersion(packageInfo!!, object : VersionCheckListener {
            override fun onVersionChecked(
                packageInfo: PackageInfo,
                playStoreVersion: String?,
                lastPlayStoreUpdateDate: String?,
                isPublish: Boolean
            ) {
                Logger.debug("playStoreVersion", playStoreVersion!!)
                Logger.debug("playStoreDate", lastPlayStoreUpdateDate!!)
                // isPublish alone decides whether the update dialog appears; the version and date
                // strings are only logged.
                Logger.debug("isPublish", "" + isPublish)

                if (isPublish) {
                    this@MainActivity.showAppUpdateDialog(playStoreVersion) {
                        this@MainActivity.openPlayStore()
                        finish()
                    }
                }
            }
        })
    }

    /**
     * Returning this lets the base class deliver its completion callback to onComplete here.
     */
    override fun getCompletionListener(): CompletionListener {
        return this
    }

    private fun setupConsent() {
        showConsentForm()
    }

    /**
     * Waits for a layout pass, because view heights are zero before layout. The listener removes
     * itself first, so each registration runs once; onResume and onComplete each add a new one.
     */
    private fun setupBannerAd() {
        findViewById<DrawerLayout>(ViewIds.drawerLayout).viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<DrawerLayout>(ViewIds.drawerLayout).viewTreeObserver.removeOnGlobalLayoutListener(
                    this
                )

                val topHeight =
                    findViewById<View>(ViewIds.toolbar).height + findViewById<ConstraintLayout>(
                        ViewIds.clTop
                    ).height
                val rootHeight = findViewById<ConstraintLayout>(ViewIds.clContent).height
                val heightDiff = rootHeight - topHeight

                // For example, with a content height of 1800 px, a toolbar of 150 px and a top
                // section of 900 px, the free space is 750 px. The rectangle ad is used only if
                // the rectangleBannerHeight dimension is below 750 px; otherwise the smaller
                // banner is used.
                if (heightDiff > resources.getDimensionPixelSize(R.dimen.rectangleBannerHeight)) {
                    AdBannerHelper.showRectangleAd(this@MainActivity, findViewById<RelativeLayout>(ViewIds.rlAds))
                } else {
                    AdBannerHelper.showBanner(this@MainActivity, findViewById<RelativeLayout>(ViewIds.rlAds))
                }
            }
        })
    }

    /**
     * Asks Play services whether the device's current settings satisfy a high-accuracy location
     * request, and setAlwaysShow(true) asks for the resolution dialog to be shown. Success does
     * nothing here, so the meter is not opened on that path.
     */
    private fun checkLocationSettings() {
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
        builder.setAlwaysShow(true)
        val locationSettingsRequest = builder.build()

        val settingsClient = LocationServices.getSettingsClient(this)

        settingsClient.checkLocationSettings(locationSettingsRequest)
            .addOnSuccessListener {
            }
            .addOnFailureListener { task ->
                when ((task as ApiException).statusCode) {
                    // Starts the system resolution dialog with code 12. onActivityResult opens the
                    // pending meter only if the result is RESULT_OK.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        // User needs to resolve the location settings.
                        try {
                            (task as ResolvableApiException).startResolutionForResult(this, 12)
                        } catch (sendEx: IntentSender.SendIntentException) {
                            Logger.error("MainActivity", "Unable to execute request.")
                        }
                    }

                    // Only logged: no dialog is offered, and the meter stays closed.
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        // Location settings are inadequate, and cannot be fixed here. Fix in Settings.
                        Logger.error(
                            "MainActivity",
                            "Location settings are inadequate, and cannot be fixed here. Fix in Settings."
                        )
                    }

                    else -> {
                    }
                }
            }.addOnCanceledListener {

            }
    }

    /**
     * Makes the three toolbar icons visible. onResume and onComplete may hide ivInApp again,
     * depending on the ad preferences.
     */
    private fun setUpToolbar() {

        findViewById<AppCompatImageView>(ViewIds.ivInApp)?.visibility =
            View.VISIBLE

        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text =
            getString(R.string.gps_speedometer)

        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE

        findViewById<AppCompatImageView>(ViewIds.ivRateHome)?.visibility = View.VISIBLE

    }

    /**
     * Looks the item up in the drawer menu and sets it invisible. Repeated calls for the same id
     * just set it invisible again.
     */
    private fun hideMenuItem(itemId: Int) {
        val navigationView = findViewById<NavigationView>(ViewIds.navView)
        val menu = navigationView!!.menu
        val menuItem = menu.findItem(itemId)
        menuItem.isVisible = false
    }

    /**
     * Holds 13, 14 or 15 once a meter opener has run. The initial value 1 matches no branch in
     * onActivityResult or onRequestPermissionsResult, so those callbacks open nothing before the
     * first meter tap.
     */
    private var pendingAction = 1

    // From Android 12 a request for fine location must include coarse location too.
    private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )

    private var notificationPermissions =
        arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    override fun getLayoutId(): Int? {
        return R.layout.activity_main
    }

    /**
     * When the screen was not opened from the demo and the isStatusChanged preference is true, it
     * starts DemoActivity and finishes this activity.
     */
    override fun adLoad(state: Boolean) {
        if (fromDemo.not()) {
            val statusChanged = AppPref.getInstance().getValue("isStatusChanged", false)
            if (statusChanged == true) {
                if (AppPref.getInstance().getValue("isStatusChanged", false) == true) {
                    startActivity(
                        Intent(
                            this,
                            DemoActivity::class.java
                        )
                    )
                    finish()
                }
            }
        }
    }

    /**
     * Clears the app-in-background flag for every result before handling any code. Code 11 comes
     * back from the app settings screen, and code 12 comes back from the location settings
     * resolution.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        BaseActivity.setAppInBackground(false)
        // Code 11 returns here from the app settings screen. The opener checks the permission
        // again rather than assuming it was granted, with the tap guard cleared.
        if (requestCode == 11) {
            lastClickTime = 0L
            when (pendingAction) {
                14 -> openDigitalMeter()
                15 -> openMapMeter()
                13 -> openAnalogMeter()
            }

        } else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            val intent = Intent(this, AnalogMeterActivity::class.java)
            intent.putExtra(homeScreenKey, true)
            when (pendingAction) {
                13 -> intent.putExtra(screenNameKey, getString(R.string.analog))
                14 -> intent.putExtra(screenNameKey, getString(R.string.digital))
                15 -> intent.putExtra(screenNameKey, getString(R.string.map))
            }
            startScreen(intent)
        }
    }

    /**
     * An open drawer is closed first. Otherwise ExitActivity is started, and this activity is not
     * finished here.
     */
    override fun onBackPressed() {
        // Close drawer if open
        val drawer = findViewById<DrawerLayout>(ViewIds.drawerLayout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            startScreen(Intent(this, ExitActivity::class.java))
        }
    }

    /**
     * A null view matches no branch and is ignored. Rate and ad-free are reached both from here
     * and from the drawer.
     */
    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.clMap, R.id.clMapAdsFree -> {
                openMapMeter()
            }

            R.id.clAnalog, R.id.clAnalogAdsFree -> {
                openAnalogMeter()
            }

            R.id.clDigital, R.id.clDigitalAdsFree -> {
                openDigitalMeter()
            }

            R.id.clHistory, R.id.clHistoryAdsFree -> {
                openTripHistory()
            }

            R.id.clSetting, R.id.clSettingAdsFree -> {
                openSettings()
            }

            // ivEnd works as a drawer toggle, opening or closing it depending on its current
            // state.
            R.id.ivEnd -> {
                val drawer = findViewById<DrawerLayout>(ViewIds.drawerLayout)
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START)
                } else {
                    drawer.openDrawer(GravityCompat.START)
                }
            }

            R.id.ivRateHome -> {
                showRateDialog()
            }

            R.id.ivInApp -> {
                showAdFreeDialog()
            }
        }
    }

    /**
     * Shows the ad area only when shouldShowAds allows it. When REMOVE_ADS_KEY is true, it swaps
     * the ad layout for the ads-free layout, which holds the AdsFree tile variants, and hides the
     * consent and ad-free drawer items. It finishes by checking for a pending purchase.
     */
    override fun onComplete() {

        if (AdBannerHelper.shouldShowAds()) {
            setupBannerAd()
        } else {
            findViewById<RelativeLayout>(ViewIds.rlAds)?.visibility = View.GONE
        }

        val isRemoveAd = AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)
        if (isRemoveAd) {
            findViewById<AppCompatImageView>(ViewIds.ivInApp)?.visibility =
                View.GONE

            findViewById<LinearLayout>(ViewIds.llAdsLayout)?.visibility = View.GONE

            findViewById<ConstraintLayout>(ViewIds.clAdsFreeLayout)?.visibility =
                View.VISIBLE

            hideMenuItem(R.id.navUserConsent)
            hideMenuItem(R.id.navAdsFreeVersion)

        } else {
            findViewById<LinearLayout>(ViewIds.llAdsLayout)?.visibility =
                View.VISIBLE

            findViewById<ConstraintLayout>(ViewIds.clAdsFreeLayout)?.visibility = View.GONE
        }

        checkPurchasePending()
    }

    /**
     * The consent drawer item is hidden if ads are removed or if the user is not marked as an EEA
     * user. Either condition alone is enough to hide it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()

        val isRemoveAd = AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)
        if (isRemoveAd == true) {
            hideMenuItem(R.id.navUserConsent)
        }

        val isEEAUser = AppPref.getInstance().getValue("EEA_USER", false)
        if (isEEAUser == false) {
            hideMenuItem(R.id.navUserConsent)
        }
    }

    /**
     * The drawer closes after every selection, including unmatched ids. Returning true marks the
     * item as handled and selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.navAdsFreeVersion -> {
                showAdFreeDialog()
            }

            R.id.navUserConsent -> {
                handleUserConsentClick()
            }

            R.id.navRateApp -> {
                showRateAppDialog(this@MainActivity) {
                    this@MainActivity.openPlayStore()
                }
            }

            R.id.navPrivacyPolicy -> {
                openPrivacyPolicyOrPrompt()
            }

            R.id.navShareApp -> {
                val appLink = getString(R.string.share_app_message)
                shareText(appLink)
            }

            R.id.navCheckUpdate -> {
                showDialogForCheckUpdate()
            }

            R.id.navLicenceAndCredits -> {
                openLicenseDetail()
            }
        }

        findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Only request code 11 is handled, and the meter reopens only if every requested permission
     * was granted. For example, with fine location denied and coarse location granted, 1 grant out
     * of 2 results shows the rationale. An empty result array, as from an interrupted request,
     * gives 0 == 0 but fails isNotEmpty, so nothing happens.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 11) {
            val granted = ArrayList<String>()
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i])
                }
            }
            if (granted.size == grantResults.size) {
                if (grantResults.isNotEmpty()) {
                    // Re-running the opener repeats the network, permission and GPS checks, then
                    // starts the meter. The tap guard is cleared first: this is no second tap.
                    lastClickTime = 0L
                    when (pendingAction) {
                        13 -> openAnalogMeter()
                        14 -> openDigitalMeter()
                        15 -> openMapMeter()
                    }
                }
            } else {
                val title = getString(R.string.all_permission)
                val message = getString(R.string.all_permission_message)

                // The rationale always re-asks for both location permissions, whatever was
                // actually requested.
                showPermissionRationale(
                    requestCode, title, message, locationPermissions
                )
            }
        }
    }

    /**
     * Sends the ACTION_SPEED_METER_VIEW_VISIBLE broadcast only while BackgroundModeService is
     * running. It then refreshes the ad layouts, the same way onComplete does.
     */
    override fun onResume() {

        val isService: Boolean = isServiceRunning(BackgroundModeService::class.java)
        if (isService) {
            val intent = Intent("ACTION_SPEED_METER_VIEW_VISIBLE")
            sendBroadcast(intent)
        }

        if (AdBannerHelper.shouldShowAds()) {
            setupBannerAd()
        } else {
            findViewById<RelativeLayout>(ViewIds.rlAds)?.visibility = View.GONE
        }

        val isRemoveAd = AppPref.getInstance().getValue("REMOVE_ADS_KEY", false)
        if (isRemoveAd == true) {
            findViewById<AppCompatImageView>(ViewIds.ivInApp)?.visibility =
                View.GONE

            findViewById<LinearLayout>(ViewIds.llAdsLayout)?.visibility = View.GONE

            findViewById<ConstraintLayout>(ViewIds.clAdsFreeLayout)?.visibility =
                View.VISIBLE

            hideMenuItem(R.id.navAdsFreeVersion)

        } else {
            findViewById<LinearLayout>(ViewIds.llAdsLayout).visibility = View.VISIBLE
        }

        // When IS_FROM_PLAY_STORE is false, the in-app icon and the ad-free drawer item are hidden
        // even when ads have not been removed.
        val isComeFromPlayStore = AppPref.getInstance().getValue("IS_FROM_PLAY_STORE", false)
        if (isComeFromPlayStore == false) {
            findViewById<AppCompatImageView>(ViewIds.ivInApp)?.visibility =
                View.GONE

            hideMenuItem(R.id.navAdsFreeVersion)
        }

        // Focuses the scroll view and scrolls to its bottom edge; ScrollView keeps the offset
        // within its child's range. super.onResume runs only after all of this work.
        val scrollView: ScrollView? = findViewById(ViewIds.scrollView)
        scrollView!!.requestFocus()
        scrollView.scrollTo(0, scrollView.bottom)

        super.onResume()
    }
}
