package com.zalrebex.zangi.core.endtoend.enums

/**
 * Whether the other party supports end-to-end encryption, as learnt from the key server.
 */
enum class UserE2EInfo {
    USER_SUPPORT_E2E,
    USER_NOT_SUPPORT_E2E,
    /**
     * The request for the contact's info failed, so support is not known either way.
     */
    CAN_NOT_GET_USER_INFO_REQ_NOK,
    USER_SUPPORT_E2E_BAD_CRYPT
}
