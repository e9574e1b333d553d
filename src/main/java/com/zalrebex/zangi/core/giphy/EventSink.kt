/*
 * Registers event handlers and sends named events with optional data.
 */
package com.zalrebex.zangi.core.giphy

interface EventSink {
    fun addListener(eventHandler: EventHandler)
    fun sendEvent(name: String, data: Any?)
}
