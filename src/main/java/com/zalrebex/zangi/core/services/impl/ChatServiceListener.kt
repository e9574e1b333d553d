/*
 * Declares the members a chat listener implements. The on-prefixed members deliver events about
 * conversations, jids, messages, contacts, group members and file transfers. The rest answer
 * queries (current conversation, unread counts, lookups, message pages) or do work on request
 * (sending text, building messages and replies, showing notifications). Every lookup except
 * getUnreadCount, and both message builders, return nullable types that callers must check.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Context
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface ChatServiceListener {

    fun onConversationAdded(conversation: Conversation)

    fun onJidAdded(jid: String)

    fun onJidSelected(jid: String)

    fun onConversationNameChanged(conversation: Conversation, name: String)

    fun onMessageDeleted(message: ZangiMessage)

    fun onMessageReceived(message: ZangiMessage)

    /**
     * Reports the send outcome for one message object, while onSendResult below reports it by jid
     * with an Int code.
     */
    fun onMessageSentState(success: Boolean, message: ZangiMessage)

    fun onMessageRead(message: ZangiMessage)

    fun onMessageDelivered(message: ZangiMessage)

    fun onMessageFailed(message: ZangiMessage)

    fun onJidRemoved(jid: String)

    fun onSendResult(success: Boolean, jid: String, code: Int)

    fun onMessageStatusChanged(message: ZangiMessage, eventName: String)

    fun onMessageFlagChanged(eventName: String, flag: Boolean, message: ZangiMessage)

    fun onContactUpdated(eventName: String, jid: String?, nick: String)

    fun onMembersChanged(jid: String, members: List<ChatMember>)

    /**
     * Transfer events use a Long messageId, unlike the String ids getMessageById takes, and path
     * may be null.
     */
    fun onTransferEvent(state: MessagingService.CompressState, progress: Int, path: String?, messageId: Long)


    fun onRefresh()

    fun getCurrentConversation(): Conversation?

    fun getUnreadCount(jid: String): Int

    fun getMessageById(id: String): ZangiMessage?

    fun getConversationByJid(jid: String?): Conversation?

    fun onRegistrationEvent(eventArgs: RegistrationEventArgs)

    /**
     * The result is handed to the Callback lambda as a String instead of being returned.
     */
    fun sendText(selectedConv: Conversation, text: CharSequence,Callback:(result:String)->Unit)

    /**
     * params and replyMsg may be null, and callers must handle a null result.
     */
    fun createMessage(jid: String, text: String, messageType: String, outgoing: Boolean, params: Map<String, Int>?, replyMsg: ZangiMessage?, isSeen: Boolean): ZangiMessage?

    fun createReplyMessage(jid: String, isGroup: Boolean, messageType: String, message: ZangiMessage): ZangiMessage?

    fun showNotification(md: ZangiMessage, message: String, context: Context, relatedMessage: ZangiMessage?)

    /**
     * The result is a nullable list, so callers must tell a null result apart from an empty page.
     */
    fun getMessagesPage(jid: String?, page: Int, count: Int, myJidKey: Long?): List<ZangiMessage>?
}
