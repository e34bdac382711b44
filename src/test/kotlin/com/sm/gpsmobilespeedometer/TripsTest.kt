/*
 * Covers the trip history list and the trip summary against DatabaseForTrip. store writes trips
 * with identical figures and times that differ only by name, so rows are told apart by name and
 * every summary shows the same numbers. row reaches a laid-out item view through the RecyclerView,
 * and tap clicks a child of that view and idles so the list can rebind. The tests move from the
 * list to the summary through started intents and follow. They check the database after renames,
 * deletions and multi-select.
 */
package com.sm.gpsmobilespeedometer

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.sm.gpsmobilespeedometer.activities.TripHistoryActivity
import com.sm.gpsmobilespeedometer.activities.TripSummaryActivity
import com.sm.gpsmobilespeedometer.datalayers.database.DatabaseForTrip
import com.sm.gpsmobilespeedometer.datalayers.database.TblTrip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

class TripsTest : AppTest() {
    // 3,725 s: 01:02:05
    private val start = 1_700_000_000_000L
    private val end = start + 3_725_000L

    private fun store(vararg names: String) = names.forEach {
        // Each trip is stored with id 0 and the same values apart from its name.
        DatabaseForTrip.put(TblTrip(0, it, "km/h", "60", "40", "80", "12.5", "Bike", start, end, false))
    }

    private fun names() = DatabaseForTrip.getAllTrip()!!.map { it.tripName }

    private fun history(): TripHistoryActivity = launch(TripHistoryActivity::class.java)

    private fun row(history: TripHistoryActivity, position: Int): View =
        history.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    private fun rowText(history: TripHistoryActivity, position: Int, id: Int) =
        row(history, position).findViewById<android.widget.TextView>(id).text.toString()

    private fun tap(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun historyListsTheStoredTripsOrShowsItsEmptyView() {
        val empty = history()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyView).visibility)
        // Child 1 of the empty view holds its message.
        assertEquals("No trips found", (empty.findViewById<android.view.ViewGroup>(R.id.emptyView).getChildAt(1) as android.widget.TextView).text)

