@file:JvmName("MessagingServiceEncryptionKt")

package com.zalrebex.zangi.core.FileWorker

/**
 * Shared log tag for this package's Kotlin file facade.
 */
internal val TAG = MessagingServiceEncryption::class.java.simpleName
