/*
 * Builds the app's modal dialogs. Each function inflates a layout into a Dialog, makes its window
 * background transparent, sets its width to SCREEN_WIDTH less a tenth, wires the layout's buttons
 * and shows it. Callers supply View.OnClickListener callbacks, and the order differs by function:
 * some run the callback before dismissing and others dismiss first. createSaveTripDialog is the
 * only one that returns its dialog, unshown and unwired. showEditTripNameDialog also saves the
 * edited trip name through DatabaseForTrip.
 */
package app.helpers

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.utils.SCREEN_WIDTH
import com.sm.gpsmobilespeedometer.R
import com.sm.gpsmobilespeedometer.datalayers.database.DatabaseForTrip
import com.sm.gpsmobilespeedometer.datalayers.database.TblTrip

/**
 * Three-button dialog that back press and outside touch cannot close. Each button passes its own
 * view to the matching listener and then closes the dialog.
 */
fun showDiscardTripDialog(
    activity: Activity?,
    onClickListenerCancel: View.OnClickListener,
    onClickListenerDiscard: View.OnClickListener,
    onClickListenerAllow: View.OnClickListener
) {
    // activity must be non-null, because the !! throws NullPointerException otherwise.
    val discardTripDialog = Dialog(activity!!)
    discardTripDialog.setContentView(R.layout.dialog_discard_trip)
    discardTripDialog.setCancelable(false)
    val layoutParams = WindowManager.LayoutParams()
    val window = discardTripDialog.window
    if (window != null) {
        // Starts from the window's current attributes, so only the size fields below change.
        layoutParams.copyFrom(window.attributes)
        // A transparent window background leaves only the layout's own drawing visible.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This later assignment sets the final width: SCREEN_WIDTH minus a tenth of it, using
        // integer division. For example, 1080 gives 1080 - 108 = 972, and 1085 gives 1085 - 108 =
        // 977.
        layoutParams.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        // The attributes are applied only when the dialog has a window; otherwise the dialog keeps
        // its default size.
        window.attributes = layoutParams
    }
    // These ids must be in the layout set above. A missing id yields null, and the
    // setOnClickListener call below then fails.
    val tvDiscard = discardTripDialog.findViewById<AppCompatTextView>(R.id.tvDiscard)
    val tvCancel = discardTripDialog.findViewById<AppCompatTextView>(R.id.tvCancel)
    val tvAllow = discardTripDialog.findViewById<AppCompatTextView>(R.id.tvAllow)
    discardTripDialog.show()

    // Each callback runs before the dismiss.
    tvCancel.setOnClickListener {
        onClickListenerCancel.onClick(it)
        discardTripDialog.dismiss()
    }

    tvDiscard.setOnClickListener {
        onClickListenerDiscard.onClick(it)
        discardTripDialog.dismiss()
    }

    tvAllow.setOnClickListener {
        onClickListenerAllow.onClick(it)
        discardTripDialog.dismiss()
    }
}

/**
 * Informational dialog. setCancelable(false) blocks back press and outside touch, so tapping tvBuy
 * is the only way to close it, and no caller code runs on that tap.
 */
fun showAdFreePendingDialog(context: Context) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_buy_adfree_pending)
    val layoutParams = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        layoutParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = layoutParams
    }
    dialog.setCancelable(false)
    val tvBuy = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)

    tvBuy.setOnClickListener {
        dialog.dismiss()
    }

    dialog.show()
}

/**
 * Update prompt. tvUpdateNow calls openPlayStore and then cancels the dialog, while tvLater only
 * cancels it; nothing is reported back to the caller.
 */
fun Context.showDialogForCheckUpdate() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_update_check_temp)
    val layoutParams = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        layoutParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = layoutParams
    }
    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)

    tvUpdateNow.setOnClickListener {
        openPlayStore()
        // cancel would also fire an OnCancelListener before dismissing, but none is set here, so
        // it acts like dismiss.
        dialog.cancel()
    }

    tvLater.setOnClickListener {
        dialog.cancel()
    }

    // Only outside touches are blocked. The dialog stays cancelable, so the back key still closes
    // it.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * context must be non-null for the !! below. tvCancel closes the dialog without calling back.
 * tvAllow dismisses first and then calls clickListener, which is the reverse of the discard
 * dialog's order.
 */
