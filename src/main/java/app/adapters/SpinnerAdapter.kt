/*
 * Supplies a spinner with one row per string in names; each row is inflated from spinner_item and
 * shows its string in tvEffectName.
 */
package app.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.appcompat.widget.AppCompatTextView
import com.sm.gpsmobilespeedometer.R

class SpinnerAdapter(
    private val context: Context,
    lstName: ArrayList<String>
) :
    BaseAdapter() {
    private val names: ArrayList<String>

    init {
        names = lstName
    }

    override fun getCount(): Int {
        return names.size
    }

    override fun getItem(position: Int): Any {
        return names[position]
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }


    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val name = names[position]
        // The context must be an Activity, because its layoutInflater is reached through a cast
        // that throws otherwise.
        val inflater = (context as Activity).layoutInflater
        val layout: View = inflater.inflate(R.layout.spinner_item, parent, false)
        val tvEffectName : AppCompatTextView = layout.findViewById(R.id.tvEffectName)
        tvEffectName.text = name
        return layout
    }
}
