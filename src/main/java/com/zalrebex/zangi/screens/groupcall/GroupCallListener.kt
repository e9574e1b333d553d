package com.zalrebex.zangi.screens.groupcall

import com.zalrebex.zangi.core.model.sms.ChatMember

/**
 * Callbacks from the call screens; the position arguments are indexes into the adapter that raised
 * them.
 */
interface GroupCallListener {
    fun onCallStarted()
    fun onCallConnected()

    fun onCallEnded()
    fun onCallFailed()
    fun onUserJoined(userId: String)
    fun onUserDeclined(userId: String?)
    fun onTimeout()
    fun onMuteChanged(position: Int, muted: String)
    fun onShowMembers()
    fun onMemberRinging(position: Int)
    fun onMemberDropped(position: Int)
    fun onMemberAdded(newMember: ChatMember)
    fun onUserRemoved(user: String)
    fun onDialogDismissed()
    fun onCallHeld()
    fun onCallResumed()
    fun onSpeakerToggled()
    fun onVideoToggled()
    fun onVideoChanged(position: Int)
    fun onItemClick(position: Int)
    fun onCameraSwitched()
    fun onRefresh()
}
