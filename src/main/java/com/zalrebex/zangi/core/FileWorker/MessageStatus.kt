/*
 * Delivery states of a message, each with an integer code; fromInt turns codes that valueOf cannot
 * match into pending.
 */
package com.zalrebex.zangi.core.FileWorker

enum class MessageStatus(val value: Int) {
    pending(0),
    preAckServer(1),
    serverRecived(2),
    delivery(3),
    seen(4),
    ;

    companion object : EnumCompanion<Int, MessageStatus>(values().associateBy(MessageStatus::value)) {
        fun fromInt(type: Int) = valueOf(type) ?: pending
    }
}
