/*
 * Feeds a RecyclerView with chat member rows built as GroupMemberItemView, checking each row whose
 * member is in selectedMembers. Row clicks go from the item view to this adapter as its delegate
 * and on to the MemberClickListener. The adapter itself never adds to or removes from
 * selectedMembers. setMembers swaps the list and redraws every row.
 */
package com.zalrebex.zangi.screens.groupcall

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.items.ItemViewHolder

/**
 * Adapter class for the [RecyclerView] that displays
 * [ChatMember]s that can be added to a new call
 */
class GroupMembersAdapter(private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder?>(),
        GroupMemberItemView.ItemClickDelegate {

    private var members: List<ChatMember>? = null
    /**
     * The field and getSelectedMembers return the same list, so edits through either show on the
     * next bind.
     */
    @JvmField var selectedMembers: MutableList<ChatMember> = mutableListOf()
    private var listener: MemberClickListener? = null

    interface MemberClickListener {
        fun onMemberClick(position: Int, item: GroupMemberItemView)
    }

    fun setListener(listener: MemberClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = GroupMemberItemView(mContext)
        itemView.delegate = this
        return ItemViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return if (members != null) members?.size!! else 0
    }

    fun getSelectedMembers(): MutableList<ChatMember> {
        return selectedMembers
    }

    fun setMembers(members: List<ChatMember>?) {
        this.members = members
        notifyDataSetChanged()
    }

    override fun onItemClick(position: Int, v: GroupMemberItemView) {
        this.listener?.onMemberClick(position, v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView as GroupMemberItemView
        itemView.configureItem(position, members!![position])
        // contains uses ChatMember equality, so the check depends on how that class defines
        // equals.
        itemView.checkBox.isCheked = selectedMembers.contains(members!![position])
    }

}
