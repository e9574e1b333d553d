package com.zalrebex.zangi.core.FileWorker

/**
 * Log tag for this file; nothing else here reads it.
 */
private val TAG = "FileWorker"
