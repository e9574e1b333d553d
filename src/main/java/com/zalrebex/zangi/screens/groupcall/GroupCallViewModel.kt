/*
 * Builds the member picker for a group call and turns the picked members into a new conference
 * group. setup must run first: it stores the context, drops the entry whose jid equals
 * PhoneUtils.getDefaultDisplayName(), and hands the rest to a GroupMembersAdapter that reports
 * taps back to onMemberClick. onMemberClick edits the adapter's selectedMembers list. createGroup
 * later reads that list, resolves a ContactNumber for each pick and calls
 * ConferenceManager.createGroup.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.zalrebex.zangi.screens.widget.CustomCheckBox

class GroupCallViewModel : ViewModel(), GroupMembersAdapter.MemberClickListener {

    @SuppressLint("StaticFieldLeak")
    lateinit var mContext: Context

    var membersAdapter: GroupMembersAdapter? = null
    /**
     * This is the filtered list given to the adapter, so a click position from the adapter indexes
     * this same list.
     */
    private var members: List<ChatMember>? = null

    fun setup(searchResults: List<ChatMember>?, mContext: Context) {
        this.mContext = mContext
        members = filterMembers(searchResults)
        membersAdapter = GroupMembersAdapter(mContext)
        membersAdapter?.setListener(this)
        membersAdapter?.setMembers(members)
    }

    fun createGroup() {
        // Nothing is created when there is no adapter, an empty selection, or a single selected
        // member; at least two picks are needed.
        if (membersAdapter == null) return
        val contactList = ArrayList<ContactNumber>()

        if (membersAdapter!!.selectedMembers!!.isEmpty()) {
            return
        }
        val memberSize: Int = membersAdapter?.selectedMembers!!.size
        if (memberSize == 1) {
            return
        }
        for (member in membersAdapter!!.selectedMembers!!) {
            // Each member resolves to a contact by trying the cache by jid, then the transport
            // service by jid, then the transport service by number; the first non-null result
            // wins.
            var contact = ContactCache.contactNumbersMap[member.memberJid]
            if (contact == null) {
                contact = ZangiEngine.getInstance().transportService.getContactNumber(member.memberJid)
            }
            if (contact == null) {
                contact = ZangiEngine.getInstance().transportService.getContactNumber(member.number)
            }
            if (contact == null) {
                // If no lookup matches, a bare ContactNumber is built from the member's email and
                // jid. Its full number is made from the jid without a plus, using the zip code
                // from PhoneUtils.getArmenianZipCode().
                contact = ContactNumber()
                contact.email = member.memberEmail
                contact.number = member.memberJid
                contact.fullNumber = PhoneUtils.toNumberWithoutPlus(member.memberJid, PhoneUtils.getArmenianZipCode(), false)
                contactList.add(contact)
            } else {
                contactList.add(contact)
            }
        }
        if (contactList.size > 0)
            ConferenceManager.createGroup(contactList, ConferenceManager.createGroupNameByChatMembers(membersAdapter!!.selectedMembers))
    }

    private fun filterMembers(members: List<ChatMember>?): List<ChatMember>? {
        members ?: return null
        val filteredMembersList = ArrayList<ChatMember>()
        for (member in members) {
            if (member.memberJid != PhoneUtils.getDefaultDisplayName()) filteredMembersList.add(member)
        }
        return filteredMembersList
    }

    override fun onMemberClick(position: Int, v: GroupMemberItemView) {
        val checkbox: CustomCheckBox = v.checkBox
        // With no adapter, the edits go to a throwaway list and are lost.
        val selectedMembersTmp: MutableList<ChatMember> = if (membersAdapter != null)
            membersAdapter!!.selectedMembers
        else ArrayList()

        // A checked box is unchecked only if its member is in the selection; otherwise the tap
        // changes nothing.
        if (checkbox.isCheked) {
            val selectedMembers: ChatMember? =
                if (members != null) members!![position] else null
            if (selectedMembers != null) {
                if (selectedMembersTmp.contains(selectedMembers)) {
                    selectedMembersTmp.remove(selectedMembers)
                    checkbox.isCheked = false
                }
            }
        } else {
            val selectedMembers: ChatMember? = members?.get(position)
            if (selectedMembers != null) {
                // Removing first keeps a member from being listed twice. For example, with 3
                // members already selected, tapping a fourth shows the limit toast and its box
                // stays unchecked.
                if (selectedMembersTmp.contains(selectedMembers)) {
                    selectedMembersTmp.remove(selectedMembers)
                }

                // at most 3 members can be selected for a group call
                if (selectedMembersTmp.size < 3) {
                    checkbox.isCheked = true
                    selectedMembersTmp.add(selectedMembers)
                } else {
                    Toast.makeText(
                        mContext,
                        mContext.getString(R.string.group_members_limit, 3),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }
    }
}
