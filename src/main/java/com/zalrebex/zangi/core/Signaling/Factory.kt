/*
 * Turns raw signaling bytes into typed payload objects, all subclasses of SignalingBase. The first
 * signalingObject overload chooses a class by EventType. For instant messages it hands off to the
 * ChatEventAction overload, which chooses a class by action. The String overload encodes its input
 * as UTF-8 and then calls the byte overload. Each parse goes through JsonUtils. Unmatched cases in
 * both overloads fall back to SignalingMessage. No state is kept between calls.
 */
package com.zalrebex.zangi.core.Signaling

import com.zalrebex.zangi.core.ChatEventAction
import com.zalrebex.zangi.core.EventType
import com.zalrebex.zangi.core.utils.JsonUtils
import com.fasterxml.jackson.core.type.TypeReference
import java.nio.charset.Charset

object Factory {
    /**
     * Parses a JSON array of users with a Jackson TypeReference, so the generic element type
     * survives erasure. It then wraps the result in a SignalingUserActivityList. The cast below
     * requires the parsed list to be an ArrayList at runtime.
     */
    private fun getSignalingUserStatus(data: ByteArray?): SignalingBase {
        val users = JsonUtils.fromBytesWithType<List<SignalingUserInfo>>(data, object : TypeReference<List<SignalingUserInfo>>() {})
        val usersSignalingList = SignalingUserActivityList()
        usersSignalingList.statusList = users as ArrayList<SignalingUserInfo>
        return usersSignalingList
    }

    /**
     * subType is read only for instant-message events, and pureData only for group-call events. A
     * null dataBtyes returns null before any branch, even for group-call events that never parse
     * dataBtyes.
     */
    fun signalingObject(dataBtyes: ByteArray?, type: EventType, subType: ChatEventAction, pureData: ByteArray? = null): SignalingBase? {
        dataBtyes ?: return null
        val invoker: SignalingBase?
        when (type) {
            EventType.chat_event_type_txt_msg_server_recieved, EventType.chat_event_type_txt_msg_recieved, EventType.chat_event_result_dlv_notify, EventType.chat_event_type_txt_msg_check_delivery_response, EventType.chat_event_type_txt_msg_delivered -> {
                invoker = JsonUtils.fromBytes(dataBtyes, SignalingStatus::class.java)
                return invoker
            }
            EventType.chat_event_type_inst_message, EventType.chat_event_type_inst_result_message -> {
                // Instant messages carry their real shape in subType. For example, a subType of
                // seen yields a SignalingStatus.
                invoker = Factory.signalingObject(dataBtyes, subType)
                return invoker
            }

            EventType.chat_event_type_status_list -> return Factory.getSignalingUserStatus(dataBtyes)

            EventType.chat_event_type_part_message -> {
                invoker = JsonUtils.fromBytes(dataBtyes, SignalingPartMessage::class.java)
                return invoker
            }

            EventType.chat_event_transfer_file_paths -> {
                invoker = JsonUtils.fromBytes(dataBtyes, SignalingTransferFileUrls::class.java)
                return invoker
            }


            EventType.group_call_event_check, EventType.group_call_event_create, EventType.group_call_event_join, EventType.group_call_event_add, EventType.group_call_event_mute, EventType.group_call_event_mute_all,
            EventType.group_call_event_end, EventType.group_call_event_change_initiator -> {
                // Group-call events are parsed from pureData, not from dataBtyes.
                invoker = JsonUtils.fromBytes(pureData, SignalingMessageFromConference::class.java)
                return invoker
            }

            else -> {
                // Any other event type is parsed as a generic SignalingMessage.
                invoker = JsonUtils.fromBytes(dataBtyes, SignalingMessage::class.java)
                return invoker
            }
        }
    }

    /**
     * A null body returns null. Otherwise the body is encoded as UTF-8 and sent to the byte
     * overload.
     */
    fun signalingObject(body: String?, type: ChatEventAction): SignalingBase? {
        body ?: return null
        return signalingObject(body.toByteArray(Charset.forName("UTF-8")), type)
    }

    /**
     * A null dataBytes returns null. composing and paused share the SignalingTyping shape, and all
     * group_* actions listed share SignalingGroupInfo.
     */
    fun signalingObject(dataBytes: ByteArray?, type: ChatEventAction): SignalingBase? {
        dataBytes ?: return null
        val invoker: SignalingBase?
        when (type) {
            ChatEventAction.composing -> {
                invoker = JsonUtils.fromBytes(dataBytes, SignalingTyping::class.java)
                return invoker
            }
            ChatEventAction.paused -> {
                invoker = JsonUtils.fromBytes(dataBytes, SignalingTyping::class.java)
                return invoker
            }
            ChatEventAction.seen -> {
                invoker = JsonUtils.fromBytes(dataBytes, SignalingStatus::class.java)
                return invoker
            }
            ChatEventAction.onlinestatus -> {
                invoker = JsonUtils.fromBytes(dataBytes, SignalingUserStatus::class.java)
                return invoker
            }
            ChatEventAction.group_create, ChatEventAction.group_create_info, ChatEventAction.group_leave,
            ChatEventAction.group_info, ChatEventAction.group_change_role_all, ChatEventAction.group_change_role,
            ChatEventAction.group_member_edit_name, ChatEventAction.group_member_edit_avatar,
            ChatEventAction.group_member_add_member, ChatEventAction.group_change_role_leave, ChatEventAction.group_delete_room,
            ChatEventAction.group_delete_reject, ChatEventAction.group_invite, ChatEventAction.group_kick, ChatEventAction.group_changename,
            ChatEventAction.group_change_group_avatar -> {
                invoker = JsonUtils.fromBytes(dataBytes, SignalingGroupInfo::class.java)
                return invoker
            }
            ChatEventAction.batch ->{
             invoker = JsonUtils.fromBytes(dataBytes,SignalingBatch::class.java)
              return invoker
            }

            else -> invoker = JsonUtils.fromBytes(dataBytes, SignalingMessage::class.java)
        }

        // Only the fallback branch reaches this return; every matched action returns inside its
        // own branch.
        return invoker
    }
}
