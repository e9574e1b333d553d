/*
 * Shows a list of InfoNumberItem rows and passes their events, with each row's itemSource, to an
 * optional listener held through a WeakReference. Every row created here gets this adapter as its
 * delegate, so row events reach the adapter first. Between onEditStart and onSaveFinished the
 * adapter is suspended. While suspended, setItems and setItem swap the data without redrawing, and
 * plain and long clicks are dropped. onSaveFinished ends the suspension and redraws once, so data
 * set during the edit then appears.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.items.InfoNumberItem
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.items.ItemViewHolder
import java.lang.ref.WeakReference

class InfoNumberAdapter(private val context: Context): RecyclerView.Adapter<ItemViewHolder>(), InfoNumberItem.InfoNumberItemDelegate {


    private var items: List<InfoNumberItemSource> = ArrayList()
    private var listener: WeakReference<InfoNumberClickListener>? = null
    /**
     * True from onEditStart until onSaveFinished; gates redraws and the forwarding of plain and
     * long clicks.
     */
    private var suspended = false

    fun setItems(items: List<InfoNumberItemSource>) {
        this.items = items
        if (!suspended) {
            Logger.info("fsdhjlkfsdd","ub -> 2")
            this.notifyDataSetChanged()
        }
    }

    /**
     * Replaces the whole list with a new one-element list, so getItemCount becomes 1.
     */
    fun setItem(item: InfoNumberItemSource) {
        val list = ArrayList<InfoNumberItemSource>()
        list.add(item)
        this.items = list
        if (!suspended) {
            Logger.info("fsdhjlkfsdd","ub -> 1")
            this.notifyDataSetChanged()
        }
    }

    override fun onEditStart() {
        Logger.info("fsdhjlkfsdd","ub -> 0")
        suspended = true
    }

    fun isSuspended() = suspended

    override fun onSaveFinished() {
        Logger.info("fsdhjlkfsdd","ub -> 4")
        suspended = false
        this.notifyDataSetChanged()
    }

    interface InfoNumberClickListener {
        fun onItemLongClick(item: InfoNumberItemSource)
        fun onItemClick(item: InfoNumberItemSource, itemView: View)
        fun onMoreClick(item: InfoNumberItemSource)
        fun onSaveNumber(internalNumber: String, completion: () -> Unit)
    }

    fun setListener(listener: WeakReference<InfoNumberClickListener>) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return items.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Every holder comes from onCreateViewHolder wrapped around an InfoNumberItem, so this
        // cast holds for this adapter's holders.
        val itemView = holder.itemView as InfoNumberItem
        itemView.configureItem(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val item = InfoNumberItem(context)
        // The row holds the adapter only weakly, so rows do not keep the adapter reachable.
        item.setDelegate(WeakReference(this))
        return ItemViewHolder(item)
    }

    override fun onItemClick(item: InfoNumberItem, view: View) {
        if (suspended) {
            return
        }
        // Does nothing if no listener was set or its target has been collected.
        listener?.get()?.onItemClick(item.itemSource, view)
    }

    override fun onItemLongClick(item: InfoNumberItem) {
        if (suspended) {
            return
        }
        listener?.get()?.onItemLongClick(item.itemSource)
    }

    override fun onMoreClick(item: InfoNumberItem) {
        // Not gated by suspended, so more and save events are forwarded during an edit as well.
        listener?.get()?.onMoreClick(item.itemSource)
    }

    override fun onSaveNumber(internalNumber: String, completition: () -> Unit) {
        // The completion is handed on unchanged; if there is no live listener, it is never called.
        listener?.get()?.onSaveNumber(internalNumber, completition)
    }
}
