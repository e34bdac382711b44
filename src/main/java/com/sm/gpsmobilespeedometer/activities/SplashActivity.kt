/*
 * Runs the launch screen. It records whether the app came from the store, starts a countdown and,
 * at the same time, tries to load an interstitial ad. An ad that loads or fails cancels the
 * countdown and moves on to the permission step. If the countdown ends first, it navigates
 * directly. Permission answers return through onRequestPermissionsResult, or through
 * onActivityResult after the settings screen, and a rationale dialog can ask again. The
 * exitAllowed flag must be set before anything that sends this screen to the background, otherwise
 * onPause or onStop kills the process.
 */
package com.sm.gpsmobilespeedometer.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.attrs.ViewIds
import app.listeners.CompletionListener
import com.common.module.storage.AppPref
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.sm.gpsmobilespeedometer.R
import app.helpers.AdBannerHelper
import app.helpers.PermissionHelper
import app.helpers.isInstalledFromStore
import app.helpers.isNetworkConnected
import app.helpers.openAppSettings
import app.logging.Logger
import kotlin.system.exitProcess

/**
 * Splash screen: shows the app version, loads an interstitial ad while a countdown runs,
 * then opens the next screen.
 */
class SplashActivity : BaseActivity(), CompletionListener {

    // ── Countdown ──

    private var countDownTimer: CountDownTimer? = null

    // ── Ad ──

    private var interstitialAd: InterstitialAd? = null
    /**
     * Countdown length in milliseconds, set by configureAdDelay before each countdown starts.
     */
    private var adDelayMillis = 0
    /**
     * Several paths reach navigateNext: the countdown, the ad callbacks, the permission results,
     * the rationale's negative button and openMainScreen. This flag lets only the first one act.
     */
    private var navigated = false

    // ── Exit ──

    // While false, leaving the splash screen terminates the app
    private var exitAllowed = false

    /**
     * Returning this routes completion callbacks to onComplete, which starts the splash flow.
     */
    override fun getCompletionListener(): CompletionListener = this
    override fun getLayoutId(): Int = R.layout.activity_splash

    // ════════ Lifecycle ════════

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()