fun showGpsPermissionDialog(context: Context?, clickListener: View.OnClickListener) {
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_gps_permission)
    val layoutParams = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        layoutParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = layoutParams
    }
    val tvCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)
    val tvAllow = dialog.findViewById<AppCompatTextView>(R.id.tvAllow)

    tvCancel.setOnClickListener {
        dialog.dismiss()
    }

    tvAllow.setOnClickListener {
        dialog.dismiss()
        clickListener.onClick(it)
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * Single-button notice. tvOk dismisses and then calls clickListener, while the back key closes the
 * dialog with no callback because it stays cancelable.
 */
fun showNoInternetDialog(context: Context?, clickListener: View.OnClickListener) {
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_no_internet)
    val layoutParams = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        layoutParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = layoutParams
    }
    val ok = dialog.findViewById<AppCompatTextView>(R.id.tvOk)

    ok.setOnClickListener {
        dialog.dismiss()
        clickListener.onClick(it)
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * tvUpdateNow gets the caller's listener directly, so this code does not close the dialog on that
 * tap. Only tvLater or the back key closes it here.
 */
fun Context.showAppUpdateDialog(newAppVersion: String, updateNowClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_app_update_available)
    val layoutParams = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        layoutParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = layoutParams
    }
    val tvAppVersion = dialog.findViewById<TextView>(R.id.tvAppVersion)
    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)
    // The text is the new_version string with newAppVersion appended directly; no separator is
    // added here.
    tvAppVersion.text = resources.getString(R.string.new_version) + newAppVersion
    tvUpdateNow.setOnClickListener(updateNowClickListener)
    tvLater.setOnClickListener {
        dialog.cancel()
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * Dialog with a single close icon. It is not made non-cancelable, so the back key also dismisses
 * it.
 */
fun Context.showInternetConnectionDialog() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_internet_connection)
    val layoutParams = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        layoutParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = layoutParams
    }
    // The explicit cast throws ClassCastException if ivClose in dialog_internet_connection is not
    // an AppCompatImageView.
    val ivClose = dialog.findViewById<View>(R.id.ivClose) as AppCompatImageView

    ivClose.setOnClickListener {
        dialog.dismiss()
    }

    dialog.show()
}

/**
 * Returns a sized, non-cancelable dialog that is neither shown nor wired. The caller must look up
 * its views, attach listeners and call show itself.
 */
fun createSaveTripDialog(activity: Activity?): Dialog {
    val dialog = Dialog(activity!!)
    dialog.setContentView(R.layout.dialog_save_trip)
    dialog.setCancelable(false)
    val layoutParams = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        layoutParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = layoutParams
    }
    return dialog
}

/**
 * Two-button, non-cancelable dialog. Each button calls its own listener with the tapped view and
 * only then dismisses.
 */
fun showOverlayPermissionDialog(
    activity: Activity?,
    onClickListenerDeny: View.OnClickListener,
    onClickListenerAllow: View.OnClickListener
) {
    val overlayPermissionDialog = Dialog(activity!!)
    overlayPermissionDialog.setContentView(R.layout.dialog_overlay_permission)
    overlayPermissionDialog.setCancelable(false)
    val layoutParams = WindowManager.LayoutParams()
    val window = overlayPermissionDialog.window
    if (window != null) {
        layoutParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = layoutParams
    }
    val tvAllow = overlayPermissionDialog.findViewById<AppCompatTextView>(R.id.tvAllow)
    val tvDeny = overlayPermissionDialog.findViewById<AppCompatTextView>(R.id.tvDeny)
    overlayPermissionDialog.show()

    tvDeny.setOnClickListener {
        onClickListenerDeny.onClick(it)
        overlayPermissionDialog.dismiss()
    }

    tvAllow.setOnClickListener {
        onClickListenerAllow.onClick(it)
        overlayPermissionDialog.dismiss()
    }
}

