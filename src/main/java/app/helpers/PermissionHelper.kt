/*
 * Checks, requests and explains runtime permissions for an activity, and keeps at most one
 * rationale dialog in singleton state. hasPermissions needs every listed permission granted, while
 * shouldShowRationale is true when any one of them still calls for an explanation. The system
 * delivers request results to the activity's onRequestPermissionsResult under the given request
 * code. Each of the dialog's two buttons dismisses it before running its callback.
 */
package app.helpers

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.common.module.utils.SCREEN_WIDTH
import com.sm.gpsmobilespeedometer.R

object PermissionHelper {

    /** The rationale dialog on screen, if any. */
    private var dialog: Dialog? = null

    fun hasPermissions(activity: Activity, permissions: Array<String>): Boolean =
        permissions.all {
            // An empty array gives true.
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    /**
     * False once the system would no longer show the request (the user chose "don't ask again"),
     * so the caller sends the user to the app's settings instead.
     */
    fun shouldShowRationale(activity: Activity, permissions: Array<String>): Boolean =
        permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    fun showRationaleDialog(
        activity: Activity,
        title: String,
        message: String,
        onPositiveClick: (View) -> Unit,
        onNegativeClick: (View) -> Unit
    ) {
        val rationale = Dialog(activity)
        rationale.setContentView(R.layout.dialog_permission_rationale)
        // Back presses and outside taps cannot close it, so only its two buttons do.
        rationale.setCancelable(false)
        rationale.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Nine tenths of SCREEN_WIDTH: 1080 gives 1080 - 108 = 972 pixels, and the height
            // wraps the content.
            window.setLayout(SCREEN_WIDTH - SCREEN_WIDTH / 10, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        rationale.findViewById<AppCompatTextView>(R.id.tvDialogTitle).text = title
        rationale.findViewById<AppCompatTextView>(R.id.tvMessage).text = message
        rationale.findViewById<AppCompatTextView>(R.id.tvAllow).setOnClickListener {
            rationale.dismiss()
            onPositiveClick(it)
        }
        rationale.findViewById<AppCompatTextView>(R.id.tvCancel).setOnClickListener {
            rationale.dismiss()
            onNegativeClick(it)
        }
        // Only the newest dialog is kept. Dismissing through a button leaves this reference set
        // until dismissDialog clears it.
        dialog = rationale
        rationale.show()
    }

    /** Closes a rationale dialog still on screen, before another one is shown. */
    fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }

    fun canDrawOverlays(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
}
