/*
 * Lists chat event actions, each with a fixed integer code. The companion maps a code back to its
 * constant and returns null when no constant has that code. The codes are not contiguous: 18 and
 * 23 through 26 are unassigned, and the last two sit far above the rest.
 */
package com.zalrebex.zangi.core

enum class ChatEventAction(val code: Int) {
    unknown(0), request(1), recived(2), composing(3), paused(4),
    onlinestatus(5), visiblestatus(6), group_create(7), group_join(8), group_invite(9), group_destroy(10),
    group_leave(11), group_kick(12), group_info(13), group_member_join(14), group_member_leave(15),
    group_changename(16), group_change_group_avatar(17), seen(19),
    when_to_audio(20), decline_audio(21), audio_accept(22), online_status(27),
    group_member_edit_name(28), group_member_edit_avatar(29), group_member_add_member(30),
    group_change_role(31), group_change_role_all(32), group_delete_room(33),
    group_change_role_leave(34), group_create_info(35), group_kick_reject(36),
    group_delete_reject(37), batch(999997), showjoinpush(999998);

    /**
     * Every code here is distinct, so the map built by associateBy holds exactly one constant per
     * code.
     */
    companion object : ValueLookup<Int, ChatEventAction>(values().associateBy { it.code })
}
