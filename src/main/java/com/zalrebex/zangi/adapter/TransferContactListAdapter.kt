/*
 * Lists forward targets as TransferContactListItem rows. The adapter makes itself every row's
 * delegate and passes row clicks on to a SelectionListener as an index. setDataSource replaces the
 * list and redraws all rows.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.items.TransferContactListItem
import com.zalrebex.zangi.utils.ForwardItem

class TransferContactListAdapter(private val activity: Activity, @JvmField var dataSource: List<ForwardItem>) : RecyclerView.Adapter<TransferContactListAdapter.TransferContactViewHolder>(), TransferContactListItem.OnContactClickListener {
    private var listener: SelectionListener? = null

    override fun getItemCount(): Int {
        return dataSource.size
    }

    fun setSelectionListener(selectionListener: SelectionListener?) {
        listener = selectionListener
    }

    fun getDataSource(): List<ForwardItem> {
        return dataSource
    }

    fun setDataSource(dataSource: List<ForwardItem>) {
        this.dataSource = dataSource
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransferContactViewHolder {
        val contactListItem = TransferContactListItem(activity)
        // The delegate is set once per created view, so recycled rows keep reporting clicks to
        // this adapter.
        contactListItem.delegate = this
        return TransferContactViewHolder(contactListItem)
    }

    override fun onBindViewHolder(holder: TransferContactViewHolder, position: Int) {
        (holder.itemView as TransferContactListItem).configureItem(dataSource[position], position)
    }

    /**
     * Clicks are dropped while no listener is set. The index is passed through unchanged and may
     * be null.
     */
    override fun onItemClick(integer: Int?) {
        if (listener != null) {
            listener!!.onSelected(integer)
        }
    }

    interface SelectionListener {
        fun onSelected(index: Int?)
    }

    class TransferContactViewHolder(itemView: TransferContactListItem) : RecyclerView.ViewHolder(itemView) {
        init {
            val avatarImg = itemView.avatarImg
            val name = itemView.name
        }
    }
}
