/*
 * Holds the log tag that ConversationCache passes to Logger.error, exposed to Java under the class
 * name CacheLogTags.
 */
@file:JvmName("CacheLogTags")

package com.zalrebex.zangi.core.services.impl

val tag: String = "ConversationsCache"
