/*
 * Base for the Robolectric tests. Every test gets a fresh BaseApplication from the manifest, the
 * start-up provider before it runs and a cleared WorkManager singleton afterwards. The helpers
 * launch screens, follow the intents Robolectric records instead of starting, run a looper pass
 * after each click, and switch the shadowed permission, GPS and network state.
 */
package com.sm.gpsmobilespeedometer

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.common.module.storage.AppPref
import com.sm.gpsmobilespeedometer.application.BaseApplication
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Runs each test in the app as Android would host it: the manifest's application and the start-up
 * provider that Robolectric does not create by itself.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Read on each access, so it returns the current test's application.
     */
    val app: BaseApplication get() = RuntimeEnvironment.getApplication() as BaseApplication
    val pref: AppPref get() = AppPref.getInstance()

    @Before
    fun startHost() {
        // Runs before each test's own code, so the initializers are done by the time a screen is
        // launched.
        Robolectric.setupContentProvider(InitializationProvider::class.java, app.packageName + ".androidx-startup")
    }

    /** WorkManager keeps its instance in a static field; each test's app gets its own. */
    @After
    fun stopHost() {
        // Setting the field to null through reflection lets the next test's start-up build a new
        // instance.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * With 0 it runs only tasks already due, and larger values also fire delayed posts within that
     * span.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Builds the screen through resume, then idles once so work it posted at start has run.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /** The next screen the app started, past the system's permission requests. */
    fun started(): Intent? {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return null
            // Permission requests are dropped and the loop takes the next intent, while null means
            // nothing else was started.
            if (intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") return intent
        }
    }

    /** Opens the activity the app started, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> follow(): T {
        val intent = started()!!
        // Fails with a NullPointerException if nothing was started or the intent has no component.
        return launch(Class.forName(intent.component!!.className) as Class<T>, intent)
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun clickInDialog(id: Int) {
        dialog()!!.findViewById<View>(id).performClick()
        idle()
    }

    fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Only GPS_PROVIDER is switched, and other providers keep their state.
     */
    fun gps(on: Boolean) = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .setProviderEnabled(LocationManager.GPS_PROVIDER, on)

    /**
     * A null active network makes isNetworkConnected report false.
     */
    fun offline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .setActiveNetworkInfo(null)
}
