/*
 * Stateless top-level helpers that screens and services call directly. They format clock times and
 * trip durations, hide or toggle the keyboard, check network, GPS and running services, open
 * settings, the store or a share sheet, post notifications and check which app installed this one.
 * Each call looks up any system service it needs; the only stored value read is REMOVE_ADS_KEY.
 * The two notification builders differ only in channel importance but share one channel name.
 * Whichever of them first creates a given channel id fixes that channel's importance. Date
 * formatters use the default locale and time zone.
 */
package app.helpers

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.logging.Logger
import com.common.module.storage.AppPref
import com.sm.gpsmobilespeedometer.R
import com.sm.gpsmobilespeedometer.activities.SplashActivity
import com.sm.gpsmobilespeedometer.datalayers.database.TblTrip
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Notification Related Extensions
 * */
fun cancelNotification(context: Context, notificationId: Int) {
    // Cancelling an id that is not showing does nothing; the id must match the one passed to
    // notify.
    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.cancel(notificationId)
}

/**
 * NEW_TASK lets this start from a non-activity context such as a notification; CLEAR_TOP drops
 * activities above an existing SplashActivity. The extra tells the splash screen it was opened
 * from a notification.
 */
fun Context.createSplashIntent():Intent {
    return Intent(this, SplashActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra(launchedFromNotifKey,true)
    }
}

fun deleteMessagingTokenIfAdsRemoved() {
    val pref = AppPref.getInstance().sharedPreferences
    // The token is deleted only when the remove-ads flag is stored as true; a missing key counts
    // as false.
    val isRemoved = pref.getBoolean("REMOVE_ADS_KEY", false)
    if (isRemoved) {
        // deleteToken returns a Task that is not awaited, so the deletion may still be running
        // when this function returns.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().deleteToken()
    }
}

/**
 * Date Related Extensions
 * */
@SuppressLint("SimpleDateFormat")
fun formatTripDate(cal: Calendar,context: Context): String {
    // The pattern is read from a string resource on every call, so translations can change the
    // layout; formatting uses the default locale and time zone.
    val sdf = SimpleDateFormat(context.getString(R.string.trip_date_format))
    return sdf.format(Date(cal.timeInMillis))
}

@SuppressLint("SimpleDateFormat")
fun formatDateTime(timeInMillis: Long): String {
    // A fixed pattern that puts the 12-hour time before the month, day and year, with no space
    // after the comma.
    val sdf = SimpleDateFormat("hh:mm aa MMM dd,yyyy")
    return sdf.format(Date(timeInMillis))
}

@SuppressLint("SimpleDateFormat")
fun formatTripSummaryDate(cal: Calendar,context: Context): String {
    // Works like formatTripDate, but the pattern comes from the summary format resource.
    val sdf = SimpleDateFormat(context.getString(R.string.trip_summery_date_format))
    return sdf.format(Date(cal.timeInMillis))
}

/**
 * Slots are 09:00 and 21:00, keeping the current milliseconds, and the result is truncated to
 * whole minutes. At 08:30 this gives 30, at 10:00 it gives 660, and after 21:00 the next slot is
 * 09:00 tomorrow, so at 22:00 it gives 660.
 */
fun getMinutesUntilNextSlot(): Long {
    val now = Calendar.getInstance()

    // Both slots start from the current date, so they are today's 09:00 and 21:00, whatever the
    // time is now.
    val slot1 = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 9)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
    }

    val slot2 = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 21) // 9 PM
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
    }

    val nowTime = now.time
    val slot1Time = slot1.time
    val slot2Time = slot2.time

    // The first slot still strictly ahead wins. Exactly at 09:00 the difference is 0, so 21:00 is
    // chosen and the result is 720.
    val diffInMillis = if (slot1Time.time - nowTime.time > 0) {
        slot1Time.time - nowTime.time
    } else if (slot2Time.time - nowTime.time > 0) {
        slot2Time.time - nowTime.time
    } else {
        // Tomorrow's 09:00 is today's slot1 plus 24 hours in milliseconds, not a calendar roll.
        slot1Time.time + TimeUnit.DAYS.toMillis(1) - nowTime.time
    }

    // toMinutes truncates: 89 seconds left gives 1, and 59 seconds gives 0.
    return TimeUnit.MILLISECONDS.toMinutes(diffInMillis)
}

