/*
 * Defines the msgInfo marker that BadMessageBean puts on each bad-message map.
 */
@file:JvmName("BadMessageBeanKt")

package com.zalrebex.zangi.core.FileWorker

val BAD_MESSAGE = "BAD"
