package com.zalrebex.zangi.core.giphy

/**
 * Receives a named event with optional data; a null name reports a failure.
 */
interface EventHandler {
    fun onEvent(name: String?, data: Any?)
}
