/*
 * Pairs an optional ChatMember with a Section and a selection flag, so members and section rows
 * share one list type.
 */
package com.zalrebex.zangi.screens.groupcall

import com.zalrebex.zangi.core.model.sms.ChatMember

class MemberListItem(val member: ChatMember?) : Comparable<MemberListItem> {
    var section: Section? = null
    var isSelected: Boolean = false

    enum class Section(value: Int) {
        IN_CALL_SECTION(1),
        IN_CALL_ITEM(2),
        NOT_IN_CALL_SECTION(3),
        NOT_IN_CALL_ITEM(4);
    }

    // items without a member (section headers) only compare equal when their sections match
    override fun compareTo(other: MemberListItem): Int {
        // When exactly one side lacks a member, the result is always 1, whichever side it is; two
        // members defer to ChatMember.compareTo.
        return if (other.member == null && member != null ||
            other.member != null && member == null
        ) {
            1
        } else if (other.member == null && member == null) {
            if (section == other.section) 0 else 1
        } else {
            member?.compareTo(other.member!!)!!
        }
    }
}
