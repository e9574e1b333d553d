/*
 * Holds a file-private tag string set to the simple class name of ZangiMessage.
 */
package com.zalrebex.zangi.core.model.sms

private val TAG = ZangiMessage::class.java.simpleName
