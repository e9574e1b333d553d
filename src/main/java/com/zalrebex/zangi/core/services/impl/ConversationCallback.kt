/*
 * Declares the callback for conversation events (single messages, single and batched
 * notifications, updates and removals keyed by jid), plus reset, running and per-jid active checks
 * and an optional name. ZangiDatabase stores one through setListener.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface ConversationCallback {
    fun reset()
    fun isRunning(): Boolean
    fun onRemoved(jid: String)
    fun onMessage(message: ZangiMessage)
    fun onConversationUpdated(jid: String, conversation: Conversation)
    fun onNotificationsBatch(map: HashMap<MsgNotification, List<ZangiMessage>>)
    fun onNotification(notification: MsgNotification, message: ZangiMessage)
    fun getName(): String?
    fun isActive(jid: String): Boolean
}
