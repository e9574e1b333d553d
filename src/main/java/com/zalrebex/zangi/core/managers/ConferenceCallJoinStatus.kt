/*
 * Lists conference-call join outcomes. Note that value is a plain constructor parameter, not a
 * readable property.
 */
package com.zalrebex.zangi.core.managers

enum class ConferenceCallJoinStatus (value: Int) {
    CONFCALL_JOIN_CALL_INVALIED(0),
    CONFCALL_JOIN_CALL_VALIED(1),
    CONFCALL_JOIN_ALREADY_JOINED(2),
    CONFCALL_JOIN_CALL_NOT_ALLOWED(3)
}
