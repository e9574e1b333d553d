/*
 * Marks the latest message with the given id as seen: it saves a seen pending message, sets the
 * message to not unread and seen, and clears its stored flags.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.pending.PendingMessageType

internal class MarkMessageSeenTask(private val messageId: String) : Function0<Unit> {

    override fun invoke() = markMessageSeen()

    fun markMessageSeen() {
        // If there is no store or no message, nothing is done.
        val message = SignalingMessageHandler.messageStore?.getLatestMessage(messageId) ?: return
        val pendingMessage = SignalingMessageHandler.createPending(PendingMessageType.seen, message)
        SignalingMessageHandler.savePending(pendingMessage)
        message.isUnread = false
        message.isSeen = true

        SignalingMessageHandler.messageStore?.clearMessageFlags(message)
    }
}
