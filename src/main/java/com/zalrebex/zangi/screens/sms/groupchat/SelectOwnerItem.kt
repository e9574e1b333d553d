package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.core.model.sms.MemberRole

/**
 * A member offered as the group's new owner: the name or, without one, the phone number shows,
 * with the avatar by URL or by number, and isLoading while the ownership change is pending.
 */
class SelectOwnerItem(
    val name: String?,
    val phoneNumber: String,
    val avatarUrl: String?,
    val role: MemberRole,
    var isLoading: Boolean = false
)
