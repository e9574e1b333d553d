@file:JvmName("MessagingServiceEncryptionKt")

package com.zalrebex.zangi.core.FileWorker

/**
 * Log tag of this file facade; MessagingServiceEncryption.kt holds its own.
 */
private val TAG = MessagingServiceEncryption::class.java.simpleName
