/*
 * Keeps the admin-rights member list for the current RoomManager conversation and turns its state
 * into RecyclerView rows. Row 0 of memberList is always the "all members are admins" switch, and
 * the rows after it are the members, filled in only when that switch is off. User toggles send
 * role requests through RoomManager and mark rows as loading. RoomManager callbacks, posted to the
 * main handler, then clear the loading state and sync checkboxes with the group's member types.
 * attach must run before the other calls, since it creates the adapter and row 0 and registers
 * this model for callbacks.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.utils.SortedList
import com.zalrebex.zangi.core.utils.UserProfileHelper
import java.lang.ref.WeakReference

class RoomMembersModel : ViewModel(), RoomMembersDelegate, RoomModel {

    /**
     * Weak references so this ViewModel does not keep the view or listener alive.
     */
    private var viewRef: WeakReference<RoomMembersView>? = null

    private var adapter: RoomMembersAdapter? = null

    private var listenerRef: WeakReference<RoomMembersContract>? = null

    lateinit var activityRef: WeakReference<AppCompatActivity>

    /**
     * Index 0 holds the header row once reloadMembers has run; requestResponce and filterMembers
     * read it without checking.
     */
    private val memberList = SortedList<RoomMemberInfo>()

    lateinit var context: Context

    /**
     * reloadMembers(false) rebuilds the header from the group configuration and the
     * pending-request check, not from isChecked.
     */
    override fun onSelectionChanged(isChecked: Boolean) {

        val role = if(isChecked) {
            AdminState.ALL_ADMIN
        } else {
            AdminState.NONE
        }
        val conversation = RoomManager.conversation!!
        RoomManager.changeALLAdminSettings(conversation, role)
        reloadMembers(false)

    }

    /**
     * item.isChecked already holds the wanted state; the row stays loading until refreshMemberRole
     * clears it for this jid.
     */
    override fun onItemUpdated(position: Int, item: RoomMemberInfo) {
        val role = if(item.isChecked) {
            MemberRole.ADMIN
        } else {
            MemberRole.MEMBER
        }

        val conversation = RoomManager.conversation!!
        RoomManager.changeMemberRole(conversation, role, item.number)

        item.isLoading = true
        adapter?.notifyItemChanged(position)
    }

    override fun rollChanged(jid: String) {
        super<RoomModel>.rollChanged(jid)
    }

    /**
     * Adapter changes are posted so they run on the main thread.
     */
    override fun infoChanged(conversation: Conversation) {
        MainApplication.getMainHandler().post {
            refreshMemberRole()
        }
    }

    override fun onMembersChanged() {
        MainApplication.getMainHandler().post {
            reloadMembers(true)
        }
    }

    /**
     * Both branches roll the rows back to the group's stored state: the whole header for
     * changeRoleAll, one member row for changeRole.
     */
    override fun requestFaild(command: GroupCommand, jid: String, memberJid: String?) {
        MainApplication.getMainHandler().post {
            if(command == GroupCommand.changeRoleAll) {
                reloadMembers(false)
            } else if(command == GroupCommand.changeRole) {
                refreshMemberRole(memberJid)
            }
        }
    }

    /**
     * Only responses for the conversation on screen, and only role commands, reach the posted
     * block.
     */
    override fun requestResponce(command: GroupCommand, conversation: Conversation, memberJid: String?) {
        if(conversation.conversationJid == RoomManager.conversation?.conversationJid) {
            if(command == GroupCommand.changeRoleAll || command == GroupCommand.changeRole) {
                MainApplication.getMainHandler().post {
                    if(command == GroupCommand.changeRoleAll) {
                        // The header is updated in place, so the member rows below it keep their
                        // state.
                        val allItem = memberList[0]
                        allItem.isLoading = false
                        allItem.isEnabled = true
                        val adminState = RoomManager.conversation?.zangiGroup?.configuration?.adminState
                        allItem.isChecked = adminState == AdminState.ALL_ADMIN
                        getAdapter()?.notifyItemChanged(0)
                    } else if(command == GroupCommand.changeRole) {
                        refreshMemberRole(memberJid)
                    } else if(command == GroupCommand.delete) {
                        getActivity().get()?.finish()
                    }
                }
            }
        }
    }

    /**
     * Leaves the screen through the activity's back handling.
     */
    override fun destroy() {
        MainApplication.getMainHandler().post {
            getActivity().get()?.onBackPressed()
        }
    }

    /**
     * activityRef is lateinit, so getActivity throws until this is called.
     */
    fun setActivity(contactBaseActivity: WeakReference<AppCompatActivity>) {
        this.activityRef = contactBaseActivity
    }

    fun setListener(listener: RoomMembersContract) {
        listenerRef = WeakReference(listener)
    }

    /**
     * Before attach has run the adapter is still null and the RecyclerView gets no adapter.
     */
    fun setView(viewRef: WeakReference<RoomMembersView>?) {
        this.viewRef = viewRef

        viewRef?.get()?.recyclerView?.adapter = adapter
    }

    /**
     * reloadMembers runs before addModel, so the adapter and header row exist before any
     * RoomManager callback can read them.
     */
    fun attach(context: Context?) {
        this.context = context ?: MainApplication.getMainContext()
        reloadMembers(false)
        RoomManager.addModel(this)
    }

    fun unregister() {
        RoomManager.removeModel(this)
    }

    /**
     * Null input changes nothing; empty input restores the full list.
     */
    fun filterMembers(nameOrNumber: String?) {
        if(nameOrNumber != null && nameOrNumber.isNotEmpty()) {
            var number = nameOrNumber?.toLowerCase()

            // A leading "+" is dropped, so "+37" searches for "37" in names and numbers.
            if(number?.startsWith("+") ?: false) {
                number = number?.substring(1, number?.length ?: 0)
            }

            val filteredList = ArrayList<RoomMemberInfo>()

            val allItem = memberList[0]
            filteredList.add(allItem)

            // The header row has role DELETED, so this check also keeps it from being added a
            // second time.
            memberList.forEach {
                if(it.role != MemberRole.DELETED) {
                    if(it.name.toString().toLowerCase().contains(number ?: "")) {
                        filteredList.add(it)
                    } else if(it.number.toLowerCase().contains(number ?: "")) {
                        filteredList.add(it)
                    }
                }
            }

            // The filter only swaps the adapter's list; memberList itself is untouched, and the
            // next reloadMembers puts it back.
            adapter?.itemInfo = filteredList
            adapter?.notifyDataSetChanged()
        } else if(nameOrNumber != null && nameOrNumber.isEmpty()) {
            adapter?.itemInfo = memberList
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Positions are counted in the adapter's current, possibly filtered, list, so they match the
     * rows on screen.
     */
    fun refreshMemberRole(memberJid: String? = null) {
        val mCon = RoomManager.conversation ?: return
        val group = mCon.zangiGroup ?: return

        val member = group?.actualMembers ?: return
        // With a jid, only that row is updated: its loading state is cleared and its checkbox is
        // set to whether the member is ADMIN.
        if(memberJid != null) {
            var position = 0
            for(changedItem in adapter!!.itemInfo) {
                if(changedItem.number == memberJid) {
                    if(changedItem.isLoading) {
                        changedItem.isLoading = false
                        changedItem.isEnabled = true
                    }

                    for(chatMember in member) {
                        if(changedItem.number == chatMember.memberJid) {
                            val state = chatMember.memberType == MemberRole.ADMIN
                            if(state != changedItem.isChecked) {
                                changedItem.isChecked = chatMember.memberType == MemberRole.ADMIN
                                break
                            }
                        }
                    }
                    adapter?.notifyItemChanged(position)
                    break
                }

                position++
            }
        } else {
            for(changedItem in member) {
                if(changedItem.memberType != MemberRole.OWNER && changedItem.memberJid != UserProfileHelper.getUsername()) {
                    var position = 0
                    for(item in adapter!!.itemInfo) {
                        if(changedItem.memberJid == item.number) {
                            if(item.isLoading) {
                                item.isLoading = false
                                item.isEnabled = true
                                adapter?.notifyItemChanged(position)
                            }
                            val state = changedItem.memberType == MemberRole.ADMIN
                            if(state != item.isChecked) {
                                item.isChecked = changedItem.memberType == MemberRole.ADMIN
                                adapter?.notifyItemChanged(position)
                                break
                            }
                        }
                        position++
                    }
                }
            }
        }
    }

    /**
     * onlyAdminsAction true forces the member rows to be rebuilt even when they are already
     * present.
     */
    fun reloadMembers(onlyAdminsAction: Boolean) {

        // A group with no configuration is treated as all admins.
        var allAdminsState = RoomManager.conversation?.zangiGroup?.configuration?.adminState ?: AdminState.ALL_ADMIN
        var isChecked = allAdminsState == AdminState.ALL_ADMIN
        val changePending = RoomManager.checkRequest(RoomManager.conversation?.conversationJid!!, GroupCommand.changeRoleAll)

        // A pending change shows the requested state, e.g. stored NONE (unchecked) with a pending
        // changeRoleAll shows checked, loading and disabled.
        if(changePending) {
            isChecked = !isChecked
        }

        val enabled = !changePending

        // Interaction is enabled only while not every member is an admin.
        listenerRef?.get()?.setInteractionEnabled(!isChecked)
        // The first entry is the "all members are admins" switch row
        if(memberList.size == 0) {
            memberList.add(RoomMemberInfo(
                    "",
                    MemberRole.DELETED,
                    "",
                    "",
                    "",
                    isChecked,
                    changePending,
                    enabled)
            )
        } else {
            memberList[0].isChecked = isChecked
            memberList[0].isLoading = changePending
            memberList[0].isEnabled = enabled
        }

        // Member rows are built only when the switch is off; when it is on, the list shrinks to
        // the header alone.
        if(!isChecked) {
            if(onlyAdminsAction) {
                val all = memberList[0]
                memberList.clear()
                memberList.add(all)
            }

            if(memberList.size == 1) {
                populateMembers()
            }

        } else {
            if(memberList.size > 1) {
                val all = memberList[0]
                memberList.clear()
                memberList.add(all)
            }
        }

        // The adapter is created once; after that it is pointed back at memberList, which also
        // undoes any filter.
        if(adapter == null) {
            adapter = RoomMembersAdapter(this, memberList)
        } else {
            adapter?.itemInfo = memberList
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Appends to memberList and assumes the header row is already in it.
     */
    fun populateMembers() {

        val conversation = RoomManager.conversation ?: return
        val group = conversation?.zangiGroup ?: return
        val members = group?.actualMembers ?: return

        var shouldSetAdmin = true

        // The current user's row is always checked and disabled and is labelled as creator or as
        // "you"; if the user is the owner, no separate owner row is added.
        val me = conversation?.me
        if(me != null) {
            var isCreator: String
            if (me?.memberType == MemberRole.OWNER) {
                isCreator = context?.getString(R.string.room_members_creator) ?: ""
                shouldSetAdmin = false
            } else {
                isCreator = context?.getString(R.string.you) ?: ""
            }
            memberList.addSorted(RoomMemberInfo(me,
                    me.memberType,
                    me.memberJid,
                    me.displayName,
                    isCreator,
                    true,
                    false, false))

            // Removed so the loop below does not add the same member again.
            members.remove(me)
        }

        if(shouldSetAdmin) {
            val owner = conversation.owner
            if(owner != null) {
                val creator = context?.getString(R.string.room_members_creator)
                memberList.addSorted(RoomMemberInfo(owner,
                        owner.memberType,
                        owner.memberJid,
                        owner.displayName,
                        creator ?: "",
                        true,
                        false, false))
                members.remove(owner)
            }
        }

        members.forEach {
            // A member is shown checked only when the group is not all-admin and its type is
            // ADMIN; a pending changeRole flips that to the requested state.
            var isChecked = if(RoomManager.conversation?.getAdminState() == AdminState.ALL_ADMIN || it.memberType != MemberRole.ADMIN) {
                false
            } else {
                true
            }

            val isPending = RoomManager.checkRequest(RoomManager.conversation?.conversationJid!!, GroupCommand.changeRole, it.memberJid)
            val isEnabled = !isPending

            if(isPending) {
                isChecked = !isChecked
            }
            memberList.addSorted(RoomMemberInfo(it,
                    it.memberType,
                    it.memberJid,
                    it.displayName,
                    "",
                    isChecked,
                    isPending, isEnabled))
        }
    }

    /**
     * Throws if setActivity was never called.
     */
    fun getActivity() : WeakReference<AppCompatActivity> {
        return activityRef
    }

    fun getAdapter(): RoomMembersAdapter? {
        return adapter
    }
}
