/*
 * Exercises the splash, the home screen and the drawer through the AppTest helpers, checking the
 * intent each action records, the dialog it shows and which ad areas are visible. Timing matters
 * throughout: the splash waits between 2.5 and 3.5 s, home gets 2 s to settle, and meter tiles
 * ignore a second tap within 1.5 s. The idle calls between steps are therefore chosen to land on
 * either side of those limits. Preferences set through pref before a launch select the ads-free
 * and demo paths.
 */
package com.sm.gpsmobilespeedometer

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.utils.SCREEN_WIDTH
import com.google.android.material.navigation.NavigationView
import com.module.activities.ExitActivity
import com.sm.gpsmobilespeedometer.activities.AnalogMeterActivity
import com.sm.gpsmobilespeedometer.activities.DemoActivity
import com.sm.gpsmobilespeedometer.activities.LicenseDetailActivity
import com.sm.gpsmobilespeedometer.activities.MainActivity
import com.sm.gpsmobilespeedometer.activities.SettingActivity
import com.sm.gpsmobilespeedometer.activities.SplashActivity
import com.sm.gpsmobilespeedometer.activities.TripHistoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {

    /**
     * Idles 2 s after launch so work home posts at start has run before the test acts.
     */
    private fun home(): MainActivity = launch(MainActivity::class.java).also { idle(2000) }

    private fun drawer(main: MainActivity, item: Int) {
        // Runs the drawer item's action directly, as a tap would, without opening the drawer.
        main.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(item, 0)
        idle()
    }

    private fun alertButton(which: Int) {
        (dialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    @Test
    fun splashShowsItsVersionAndOpensHomeWhenItsCountdownEnds() {
        offline()
        val splash = launch(SplashActivity::class.java)
        assertTrue(text(splash, R.id.tvVersion).endsWith("1.0.2"))
        // Nothing is started at 2.5 s and home is started by 3.5 s, so the countdown ends between
        // the two.
        idle(2500)
        assertNull(started())
        idle(1000)
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
        assertTrue(splash.isFinishing)
        // A further 20 s start nothing, so the countdown fires only once.
        idle(20000)
        assertNull(started())
    }

    @Test
    fun splashOpensHomeAtOnceWhenAdsAreRemovedAndOnlyOnce() {
        // With ads removed, the splash skips its wait and starts home during launch.
        pref.setValue("REMOVE_ADS_KEY", true)
        launch(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
        // No later timer starts home a second time.
        idle(20000)
        assertNull(started())
    }

    @Test
    fun offlineWithTheStatusFlagTheSplashOpensTheDemoWhichLeadsHome() {
        offline()
        // Together with being offline, this flag sends the splash to DemoActivity instead of home.
        pref.setValue("isStatusChanged", true)
        launch(SplashActivity::class.java)
        idle(3500)
        val demo = follow<DemoActivity>()
        click(demo, R.id.tvContinue)
        val intent = started()!!
        // The demo marks its intent with comeFromDemo, which home reads when it is created.
        assertTrue(intent.getBooleanExtra("comeFromDemo", false))
        // Opened from the demo, home stays.
        val main = launch(MainActivity::class.java, intent)
        assertFalse(main.isFinishing)
        // Opened otherwise with the flag set, home hands over to the demo.
        val other = launch(MainActivity::class.java)
        assertTrue(other.isFinishing)
        assertEquals(DemoActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun everyMeterTileOpensTheMeterWithItsName() {
        grantLocation()
        gps(true)
        val main = home()
        // The ads and ads-free tiles for the same meter send the same name.
        val tiles = mapOf(R.id.clAnalog to "Analog", R.id.clDigital to "Digital", R.id.clMap to "Map",
            R.id.clAnalogAdsFree to "Analog", R.id.clDigitalAdsFree to "Digital", R.id.clMapAdsFree to "Map")
        for ((tile, name) in tiles) {
            click(main, tile)
            val intent = started()!!
            assertEquals(AnalogMeterActivity::class.java.name, intent.component!!.className)
            assertEquals(name, intent.getStringExtra("SCREEN_NAME"))
            // 1.6 s clears the 1.5 s tap guard before the next tile is tapped.
            idle(1600)
        }
    }

    @Test
    fun aSecondMeterTapWithinOneAndAHalfSecondsIsIgnored() {
        grantLocation()
        gps(true)
        val main = home()
        click(main, R.id.clAnalog)
        // 1 s after the first tap is inside the guard, so the Digital tap starts nothing.
        idle(1000)
        click(main, R.id.clDigital)
        assertEquals("Analog", started()!!.getStringExtra("SCREEN_NAME"))
        assertNull(started())
        // 1.6 s after the first tap the guard has passed, and the tap goes through.
        idle(600)
        click(main, R.id.clDigital)
        assertEquals("Digital", started()!!.getStringExtra("SCREEN_NAME"))
    }

    @Test
    fun withoutPermissionTheTileAsksAndOpensTheMeterOnceGranted() {
        gps(true)
        val main = home()
        click(main, R.id.clMap)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(11, request.requestCode)
        // Android 12 and later grant fine location only when coarse is asked for with it.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions.toList())
        // No meter is started while the permission is pending.
        assertNull(started())
        // Granted within the 1.5 s tap guard: the grant is no second tap.
        idle(500)
        grantLocation()
        // Delivered directly with the same code and both permissions granted, as Android would
        // after its dialog.
        main.onRequestPermissionsResult(11, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        assertEquals("Map", started()!!.getStringExtra("SCREEN_NAME"))
    }

    @Test
    fun gpsOffShowsTheGpsDialogAndOfflineTheNoInternetDialog() {
        grantLocation()
        gps(false)
        val main = home()
        click(main, R.id.clAnalog)
        // The GPS dialog is told apart by its tvAllow view, and the no-internet dialog below by
        // tvOk.
        assertTrue(dialog()!!.findViewById<View>(R.id.tvAllow) != null)
        // 2 s clears the tap guard before the second tile is tapped.
        idle(2000)
        offline()
        click(main, R.id.clDigital)
        assertTrue(dialog()!!.findViewById<View>(R.id.tvOk) != null)
        assertNull(started())
    }

    @Test
    fun historyAndSettingsTilesOpenTheirScreensAndBackOpensTheExitScreen() {
        val main = home()
        click(main, R.id.clHistory)
        assertEquals(TripHistoryActivity::class.java.name, started()!!.component!!.className)
        click(main, R.id.clSettingAdsFree)
        assertEquals(SettingActivity::class.java.name, started()!!.component!!.className)
        // Back on home starts ExitActivity rather than finishing home.
        main.onBackPressed()
        val exit = follow<ExitActivity>()
        // button2 is the negative button and button1 the positive one, and the exit screen
        // finishes either way.
        click(exit, android.R.id.button2)
        assertTrue(exit.isFinishing)
        main.onBackPressed()
        val again = follow<ExitActivity>()
        click(again, android.R.id.button1)
        assertTrue(again.isFinishing)
    }

    @Test
    fun drawerItemsDoWhatTheySay() {
        val main = home()
        drawer(main, R.id.navAdsFreeVersion)
        alertButton(DialogInterface.BUTTON_POSITIVE)
        // The purchase answers unpaid.
        assertFalse(pref.getValue("REMOVE_ADS_KEY", false))
        drawer(main, R.id.navUserConsent)
        assertTrue(dialog()!!.isShowing)
        // Closes the consent dialog so the next item starts with no dialog on top.
        alertButton(DialogInterface.BUTTON_NEGATIVE)

        drawer(main, R.id.navRateApp)
        alertButton(DialogInterface.BUTTON_POSITIVE)
        // Confirming the rating dialog opens the market link for this package.
        assertEquals("market://details?id=com.sm.gpsmobilespeedometer", started()!!.data.toString())

        drawer(main, R.id.navPrivacyPolicy)
        val privacy = started()!!
        assertEquals(PrivacyPolicyActivity::class.java.name, privacy.component!!.className)
        // The privacy policy opens the common module's web screen with an http(s) URL extra.
        assertTrue(privacy.getStringExtra("url")!!.startsWith("http"))

        drawer(main, R.id.navShareApp)
        @Suppress("DEPRECATION")
        val shared = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Sharing goes through a chooser, and the text ends with the store link.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.sm.gpsmobilespeedometer"))

        drawer(main, R.id.navCheckUpdate)
        // The update dialog is recognised by its tvUpdateNow view.
        assertTrue(dialog()!!.findViewById<View>(R.id.tvUpdateNow) != null)

        drawer(main, R.id.navLicenceAndCredits)
        assertEquals(LicenseDetailActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun dialogsTakeNinetyPercentOfTheScreenWidth() {
        grantLocation()
        gps(false)
        val main = home()
        click(main, R.id.clAnalog)
        // Integer division rounds down, so a SCREEN_WIDTH of 720 would give 648.
        assertEquals(SCREEN_WIDTH * 9 / 10, dialog()!!.window!!.attributes.width)
        click(main, R.id.ivRateHome)
        assertEquals(SCREEN_WIDTH * 9 / 10, dialog()!!.window!!.attributes.width)
        // Rules out both sides being 0, which would make the width checks pass trivially.
        assertTrue(SCREEN_WIDTH > 0)
    }

    @Test
    fun homeShowsTheUpdateDialogOnlyWhenTheStoreHasANewerVersion() {
        launch(MainActivity::class.java)
        assertNull(dialog())
        // 1.0.10 counts as newer than 1.0.2 even though it sorts lower as text, so versions
        // compare by number.
        System.setProperty("updates.storeVersion", "1.0.10")
        try {
            launch(MainActivity::class.java)
            assertEquals("New version 1.0.10", dialog()!!.findViewById<android.widget.TextView>(R.id.tvAppVersion).text.toString())
        } finally {
            // Cleared in finally so later tests see no store version.
            System.clearProperty("updates.storeVersion")
        }
    }

    @Test
    fun withAdsOnNoAdIsServedAndTheAdAreasHide() {
        val main = home()
        // No ad is served in tests, so the ad layout stays visible while its rlAds holder hides,
        // and the same holds on the settings and history screens.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.llAdsLayout).visibility)
        assertEquals(View.GONE, main.findViewById<RelativeLayout>(R.id.rlAds).visibility)
        val settings = launch(SettingActivity::class.java)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.rlAds).visibility)
        val history = launch(TripHistoryActivity::class.java)
        assertEquals(View.GONE, history.findViewById<View>(R.id.adContainer).visibility)
    }

    @Test
    fun removedAdsShowTheAdsFreeHomeAndDropTheBuyAndConsentItems() {
        pref.setValue("REMOVE_ADS_KEY", true)
        val main = home()
        // REMOVE_ADS_KEY swaps in the ads-free home and hides the purchase and consent items,
        // while rating stays.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.clAdsFreeLayout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.llAdsLayout).visibility)
        val menu = main.findViewById<NavigationView>(R.id.navView).menu
        assertFalse(menu.findItem(R.id.navAdsFreeVersion).isVisible)
        assertFalse(menu.findItem(R.id.navUserConsent).isVisible)
        assertTrue(menu.findItem(R.id.navRateApp).isVisible)
    }
}
