/*
 * Names the four conversation kinds by the string each carries, such as "chat" or
 * "groupchat|syncProfile"; Jackson writes a constant as that string through the JsonValue getter.
 */
package com.zalrebex.zangi.core.model.sms

import com.fasterxml.jackson.annotation.JsonValue
import java.io.Serializable

enum class MessageConversationType private constructor(value: String) : Serializable {
    SINGLE_CHAT("chat"),
    SINGLE_CHAT_SYNC("chat|syncProfile"),
    GROUP_CHAT("groupchat"),
    GROUP_CHAT_SYNC("groupchat|syncProfile");

    val value: String

    init {
        this.value = value
    }

    @JsonValue
    fun getName(): String {
        return value
    }

    companion object {

        /**
         * Compares text exactly and case-sensitively with each value; anything unmatched, such as
         * "GROUPCHAT", falls back to SINGLE_CHAT.
         */
        fun fromString(text: String): MessageConversationType {
            for (b in MessageConversationType.values()) {
                if (b.value == text) {
                    return b
                }
            }
            return MessageConversationType.SINGLE_CHAT
        }
    }
}
