/*
 * Callbacks that a group-call screen's views send upward: member search and filtering, muting one
 * or all members, adding, cancelling and selecting members, host changes, camera and Bluetooth
 * changes, and showing or closing the contact and members views.
 */
package com.zalrebex.zangi.screens.groupcall

import com.zalrebex.zangi.core.model.sms.ChatMember

interface GroupCallListener {
    fun showContactScreen()
    fun onCameraClick()

    fun onBluetoothStateChanged()
    fun filterMembers(query: String?)
    fun onMuteClick(mute: String)
    fun closeContactScreen()
    fun onMuteMemberClick(position: Int, mute: String)
    fun muteAll()
    fun onCancelMemberClick(position: Int)
    fun onAddMemberClick(position: Int)
    fun onCancelMember(member: ChatMember?)
    fun onSearchQueryChanged(text: String?)
    fun showMembersView()
    fun hideMembersView()
    fun addSelectedContacts()
    fun addSearchedContact()
    fun onLeaveClick()
    fun onChangeHostClick(position: Int)
    fun onContactClick(position: Int)
    fun unmuteAll()
    fun openHomeScreen()
}
