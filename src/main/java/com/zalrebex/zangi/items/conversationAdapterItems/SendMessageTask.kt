/*
 * Wraps a message and a phone string as a no-argument function, so that a worker thread can later
 * call the socket service's updateMessage with them and the message's recipient.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.sms.ZangiMessage

internal class SendMessageTask(private val message: ZangiMessage, private val phone: String) : Function0<Unit> {
    override operator fun invoke() {
        sendMessage()
    }

    fun sendMessage() {
        NotificationHelper.getInstance().getSocketService().updateMessage(message, phone, message.to)
    }
}
