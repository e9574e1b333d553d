/*
 * Binds MemberListItem rows to MembersViewRecyclerItemView and forwards each row's add, cancel,
 * mute and tap actions, by position, to a weakly held GroupCallListener. Assigning items triggers
 * a full notifyDataSetChanged; changing itemMode alone does not, so it takes effect on the next
 * bind.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ItemViewHolder
import java.lang.ref.WeakReference

class MembersRecyclerAdapter(private val context: Context) : RecyclerView.Adapter<ItemViewHolder>(),
    MembersViewRecyclerItemView.MemberActionListener {

    /**
     * The listener is held weakly; once it is collected, get() returns null and every forwarded
     * action is dropped.
     */
    var listener: WeakReference<GroupCallListener>? = null
    var items: MutableList<MemberListItem>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var itemMode: Int = 0

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val v = MembersViewRecyclerItemView(context)
        // Each row view reports its buttons to this adapter, which relays them with the row
        // position.
        v.delegate = this
        return ItemViewHolder(v)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val inCallMemberView = holder.itemView as MembersViewRecyclerItemView
        inCallMemberView.configureItem(items!![position], position, itemMode)

        // The listener reads items at the holder's current position when clicked, and only fires onChangeHostClick
        // for a selected item.
        holder.itemView.setOnClickListener {
            // adapterPosition is read at click time rather than using the bound position, which
            // may be stale after inserts or removals.
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION && items!![pos].isSelected) {
                listener?.get()?.onChangeHostClick(pos)
            }
        }
    }

    /**
     * The add action is forwarded as onAddMemberClick, and cancel as onCancelMemberClick.
     */
    override fun onAddClick(position: Int) {
        listener?.get()?.onAddMemberClick(position)
    }

    override fun onCancelClick(position: Int) {
        listener?.get()?.onCancelMemberClick(position)
    }

    override fun onMuteStateChanged(position: Int, mute: String) {
        listener?.get()?.onMuteMemberClick(position, mute)
    }
}
