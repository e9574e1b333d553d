/*
 * Log tag shared by the pending package; PendingMessage passes it to Logger.error.
 */
package com.zalrebex.zangi.core.pending

val TAG = "Pending"
