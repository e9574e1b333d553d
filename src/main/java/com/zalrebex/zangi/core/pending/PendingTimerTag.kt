/*
 * Holds the log tag string for the pending timer.
 */
package com.zalrebex.zangi.core.pending

object PendingTimerTag {

    private const val TAG = "PendingTimer"

    val tag: String
        get() = TAG
}
