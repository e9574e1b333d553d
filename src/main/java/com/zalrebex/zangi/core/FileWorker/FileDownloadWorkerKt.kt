/*
 * Declares a log tag constant that is visible only inside this file.
 */
@file:JvmName("FileDownloadWorkerKt")

package com.zalrebex.zangi.core.FileWorker

private const val TAG = "FileDownloadWorker"
