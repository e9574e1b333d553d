/*
 * Runnable that asks the transport service to load and store a message's location image, run
 * off-thread for incoming messages.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.Engine

internal class MapImageSaveTask(message: ZangiMessage) : Runnable {
    private val message: ZangiMessage

    override fun run() {
        Engine.getInstance().transportService.loadLocationImage(message)
    }

    init {
        this.message = message
    }
}
