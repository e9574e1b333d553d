/*
 * Names group membership and role actions, paired with constructor codes 0 to 6.
 */
package com.zalrebex.zangi.core.managers

enum class GroupCommand private constructor(value: Int) {
    changeRoleAll(0),
    changeRole(1),
    memberEditAvatar(2),
    memberEditName(3),
    memberAddMember(4),
    delete(5),
    changeRoleAndLeave(6)
}
