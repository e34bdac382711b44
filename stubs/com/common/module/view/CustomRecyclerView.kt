// Stand-in for the outside module com.common.module (not served by any registry): a RecyclerView
// that shows an empty view exactly while its adapter holds no item.
package com.common.module.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CustomRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private var emptyView: View? = null
    private var isLoading = false

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = checkIfEmpty()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = checkIfEmpty()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = checkIfEmpty()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        getAdapter()?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        checkIfEmpty()
    }

    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
        checkIfEmpty()
    }

    /** Fills the empty view's first text and image; while [isLoading] it stays hidden. */
    fun setEmptyData(text: String, image: Int, isLoading: Boolean) {
        this.isLoading = isLoading
        (emptyView as? ViewGroup)?.let { group ->
            for (i in 0 until group.childCount) {
                when (val child = group.getChildAt(i)) {
                    is TextView -> child.text = text
                    is ImageView -> child.setImageResource(image)
                }
            }
        }
        checkIfEmpty()
    }

    private fun checkIfEmpty() {
        val empty = (adapter?.itemCount ?: 0) == 0
        emptyView?.visibility = if (empty && !isLoading) View.VISIBLE else View.GONE
        visibility = if (empty) View.GONE else View.VISIBLE
    }
}
