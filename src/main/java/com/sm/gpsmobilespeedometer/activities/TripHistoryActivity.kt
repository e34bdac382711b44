/*
 * Shows the saved trips in a list where each can be opened, renamed or deleted, and where several
 * can be selected and deleted together. Trips are read from DatabaseForTrip in a main-thread
 * coroutine and handed to TripAdapter. The adapter reports taps back through onItemSelect,
 * onItemOpen, onItemRename and onItemDelete. Selection state is spread over selectedCount,
 * selectionMode and the adapter's own selection mode. The toolbar's select-all icon, delete icon
 * and count text are shown or hidden from selectedCount in updateSelectionUi. Back clears an
 * active selection first and leaves the screen only when nothing is selected.
 */
package com.sm.gpsmobilespeedometer.activities

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.adapters.TripAdapter
import app.attrs.ViewIds
import app.helpers.AdBannerHelper
import app.helpers.hideKeyboard
import app.helpers.isServiceRunning
import app.helpers.selectedTripKey
import app.helpers.showDeleteDialog
import app.helpers.showEditTripNameDialog
import app.listeners.CompletionListener
import com.common.module.view.CustomRecyclerView
import com.sm.gpsmobilespeedometer.R
import com.sm.gpsmobilespeedometer.datalayers.database.DatabaseForTrip
import com.sm.gpsmobilespeedometer.datalayers.database.TblTrip
import com.sm.gpsmobilespeedometer.service.BackgroundModeService
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TripHistoryActivity : BaseActivity(), View.OnClickListener, CompletionListener,
    TripAdapter.TripActionListener {

    /**
     * Runs on the main thread and is cancelled in onDestroy, so a load started in onResume cannot
     * update views after the screen is destroyed.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Replaced by each load; onItemSelect compares selectedCount with its size to detect that
     * every trip has been picked.
     */
    private var trips: ArrayList<TblTrip> = arrayListOf()
    private var adapter: TripAdapter? = null
    /**
     * Decides which branch toggleSelectAll takes; updateSelectionUi always sets it back to false.
     */
    private var selectionMode = false
    /**
     * Changes only through taps in onItemSelect and through resets to 0. While it is above zero,
     * onResume skips reloading and back clears the selection instead of leaving.
     */
    private var selectedCount = 0
    /**
     * Once set, leaving this screen no longer shows the interstitial ad.
     */
    private var summaryOpened = false
    private fun showDeleteConfirm() {
        showDeleteDialog(
            this,
            getString(R.string.delete)
        ) {
            // On confirm, deletes the adapter's selected trips and resets the counter. The first
            // updateSelectionUi still sees the old count, so the controls stay visible until the
            // trailing call below.
            try {
                adapter!!.deleteSelectedTrips()
                updateSelectionUi()
                clearSelection()
                selectedCount = 0
                showToast(getString(R.string.selected_trip_deleted))
            } catch (e: Exception) {
                e.message
            }
            // Runs whether or not the delete threw. After a successful delete selectedCount is 0,
            // so this call hides the select-all icon, the delete icon and the count text.
            updateSelectionUi()
            clearSelection()
        }
    }

    override fun onResume() {
        // While BackgroundModeService is running, sends a broadcast with this action each time the
        // screen resumes.
        if (isServiceRunning(BackgroundModeService::class.java)) {
            sendBroadcast(Intent("ACTION_SPEED_METER_VIEW_VISIBLE"))
        }
        super.onResume()
        // Loaded each time the screen comes to the front, so a trip deleted in its summary is
        // gone; a selection in progress keeps the list it was made on.
        if (selectedCount == 0) loadTripHistory()
    }

    override fun getLayoutId(): Int = R.layout.activity_trip_history

    /**
     * Returns itself so completion is reported here; onComplete does nothing.
     */
    override fun getCompletionListener(): CompletionListener = this

    override fun onComplete() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        AdBannerHelper.showBanner(
            this,
            findViewById<RelativeLayout>(ViewIds.adContainer)
        )
        AdBannerHelper.initialize(this)

        setupToolbar()
        setClickListeners()
        setupRecyclerView()
    }

    private fun setupToolbar() {

        makeStatusBarTransparent()
        // Adjust toolbar padding for status bar
        findViewById<View>(ViewIds.toolbarContainer)?.setPadding(
            0, getStatusBarHeight(this), 0, 0
        )

        findViewById<TextView>(ViewIds.tvTitle)?.text = getString(R.string.trip_history)

        findViewById<AppCompatImageView>(ViewIds.ivRightIcon)?.visibility =
            View.INVISIBLE

        // Stays visible until updateSelectionUi hides it when the count drops below 1.
        findViewById<AppCompatTextView>(ViewIds.tvSelectedCount).visibility = View.VISIBLE
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivSelectAll)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivDelete)?.setOnClickListener(this)
    }

    private fun setupRecyclerView() {
        val calendar = Calendar.getInstance()
        // Built around the current, still empty trips list; loadTripHistory later passes the
        // loaded list through setTrips.
        adapter = TripAdapter(trips, this, calendar, this)
        findViewById<CustomRecyclerView>(ViewIds.recyclerView).apply {
            setEmptyView(this@TripHistoryActivity.findViewById(ViewIds.emptyView))
            setEmptyData(getString(R.string.trip_not_found), R.drawable.img_no_trip, false)
            setAdapter(this@TripHistoryActivity.adapter)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> onBackPressed()
            R.id.ivSelectAll -> toggleSelectAll()
            R.id.ivDelete -> showDeleteConfirm()
        }
    }

    private fun loadTripHistory() {
        scope.launch {
            // The cast requires getAllTrip to return an ArrayList; any other List type throws
            // ClassCastException here.
            trips = DatabaseForTrip.getAllTrip() as ArrayList<TblTrip>
            withContext(Dispatchers.Main) {
                // Hidden once the first load finishes; later loads only swap the adapter's list.
                findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                adapter?.setTrips(trips)
            }
        }
    }

    /**
     * Example: with 3 trips and 2 selected, tapping the unselected third raises selectedCount to
     * 3, which equals trips.size, so selectAllTrips switches the icon and sets selectionMode.
     * Tapping a selected trip lowers the count and resets the icon, and reaching 0 leaves
     * selection mode and hides the controls.
     */
    override fun onItemSelect(trip: TblTrip, position: Int) {
        if (trip.isSelected) {
            trip.isSelected = false
            selectedCount--
            findViewById<AppCompatImageView>(ViewIds.ivSelectAll).setImageResource(R.drawable.ic_selection_start)

            if (selectedCount <= 0) {
                // Clamped so the counter never stays negative.
                selectedCount = 0
                adapter!!.setSelectionMode(false)
                adapter!!.finishSelection()
                updateSelectionUi()
            }
        } else {
            adapter!!.setSelectionMode(true)
            trip.isSelected = true
            selectedCount++
            if (selectedCount == trips.size) {
                selectAllTrips()
            }
            showSelectionControls()
        }
        // Update UI
        findViewById<AppCompatTextView>(ViewIds.tvSelectedCount).text =
            selectedCount.toString()
        // Redraws every row, because isSelected is flipped on the trip object itself and the
        // adapter's selection mode may have changed for every row.
        adapter!!.notifyDataSetChanged()

    }

    /**
     * Opens the rename dialog, and the list is reloaded after saving.
     */
    override fun onItemRename(trip: TblTrip, position: Int) {
        showEditTripNameDialog(
            trip,
            this,
            trip.tripName,
            getString(R.string.edit_trip_name),
            getString(R.string.save)
        ) {
            // Refresh trip list after rename
            reloadAfterRename(this, it)
        }

    }

    override fun onItemOpen(trip: TblTrip) {
        summaryOpened = true
        val intent = Intent(this, TripSummaryActivity::class.java)
        // The trip travels to the summary as an extra under selectedTripKey, so TblTrip must be a
        // type putExtra accepts.
        intent.putExtra(selectedTripKey, trip)
        startScreen(intent)
    }

    override fun onItemDelete(trip: TblTrip, position: Int) {
        showDeleteDialog(
            this,
            getString(R.string.delete)
        ) {
            deleteSingleTrip(this, position, it)
        }
    }

    /**
     * Removes one row by adapter position, then resets the whole selection and the counter to 0,
     * as bulk delete does; the closing updateSelectionUi hides the controls.
     */
    private fun deleteSingleTrip(activity: TripHistoryActivity, position: Int, optionId: View) {

        try {
            adapter!!.removeTrip(position)
            updateSelectionUi()
            clearSelection()
            selectedCount = 0
            showToast(getString(R.string.selected_trip_deleted))
        } catch (e: Exception) {
            e.message
        }
        updateSelectionUi()
        clearSelection()
    }

    /**
     * Example: with selectedCount 2 the three views show and the text reads 2; with 0 all three
     * are hidden. Since selectionMode is cleared here, the next select-all press takes the
     * selecting branch.
     */
    private fun updateSelectionUi() {
        selectionMode = false
        if (selectedCount < 1) {
            findViewById<AppCompatImageView>(ViewIds.ivSelectAll).visibility = View.GONE
            findViewById<AppCompatImageView>(ViewIds.ivDelete).visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.tvSelectedCount).visibility = View.GONE
        } else {

            findViewById<AppCompatImageView>(ViewIds.ivSelectAll).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.ivDelete).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvSelectedCount).visibility = View.VISIBLE

        }
        findViewById<AppCompatTextView>(ViewIds.tvSelectedCount).text = selectedCount.toString()
    }

    /**
     * Neither branch changes selectedCount. In the clearing branch, updateSelectionUi therefore
     * keeps the controls visible while the counter is 1 or more.
     */
    private fun toggleSelectAll() {
        if (selectionMode) {
            clearSelection()
            findViewById<AppCompatImageView>(ViewIds.ivSelectAll).setImageResource(R.drawable.ic_selection_start) // unselect all icon
            selectionMode = false
            updateSelectionUi()
        } else {
            selectAllTrips()
            findViewById<AppCompatImageView>(ViewIds.ivSelectAll).setImageResource(R.drawable.ic_select_all) // select all icon
            selectionMode = true
        }
    }

    private fun showSelectionControls() {
        findViewById<AppCompatImageView>(ViewIds.ivDelete).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivSelectAll).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tvSelectedCount).visibility = View.VISIBLE

    }

    private fun selectAllTrips() {
        // Each selection helper checks that the icon view exists before touching it and the
        // adapter.
        if (findViewById<AppCompatImageView>(ViewIds.ivSelectAll) != null) {
            selectionMode = true
            findViewById<AppCompatImageView>(ViewIds.ivSelectAll).setImageResource(R.drawable.ic_select_all) // select all icon
            adapter!!.notifyUnselected()
        }
    }

    private fun clearSelection() {
        if (findViewById<AppCompatImageView>(ViewIds.ivSelectAll) != null) {
            selectionMode = false
            findViewById<AppCompatImageView>(ViewIds.ivSelectAll).setImageResource(R.drawable.ic_selection_start) // unselect all icon
            adapter!!.finishSelection()
        }
    }

    /**
     * Takes the same steps as clearSelection; back uses it to drop an active selection.
     */
    private fun resetSelection() {
        if (findViewById<AppCompatImageView>(ViewIds.ivSelectAll) != null) {
            selectionMode = false
            findViewById<AppCompatImageView>(ViewIds.ivSelectAll).setImageResource(R.drawable.ic_selection_start) // unselect all icon
            adapter!!.finishSelection()
        }
    }

    override fun onBackPressed() {
        toast?.cancel()
        hideKeyboard(this)
        // With an active selection, back only clears it: with 2 selected, the counter becomes 0,
        // the controls hide and the screen stays open.
        if (selectedCount > 0) {
            resetSelection()
            selectedCount = 0
            updateSelectionUi()
        } else {
            // The interstitial is skipped once any summary was opened from this screen.
            if (!summaryOpened) {
                AdBannerHelper.showInterstitial(this)
            }
            super.onBackPressed()
        }
    }

    private fun showToast(message: String) {
        toast?.cancel()    // cancel any toast still showing
        toast = Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT)
        // With NO_GRAVITY, the 200 y offset places the toast relative to its default position.
        toast!!.setGravity(Gravity.NO_GRAVITY, 0, 200)
        toast!!.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    private fun reloadAfterRename(activity: TripHistoryActivity, value: View) {
        // Clears the list first, then loads it again so the new name shows; the load replaces
        // trips with a fresh list.
        activity.trips.clear()
        activity.loadTripHistory()
    }


}
