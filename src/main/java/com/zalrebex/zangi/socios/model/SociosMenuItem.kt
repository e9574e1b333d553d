/*
 * Each constant identifies one menu entry. values() returns them in this order, from MEMBERSHIP to
 * SIGN_OUT.
 */
package com.zalrebex.zangi.socios.model

enum class SociosMenuItem {
    MEMBERSHIP,
    INVITE_TO_SOCIOS,
    MY_REWARD_PROGRAM,
    MEMBER_BENEFITS,
    CONCIERGE_SERVICES,
    ABOUT_SOCIOS,
    REFERENCED_BY,
    SUBSCRIPTION,
    CONTACT_SUGGESTIONS,
    SETTINGS,
    CHATS,
    PRIVACY_AND_SECURITY,
    PERSONAL_NOTES,
    NOTIFICATIONS,
    INVITATION,
    TEXT_SIZE,
    LANGUAGE,
    DATA_STORAGE,
    FAQ,
    SIGN_OUT
}
