/*
 * The loop keeps one ActivityController as the current screen, replaces it each time the app
 * starts another activity and resets the quiet counter at each switch. save then draws whichever
 * screen was current when 20 quiet seconds had passed.
 */
package com.sm.gpsmobilespeedometer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts the app the way Android would, with Robolectric as the host: the manifest's application
 * (Robolectric creates it), the content providers Android would start, the launcher activity,
 * then every activity the app starts, while the main looper runs on. Not a test: run it with the
 * README's start command. Prints the activity on screen at the end and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The AndroidX Startup provider, under the authority its library declares, runs the app's
        // initializers as Android would at process start.
        Robolectric.setupContentProvider(InitializationProvider::class.java, app.packageName + ".androidx-startup")
        // Throws if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var current = open(launch)
        var quiet = 0L
        // Let the app's own timers decide; stop after 20 s (app time) with no new screen.
        while (quiet < 20_000) {
            // Runs every main-looper task due within the next 250 ms of fake time, so posted
            // delays fire without real waiting.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            quiet += 250
            // Each started intent is taken once. Intents without a component are skipped but still
            // count toward the quiet time.
            val next = shadowOf(app).nextStartedActivity ?: continue
            val cls = next.component?.className ?: continue
            println("start: ${current.get().javaClass.simpleName} -> $cls")
            val previous = current
            current = open(next)
            // The old screen is stopped, and destroyed only if it called finish, as an unfinished
            // screen would stay on the back stack.
            if (previous.get().isFinishing) previous.pause().stop().destroy() else previous.pause().stop()
            quiet = 0
        }
        val activity = current.get()
        println("start: resumed ${activity.javaClass.name}")
        save(activity, File("target/start-screen.png"))
    }

    private fun open(intent: android.content.Intent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() drives create, start, post-create, resume and visible, so the screen is laid out
        // before the loop goes on.
        return Robolectric.buildActivity(cls, intent).setup()
    }

    private fun save(activity: Activity, file: File) {
        val view: View = activity.window.decorView
        // The qualifiers give a 720 by 1280 px screen at the 2x density of xhdpi, and the bitmap
        // takes the decor view's size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // A dialog is a window of its own: draw it where it stands, centred over the screen.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            println("start: dialog showing over ${activity.javaClass.simpleName}")
            // Shifts by half the leftover size, so a 648 px wide dialog on a 720 px screen moves
            // 36 px right.
            canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        // Creates target/ if needed. Quality 100 has no effect, since PNG is lossless.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: screen saved to ${file.absolutePath}")
    }
}
