package com.zalrebex.zangi.core.model.sms.enums

/**
 * Kind of a system message, from the type text in its info JSON; an unknown text gives null.
 */
enum class SystemMsgInfoType(val value: String) {
    INVITE("invite"),
    INVITE_RESPONSE("invite_response"),
    COMPLIED("complied");

    companion object {
        @JvmStatic
        fun fromString(text: String?): SystemMsgInfoType? {
            // The match is exact and case-sensitive, so null or "Invite" gives null.
            return values().firstOrNull { it.value == text }
        }
    }
}
