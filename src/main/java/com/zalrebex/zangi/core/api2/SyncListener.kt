/*
 * Callbacks for sync start, stop, completion and error; completion hands over a
 * VersionCheckListener.
 */
package com.zalrebex.zangi.core.api2

interface SyncListener {
    fun onSyncCompleted(listener: VersionCheckListener)

    fun onSyncStarted()

    fun onSyncStopped()

    fun onSyncError(error: String)
}
