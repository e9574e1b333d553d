/*
 * Shows ContactEntry values in MultiSelectHorizontalListItem rows and passes a tapped row's
 * position to a MultiSelectListener held through a WeakReference. Each row gets this adapter as
 * its delegate at bind time. The row's onItemClick call is forwarded with the position unchanged.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ContactEntry
import com.zalrebex.zangi.screens.contacts.MultiSelectHorizontalListItem
import java.lang.ref.WeakReference

class MultiSelectAdapter(private val context: Context,
                         private var items: List<ContactEntry>
): RecyclerView.Adapter<MultiSelectAdapter.MultiSelectViewHolder>(),
    MultiSelectHorizontalListItem.ItemClickDelegate {


    private var listener: WeakReference<MultiSelectListener>? = null

    fun setListener(listener: WeakReference<MultiSelectListener>) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onItemClick(position: Int) {
        // Does nothing when no listener is set or its target has been collected.
        this.listener?.get()?.onItemSelected(position)
    }

    fun updateItems(listItem: List<ContactEntry>) {
        this.items = listItem
        this.notifyDataSetChanged()
    }

    /**
     * Unlike updateItems, this does not notify, so rows on screen keep the old data until
     * something rebinds them. getItemCount already reports the new size.
     */
    fun setItems(items: List<ContactEntry>) {
        this.items = items
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiSelectViewHolder {
        val item = MultiSelectHorizontalListItem(context)
        return MultiSelectViewHolder(item)
    }

    override fun onBindViewHolder(holder: MultiSelectViewHolder, position: Int) {
        val item = holder.itemView as MultiSelectHorizontalListItem
        item.configureItem(this.items[position], position)
        // Set on every bind, since recycled rows are bound again; held weakly so a row does not
        // keep the adapter reachable.
        item.delegate = WeakReference(this)
    }

    class MultiSelectViewHolder(itemView: MultiSelectHorizontalListItem): RecyclerView.ViewHolder(itemView)

    interface MultiSelectListener {
        fun onItemSelected(position: Int)
    }
}
