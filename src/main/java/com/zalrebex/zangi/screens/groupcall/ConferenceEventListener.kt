package com.zalrebex.zangi.screens.groupcall

import com.zalrebex.zangi.core.model.sms.ChatMember

/**
 * Conference events keyed by a user number or id, plus raw byte data and call-state changes.
 */
interface ConferenceEventListener {

    fun onUserRinging(userNumber: String)
    fun onUserLeft(userNumber: String)
    fun onConferenceReady()
    fun onDataReceived(data: ByteArray)
    fun changeMute(userId: String, p: String)
    fun onCallStateChanged(user: String, callState: ChatMember.CallState)
}