        store("Commute", "Ride")
        val list = history()
        assertEquals(View.GONE, list.findViewById<View>(R.id.emptyView).visibility)
        // Rows keep storage order: Ride, stored second, is at position 1.
        assertEquals("Ride", rowText(list, 1, R.id.tvTripName))
        assertEquals("12.5", rowText(list, 1, R.id.tvDistance))
        assertEquals("km/h", rowText(list, 1, R.id.tvSpeedUnits))
        // The expected date is formatted with the default locale and time zone.
        assertEquals(SimpleDateFormat("dd MMM yyyy").format(Date(start)), rowText(list, 1, R.id.tvDate))
    }

    @Test
    fun aRowOpensItsSummary() {
        store("Commute")
        val list = history()
        row(list, 0).performClick()
        // The summary is the activity that the row tap started.
        val summary = follow<TripSummaryActivity>()
        assertEquals("Commute", text(summary, R.id.tvTripName))
        assertEquals(SimpleDateFormat("dd MMMM yyyy").format(Date(start)), text(summary, R.id.tvTripDate))
        assertEquals(SimpleDateFormat("hh:mm aa MMM dd,yyyy").format(Date(end)), text(summary, R.id.tvEndTime))
        assertEquals("01:02:05", text(summary, R.id.tvDuration))
        // Each figure is shown with the trip's unit appended.
        assertEquals("60 km/h", text(summary, R.id.tvSpeedLimit))
        assertEquals("40 km/h", text(summary, R.id.tvAverageSpeed))
        assertEquals("80 km/h", text(summary, R.id.tvMaxSpeed))
        assertEquals("12.5 km/h", text(summary, R.id.tvDistance))
        assertEquals("Bike", text(summary, R.id.tvVehicleType))
    }

    @Test
    fun aTripDeletedInItsSummaryIsGoneWhenTheHistoryComesBack() {
        store("Evening drive")
        // Built under a controller so it can be stopped while the summary is on top and brought
        // back later.
        val screen = Robolectric.buildActivity(TripHistoryActivity::class.java).setup()
        idle()
        row(screen.get(), 0).performClick()
        screen.pause().stop()
        val summary = follow<TripSummaryActivity>()
        click(summary, R.id.ivDeleteTrip)
        clickInDialog(R.id.tvYes)
        assertTrue(summary.isFinishing)
        // Coming back must reload from the database, so the deleted trip is gone and the empty
        // view shows.
        screen.restart().start().resume()
        idle()
        assertEquals(0, screen.get().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertEquals(View.VISIBLE, screen.get().findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun rowMenuRenamesRefusingABlankNameAndDeletes() {
        store("Commute", "Ride")
        val list = history()
        // ivMenu toggles the row's inline menu.
        tap(row(list, 0), R.id.ivMenu)
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.layoutMenu).visibility)
        // Its icon closes the menu again, and the row then opens its trip.
        tap(row(list, 0), R.id.ivMenu)
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.layoutMenu).visibility)
        row(list, 0).performClick(); idle()
        assertEquals(TripSummaryActivity::class.java.name, started()!!.component!!.className)
        // A row tap only closes an open menu; one tap on the icon opens it again.
        tap(row(list, 0), R.id.ivMenu)
        row(list, 0).performClick(); idle()
        // No activity was started: the tap only closed the menu.
        assertEquals(null, started())
        tap(row(list, 0), R.id.ivMenu)
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.layoutMenu).visibility)
        // In this row menu, tvDelete opens the rename dialog, filled in with the trip's current
        // name.
        tap(row(list, 0), R.id.tvDelete)
        val rename = dialog()!!
        val field = rename.findViewById<EditText>(R.id.edtTripName)
        assertEquals("Commute", field.text.toString())
        // A name of only spaces is refused with a toast, and the dialog stays open.
        field.setText("   ")
        clickInDialog(R.id.tvYes)
        assertEquals("Please enter a trip name", ShadowToast.getTextOfLatestToast())
        assertTrue(rename.isShowing)
        field.setText("Morning ride")
        clickInDialog(R.id.tvYes)
        assertFalse(rename.isShowing)
        // The new name is stored and the row rebinds to it; the order is unchanged.
        assertEquals(listOf("Morning ride", "Ride"), names())
        assertEquals("Morning ride", rowText(list, 0, R.id.tvTripName))

        tap(row(list, 1), R.id.ivMenu)
        // tvMenu asks for confirmation, and tvYes then deletes that trip.
        tap(row(list, 1), R.id.tvMenu)
        clickInDialog(R.id.tvYes)
        assertEquals(listOf("Morning ride"), names())
        assertEquals(1, list.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun selectionGrowsShrinksTogglesAndDeletes() {
        store("A", "B", "C", "D")
        val list = history()
        // A long click enters selection mode with that row selected and shows the delete icon.
        row(list, 1).performLongClick(); idle()
        assertEquals("1", text(list, R.id.tvSelectedCount))
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.ivDelete).visibility)
        row(list, 2).performClick(); idle()
        row(list, 0).performClick(); idle()
        assertEquals("3", text(list, R.id.tvSelectedCount))
        // Tapping a selected row unselects it.
        row(list, 0).performClick(); idle()
        assertEquals("2", text(list, R.id.tvSelectedCount))

        // ivSelectAll selects every row; pressed again, it clears the selection and leaves
        // selection mode.
        click(list, R.id.ivSelectAll)
        assertEquals("4", text(list, R.id.tvSelectedCount))
        click(list, R.id.ivSelectAll)
        assertEquals(View.GONE, list.findViewById<View>(R.id.ivDelete).visibility)

        // B and C, side by side: deleting one moves the next into its index.
        row(list, 1).performLongClick(); idle()
        row(list, 2).performClick(); idle()
        click(list, R.id.ivDelete)
        clickInDialog(R.id.tvYes)
        assertEquals(listOf("A", "D"), names())
        assertEquals(2, list.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        // Deleting ends selection mode.
        assertEquals(View.GONE, list.findViewById<View>(R.id.tvSelectedCount).visibility)
    }

    @Test
    fun unselectingTheLastTripEndsSelectionAndBackClearsASelectionBeforeLeaving() {
        store("A", "B")
        val list = history()
        row(list, 0).performLongClick(); idle()
        // Unselecting the only selected row ends selection mode.
        row(list, 0).performClick(); idle()
        assertEquals(View.GONE, list.findViewById<View>(R.id.ivDelete).visibility)
        // Out of selection mode, a tap opens the trip again.
        row(list, 1).performClick(); idle()
        assertEquals(TripSummaryActivity::class.java.name, started()!!.component!!.className)

        row(list, 1).performLongClick(); idle()
        // The first back only clears the selection and stays; the second back leaves.
        list.onBackPressed(); idle()
        assertFalse(list.isFinishing)
        assertEquals(View.GONE, list.findViewById<View>(R.id.ivDelete).visibility)
        list.onBackPressed(); idle()
        assertTrue(list.isFinishing)
    }

    @Test
    fun summarySharesTheTripAndDeletesIt() {
        store("Commute")
        val trip = DatabaseForTrip.getAllTrip()!!.single()
        // The summary gets its trip through the SELECTED_TRIP extra rather than from the list.
        val summary = launch(TripSummaryActivity::class.java,
            Intent(app, TripSummaryActivity::class.java).putExtra("SELECTED_TRIP", trip))
        click(summary, R.id.ivShare)
        @Suppress("DEPRECATION")
        val body = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body.startsWith("Trip name: Commute\n"))
        assertTrue(body.contains("Max speed: 80 km/h\n"))
        assertTrue(body.endsWith("Duration: 01:02:05"))

        // Deleting from the summary removes the trip and closes the screen.
        click(summary, R.id.ivDeleteTrip)
        clickInDialog(R.id.tvYes)
        assertTrue(names().isEmpty())
        assertTrue(summary.isFinishing)
    }
}
