/*
 * Static wrapper that maps an integer to a MessageStatus through fromInt.
 */
package com.zalrebex.zangi.core.FileWorker

class MessageStatusHelper {
    companion object {
        fun messageTypeFromInt(s: Int): MessageStatus {
            return MessageStatus.fromInt(s)
        }
    }
}
