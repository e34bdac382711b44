/*
 * Checks the reminder: the delay that getMinutesUntilNextSlot computes and the WorkManager job
 * that the home screen enqueues. The app reads the wall clock, so localHour shifts the default
 * time zone to put local time at a chosen hour, and restoreZone puts the original zone back after
 * each test. The second test reads the enqueued WorkSpec to compare its initial delay with the
 * helper's result. It then builds and runs the worker by hand and inspects the notification the
 * worker posts and the intent that tapping it would send.
 */
package com.sm.gpsmobilespeedometer

import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import app.helpers.getMinutesUntilNextSlot
import com.sm.gpsmobilespeedometer.activities.MainActivity
import com.sm.gpsmobilespeedometer.activities.SplashActivity
import com.sm.gpsmobilespeedometer.notification.workmanager.NotificationWorkStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class ReminderTest : AppTest() {
    /**
     * Captured when the test instance is created, before any test changes the zone.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Moves the local clock to [hour]:mm by choosing the time zone, since the app reads the wall clock. */
    private fun localHour(hour: Int) {
        // Only the hour moves; the minutes stay as the wall clock has them, which is why the tests
        // assert ranges.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Example: with UTC at 15 and a wanted hour of 8, (8 − 15) % 24 is −7; adding 24 and
        // taking mod 24 gives 17. That is over 12, so the zone becomes GMT-7, and 15 − 7 = 8. The
        // double modulo keeps the result in 0..23 when the difference is negative.
        val offset = ((hour - utc) % 24 + 24) % 24
        TimeZone.setDefault(TimeZone.getTimeZone(if (offset <= 12) "GMT+$offset" else "GMT-${24 - offset}"))
    }

    @Test
    fun theNextSlotIsNineOrTwentyOneOClockAndAfterNineInTheEveningNineTomorrow() {
        localHour(8)
        // At 8:mm, 9:00 is at most 60 minutes away.
        assertTrue(getMinutesUntilNextSlot() in 0..60)
        localHour(12)
        // At 12:mm, 21:00 is 9 hours minus the elapsed minutes away: 480 to 540 minutes.
        assertTrue(getMinutesUntilNextSlot() in 480..540)
        localHour(22)
        // At 22:mm, 9:00 tomorrow is 11 hours minus the elapsed minutes away: 600 to 660 minutes.
        assertTrue(getMinutesUntilNextSlot() in 600..660)
    }

    @Test
    fun homeEnqueuesTheReminderForTheNextSlotAndItOpensTheSplash() {
        localHour(22)
        // Clears work left by earlier tests; result.get() waits until the cancel is done.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        // Home created twice (a rotation, a relaunch) keeps one reminder.
        launch(MainActivity::class.java)
        launch(MainActivity::class.java)
        // Read after home was created, so the expected delay is computed from the same local time.
        val minutes = getMinutesUntilNextSlot()
        // Using single on the ENQUEUED state proves that two launches left only one pending
        // reminder.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(NotificationWorkStart::class.java.name).get()
            .single { it.state == androidx.work.WorkInfo.State.ENQUEUED }
        val dao = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        // The DAO is queried on its own thread and awaited, which keeps the read off the test's
        // main thread.
        val spec = java.util.concurrent.Executors.newSingleThreadExecutor().submit<androidx.work.impl.model.WorkSpec> {
            dao.getWorkSpec(work.id.toString())
        }.get()
        // The spec stores the delay in milliseconds, so the minutes are converted before
        // comparing.
        assertEquals(TimeUnit.MINUTES.toMillis(minutes), spec.initialDelay)

        // WorkManager waits on the wall clock, which a test can't move: run the enqueued worker
        // the way WorkManager would once its time has come.
        val manager = WorkManagerImpl.getInstance(app)
        val params = WorkerParameters(work.id, spec.input, work.tags, WorkerParameters.RuntimeExtras(), 0,
            manager.configuration.executor, manager.workTaskExecutor, manager.configuration.workerFactory,
            androidx.work.impl.utils.WorkProgressUpdater(manager.workDatabase, manager.workTaskExecutor),
            androidx.work.impl.utils.WorkForegroundUpdater(manager.workDatabase, manager.processor, manager.workTaskExecutor))
        // The worker is created from the class name in the stored spec, through the configured
        // factory, with a run attempt count of 0.
        val worker = manager.configuration.workerFactory.createWorkerWithDefaultFallback(app, spec.workerClassName, params)!!
        assertTrue(worker.startWork().get() is ListenableWorker.Result.Success)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val reminder = shadowOf(notifications).allNotifications.single()
        assertEquals(app.getString(R.string.reminder_title), shadowOf(reminder).contentTitle)
        // savedIntent is what the notification's PendingIntent would launch; it must open the
        // splash screen and flag that it came from the notification.
        val tap = shadowOf(reminder.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("launchedFromNotif", false))
    }
}