/**
 * Vertical gradient from y=0 to one text size, so it covers a single line; pixels past either end
 * take the end colour.
 */
fun createTextGradient(textView: AppCompatTextView, context:Context): LinearGradient {
    // Both colours are resolved through the given context, so that context's resources decide
    // them.
    return LinearGradient(
        0f, 0f, 0f, textView.textSize,
        ContextCompat.getColor(
            context,
            R.color.text_color_top
        ),
        ContextCompat.getColor(
            context,
            R.color.text_color_bottom
        ),
        Shader.TileMode.CLAMP
    )
}

@SuppressLint("SimpleDateFormat")
fun formatTime(timeInMillis: Long): String {
    // 12-hour clock with AM/PM marker, in the default locale.
    val sdf = SimpleDateFormat("hh:mm aa")
    return sdf.format(Date(timeInMillis))
}

fun formatTripDuration(t: TblTrip): String {
    val endTimeInMillis = t.endTime
    val startTimeInMillis = t.statTimeDate
    // Whole seconds: 3,725,000 ms gives 3725 s, which becomes "01:02:05".
    val durationInSecs = (endTimeInMillis - startTimeInMillis) / 1000
    // Hours are not wrapped at 24, so a 26-hour trip shows 26.
    val hours = durationInSecs / 3600
    // Minutes and seconds are the remainders after whole hours, then whole minutes, are removed.
    val mins = (durationInSecs / 60) % 60
    val secs = durationInSecs % 60
    var hour: String
    var minute: String
    var second: String
    hour = "" + hours
    // Values under 10, including 0, get one leading zero; larger values print as they are, so 125
    // hours shows 125.
    if (hours == 0L) {
        hour = "00"
    } else if (hours < 10) {
        hour = "0$hours"
    }
    minute = "" + mins
    if (mins == 0L) {
        minute = "00"
    } else if (mins < 10) {
        minute = "0$mins"
    }
    second = "" + secs
    if (secs == 0L) {
        second = "00"
    } else if (secs < 10) {
        second = "0$secs"
    }
    return "$hour:$minute:$second"
}

/**
 * A start time 3,725,000 ms ago gives "01:02:05". Hours of 100 or more print three digits.
 */
fun formatElapsedTime(startTime: Long): String {
    // Measured against the current clock, so the same start gives a larger result on each later
    // call.
    val elapsedTime = (System.currentTimeMillis() - startTime).toDouble()
    val hour = (elapsedTime / (1000 * 60 * 60)).toInt()
    // Minutes and seconds are what is left after subtracting whole hours, then whole minutes, each
    // truncated by toInt.
    val minutes = ((elapsedTime - (1000 * 60 * 60 * hour)) / (1000 * 60)).toInt()
    val seconds =
        ((elapsedTime - (1000 * 60 * 60 * hour) - (1000 * 60 * minutes)) / 1000).toInt()

    var hourText = "" + hour
    // Only values under 10 are padded, which also turns 0 into 00.
    if (hour < 10) {
        hourText = "0$hour"
    }
    var minText = "" + minutes
    if (minutes < 10) {
        minText = "0$minutes"
    }
    var secText = "" + seconds
    if (seconds < 10) {
        secText = "0$seconds"
    }
    return "$hourText:$minText:$secText"
}

/**
 * KeyBoard Functions
 * */
