/*
 * Wraps MessageType's companion conversions. stringFromInt chains fromInt and then fromType, so an
 * unknown code, or any constant without a fromType branch, ends as "TXT".
 */
package com.zalrebex.zangi.core.model.sms

class MessageTypeHelper {

    companion object {

        fun messageTypeFromString(value: String?): MessageType {
            return MessageType.fromString(value)
        }

        fun messageTypeFromInt(value: Int): MessageType {
            return MessageType.fromInt(value)
        }

        fun stringFromMessageType(value: MessageType): String {
            return MessageType.fromType(value)
        }

        fun stringFromInt(value: Int): String {
            val type = MessageType.fromInt(value)
            return MessageType.fromType(type)
        }
    }
}
