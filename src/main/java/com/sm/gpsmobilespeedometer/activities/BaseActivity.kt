/*
 * Shared base for the app's screens. onCreate sets the layout from getLayoutId, then posts a task
 * to the decor view that tells OnAdLoaded screens and the CompletionListener that setup is done.
 * The companion's appInBackground flag is one value for all screens, changed only through
 * setAppInBackground. Screens also get a transparent status bar, a single replaceable toast,
 * permission requests built from their overrides and the ad-free purchase dialog.
 */
package com.sm.gpsmobilespeedometer.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.helpers.PermissionHelper
import app.listeners.CompletionListener
import com.module.utils.showDialogBuyAdFree
import com.sm.gpsmobilespeedometer.datalayers.serverad.OnAdLoaded

/**
 * Base of every screen: sets the screen's layout, then, once the ad and consent setup is done,
 * tells the screen through its [CompletionListener].
 */
abstract class BaseActivity : AppCompatActivity() {

    companion object {
        /**
         * True once the whole app has left the foreground; cleared when a screen gets a result
         * back from a screen outside the app.
         */
        private var appInBackground = false

        fun setAppInBackground(inBackground: Boolean) {
            appInBackground = inBackground
        }
    }

    /**
     * Holds the last toast shown, so showToast can cancel it before showing the next one.
     */
    var toast: Toast? = null

    abstract fun getLayoutId(): Int?

    open fun getCompletionListener(): CompletionListener? = null

    /** Permissions the screen asks for through [requestAppPermissions]; none by default. */
    open fun getPermissions(): Array<String> = emptyArray()

    /**
     * Request code for requestAppPermissions; the permission result comes back under it.
     */
    open fun getPermissionRequestCode(): Int = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before the subclass's onCreate body runs, so that body's findViewById
        // calls find their views.
        getLayoutId()?.let { setContentView(it) }
        // Ads and consent are stand-ins here: no ad server answers and no consent form is needed,
        // so the setup completes as soon as the screen has finished its own onCreate.
        window.decorView.post {
            // A screen that finished during its own onCreate gets neither callback.
            if (isFinishing) return@post
            (this as? OnAdLoaded)?.adLoad(false)
            getCompletionListener()?.onComplete()
        }
    }

    /**
     * Lets the layout draw under a transparent status bar; screens pad their toolbar by
     * [getStatusBarHeight].
     */
    fun makeStatusBarTransparent() {
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    fun getStatusBarHeight(context: Context): Int {
        // Reads the platform's own status_bar_height dimension by name; the result is 0 if the
        // device has none.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }

    fun startScreen(intent: Intent) {
        startActivity(intent)
    }

    fun showToast(message: String, isLong: Boolean) {
        // Cancelling the previous toast keeps rapid messages from queuing up behind each other.
        toast?.cancel()
        toast = Toast.makeText(this, message, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
        toast!!.show()
    }

    fun requestAppPermissions() {
        // Results arrive in onRequestPermissionsResult under getPermissionRequestCode.
        PermissionHelper.requestPermissions(this, getPermissions(), getPermissionRequestCode())
    }

    /** Consent stand-in: no consent service is reachable, so there is no form to show. */
    fun showConsent(activity: Activity) {}

    /** The ad-free offer; buying goes through [handleAdFreeBuy]. */
    fun openAdFreeScreen() {
        showDialogBuyAdFree(this) { handleAdFreeBuy() }
    }

    /**
     * Billing stand-in: no store is reachable, so the purchase answers unpaid and REMOVE_ADS_KEY
     * stays as it is.
     */
    fun handleAdFreeBuy() {}
}