        // Either flag navigates at once, but execution still continues to the lines below.
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            openMainScreen()
        } else if (AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)) {
            openMainScreen()
        }

        // Stored before init runs, because configureAdDelay and navigateNext read this flag back
        // from preferences.
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", isInstalledFromStore())

        if (!isNetworkConnected()) {
            // No network → start the splash flow directly
            init()
            return
        }

        // When neither condition holds, nothing starts here, and the flow waits for onComplete to
        // call init.
        if (AdBannerHelper.shouldShowAds() || AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            init()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reached after returning from the app settings screen opened by the rationale dialog, so
        // permissions are checked again rather than trusted.
        if (requestCode == getPermissionRequestCode() ) {
            if (PermissionHelper.hasPermissions(this, getPermissions())) {
                proceedToNext()
            } else {
                val title = getString(R.string.contact_permission_msg)
                val message = getString(R.string.allow_read_phone_state_permission_text_2)
                showPermissionRationale(requestCode, title, message)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The system dialog has closed, so leaving the splash screen ends the app again.
        exitAllowed = false
        if (requestCode == getPermissionRequestCode() ) {
            val granted = ArrayList<String>()
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i])
                }
            }
            // An empty grantResults also gives 0 == 0 here. The isNotEmpty check then stops
            // navigation, so an interrupted request does nothing.
            if (granted.size == grantResults.size) {
                // All granted
                if (grantResults.isNotEmpty()) {
                    proceedToNext()
                }
            } else {
                // Some denied → show rationale
                val title = getString(R.string.contact_permission_msg)
                val message = getString(R.string.allow_read_phone_state_permission_text_2)
                showPermissionRationale(requestCode, title, message)
            }
        }
    }

    /**
     * The back button ends the whole process unless a permission request or navigation has already
     * allowed exit.
     */
    override fun onBackPressed() {
        if (!exitAllowed) exitApp()
        super.onBackPressed()
    }

    /**
     * Delivered through getCompletionListener, this starts the same flow that onCreate starts
     * directly.
     */
    override fun onComplete() {
        init()
    }

    override fun onPause() {
        Logger.log("SplashActivity", "onPause ")
        // Any pause while exitAllowed is false ends the whole process. A permission request sets
        // it first, because the system dialog pauses this screen.
        if (!exitAllowed) exitApp()
        super.onPause()
    }

    override fun onStop() {
        Logger.log("SplashActivity", "onStop ")
        if (!exitAllowed) exitApp()
        super.onStop()
    }

    // ════════ App Exit ════════

    private fun exitApp() {
        // The task is moved back and every activity is finished before the process is killed.
        // exitProcess(0) is the final stop.
        moveTaskToBack(true)
        finishAffinity()
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(0)
    }

    // ════════ Init ════════

    private fun init() {
        // Without the version view in the layout, none of the flow starts: no ad, no countdown and
        // no navigation.
        if (findViewById<View>(ViewIds.tvVersion) != null) {
            showVersion()
            loadInterstitialAd()
            // Safe to run after loadInterstitialAd, because the ad callbacks arrive asynchronously
            // and the countdown below is created first.
            configureAdDelay()
            // Start countdown - navigation happens inside onFinish
            val millis = adDelayMillis.toLong()
            countDownTimer = object : CountDownTimer(millis, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    // Countdown ended → go to next activity
                    navigateNext()
                }
            }.start()
        }
    }

    // ════════ Permissions ════════

    private var permissionRequested = false

    /**
     * Runs at most once, because of permissionRequested. An ad callback that fires after
     * navigation cannot ask again.
     */
    private fun requestPermissionsOrProceed() {
        if (permissionRequested) return
        val perms = getPermissions()
        if (perms.isNotEmpty()) {
            if (PermissionHelper.hasPermissions(this, perms)) {
                // Already granted → proceed
                navigateNext()
            } else {
                permissionRequested = true
                PermissionHelper.dismissDialog()
                // Set before the request, because the system permission dialog pauses this screen,
                // and onPause would otherwise kill the app.
                exitAllowed = true
                requestAppPermissions()
            }
        } else {
            // No permissions → show ad and proceed
            navigateNext()
        }
    }

    private fun showPermissionRationale(requestCode: Int, title: String, message: String) {
        PermissionHelper.dismissDialog()
        // The positive button opens app settings when the helper reports that no rationale should
        // be shown. The answer then arrives in onActivityResult. Otherwise it asks again, and the
        // answer arrives in onRequestPermissionsResult. Both branches set exitAllowed so that
        // leaving this screen does not end the app.
        PermissionHelper.showRationaleDialog(
            this, title, message,
            onPositiveClick = {
                if (!PermissionHelper.shouldShowRationale(this, getPermissions())) {
                    openAppSettings(requestCode)
                    exitAllowed = true
                } else {
                    exitAllowed = true
                    PermissionHelper.requestPermissions(this, getPermissions(), requestCode)
                }
            },
            onNegativeClick = {
                // User denied → go to next activity regardless
                navigateNext()
            }
        )
    }

    // ════════ Ad Loading & Navigation ════════

    private fun loadInterstitialAd() {
        // With ads off, no callback fires, so only the countdown leads onward.
        if (!AdBannerHelper.shouldShowAds()) return

        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    // Ad loaded → cancel countdown and request permissions
                    cancelTimer()
                    requestPermissionsOrProceed()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                    // Ad failed → cancel countdown and request permissions after delay
                    cancelTimer()
                    // After a failure, the countdown is already cancelled, so this 3000 ms delay
                    // is the only remaining way forward.
                    Handler(Looper.getMainLooper()).postDelayed({
                        cancelTimer()
                        requestPermissionsOrProceed()
                    }, 3000)
                }
            }
        )
    }

    private fun navigateNext() {
        if (navigated) return
        navigated = true

        // Offline with isStatusChanged set, the demo screen opens. Every other case goes to the
        // main screen.
        if (!isNetworkConnected() && AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)) {
            startActivity(Intent(this, DemoActivity::class.java))
            finish()
        } else {
            startScreen(Intent(this, MainActivity::class.java))
        }
        // Show interstitial ad if from Play Store
        val isFromPlayStore = AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)
        // The ad is shown only for store installs and only if it has loaded. Otherwise
        // interstitialAd is null and nothing is shown.
        if (isFromPlayStore) {
            interstitialAd?.show(this)
        }
        // Allows exit before finish(), so the pause and stop caused by finishing do not kill the
        // process.
        exitAllowed = true
        finish()
    }

    /**
     * Clearing the reference makes repeated calls harmless, as in the failure path, which cancels
     * twice.
     */
    private fun cancelTimer() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    /**
     * For example, an online store install with ads kept waits 15000 ms. Removing ads, having no
     * network or not coming from the store each cut the wait to 3000 ms, whichever other
     * conditions hold.
     */
    private fun configureAdDelay() {
        val removeAdKey = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        adDelayMillis = if (removeAdKey) {
            3000
        } else {
            15000
        }
        if (!isNetworkConnected()) adDelayMillis = 3000
        if (!AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) adDelayMillis = 3000
    }

    /**
     * Ads are off, so there is nothing to wait for. Goes through navigateNext, whose guard keeps
     * the countdown started later in onCreate from opening the home screen a second time.
     */
    private fun openMainScreen() {
        navigateNext()
    }

    /**
     * Called once the permissions are granted, through either result callback.
     */
    private fun proceedToNext() {
        navigateNext()
    }

    // ════════ UI ════════

    private fun showVersion() {
        // The view lookup can return null, so the text is set only when the view exists. The
        // suffix is appended to the localized label.
        val tv = findViewById<AppCompatTextView>(ViewIds.tvVersion)
        tv?.let { it.text = getString(R.string.version) + "1.0.2" }
    }
}
