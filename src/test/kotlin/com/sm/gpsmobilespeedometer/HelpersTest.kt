/*
 * Checks the app.helpers functions and the app.range and app.random types, each test in a fresh
 * app from AppTest. Ranges are checked for stepping, bounds and emptiness, random sources for one
 * generator per thread, the data file for a write, read and delete cycle, and dates for their
 * formats. Platform helpers are checked against shadowed package, network, location and activity
 * services, and share, store and notification helpers through what Robolectric records.
 */
package com.sm.gpsmobilespeedometer

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import app.helpers.cancelNotification
import app.helpers.deleteDataFile
import app.helpers.formatDate
import app.helpers.formatDateTime
import app.helpers.formatElapsedTime
import app.helpers.formatTime
import app.helpers.formatTripDate
import app.helpers.formatTripSummaryDate
import app.helpers.isGpsEnabled
import app.helpers.isInstalledFromStore
import app.helpers.isNetworkConnected
import app.helpers.isServiceRunning
import app.helpers.openPlayStore
import app.helpers.parseDateToMillis
import app.helpers.readDataFile
import app.helpers.shareText
import app.helpers.showHighPriorityNotification
import app.helpers.showNotification
import app.helpers.writeDataFile
import app.random.PlatformThreadLocalRandom
import app.random.RandomSource
import app.random.StorageRandom
import app.range.IntRange
import app.range.coerceIn
import app.range.downTo
import app.range.step
import app.range.until
import com.sm.gpsmobilespeedometer.service.GpsServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.NoSuchElementException

class HelpersTest : AppTest() {

    /**
     * True when block throws any RuntimeException, including IllegalArgumentException, while other
     * throwables still fail the test.
     */
    private fun <T> fails(block: () -> T) = try { block(); false } catch (e: RuntimeException) { true }

    @Test
    fun rangesStepAndStopOnTheirLastValue() {
        assertEquals(listOf(1, 2, 3), (1 until 4).toList())
        // Stepping 1..10 by 4 visits 1, 5 and 9, so last moves from 10 to 9, the last value
        // actually reached.
        val stepped = IntRange(1, 10).step(4)
        assertEquals(9, stepped.last)
        assertEquals(listOf(1, 5, 9), stepped.toList())
        // A descending progression keeps its direction when stepped.
        assertEquals(listOf(10, 7, 4, 1), (10 downTo 1).step(3).toList())
        // A step of 0 and a reversed coerceIn range must both throw.
        assertTrue(fails { IntRange(1, 10).step(0) })
        assertTrue(fails { 5.coerceIn(10, 1) })
        assertEquals(10, 50.coerceIn(1, 10))
        val iterator = (1 until 3).iterator()
        iterator.next(); iterator.next()
        assertFalse(iterator.hasNext())
        // An exhausted iterator throws rather than repeating its last value.
        assertTrue(try { iterator.next(); false } catch (e: NoSuchElementException) { true })
    }

    @Test
    fun emptyRangesAreEqualWithOneHash() {
        // 3 until 3 and 1..0 hold no values, yet they are equal and hash alike, so empty ranges
        // compare by emptiness rather than by bounds.
        val a = 3 until 3
        val b = IntRange(1, 0)
        assertTrue(a.isEmpty() && b.isEmpty())
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        assertTrue(a.toList().isEmpty())
        // Non-empty ranges still compare by bounds, so 1..2 differs from 1..3.
        assertFalse(IntRange(1, 2) == IntRange(1, 3))
    }

    @Test
    fun randomSourcesGiveNumbersFromAGeneratorPerThread() {
        // 40 draws come from two sources, and more than 30 distinct values shows neither source
        // returns a constant.
        val numbers = (1..20).map { RandomSource.Default.nextInt() } + (1..20).map { PlatformThreadLocalRandom().nextInt() }
        assertTrue(numbers.toSet().size > 30)
        val storage = StorageRandom()
        assertSame(storage.impl, storage.impl)
        var other: java.util.Random? = null
        // Another thread gets its own generator, so StorageRandom keeps one per thread.
        val thread = Thread { other = storage.impl; storage.nextInt() }
        thread.start(); thread.join()
        assertNotSame(storage.impl, other)
    }

