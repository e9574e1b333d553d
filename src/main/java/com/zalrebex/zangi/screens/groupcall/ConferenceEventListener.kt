/*
 * Callbacks for conference member events: removal, leaving, list changes, speaking member ids as
 * bytes, mute messages and call-state changes.
 */
package com.zalrebex.zangi.screens.groupcall

import com.zalrebex.zangi.core.model.sms.ChatMember

interface ConferenceEventListener {

    fun onMemberRemoved(jid: String)
    fun onMemberLeft(jid: String)
    fun onMembersChanged()
    fun onMembersSpeaking(memberIds: ByteArray)
    fun changeMute(message: String, from: String)
    fun onMemberCallStateChanged(jid: String, state: ChatMember.CallState)
}
