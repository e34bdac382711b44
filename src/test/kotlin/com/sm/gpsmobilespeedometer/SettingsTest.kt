/*
 * Exercises the settings screen: its defaults, how choices persist through AppPref and reach the
 * meter, and the speed limit field's range filter. It also covers the checks before background
 * mode, the overlay service that mode starts, and the permission dialogs. color reads a label's
 * current text colour, because the selected choice is shown in white and the others in grey. typed
 * appends to the Editable, so the field's input filters run as they would for a key press. Several
 * tests step through prompts in order, changing one shadowed condition (network, GPS, permission
 * or overlay) between taps.
 */
package com.sm.gpsmobilespeedometer

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.common.module.storage.AppPref
import com.sm.gpsmobilespeedometer.activities.AnalogMeterActivity
import com.sm.gpsmobilespeedometer.activities.MainActivity
import com.sm.gpsmobilespeedometer.activities.SettingActivity
import com.sm.gpsmobilespeedometer.application.BaseApplication
import com.sm.gpsmobilespeedometer.service.BackgroundModeService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class SettingsTest : AppTest() {
    private val white get() = ContextCompat.getColor(app, R.color.white)
    private val grey get() = ContextCompat.getColor(app, R.color.gray_icon)

    private fun color(activity: SettingActivity, id: Int) = activity.findViewById<TextView>(id).currentTextColor

    private fun typed(field: EditText, key: String) = field.text!!.append(key)

    @Test
    fun showsTheStoredChoicesWithALimitOf60ByDefault() {
        val settings = launch(SettingActivity::class.java)
        // 60 is the limit shown when nothing is stored.
        assertEquals("60", text(settings, R.id.edtSpeedLimit))
        assertEquals(white, color(settings, R.id.tvKmph))
        assertEquals(grey, color(settings, R.id.tvMph))
        assertEquals(R.drawable.ic_car_selected, shadowOf(settings.findViewById<android.widget.ImageView>(R.id.ivCar).drawable).createdFromResId)
        assertEquals(true, settings.findViewById<SwitchCompat>(R.id.switchShowClock).isChecked)
        assertEquals(false, settings.findViewById<SwitchCompat>(R.id.switchSpeedLimitAlarm).isChecked)
    }

    @Test
    fun choicesAreKeptAcrossVisitsAndRestartsAndTheMeterUsesThem() {
        val settings = launch(SettingActivity::class.java)
        click(settings, R.id.tvMph)
        click(settings, R.id.ivWalk)
        click(settings, R.id.switchMaxNotification)
        assertEquals(white, color(settings, R.id.tvMph))
        assertEquals(grey, color(settings, R.id.tvKmph))
        // Back leaves settings with the new choices stored.
        settings.onBackPressed()

        // Initialising AppPref again, as a new process would, shows that the choices come from
        // storage and not from memory.
        AppPref.initialize(app)
        val again = launch(SettingActivity::class.java)
        assertEquals(white, color(again, R.id.tvMph))
        assertEquals(R.drawable.ic_walk_selected, shadowOf(again.findViewById<android.widget.ImageView>(R.id.ivWalk).drawable).createdFromResId)
        assertEquals(true, again.findViewById<SwitchCompat>(R.id.switchMaxNotification).isChecked)

        grantLocation()
        // Launched directly with the SCREEN_NAME extra, so the meter reads the stored unit and
        // vehicle.
        val meter = launch(AnalogMeterActivity::class.java,
            Intent(app, AnalogMeterActivity::class.java).putExtra("SCREEN_NAME", "Analog"))
        assertEquals("mph", text(meter, R.id.tvSpeedUnit1))
        assertEquals(R.drawable.ic_walk_selected, shadowOf(meter.findViewById<android.widget.ImageView>(R.id.ivVehicle1).drawable).createdFromResId)
    }

    @Test
    fun speedLimitStaysWithin1To240WhileTypingAndBackKeepsOnlyAUsableValue() {
        val settings = launch(SettingActivity::class.java)
        val field = settings.findViewById<EditText>(R.id.edtSpeedLimit)
        field.text!!.clear()
        // A lone 0 is below 1 and is rejected.
        typed(field, "0")
        assertEquals("", field.text.toString())
        // 2 and 4 give 24. Typing 1 would make 241 and 5 would make 245, both over 240, so both
        // are dropped.
        for (key in "2415") typed(field, key.toString())
        assertEquals("24", field.text.toString())
        // 0 makes 240, the upper bound, and is kept.
        typed(field, "0")
        assertEquals("240", field.text.toString())
        // Deleting always goes through, even past the range.
        field.text!!.delete(0, 1)
        assertEquals("40", field.text.toString())
        // Back stores the field's text as SPEED_LIMIT.
        settings.onBackPressed()
        assertEquals("40", pref.getValue("SPEED_LIMIT", ""))

        val again = launch(SettingActivity::class.java)
        // Back with an empty field leaves the stored 40 in place.
        again.findViewById<EditText>(R.id.edtSpeedLimit).text!!.clear()
        again.onBackPressed()
        assertEquals("40", pref.getValue("SPEED_LIMIT", ""))
    }

    @Test
    fun rangeFilterTakesItsBoundsInEitherOrder() {
        // The filter is a private nested class, so it is built by reflection with its two bounds
        // passed as strings.
        val cls = Class.forName("com.sm.gpsmobilespeedometer.activities.SettingActivity\$RangeInputFilter")
        val ctor = cls.getDeclaredConstructor(String::class.java, String::class.java).apply { isAccessible = true }
        for (filter in listOf(ctor.newInstance("1", "240"), ctor.newInstance("240", "1")).map { it as InputFilter }) {
            // The arguments insert 5 after 12 or after 24. 125 lies within 1..240, so null keeps
            // the key; 245 does not, so the empty string drops it. Both orders of the bounds must
            // agree.
            assertNull(filter.filter("5", 0, 1, SpannableStringBuilder("12"), 2, 2))
            assertEquals("", filter.filter("5", 0, 1, SpannableStringBuilder("24"), 2, 2))
        }
    }

    @Test
    fun backgroundModeWalksThroughEachMissingStepThenStartsTheService() {
        // Overlay permission and network are both missing at first, so the first tap stops at the
        // network dialog.
        ShadowSettings.setCanDrawOverlays(false)
        offline()
        val settings = launch(SettingActivity::class.java)
        click(settings, R.id.tvBackground)
        clickInDialog(R.id.tvOk)

        // A connected network lets the next tap get past that check.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager)
            .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, 1, 0, true, android.net.NetworkInfo.State.CONNECTED))
        gps(false)
        click(settings, R.id.tvBackground)
        // Location is not granted yet, so the tap asks for it.
        val request = shadowOf(settings).lastRequestedPermission
        assertEquals(11, request.requestCode)
        grantLocation()
        // The result is fed back by hand, all granted, because no system dialog answers the
        // request; with GPS off, the GPS dialog with tvCancel follows.
        settings.onRequestPermissionsResult(11, request.requestedPermissions, IntArray(2) { PERMISSION_GRANTED })
        idle()
        assertTrue(dialog()!!.findViewById<View>(R.id.tvCancel) != null)

        gps(true)
        click(settings, R.id.tvBackground)
        // With everything else in place, the last prompt sends the user to the overlay permission
        // screen.
        clickInDialog(R.id.tvAllow)
        val overlaySettings = started()!!
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.action)

        ShadowSettings.setCanDrawOverlays(true)
        // Returning from that screen with overlays now allowed selects background mode and starts
        // BackgroundModeService.
        shadowOf(settings).receiveResult(overlaySettings, 0, null)
        idle()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.ivBackgroundSelected).visibility)
        assertEquals(BackgroundModeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Switching to window mode stops the service.
        click(settings, R.id.tvWindows)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.ivWindowsSelected).visibility)
        assertEquals(BackgroundModeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun overlayShowsInTheBackgroundHidesOnAScreenAndItsCloseReturnsToWindowMode() {
        grantLocation()
        // Settings is kept under a controller so that its lifecycle can be driven and so it is
        // alive to receive the window-mode broadcast.
        val screen = Robolectric.buildActivity(SettingActivity::class.java).setup()
        // APP_MODE is set before the service is created, so the service starts in background mode.
        pref.setValue("APP_MODE", "BACKGROUND_MODE")
        val service = Robolectric.buildService(BackgroundModeService::class.java).create().get()
        // The overlay is the last view added to the shadow window manager.
        val overlay = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views.last() as ViewGroup
        // The overlay stays hidden while the app is in front, and the service runs in the
        // foreground with a notification.
        assertEquals(View.GONE, overlay.visibility)
        assertTrue(shadowOf(service).lastForegroundNotification != null)

        // The whole app leaves the foreground (the process lifecycle Android keeps for it).
        screen.pause().stop()
        (androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle as androidx.lifecycle.LifecycleRegistry)
            .handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertFalse(BaseApplication.isInForeground())

        // A screen of the app coming back tells the service, which then hides the overlay.
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The running-services list now includes BackgroundModeService, so the app can find the
        // service.
        shadowOf(am).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            this.service = ComponentName(app, BackgroundModeService::class.java)
        }))
        screen.start().resume()
        (androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle as androidx.lifecycle.LifecycleRegistry)
            .handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
        assertTrue(BaseApplication.isInForeground())
        launch(MainActivity::class.java)
        assertEquals(View.GONE, overlay.visibility)

        (overlay.getChildAt(1) as TextView).performClick()
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(View.VISIBLE, screen.get().findViewById<View>(R.id.ivWindowsSelected).visibility)
        // A closed settings screen no longer listens for that broadcast.
        screen.pause().stop().destroy()
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent("WINDOW_MODE")))
    }

    @Test
    fun aDeniedPermissionExplainsThenAsksAgainOrOpensAppSettings() {
        val settings = launch(SettingActivity::class.java)
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Some granted, some not: the rationale.
        settings.onRequestPermissionsResult(11, perms, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        idle()
        // Mixed results show the message that asks for all permissions.
        assertEquals(app.getString(R.string.all_permission_message), dialog()!!.findViewById<TextView>(R.id.tvMessage).text)
        // The system would not ask again: app settings.
        clickInDialog(R.id.tvAllow)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started()!!.action)

        // Both are denied this time. With the rationale flag set, tvAllow asks again with the same
        // request code instead of opening app settings.
        settings.onRequestPermissionsResult(11, perms, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        idle()
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        clickInDialog(R.id.tvAllow)
        assertEquals(11, shadowOf(settings).lastRequestedPermission.requestCode)
    }
}
