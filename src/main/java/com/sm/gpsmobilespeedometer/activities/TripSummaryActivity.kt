/*
 * Shows one saved trip passed in through the launching intent, lets the user share it as plain
 * text or delete it, and manages the ad banner around it. onCreate runs init, which sets up ads
 * and the toolbar, binds the three toolbar icons to onClick, and lastly reads the trip into the
 * trip field and fills the views. Back closes the screen and then shows an interstitial, share
 * builds its text mostly from the views filled earlier, and delete removes the trip from
 * DatabaseForTrip after a confirmation dialog.
 */
package com.sm.gpsmobilespeedometer.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.sm.gpsmobilespeedometer.R
import com.sm.gpsmobilespeedometer.datalayers.database.TblTrip
import com.sm.gpsmobilespeedometer.datalayers.database.DatabaseForTrip
import app.helpers.AdBannerHelper
import app.helpers.createTextGradient
import app.helpers.formatDateTime
import app.helpers.formatTime
import app.helpers.formatTripDuration
import app.helpers.formatTripSummaryDate
import app.helpers.selectedTripKey
import app.helpers.showDeleteDialog
import app.attrs.ViewIds
import app.listeners.CompletionListener
import java.util.Calendar

class TripSummaryActivity : BaseActivity(), View.OnClickListener, CompletionListener {

    /**
     * Assigned only in populateTripDetails; shareTrip and onDeleteConfirmed read it, which works
     * because init fills it during onCreate, before any click is delivered.
     */
    private lateinit var trip: TblTrip

    override fun getLayoutId(): Int? = R.layout.activity_trip_summary

    override fun getCompletionListener(): CompletionListener = this

