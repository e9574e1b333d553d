/*
 * Callbacks for room member, role, info and request-result events; each has an empty default, so
 * implementers override only what they need.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.model.sms.Conversation

interface RoomModel {

    fun onMembersChanged() {}
    fun requestFaild(command: GroupCommand, jid: String, message: String?) {}
    fun requestResponce(command: GroupCommand, conversation: Conversation, message: String?) {}
    fun rollChanged(jid: String){}
    fun infoChanged(conversation: Conversation) {}
    fun destroy() {}
}
