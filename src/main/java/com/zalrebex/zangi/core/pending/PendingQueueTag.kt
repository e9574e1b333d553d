/*
 * Holds the log tag string used by the queue's Logger calls.
 */
package com.zalrebex.zangi.core.pending

object PendingQueueTag {

    private const val TAG = "PendingQueue"

    val tag: String
        get() = TAG
}