    @Test
    fun dataFileIsWrittenReadAndDeleted() {
        // A missing file reads as an empty string.
        assertEquals("", app.readDataFile())
        writeDataFile(app, "{\"ads\":false}")
        assertEquals("{\"ads\":false}", app.readDataFile())
        deleteDataFile(app)
        assertEquals("", app.readDataFile())
    }

    @Test
    fun datesAndTimesUseTheirPatterns() {
        // Round-trips the day, full month name and year form. Text that does not parse gives 0,
        // and a null date gives an empty string.
        val millis = parseDateToMillis("05 March 2024")
        assertEquals("05 March 2024", formatDate(millis))
        assertEquals(0L, parseDateToMillis("yesterday"))
        assertEquals("", formatDate(null))
        // 3,725,000 ms is 1 h 2 min 5 s, so the time elapsed since then formats as 01:02:05.
        assertEquals("01:02:05", formatElapsedTime(System.currentTimeMillis() - 3_725_000))
        val time = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 14, 7) }
        assertEquals(SimpleDateFormat("hh:mm aa").format(time.time), formatTime(time.timeInMillis))
        // 14:07 in the 12-hour form starts with 02:07, whatever the locale's AM/PM text.
        assertTrue(formatTime(time.timeInMillis).startsWith("02:07"))
        assertEquals(SimpleDateFormat("hh:mm aa MMM dd,yyyy").format(time.time), formatDateTime(time.timeInMillis))
        // The trip list uses the short month name and the summary the full one.
        assertEquals("05 Mar 2024", formatTripDate(time, app))
        assertEquals("05 March 2024", formatTripSummaryDate(time, app))
    }

    @Test
    fun appHelpersFollowThePlatform() {
        // With no installer recorded the app is not from the store, and recording
        // com.android.vending as installer and initiator changes that.
        assertFalse(app.isInstalledFromStore())
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        assertTrue(app.isInstalledFromStore())

        // Robolectric starts with a connected network, and offline() removes it.
        assertTrue(app.isNetworkConnected())
        offline()
        assertFalse(app.isNetworkConnected())
        gps(true)
        assertTrue(app.isGpsEnabled())
        gps(false)
        assertFalse(app.isGpsEnabled())

        // The check reads ActivityManager's running services, so a shadow entry for GpsServices is
        // enough without starting the service.
        assertFalse(app.isServiceRunning(GpsServices::class.java))
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, GpsServices::class.java) }))
        assertTrue(app.isServiceRunning(GpsServices::class.java))
    }

    @Test
    fun shareAndStoreLinksStartTheRightScreens() {
        // The share and store helpers start activities from a screen, so one is launched first.
        val screen = launch(com.sm.gpsmobilespeedometer.activities.LicenseDetailActivity::class.java)
        screen.shareText("Try it")
        @Suppress("DEPRECATION")
        val shared = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The message is followed by a blank line and the https store link for this package.
        assertEquals("Try it\n\nhttps://play.google.com/store/apps/details?id=${app.packageName}", shared.getStringExtra(Intent.EXTRA_TEXT))

        screen.openPlayStore()
        assertEquals("market://details?id=${app.packageName}", started()!!.data.toString())
        // No store app: the web page instead.
        shadowOf(app).checkActivities(true)
        val web = Uri.parse("http://play.google.com/store/apps/details?id=${app.packageName}")
        // With checkActivities on, starting an intent that no activity resolves throws, so only
        // the web intent is registered and the market intent falls over to it.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, web), ResolveInfo())
        screen.openPlayStore()
        assertEquals(web, started()!!.data)
    }

    @Test
    fun notificationsArePostedAndRemoved() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(app, GpsServices::class.java)
        // One normal and one high-priority notification are posted under different ids.
        app.showNotification("a", 1, "Title", "Text", intent)
        app.showHighPriorityNotification("b", 2, "Urgent", "Now", intent)
        assertEquals(setOf("Title", "Urgent"), shadowOf(manager).allNotifications.map { shadowOf(it).contentTitle }.toSet())
        // Cancelling id 1 leaves only the notification with id 2.
        cancelNotification(app, 1)
        assertEquals("Urgent", shadowOf(shadowOf(manager).allNotifications.single()).contentTitle)
    }
}
