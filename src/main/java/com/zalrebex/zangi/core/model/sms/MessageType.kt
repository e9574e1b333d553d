/*
 * Lists message kinds with integer codes and converts between codes, constants and uppercase wire
 * names. Codes 0–27 are plain message kinds, 100–199 lie between group_begin and group_end and
 * cover group and group-call events, and 200 onward covers none and friend events. fromInt and
 * fromString never return null because unknown input becomes text. fromType names any constant it
 * has no branch for "TXT", so such a constant comes back as text after a round trip.
 */
package com.zalrebex.zangi.core.model.sms

/**
 * value must stay unique across constants: the companion's map is keyed by it, and associateBy
 * keeps only the last constant for a repeated key.
 */
enum class MessageType(val value: Int) {

    /**
     * Codes 0 through 27 have no gaps. A new kind needs a fresh code and, to travel by name,
     * entries in both fromType and fromString.
     */
    text(0), image(1), video(2), location(3), voice(4), sticker(5),
    zangi(6), caption(7), url(8), file(9), delete(10),
    edit(11), unread(12), thumb_image(13), thumb_video(14),
    system(15), contact(16), crypt(17), network_join(18), network_leave(19),
    network_kick(20), network_update(21), network_delete(22),
    join_service(23), remove_service(24),
    transport(25), transport_locked(26),notification(27),

    /**
     * group_begin and group_end have no branch in fromType, so they are named "TXT".
     */
    group_begin(100),
    join(101),
    leave(102),
    kick(103),
    changename(104),
    invite(105),
    change_avatar(106),
    /**
     * Codes jump from 106 to 113 and from 115 to 151; no constant uses the skipped codes.
     */
    contact_join(113),
    group_delete(114),
    group_create(115),
    crypt_status(151),
    start_group_call(160),
    ringing_group_call(161),
    join_group_call(162),
    leave_group_call(163),
    decline_group_call(164),
    group_call_video(165),
    group_call_current_members(166),
    group_call_mute(167),
    group_change_initiator(168),
    end_group_call(175),
    group_end(199),
    /**
     * none and all six friend events are named both ways, so fromString(fromType(friend_accept))
     * gives friend_accept back.
     */
    none(200),
    friend_request(201),
    friend_cancel(202),
    friend_accept(203),
    friend_decline(204),
    friend_ignore(205),
    friend_delete(206),
    ;

