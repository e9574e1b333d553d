/*
 * Lists the kinds of profile action that ProfileActionInfo can carry as its type.
 */
package com.zalrebex.zangi.socios.components

enum class ProfileActionType {
    CONTACT_CALL_AND_CHAT_AND_ACTIONS_TYPE,
    CREATE_GROUP,
    BACKGROUNDS,
    SHARED_MEDIA,
    NOTIFICATIONS,
    BLOCK_CONTACT
}
