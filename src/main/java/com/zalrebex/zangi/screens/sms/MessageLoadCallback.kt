/*
 * UI-thread step after MessageLoader that passes the loaded page, possibly null, to
 * ConversationFragment.updateContacts, then sets the fragment timestamp and scrolls to the
 * requested message.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.core.model.sms.ZangiMessage

internal class MessageLoadCallback(private val loader: MessageLoader) :
    Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        ConversationFragment.updateContacts(
            loader.handler.fragment,
                loader.result.element as (MutableList<ZangiMessage>?),
            true
        )
        loader.handler.fragment.timestamp = loader.timestamp
        loader.handler.fragment.scrollToMessage(loader.timestamp)
    }
}
