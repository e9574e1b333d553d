/*
 * Background runnable that requests a message page for the current conversation with the arguments
 * 300 and 0 around the given timestamp. It stores the page in the shared result holder and posts
 * MessageLoadCallback to the UI thread.
 */
package com.zalrebex.zangi.screens.sms

import kotlin.jvm.internal.Ref

internal class MessageLoader(
    val handler: MessageActionHandler,
    val result: Ref.ObjectRef<Any?>,
    val timestamp: Long
) : Runnable {

    override fun run() {
        val callService = ConversationFragment.getCallService(handler.fragment)
        // Stays null without a call service, and the callback still runs with null.
        var page: Any? = null
        if (callService != null) {
            var jid: String? = null
            if (handler.fragment.conversation2 != null) {
                jid = handler.fragment.conversation2?.conversationJid
            }
            page = callService.getMessagesPage(
                jid,
                300,
                0,
                timestamp
            )
        }
        result.element = page
        // Nothing is posted once the fragment has lost its activity.
        handler.fragment.activity?.runOnUiThread(MessageLoadCallback(this))
    }
}
