/*
 * The adapter uses these ordinals as view types: 0 admin, 1 member.
 */
package com.zalrebex.zangi.screens.sms.groupchat

enum class MemberType(type: Int) {
    ADMIN_TYPE(0),
    MEMBER_TYPE(1)
}
