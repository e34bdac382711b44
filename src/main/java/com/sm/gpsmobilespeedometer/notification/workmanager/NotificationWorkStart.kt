/*
 * Worker that posts the reminder notification, with its title and message taken from resources and
 * the splash intent attached, then reports success.
 */
package com.sm.gpsmobilespeedometer.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.helpers.createSplashIntent
import app.helpers.showNotification
import com.sm.gpsmobilespeedometer.R

/**
 * The reminder home schedules for the next 09:00 or 21:00 slot; tapping it opens the splash.
 */
class NotificationWorkStart(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        // The channel id is the package name followed by REMINDER, and the notification id is
        // 1001.
        applicationContext.showNotification(
            applicationContext.packageName + "REMINDER",
            1001,
            applicationContext.getString(R.string.reminder_title),
            applicationContext.getString(R.string.reminder_message),
            applicationContext.createSplashIntent()
        )
        // It always returns success, so WorkManager does not retry this run.
        return Result.success()
    }
}