    /**
     * The interstitial is requested after the default back handling has already started closing
     * this screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        AdBannerHelper.showInterstitial(this)
    }

    /**
     * Runs setupBanner again whenever the completion listener returned above is called.
     */
    override fun onComplete() {
        setupBanner()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> onBackPressed()
            R.id.ivShare -> shareTrip()
            R.id.ivDeleteTrip -> {
                // Deletion runs only from the callback handed to the dialog, never directly on the
                // icon click.
                showDeleteDialog(this, getString(R.string.delete)) {
                    onDeleteConfirmed(it)
                }
            }
        }
    }

    /**
     * Finishes right after deleting so this screen does not keep showing a trip that is gone from
     * DatabaseForTrip.
     */
    private fun onDeleteConfirmed(view: View) {
        DatabaseForTrip.deleteTrip(trip)
        finish()
    }

    private fun setupBanner() {
        if (AdBannerHelper.shouldShowAds()) {
            AdBannerHelper.showBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        } else {
            // With ads off, the container is set to GONE so it takes no space in the layout.
            findViewById<RelativeLayout>(ViewIds.rlAds).visibility = View.GONE
        }
        AdBannerHelper.initialize(this)
    }

    private fun bindClickListeners() {
        // The ?. calls skip any icon missing from the layout instead of throwing.
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivShare)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivDeleteTrip)?.setOnClickListener(this)
    }

    private fun populateTripDetails() {
        // The cast throws if the extra is absent or is not a TblTrip, so every launch must put the
        // trip under selectedTripKey.
        trip = intent.getSerializableExtra(selectedTripKey) as TblTrip

        trip.let {
            findViewById<AppCompatTextView>(ViewIds.tvTripName).text = it.tripName
            val cal = Calendar.getInstance()
            val speedUnit = it.speedUnits
            cal.timeInMillis = it.statTimeDate
            findViewById<AppCompatTextView>(ViewIds.tvTripDate).text = formatTripSummaryDate(cal, this)
            findViewById<AppCompatTextView>(ViewIds.tvStartTime).text = formatDateTime(it.statTimeDate)
            findViewById<AppCompatTextView>(ViewIds.tvEndTime).text = formatDateTime(it.endTime)

            // Each label's shader is built from its matching value view, not from the label
            // itself.
            findViewById<AppCompatTextView>(ViewIds.tvStartTimeLabel)?.paint?.shader =
                createTextGradient(findViewById(ViewIds.tvStartTime), this)
            findViewById<AppCompatTextView>(ViewIds.tvEndTimeLabel)?.paint?.shader =
                createTextGradient(findViewById(ViewIds.tvEndTime), this)

            // Each figure gets the trip's stored unit appended after a space, e.g. speedLimit 80
            // with unit km/h shows 80 km/h.
            findViewById<AppCompatTextView>(ViewIds.tvSpeedLimit).text = "${it.speedLimit} $speedUnit"
            findViewById<AppCompatTextView>(ViewIds.tvAverageSpeed).text = "${it.averageSpeed} $speedUnit"
            findViewById<AppCompatTextView>(ViewIds.tvDistance).text = "${it.distance} $speedUnit"
            findViewById<AppCompatTextView>(ViewIds.tvVehicleType).text = it.vehicleType
            findViewById<AppCompatTextView>(ViewIds.tvMaxSpeed).text = "${it.maxSpeed} $speedUnit"
            findViewById<AppCompatTextView>(ViewIds.tvDuration).text = formatTripDuration(it)

            // Matches the stored type against the current string resources; a type matching none
            // of the four leaves ivVehicle with its layout image.
            when (it.vehicleType) {
                getString(R.string.car) -> findViewById<AppCompatImageView>(ViewIds.ivVehicle)?.setImageResource(R.drawable.ic_car_selected)
                getString(R.string.bike) -> findViewById<AppCompatImageView>(ViewIds.ivVehicle)?.setImageResource(R.drawable.ic_bike_selected)
                getString(R.string.bicycle) -> findViewById<AppCompatImageView>(ViewIds.ivVehicle)?.setImageResource(R.drawable.ic_bicycle_selected)
                getString(R.string.walk) -> findViewById<AppCompatImageView>(ViewIds.ivVehicle)?.setImageResource(R.drawable.ic_walk_selected)
                else -> {}
            }
        }
    }

    private fun applyToolbarPadding() {
        this.makeStatusBarTransparent()
        // Top padding equal to the status bar height keeps the toolbar below the now transparent
        // status bar.
        findViewById<Toolbar>(ViewIds.toolbar)?.setPadding(
            0,
            this.getStatusBarHeight(context = this),
            0,
            0
        )
    }

    private fun init() {
        AdBannerHelper.initialize(this)
        applyToolbarPadding()
        setupBanner()
        bindClickListeners()
        // Runs last, after the click listeners are bound; no click can reach trip before it is
        // set, since clicks arrive only after onCreate returns.
        populateTripDetails()
    }

    private fun shareTrip() {
        // Most values are copied from the TextViews filled in populateTripDetails, so the shared
        // text matches the screen; start and end times instead go through formatTime on the raw
        // timestamps.
        val shareBody = StringBuilder()
            .append(
                getString(R.string.trip_name),
                " ",
                trip.tripName,
                "\n",
                "${getString(R.string.trip_date)} ",
                findViewById<AppCompatTextView>(ViewIds.tvTripDate).text,
                getString(R.string.share_dash),
                findViewById<AppCompatTextView>(ViewIds.tvTripDate).text,
                "\n",
                "${getString(R.string.share_speed_limit)} ",
                findViewById<AppCompatTextView>(ViewIds.tvSpeedLimit).text,
                "\n",
                "${getString(R.string.share_avg_speed)} ",
                findViewById<AppCompatTextView>(ViewIds.tvAverageSpeed).text,
                "\n",
                "${getString(R.string.share_max_speed)} ",
                findViewById<AppCompatTextView>(ViewIds.tvMaxSpeed).text,
                "\n",
                "${getString(R.string.share_distance)} ",
                findViewById<AppCompatTextView>(ViewIds.tvDistance).text,
                "\n",
                "${getString(R.string.share_start_time)} ",
                formatTime(trip.statTimeDate),
                "\n",
                "${getString(R.string.share_end_time)} ",
                formatTime(trip.endTime),
                "\n",
                "${getString(R.string.share_trip_duaration)} ",
                findViewById<AppCompatTextView>(ViewIds.tvDuration).text
            ).toString()
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = getString(R.string.text_plain)
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no activity can handle the chooser, the exception is caught and a toast is shown
        // rather than the screen crashing.
        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_trip_summary)))
        } catch (e: ActivityNotFoundException) {
            showToast(getString(R.string.communication_app_not_found_), true)
        }
    }
}
