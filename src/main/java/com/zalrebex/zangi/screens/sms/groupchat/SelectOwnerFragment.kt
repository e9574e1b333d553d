package com.zalrebex.zangi.screens.sms.groupchat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.screens.SearchToolbarFragment

/**
 * Lets the owner of the current RoomManager group pick the member who becomes owner, then leaves
 * the group, keeping or deleting its history as chosen in the leave sheet. The screen closes once
 * the leave is confirmed.
 */
class SelectOwnerFragment : SearchToolbarFragment(), SelectOwnerClickDelegate, RoomModel {
    private lateinit var ownerView: SelectOwnerView
    private val items = ArrayList<SelectOwnerItem>()
    /**
     * Starts as the full list itself, so the loaded members show until a search filters them.
     */
    private var shownItems: List<SelectOwnerItem> = items
    private val adapter = OwnerAdapter()
    /**
     * Read at the moment a member is tapped.
     */
    var deleteHistory = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        setSwipeEnabled(true)
        setSearchEnabled(true)
        ownerView = SelectOwnerView(requireContext())
        mainView.addView(ownerView)
        startRecordVideo()
        setStatusBarMode(StatusBarMode.STATUS_BAR_BOTTOM)
        toolBar.title = getString(R.string.member_owner_leave_confirm_title)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearanceGroupSettings)
        loadMembers()
        ownerView.recyclerView.adapter = adapter
        ownerView.setAdapterVisibility(shownItems.isEmpty())
        // Registered only after the list is built; onDestroyView removes it, so no reply reaches a
        // view that is gone.
        RoomManager.addModel(this)
        return mainView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        RoomManager.removeModel(this)
    }

    /** Every member but the current user may become owner. */
    private fun loadMembers() {
        items.clear()
        // Without a current conversation or group, the list stays empty.
        val members = RoomManager.conversation?.zangiGroup?.actualMembers ?: return
        for (member in members) {
            // The current user is left out, so ownership always passes to someone else.
            if (member.memberJid == UserProfileHelper.getUsername()) continue
            items.add(SelectOwnerItem(member.displayName.toString(), member.memberJid, null, member.memberType))
        }
    }

    override fun onSearchTextChanged(newText: String) {
        // The match ignores case, and a leading "+" is dropped, so "+1555" matches numbers that
        // contain "1555".
        val query = newText.lowercase().removePrefix("+")
        shownItems = if (query.isEmpty()) items else items.filter {
            it.name?.lowercase()?.contains(query) == true || it.phoneNumber.contains(query)
        }
        adapter.notifyDataSetChanged()
        ownerView.setAdapterVisibility(shownItems.isEmpty())
    }

    /** Sends the owner change and leave; the rows ignore taps while it is pending. */
    override fun onItemClicked(position: Int, item: SelectOwnerAdapterItem) {
        val conversation = RoomManager.conversation ?: return
        val newOwner = item.source ?: return
        // One change at a time: a pending row blocks taps on every row.
        if (items.any { it.isLoading }) return
        // Checked before the row is marked, so an offline tap leaves nothing spinning.
        if (!ZangiEngine.getInstance().networkService.isActive()) {
            showToastRes(R.string.not_connected)
            return
        }
        newOwner.isLoading = true
        adapter.notifyItemChanged(position)
        RoomManager.changeMemberRoleAndLeave(conversation, UserProfileHelper.getUsername(), newOwner.phoneNumber, deleteHistory)
    }

    override fun requestResponce(command: GroupCommand, conversation: Conversation, message: String?) {
        // Every model hears every group command, so replies to other commands are ignored.
        if (command != GroupCommand.changeRoleAndLeave) return
        // Replies are posted to the main thread; once detached the activity is null and nothing
        // closes.
        MainApplication.getMainHandler().post { activity?.finish() }
    }

    override fun requestFaild(command: GroupCommand, jid: String, message: String?) {
        if (command != GroupCommand.changeRoleAndLeave) return
        MainApplication.getMainHandler().post {
            // Every flag is cleared, not just the tapped row's, so the user can try again.
            items.forEach { it.isLoading = false }
            adapter.notifyDataSetChanged()
            showToastRes(R.string.not_connected)
        }
    }

    private inner class OwnerAdapter : RecyclerView.Adapter<ItemViewHolder>() {
        override fun getItemCount(): Int = shownItems.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
            ItemViewHolder(SelectOwnerAdapterItem(parent.context, this@SelectOwnerFragment))

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            (holder.itemView as SelectOwnerAdapterItem).configureItem(position, shownItems[position])
        }
    }
}
