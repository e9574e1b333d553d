package com.zalrebex.zangi.core.cache

/**
 * Called on the main thread by MessageViewState when a message status advances.
 */
interface MessageStatusListener {
    fun updateStatus()
}
