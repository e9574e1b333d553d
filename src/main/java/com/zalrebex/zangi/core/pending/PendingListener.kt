/*
 * Callback contract through which the store's timer asks its owner to process queued messages.
 */
package com.zalrebex.zangi.core.pending

interface PendingListener {
    fun onTick()
}
