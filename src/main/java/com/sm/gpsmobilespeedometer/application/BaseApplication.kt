/*
 * Sets up process-wide services at start-up and tracks whether the app is in the foreground.
 * onCreate stores the singleton in instance first, since the preference and trip database
 * initializers are handed that reference. It then registers this object with ProcessLifecycleOwner
 * so onStateChanged keeps inForeground current.
 */
package com.sm.gpsmobilespeedometer.application

import android.annotation.SuppressLint
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import com.common.module.storage.AppPref
import com.common.module.utils.setBaseWindowDimensions
import com.sm.gpsmobilespeedometer.activities.BaseActivity
import com.sm.gpsmobilespeedometer.datalayers.database.DatabaseForTrip
import core.CoreApplication
import core.CoreInitializer
import app.helpers.sessionFlag
import java.util.Date
import java.util.Random

class BaseApplication : CoreApplication(), LifecycleEventObserver, Configuration.Provider {

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: BaseApplication

        /**
         * Starts true and changes only on process ON_START and ON_STOP events.
         */
        private var inForeground = true

        fun isInForeground(): Boolean = inForeground
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> inForeground = true
            Lifecycle.Event.ON_STOP -> {
                inForeground = false
                // When sessionFlag is false, a process stop also marks BaseActivity as being in
                // the background.
                if (!sessionFlag) BaseActivity.setAppInBackground(true)
            }
            else -> {}
        }
    }

    fun generateUniqueId(): Int {
        // Seconds since the epoch taken modulo Int.MAX_VALUE, so calls within the same second
        // return the same id; 2147483648 seconds would wrap to 1.
        return try {
            (Date().time / 1000L % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            // Fallback id falls in the range 10 to 9008.
            Random().nextInt(8999) + 10
        }
    }

    /**
     * WorkManager starts on demand with this configuration (no library manifest is merged, so no
     * start-up initializer does it).
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setDefaultProcessName(packageName).build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        CoreInitializer.init(this)
        AppPref.initialize(instance)

        setBaseWindowDimensions()

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        DatabaseForTrip.initialize(instance)
    }
}
