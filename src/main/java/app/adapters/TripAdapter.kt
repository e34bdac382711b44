/*
 * Shows stored trips as RecyclerView rows and routes row gestures to a TripActionListener. A tap
 * opens a trip, a long press turns on selection mode, and the ivMenu icon toggles a per-row action
 * menu. The open menu is tracked in selectedView and selectedPosition, so only one menu is open at
 * a time. Selection lives on each TblTrip's isSelected flag, and the adapter only tracks whether
 * selection mode is on. Deleting removes a trip from DatabaseForTrip and from the held list before
 * the rows are refreshed.
 */
package app.adapters

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.attrs.ViewIds
import app.helpers.createTextGradient
import app.helpers.formatTripDate
import com.sm.gpsmobilespeedometer.R
import com.sm.gpsmobilespeedometer.datalayers.database.DatabaseForTrip
import com.sm.gpsmobilespeedometer.datalayers.database.TblTrip
import java.util.Calendar

class TripAdapter(
    lstAllTrip: ArrayList<TblTrip>,
    private val context: Context,
    private val calendar: Calendar,
    private val listener: TripActionListener
) : RecyclerView.Adapter<TripAdapter.TripViewHolder>() {
    private var trips: ArrayList<TblTrip>
    /**
     * When true, taps select rows instead of opening them, and menu icons are hidden on the next
     * bind.
     */
    private var selectionMode = false
    /**
     * The menu layout currently shown; it is set together with selectedPosition when a menu opens.
     */
    private var selectedView: ConstraintLayout? = null
    /**
     * The position whose menu is open, or -1 once it is closed.
     */
    private var selectedPosition = -1

    init {
        trips = lstAllTrip
    }

    /**
     * Does nothing when no menu is open, so callers may invoke it unconditionally before acting.
     */
    private fun hideSelectedView() {
        selectedView?.let {
            it.visibility = View.GONE
            selectedView = null
            selectedPosition = -1
        }
    }

    /**
     * Matches the trip's vehicle type against localized strings; a type matching none of the four
     * leaves the icon unchanged.
     */
    private fun setVehicleIcon(context: Context, holder: TripViewHolder, vehicleType: String) {
        if (vehicleType == context.getString(R.string.car)) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivVehicle).setImageResource(R.drawable.ic_car_selected)
        } else if (vehicleType == context.getString(R.string.bike)) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivVehicle).setImageResource(R.drawable.ic_bike_selected)
        } else if (vehicleType == context.getString(R.string.bicycle)) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivVehicle).setImageResource(R.drawable.ic_bicycle_selected)
        } else if (vehicleType == context.getString(R.string.walk)) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivVehicle).setImageResource(R.drawable.ic_walk_selected)
        }
    }

    /**
     * Walks the list once, removing every trip flagged isSelected from the database and the list,
     * then leaves selection mode and rebinds all rows.
     */
    fun deleteSelectedTrips() {
        var i = 0
        while (trips.size > i) {
            if (trips[i].isSelected) {
                removeTrip(i)
                // the next trip has moved into this index, so check it again
                i--
            }
            i++
        }
        selectionMode = false
        notifyDataSetChanged()
    }

    /**
     * Reports each selected trip and its index to onItemSelect, then leaves selection mode without
     * rebinding rows.
     */
    fun finishSelection() {
        for (i in trips.indices) {
            if (trips[i].isSelected) {
                listener.onItemSelect(trips[i], i)
            }
        }
        selectionMode = false
    }

    override fun getItemCount(): Int {
        return trips.size
    }

    override fun onBindViewHolder(holder: TripViewHolder, position: Int) {
        val trip: TblTrip = trips[position]
        val itemView = holder.itemView
        itemView.findViewById<AppCompatTextView>(ViewIds.tvTripName).text = trip.tripName
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvDistance).text = trip.distance
        setVehicleIcon(context, holder, trip.vehicleType)
        // The shared calendar is reset to this trip's start time right before formatting, because
        // one instance serves every row.
        calendar.setTimeInMillis(trip.statTimeDate)
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvDate).text = formatTripDate(calendar, context)
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvSpeedUnits).text = trip.speedUnits
        val paint: Paint = holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvTripName).paint
        val view = holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvTripName)
        paint.shader = createTextGradient(view, context)
        // Menu icons are hidden throughout selection mode, so a row menu cannot be opened while
        // selecting.
        if (selectionMode) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivMenu).visibility = View.GONE
        } else {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivMenu).visibility = View.VISIBLE
        }
        if (trip.isSelected) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected).visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space, so the row layout does not
            // shift when selection changes.
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected).visibility = View.INVISIBLE
        }
        holder.itemView.setOnClickListener(View.OnClickListener {
            if (selectionMode) {
                listener.onItemSelect(trip, position)
            } else if (selectedView != null) {
                hideSelectedView()
                return@OnClickListener
            } else {
                listener.onItemOpen(trip)
            }
        })
        // Entering selection mode also closes any open menu; returning true consumes the press, so
        // the tap listener does not also fire.
        holder.itemView.setOnLongClickListener({
            if (!selectionMode) {
                selectionMode = true
            }
            hideSelectedView()
            listener.onItemSelect(trip, position)
            true
        })
        // Tapping tvDelete closes any open menu and passes the trip to onItemRename.
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvDelete).setOnClickListener(View.OnClickListener {
            hideSelectedView()
            listener.onItemRename(trip, position)
        })
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivMenu).setOnClickListener(View.OnClickListener {
            // Computed before hideSelectedView, which resets selectedPosition. With row 3 open,
            // tapping row 3 gives open=false and only closes it, while tapping row 5 closes row 3
            // and opens row 5.
            val open = selectedPosition != position
            hideSelectedView()
            if (open) {
                selectedView = itemView.findViewById(ViewIds.layoutMenu)
                selectedPosition = position
                holder.itemView.findViewById<ConstraintLayout>(ViewIds.layoutMenu).visibility = View.VISIBLE
            } else {
                selectedPosition = -1
                holder.itemView.findViewById<ConstraintLayout>(ViewIds.layoutMenu).visibility = View.GONE
            }
        })
        // Tapping tvMenu closes any open menu and passes the trip to onItemDelete.
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvMenu).setOnClickListener(View.OnClickListener {
            hideSelectedView()
            listener.onItemDelete(trip, position)
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TripViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_trip, parent, false)
        return TripViewHolder(view)
    }

    /**
     * Deletes the trip from DatabaseForTrip first, then drops it from the list; position must be a
     * valid index or the lookup throws.
     */
    fun removeTrip(position: Int) {
        val trip = trips[position]
        DatabaseForTrip.deleteTrip(trip)
        trips.removeAt(position)
        notifyItemRemoved(position)
        notifyDataSetChanged()
    }

    /**
     * Reports each trip not flagged isSelected to onItemSelect with its index.
     */
    fun notifyUnselected() {
        for (i in trips.indices) {
            if (!trips[i].isSelected) {
                listener.onItemSelect(trips[i], i)
            }
        }
    }

    /**
     * Does not rebind rows, so menu icon visibility follows the new mode only after the next bind.
     */
    fun setSelectionMode(enabled: Boolean) {
        selectionMode = enabled
    }

    /**
     * Replaces the held list wholesale and rebinds every row.
     */
    fun setTrips(lstAllTrip: ArrayList<TblTrip>) {
        trips = lstAllTrip
        notifyDataSetChanged()
    }

    inner class TripViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface TripActionListener {
        fun onItemOpen(trip: TblTrip)
        fun onItemRename(trip: TblTrip, position: Int)
        fun onItemDelete(trip: TblTrip, position: Int)
        fun onItemSelect(trip: TblTrip, position: Int)
    }
}
