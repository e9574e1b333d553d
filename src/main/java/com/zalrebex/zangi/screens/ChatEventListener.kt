/*
 * Callbacks for chat events: updates to a conversation and a contact, title and status text,
 * session reset, file transfer progress, each stage of a message (received, sent, delivered, read,
 * failed, removed, state change) and registration events.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessagingService

interface ChatEventListener {
    fun onConversationUpdated(conversation: Conversation?, state: String?)
    fun onRefresh()
    fun onTitleChanged(title: String?)
    fun onStatusText(text: String?)
    fun onSessionReset()
    /**
     * Only status is non-null here, so implementers must handle null for the number and name.
     */
    fun onContactUpdated(contactNumber: String?, displayUsername: String?, status: String)
    fun onFileTransferProgress(state: MessagingService.CompressState?, progress: Int, id: String?, fileSize: Long)
    fun onMessageFailed(message: ZangiMessage?, errorText: String?)
    fun onMessageRemoved(message: ZangiMessage?)
    fun onMessageReceived(message: ZangiMessage?)
    fun onMessageSentChanged(state: Boolean, message: ZangiMessage?)
    fun onMessageDelivered(message: ZangiMessage?)
    fun onMessageRead(message: ZangiMessage?)
    fun onMessageStateUpdated(statems: ZangiMessage?, state: String?)
    fun onRegistrationEvent(args: RegistrationEventArgs?)
}
