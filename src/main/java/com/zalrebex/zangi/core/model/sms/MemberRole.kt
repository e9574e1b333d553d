/*
 * Maps stored integer codes to member roles: valueOf turns 0, 1 and 2 into DELETED, OWNER and
 * ADMIN, and every other number, negatives included, into MEMBER.
 */
package com.zalrebex.zangi.core.model.sms

enum class MemberRole(value: Int) {
    DELETED(0), OWNER(1), ADMIN(2), MEMBER(3);

    companion object {
        fun valueOf(value: Int): MemberRole {
            when (value) {
                0 -> return MemberRole.DELETED
                1 -> return MemberRole.OWNER
                2 -> return MemberRole.ADMIN
                else -> return MemberRole.MEMBER
            }
        }
    }
}
