package com.zalrebex.zangi.core.giphy

/**
 * Receives a named event with optional data.
 */
interface EventHandler {
    fun onEvent(name: String, data: Any?)
}
