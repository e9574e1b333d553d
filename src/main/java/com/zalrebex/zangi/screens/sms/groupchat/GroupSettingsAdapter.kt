/*
 * Shows a list of GroupCommandItem entries in a RecyclerView, each drawn by a
 * RoomSettingsAdapterItem view that is given this adapter as its click delegate. A click arrives
 * in onItemClicked, becomes onMemberSelected with the row's source item, and is passed on to the
 * delegate given at construction.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ItemViewHolder

class GroupSettingsAdapter(private val delegate: RoomSettingsCallback, private var members: List<GroupCommandItem>? = null)
    : RecyclerView.Adapter<ItemViewHolder>(), RoomSettingsItemClickDelegate, RoomSettingsCallback {

    override fun onMemberSelected(item: GroupCommandItem) {
        delegate.onMemberSelected(item)
    }

    override fun onItemClicked(item: RoomSettingsAdapterItem) {
        onMemberSelected(item.source)
    }

    override fun getItemCount(): Int = members?.size ?: 0

    /**
     * Throws if members is null, so setMembers needs a non-null list before rows are bound or
     * looked up; getItemCount reports 0 for null instead.
     */
    fun getMembers(): List<GroupCommandItem> = members!!

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val current = RoomSettingsAdapterItem(parent.context, this)
        return ItemViewHolder(current)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val current = holder.itemView as RoomSettingsAdapterItem
        current.configureItem(position, getMembers()[position])
    }

    fun notifyMemberChanged(source: GroupCommandItem) {
        notifyItemChanged(getMemberPosition(source))
    }

    /**
     * Matches by equals and returns -1 when source is not in the list.
     */
    fun getMemberPosition(source: GroupCommandItem) = getMembers().indexOf(source)

    /**
     * Replaces the list without notifying, so the caller must tell the adapter about the change.
     */
    fun setMembers(members: List<GroupCommandItem>?) {
        this.members = members
    }
}
