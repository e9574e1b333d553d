/*
 * Shows a horizontal row of ForwardItem entries, each drawn by a ForwardHorizontalListItem created
 * in code with no XML layout. Each bound view reports clicks back to this adapter, which passes
 * the clicked position on to the weakly held ItemDelegate as a removal request.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ForwardHorizontalListItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.utils.ForwardItem
import java.lang.ref.WeakReference

class ForwardHorizontalAdapter(private val context: Context, private val items: List<ForwardItem>) : RecyclerView.Adapter<ItemViewHolder>(), ForwardHorizontalListItem.PositionClickListener {
    private var delegate: WeakReference<ItemDelegate>?  = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = holder.itemView as ForwardHorizontalListItem
        item.configureItem(items[position], position)
        // The delegate is set at bind time, not at creation, so recycled views report to this
        // adapter. It is held weakly, so the view does not keep the adapter alive.
        item.delegate = WeakReference(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val item = ForwardHorizontalListItem(context)
        return ItemViewHolder(item)
    }

    /**
     * Nothing happens if no delegate was set or it has been collected. The position is the one
     * passed to configureItem at the last bind.
     */
    override fun onPositionClick(position: Int) {
        delegate?.get()?.onItemRemoved(position)
    }

    fun setDelegate(d: WeakReference<ItemDelegate>?) { delegate = d }

    interface ItemDelegate {
        fun onItemRemoved(position: Int)
    }
}
