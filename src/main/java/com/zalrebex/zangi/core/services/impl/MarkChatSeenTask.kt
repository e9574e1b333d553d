/*
 * Marks every message in one chat that came from another user as seen. It builds one seen pending
 * message per message, sets the message's seen flag and clears its stored flags. The list is then
 * queued for group chats or saved for one-to-one chats.
 */
package com.zalrebex.zangi.core.services.impl

import android.text.TextUtils
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.pending.PendingMessage
import com.zalrebex.zangi.core.pending.PendingMessageType
import com.zalrebex.zangi.core.utils.UserProfileHelper

internal class MarkChatSeenTask(private val jid: String) : Function0<Unit> {

    override fun invoke() = markChatSeen()

    fun markChatSeen() {
        // If there is no message store, nothing is marked.
        val list: List<ZangiMessage> = SignalingMessageHandler.messageStore?.getMessagesByJid(jid) ?: return
        val pendingList = ArrayList<PendingMessage>()
        var groupChat = false
        for (message in list) {
            val from: String? = message.from
            val msgId: String? = message.msgId
            // Messages without a sender or an id are skipped.
            if (from != null && msgId != null) {
                // only messages received from other users are marked as seen
                if (!TextUtils.equals(from, UserProfileHelper.getUsername())) {
                    val pendingMessage: PendingMessage = SignalingMessageHandler.createPending(PendingMessageType.seen, message)
                    pendingMessage.blockBatch = false
                    pendingList.add(pendingMessage)
                    message.isSeen = true
                    // The route is decided by the last message marked, because each match
                    // overwrites this value.
                    groupChat = message.isGroup
                    SignalingMessageHandler.messageStore?.clearMessageFlags(message)
                }
            }
        }
        // When nothing matched, groupChat stays false and the empty list goes to savePendingList.
        if (groupChat) {
            SignalingMessageHandler.queuePendingList(pendingList)
        } else {
            SignalingMessageHandler.savePendingList(pendingList)
        }
    }
}
