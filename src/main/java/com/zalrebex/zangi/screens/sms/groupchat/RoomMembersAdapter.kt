/*
 * Binds a list of RoomMemberInfo to a RecyclerView. Position 0 gets the admin row view and every
 * other position gets the member row. Each row view receives the adapter as its callback. Taps
 * flip the stored checked flag and disable the row, and updates and selection changes pass
 * straight through to the delegate. The list is a public mutable property, and the adapter itself
 * issues no notify calls.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.items.ItemViewHolder

class RoomMembersAdapter(private val delegate: RoomMembersDelegate, var itemInfo: MutableList <RoomMemberInfo>) : RecyclerView.Adapter<ItemViewHolder>(), MembersChangedListener, ItemClickListener, RoomMembersDelegate {
    override fun onChanged(value: Boolean) {
        onSelectionChanged(value)
    }

    override fun getItemCount(): Int {
        return itemInfo.size
    }

    // Only the first row is shown as the admin row.
    override fun getItemViewType(type: Int): Int {
        // The parameter is the position, so comparing it with ordinal 0 singles out the first row.
        if (type == MemberType.ADMIN_TYPE.ordinal) {
            return MemberType.ADMIN_TYPE.ordinal
        } else {
            return MemberType.MEMBER_TYPE.ordinal
        }
    }

    override fun onItemClicked(position: Int, item: RoomMembersAdapterItem) {
        // Flips the stored flag rather than the view's, then copies the box state back so model
        // and view agree. For example, unchecked becomes checked in both.
        var inversedValue = !itemInfo[position].checked
        item.checkBox.isCheked = inversedValue
        itemInfo[position].checked = item.checkBox.isCheked
        // The item is marked disabled before the delegate is told about the update.
        itemInfo[position].enabled = false
        onItemUpdated(position, item.source)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // This cast relies on onCreateViewHolder making the same choice, which it does because
        // viewType 0 only comes from position 0.
        if (position == MemberType.ADMIN_TYPE.ordinal) {
            var item = holder.itemView as RoomMembersAdapterAdminItem
            item.configureItem(position, itemInfo[position])
        } else {
            var item = holder.itemView as RoomMembersAdapterItem
            item.configureItem(position, itemInfo[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        if (viewType == MemberType.ADMIN_TYPE.ordinal) {
            val item = RoomMembersAdapterAdminItem(parent.context, this)
            return ItemViewHolder(item)
        } else {
            val item = RoomMembersAdapterItem(parent.context, this)
            return ItemViewHolder(item)
        }
    }

    override fun onItemUpdated(position: Int, item: RoomMemberInfo) {
        delegate.onItemUpdated(position, item)
    }

    override fun onSelectionChanged(selected: Boolean) {
        delegate.onSelectionChanged(selected)
    }
}
