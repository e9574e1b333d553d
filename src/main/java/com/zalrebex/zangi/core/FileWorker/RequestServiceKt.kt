/*
 * Log tag and default connection timeout for the request service.
 */
@file:JvmName("RequestServiceKt")

package com.zalrebex.zangi.core.FileWorker

private val TAG = RequestService::class.java.simpleName

internal const val DEFAULT_CONNECTION_TIME_OUT = 45 * 1000
