/*
 * Callbacks a conference-call screen implements to learn of call end, decline, leave, member
 * state, mute and membership changes.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.model.sms.ChatMember

interface ConferenceCallUiListener {
    fun callEnd();
    fun callDecline(callId: String?);
    fun callLeave(callId: String?);
    fun updateCallStatus(number: String?, callState: ChatMember.CallState?);
    fun changeMute(number: String?, mediaType: String?);
    fun inCallMembersChange();
}