/**
 * Confirmation dialog whose yes label is yesText, and a null yesText leaves the label empty. tvNo
 * closes the dialog without calling back, while tvYes dismisses it and then calls clickOfDelete
 * with tvYes as the view.
 */
fun showDeleteDialog(context: Context?, yesText: String?, clickOfDelete: View.OnClickListener) {
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_delete)
    val layoutParams = WindowManager.LayoutParams()
    val window = dialog.window
    dialog.setCancelable(false)
    if (window != null) {
        layoutParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = layoutParams
    }
    val tvYes = dialog.findViewById<AppCompatTextView>(com.module.R.id.tvYes)
    val tvNo = dialog.findViewById<AppCompatTextView>(com.module.R.id.tvNo)
    tvYes.text = yesText

    tvNo.setOnClickListener {
        dialog.dismiss()
    }

    tvYes.setOnClickListener {
        dialog.dismiss()
        clickOfDelete.onClick(tvYes)
    }

    dialog.show()
}

/**
 * Rename dialog. It fills in tripName, puts the cursor at the end, focuses the field and calls
 * toggleKeyboard. Saving updates tblTrip and the database before calling clickOfSave.
 */
fun showEditTripNameDialog(
    tblTrip: TblTrip,
    context: Activity,
    tripName: String?,
    dialogTitle: String?,
    yesText: String?,
    clickOfSave: View.OnClickListener
) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_edit_trip_name)
    val layoutParams = WindowManager.LayoutParams()
    val window = dialog.window
    dialog.setCancelable(false)
    if (window != null) {
        layoutParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = layoutParams
    }
    val tvYes = dialog.findViewById<AppCompatTextView>(com.module.R.id.tvYes)
    val tvNo = dialog.findViewById<AppCompatTextView>(com.module.R.id.tvNo)
    val edtTripName = dialog.findViewById<AppCompatEditText>(R.id.edtTripName)
    val tvDialogTitle = dialog.findViewById<AppCompatTextView>(R.id.tvDialogTitle)
    tvDialogTitle.text = dialogTitle
    edtTripName.setText(tripName)
    tvYes.text = yesText
    // The cursor goes after the last character: tripName "Trip 1" gives position 6, and a null
    // tripName gives an empty field and position 0.
    edtTripName.setSelection(
        edtTripName.text!!.toString().length
    )
    edtTripName.requestFocus()
    edtTripName.setCursorVisible(true)
    // Focus is requested again after show, so the field holds it in the shown window before
    // toggleKeyboard runs.
    dialog.show()
    edtTripName.requestFocusFromTouch()
    edtTripName.requestFocus()
    toggleKeyboard(context)

    tvNo.setOnClickListener {
        // The keyboard is hidden for the field before dismissing, so it does not stay up once the
        // dialog is gone.
        hideKeyboardForView(context, edtTripName)
        dialog.dismiss()
    }

    tvYes.setOnClickListener {
        // Input is trimmed first, so "  Morning ride " is saved as "Morning ride", and
        // whitespace-only input counts as empty.
        val strName = edtTripName.getText().toString().trim()
        // For an empty name, the keyboard is hidden, a centered toast is shown, and the dialog
        // stays open for another try.
        if (TextUtils.isEmpty(strName)) {
            hideKeyboard(context)
            val toast: Toast =
                Toast.makeText(context, context.getString(R.string.please_enter_trip_name), Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        } else {
            // tblTrip is the caller's own object, so the caller also sees the new name, and the
            // same object is passed to DatabaseForTrip.updateTripName.
            tblTrip.tripName = strName
            DatabaseForTrip.updateTripName(tblTrip)
            val toast: Toast = Toast.makeText(context, context.getString(R.string.trip_name_change), Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            // clickOfSave gets tvYes and runs after the update and the toast, before the dialog is
            // dismissed.
            clickOfSave.onClick(tvYes)
            dialog.dismiss()
        }
    }

}