fun hideKeyboard(activity: Activity) {
    // Any failure, such as a failing service lookup, is only printed, and the keyboard stays as it
    // is.
    try {
        val inputMethodManager =
            activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = activity.currentFocus
        // With nothing focused there is no window token to hide from, so the keyboard is left as
        // it is.
        if (view != null)
            // HIDE_NOT_ALWAYS does not close a keyboard that was opened with SHOW_FORCED.
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun hideKeyboardForView(mActivity:Activity?,mApplicationView:View?) {

    try {
        // A null activity makes this cast throw, so it ends in the catch and is only logged.
        val imm = mActivity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags of 0 hide the keyboard however it was opened; the token comes from the given view,
        // not from the focused one.
        imm.hideSoftInputFromWindow(mApplicationView?.windowToken, 0)
    } catch (e: Exception) {
        Logger.log("KeyBoardUtil", e.toString())
    }
}

/**
 * The activity context is tried only if the application-context lookup throws; any failure reports
 * no network.
 */
fun Context.isNetworkConnected(): Boolean {
    // Stays null if both lookups throw, which leads to false below.
    var cm: ConnectivityManager? = null
    try {
        cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    } catch (e: Exception) {
        e.printStackTrace()
        try {
            // This retry asks the receiver context itself; for an application context it is the
            // same lookup again.
            cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    try {
        // A null manager or no active network gives false, and a network that is still connecting
        // counts as connected.
        return cm?.activeNetworkInfo?.isConnectedOrConnecting == true
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return false
}

fun Context.isGpsEnabled(): Boolean {
    // allProviders lists every known provider, whatever its permission or enabled state.
    val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Devices that list no GPS provider report false without asking whether it is enabled.
    return locationManager.allProviders.contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(
        LocationManager.GPS_PROVIDER
    )
}

fun Context.isServiceRunning(serviceClass: Class<*>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // On Android 8 and later, getRunningServices lists only this app's own services.
    for (service in manager.getRunningServices(Int.MAX_VALUE)) { // Loop through the running services
        // Services are matched by fully qualified class name.
        if (serviceClass.name == service.service.className) { // If the service is running then return true
            return true
        }
    }
    return false
}

/**
 *  Misc Extensions
 * */
fun Activity.openAppSettings(requestCode:Int = -1) {
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    // The package URI selects this app's own details page.
    val uri = Uri.fromParts("package", packageName, null)
    intent.data = uri
    // The default of -1 and any other non-positive code start settings without waiting for a
    // result.
    if (requestCode > 0) startActivityForResult(intent, requestCode)
    else startActivity(intent)
}

fun Context.openPlayStore() {
    // The package name is this app's own, so the store opens on this app's listing.
    val uri = Uri.parse("market://details?id=$packageName")
    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
    // These flags open the store outside this app's back stack, so returning from it does not land
    // back here.
    goToMarket.addFlags(
        Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT
    )
    try {
        startActivity(goToMarket)
    } catch (e: ActivityNotFoundException) {
        // Used when no app handles the market scheme.
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
            )
        )
    }

}

fun Context.shareText(shareText:String) {
    val shareIntent = Intent()
    shareIntent.action = Intent.ACTION_SEND
    // The store link always follows the text after a blank line.
    val msg = shareText + "\n\n" + "https://play.google.com/store/apps/details?id=" + packageName
    shareIntent.putExtra(Intent.EXTRA_TEXT, msg)
    shareIntent.type = "text/plain"
    // A chooser is shown every time, even when the user has a default app for plain text.
    startActivity(Intent.createChooser(shareIntent, "Share"))
}

/**
 * Keyboard Operation extensions
 * */
fun toggleKeyboard(activity: Activity) {
    val inputMethodManager =
        activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    val view = activity.currentFocus
    if (view != null)
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly; if it is already
        // showing, toggling hides it.
        inputMethodManager.toggleSoftInputFromWindow(view.windowToken, InputMethodManager.SHOW_FORCED, 0)
}

/**
 * Notification Extensions
 * */
fun Context.showNotification(
    channelId:String,
    notificationId: Int,
    title:String,
    message:String,
    intent:Intent
) {
    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // On Android 12+, PendingIntents need a mutability flag. With request code 0, equal intents
    // share one PendingIntent, and ONE_SHOT makes it fire only once.
    val pendingIntent = PendingIntent.getActivity(
        this,
        0 /* Request code */,
        intent,
        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
    )
    // On API 26 and later the channel's settings decide sound, lights and vibration, so this sound
    // and setDefaults take effect only on older devices.
    val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val notificationColor = ContextCompat.getColor(
        this,
        com.module.R.color.colorPrimary
    )

    // Channels exist only on API 26+. Re-creating an existing channel id does not change its
    // importance.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // IMPORTANCE_DEFAULT plays a sound but does not pop up a heads-up banner.
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // The channel name and description both come from the scheduled_notification string,
        // whatever the channel id is.
        val notificationChannel = NotificationChannel(
            channelId,
            getString(R.string.scheduled_notification),
            importance
        )
        notificationChannel.description = getString(R.string.scheduled_notification)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.enableVibration(true)
        notificationChannel.setShowBadge(true)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    // BigTextStyle shows the whole message when the notification is expanded; setContentText shows
    // it cut to one line when collapsed.
    val notificationBuilder = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title).setContentText(message)
        .setStyle(
            NotificationCompat.BigTextStyle()
                .bigText(message)
        )
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setColor(notificationColor)
        .setContentIntent(pendingIntent)

    /**
     * Now trigger the actual notification method.
     */
    notificationManager.notify(
        notificationId,
        notificationBuilder.build()
    )
}

fun Context.showHighPriorityNotification(
    channelId: String,
    notificationId: Int,
    title: String,
    message: String,
    intent: Intent
) {
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Intents that differ only in their extras match the same request-code-0 PendingIntent.
    // Without FLAG_UPDATE_CURRENT, the extras of the first one stay in effect.
    val pendingIntent = PendingIntent.getActivity(
        this,
        0, // Request code
        intent,
        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
    )

    val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val notificationColor = ContextCompat.getColor(this, com.module.R.color.colorPrimary)

    // On API 26+, a channel keeps the importance it was first created with. High importance only
    // takes effect when this channel id has not already been created by showNotification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // IMPORTANCE_HIGH allows a heads-up banner as well as sound.
        val importance = NotificationManager.IMPORTANCE_HIGH
        val notificationChannel = NotificationChannel(
            channelId,
            getString(R.string.scheduled_notification),
            importance
        )
        notificationChannel.description = getString(R.string.scheduled_notification)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.enableVibration(true)
        notificationChannel.setShowBadge(true)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    // Apart from the channel importance, this builds the same notification as showNotification.
    val notificationBuilder = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(message)
        .setStyle(
            NotificationCompat.BigTextStyle()
                .bigText(message)
        )
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setColor(notificationColor)
        .setContentIntent(pendingIntent)

    // Posting again with an id that is already showing replaces that notification instead of
    // adding one.
    notificationManager.notify(
        notificationId,
        notificationBuilder.build()
    )
}

@Suppress("DEPRECATION")
fun Context.isInstalledFromStore(): Boolean {
    val allowedStores = listOf(
        "com.android.vending",                 // Google Play Store
        "com.google.android.feedback",         // Google Play Store
        "com.sec.android.app.samsungapps",     // Samsung Galaxy Store
        "com.realmestore.app",                 // Realme Store
        "com.amazon.venezia",                  // Amazon Appstore
        "vivo",                                // Vivo App Store
        "xiaomi",                              // Xiaomi App Store
        "com.heytap.market"                    // OPPO or OnePlus App Store
    )

    return try {
        // API 30+ reports the package that started the install; older versions use the installer
        // package name.
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // This can be null when the system does not know which app started the install, which
            // gives false below.
            packageManager?.getInstallSourceInfo(packageName)?.initiatingPackageName
        } else {
            packageManager?.getInstallerPackageName(packageName)
        }
        // Matching is by substring, so "vivo" or "xiaomi" accept any installer whose name contains
        // them. A null installer, as with sideloads, gives false.
        installer != null && allowedStores.any { installer.contains(it) }
    } catch (e: PackageManager.NameNotFoundException) {
        // Thrown only if the package manager does not recognise this app's own package name.
        false
    }
}
