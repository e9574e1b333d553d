package com.zalrebex.zangi.core.FileWorker

/**
 * Log tag for messages written from this file.
 */
private const val TAG = "FileTransferManager"
