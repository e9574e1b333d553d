/*
 * Listener called by FileTransferManagerProgress with throttled, rising progress values.
 */
package com.zalrebex.zangi.core.FileWorker

interface FileTransferManagerProgressModel {
    fun onProgressChanged(progress: Double)
}
