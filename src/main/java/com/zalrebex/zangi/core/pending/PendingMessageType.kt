/*
 * Kinds of queued items, each with an integer code; the companion's lookup maps a stored code back
 * to its constant, or to null when the code is unknown.
 */
package com.zalrebex.zangi.core.pending

enum class PendingMessageType(val code: Int) {
    message(0),
    delivery(1),
    deliveryAck(2),
    seen(3),
    seenAck(4),
    muteMemberInConference(5),
    muteUnMuteAllMembersInConference(6),
    changeConferenceInitiator(7),
    cancelMemberInConferenece(8),
    checkConferenceCallExist(9)
    ;

    companion object : ValueLookup<Int, PendingMessageType>(values().associateBy({it.code}, {it}))
}