    /**
     * The companion base receives a map from each code to its constant. fromInt looks the code up
     * through valueOf and substitutes text whenever that lookup yields null.
     */
    companion object : EnumCompanion<Int, MessageType>(values().associateBy { it.value }){
        fun fromInt(value: Int): MessageType {
            val messageType = MessageType.valueOf(value)
            return messageType ?: MessageType.text
        }

        // Eight constants have no branch here (text, zangi, caption, url, unread, group_begin,
        // crypt_status, group_end), and all of them fall to "TXT". For text that is its own name;
        // for the others, fromString("TXT") returns text, not the original constant.
        fun fromType(value: MessageType): String {

            return when (value) {
                MessageType.location -> "LOCATION"
                MessageType.group_create -> "CREATE_ROOM"

                MessageType.join -> "JOIN_ROOM"

                MessageType.sticker -> "STICKER"

                MessageType.file -> "FILE"

                MessageType.image -> "IMAGE"

                MessageType.voice -> "VOICE"

                MessageType.video -> "VIDEO"

                MessageType.change_avatar -> "CHANGE_ROOM_AVATAR"

                MessageType.leave -> "LEAVE_ROOM"

                MessageType.kick -> "KICK_ROOM"

                MessageType.changename -> "CHANGE_ROOM"

                MessageType.invite -> "ROOM_INVITE"

                MessageType.crypt -> "ENCRYPT_INFO"
                MessageType.delete -> "DELETE_MSG"
                // "EDITE_MSG" is spelled the same way in fromString, and the two must change
                // together or edits will parse as text.
                MessageType.edit -> "EDITE_MSG"
                MessageType.thumb_image -> "THUMB_IMAGE"
                MessageType.thumb_video -> "THUMB_VIDEO"
                MessageType.system -> "SYSTEM"
                MessageType.contact_join -> "CONTACT_JOIN_MSG"
                MessageType.contact -> "CONTACT_WITH_INFO"
                MessageType.group_delete -> "DELETE_ROOM"
                MessageType.network_join->"NETWORK_JOIN"
                MessageType.network_leave->"NETWORK_LEAVE"
                MessageType.network_kick->"NETWORK_KICK"
                MessageType.network_update->"NETWORK_UPDATE"
                MessageType.network_delete->"NETWORK_DELETE"

                MessageType.start_group_call->"ROOM_CALL_START"
                MessageType.ringing_group_call->"ROOM_CALL_RINGING"
                MessageType.join_group_call->"ROOM_CALL_JOIN"
                MessageType.leave_group_call->"ROOM_CALL_LEAVE"
                MessageType.decline_group_call->"ROOM_CALL_DECLINE"
                MessageType.group_call_current_members->"ROOM_CALL_CURRENT_MEMBERS"
                MessageType.group_call_mute->"ROOM_CALL_MUTE"
                MessageType.group_change_initiator->"ROOM_CALL_CHANGE_INITIATOR"
                MessageType.end_group_call->"ROOM_CALL_END"
                MessageType.group_call_video->"ROOM_CALL_VIDEO"

                MessageType.join_service -> "ADD_SERVICE"
                MessageType.remove_service -> "REMOVE_SERVICE"

                MessageType.transport_locked->"MSG_TRANSPORT_LOCKED"
                MessageType.transport->"MSG_TRANSPORT"
                MessageType.notification->"NOTIFICATION"

                MessageType.none->"NONE"
                MessageType.friend_request->"FRIEND_REQUEST"
                MessageType.friend_cancel->"FRIEND_CANCEL"
                MessageType.friend_accept ->"FRIEND_ACCEPT"
                MessageType.friend_decline ->"FRIEND_DECLINE"
                MessageType.friend_delete ->"FRIEND_DELETE"
                MessageType.friend_ignore ->"FRIEND_IGNORE"

                else -> "TXT"

            }
        }

        // Reverses fromType: null and any unlisted name, including a different case such as "txt",
        // give text. "FILE" and "FILE_TYPE" both map to file, but fromType only produces "FILE".
        fun fromString(value: String?): MessageType {
            return if (value == null) MessageType.text else when (value) {
                "TXT" -> MessageType.text
                "FILE" -> MessageType.file
                "IMAGE" -> MessageType.image
                "LOCATION" -> MessageType.location
                "VOICE" -> MessageType.voice
                "VIDEO" -> MessageType.video
                "DELETE_MSG" -> MessageType.delete
                "EDITE_MSG" -> MessageType.edit
                "THUMB_IMAGE" -> MessageType.thumb_image
                "THUMB_VIDEO" -> MessageType.thumb_video
                "SYSTEM" -> MessageType.system
                "CONTACT_WITH_INFO" -> MessageType.contact
                "CONTACT_JOIN_MSG" -> MessageType.contact_join
                "STICKER" -> MessageType.sticker
                "ENCRYPT_INFO" -> MessageType.crypt
                "FILE_TYPE" -> MessageType.file
                "CREATE_ROOM" -> MessageType.group_create
                "DELETE_ROOM" -> MessageType.group_delete
                "CHANGE_ROOM" -> MessageType.changename
                "CHANGE_ROOM_AVATAR" -> MessageType.change_avatar
                "JOIN_ROOM" -> MessageType.join
                "LEAVE_ROOM" -> MessageType.leave
                "KICK_ROOM" -> MessageType.kick
                "ROOM_INVITE" -> MessageType.invite
                "NETWORK_JOIN"-> MessageType.network_join
                "NETWORK_LEAVE"->MessageType.network_leave
                "NETWORK_KICK"->MessageType.network_kick
                "NETWORK_UPDATE"->MessageType.network_update
                "NETWORK_DELETE"->MessageType.network_delete
                "ROOM_CALL_START" ->MessageType.start_group_call
                "ROOM_CALL_RINGING" ->MessageType.ringing_group_call
                "ROOM_CALL_JOIN" ->MessageType.join_group_call
                "ROOM_CALL_LEAVE" ->MessageType.leave_group_call
                "ROOM_CALL_DECLINE" ->MessageType.decline_group_call
                "ROOM_CALL_CURRENT_MEMBERS" ->MessageType.group_call_current_members
                "ROOM_CALL_MUTE" ->MessageType.group_call_mute
                "ROOM_CALL_CHANGE_INITIATOR" ->MessageType.group_change_initiator
                "ROOM_CALL_END" ->MessageType.end_group_call
                "ROOM_CALL_VIDEO" ->MessageType.group_call_video
                "ADD_SERVICE" -> MessageType.join_service
                "REMOVE_SERVICE" -> MessageType.remove_service
                "MSG_TRANSPORT_LOCKED" ->MessageType.transport_locked
                "MSG_TRANSPORT" ->MessageType.transport
                "NONE" ->MessageType.none
                "FRIEND_REQUEST" ->MessageType.friend_request
                "FRIEND_CANCEL" ->MessageType.friend_cancel
                "FRIEND_ACCEPT" ->MessageType.friend_accept
                "FRIEND_DECLINE" ->MessageType.friend_decline
                "FRIEND_DELETE" ->MessageType.friend_delete
                "FRIEND_IGNORE" ->MessageType.friend_ignore
                "NOTIFICATION" ->MessageType.notification

                else -> MessageType.text
            }
        }
    }
}
