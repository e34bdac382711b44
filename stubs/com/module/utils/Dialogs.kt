// Stand-in for the outside module com.module (not served by any registry): the rate-app and
// buy-ad-free dialogs. Each one's main button runs the action it is given.
package com.module.utils

import android.app.Activity
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.common.module.utils.SCREEN_WIDTH

fun showRateAppDialog(activity: Activity, action: () -> Unit) {
    show(activity, "Rate us", "Enjoying the app? Please rate it in the store.", "Rate", action)
}

fun showDialogBuyAdFree(activity: Activity, action: () -> Unit) {
    show(activity, "Ad-free version", "Remove all ads with a one-time purchase.", "Buy", action)
}

private fun show(activity: Activity, title: String, message: String, button: String, action: () -> Unit) {
    val dialog = AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(button) { _, _ -> action() }
        .setNegativeButton("Later", null)
        .show()
    dialog.window?.setLayout(SCREEN_WIDTH - SCREEN_WIDTH / 10, WindowManager.LayoutParams.WRAP_CONTENT)
}
