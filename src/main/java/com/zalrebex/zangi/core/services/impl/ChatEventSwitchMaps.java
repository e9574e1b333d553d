/*
 * Builds nine int tables, each indexed by an enum constant's ordinal, that map chosen constants to
 * case numbers starting at 1. The switch statements that use them cover chat events, chat actions,
 * message types, encryption states and end-to-end user support. Every array except the first is
 * left blank in its declaration and created inside the static block, in declaration order, just
 * before its entries are set. A table and its $-suffixed twin are distinct arrays with their own
 * numbering, so one constant can carry a different number in each. Unlisted constants read 0 and
 * reach the default branch.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.EventType;
import com.zalrebex.zangi.core.ChatEventAction;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo;
import com.zalrebex.zangi.core.model.sms.MessageType;

// Ordinal lookup tables used by switch statements over chat, group and end-to-end enums.
public final class ChatEventSwitchMaps {

    /**
     * Indexed by EventType ordinal; seven chat delivery and instant-message events get 1 to 7. For
     * example, chat_event_type_txt_msg_delivered reads 3, while group_call_event_join reads 0
     * here.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$ChatEvent = new int[EventType.values()
            .length];

    /**
     * A second EventType table with its own numbering. chat_event_type_inst_message is 6 in the
     * first table but 2 here, so each switch must read the table that belongs to it.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$ChatEvent$;

    /**
     * Sized from ChatEventAction, so its indexes are ChatEventAction ordinals. Typing, presence
     * and group membership actions get 1 to 16.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType;

    /**
     * Also indexed by ChatEventAction. group_create is 4 in the table above and 1 here, and
     * group_join, group_invite and group_kick appear only in this table.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType$;

    /**
     * Indexed by MessageType ordinal. Only the ten group call message kinds get 1 to 10, so a
     * plain kind such as text reads 0.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType;

    /**
     * Covers service and network membership message kinds, numbered 1 to 7. None of them overlaps
     * the group call kinds in the table above.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$model$sms$MessageType$;

    /**
     * Maps the three listed CryptType constants to 1, 2 and 3; any other CryptType constant the
     * enum may have reads 0.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType;

    /**
     * Holds exactly the same three entries and numbers as the table above, but it is a separate
     * array, so changing one leaves the other as it is.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType$;

    /**
     * Indexed by UserE2EInfo ordinal; the four support and lookup-failure states get 1 to 4.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$endtoend$enums$UserE2EInfo;

    static {
        // Entries are written by constant.ordinal() at load time, so they follow any reordering of
        // the enum. The field initializer already created this array, which is why no new int[]
        // comes before this line.
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.chat_event_type_txt_msg_server_recieved.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.chat_event_type_txt_msg_recieved.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.chat_event_type_txt_msg_delivered.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.chat_event_result_dlv_notify.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.chat_event_type_txt_msg_check_delivery_response.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.chat_event_type_inst_message.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.chat_event_type_inst_result_message.ordinal()] = 7;
        // Each later table is created just before its entries are written. It is sized by
        // values().length of its own enum, so its length covers every ordinal of that enum.
        $SwitchMap$com$beint$zangi$core$ChatEvent$ = new int[EventType.values().length];
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.chat_event_type_txt_message.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.chat_event_type_inst_message.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.chat_event_type_inst_result_message.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.chat_event_type_status_list.ordinal()] = 4;
        // Conference call results sit in this table too, taking numbers 5 to 9 after the chat
        // message kinds.
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.call_event_conf_call_existing_ack.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.call_event_result_conf_cancel.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.call_event_result_conf_change_initiator.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.call_event_result_conf_mute.ordinal()] = 8;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.call_event_result_conf_mute_all.ordinal()] = 9;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.chat_event_type_reject.ordinal()] = 10;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.group_call_event_mute.ordinal()] = 11;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.group_call_event_mute_all.ordinal()] = 12;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.group_call_event_change_initiator.ordinal()] = 13;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.group_call_event_create.ordinal()] = 14;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.group_call_event_join.ordinal()] = 15;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.group_call_event_add.ordinal()] = 16;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.group_call_event_check.ordinal()] = 17;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.group_call_event_end.ordinal()] = 18;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.chat_event_type_part_message.ordinal()] = 19;
        $SwitchMap$com$beint$zangi$core$ChatEvent$[EventType.chat_event_transfer_file_paths.ordinal()] = 20;
        // Takes its length from ChatEventAction.values() because the entries below are
        // ChatEventAction ordinals. A shorter array would make class loading fail with an index
        // error.
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType = new int[ChatEventAction.values().length];
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.composing.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.paused.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.onlinestatus.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.group_create.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.group_create_info.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.group_leave.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.group_info.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.group_change_role_all.ordinal()] = 8;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.group_change_role.ordinal()] = 9;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.group_member_edit_name.ordinal()] = 10;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.group_member_edit_avatar.ordinal()] = 11;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.group_member_add_member.ordinal()] = 12;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.group_change_role_leave.ordinal()] = 13;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.group_delete_room.ordinal()] = 14;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.group_kick_reject.ordinal()] = 15;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType[ChatEventAction.group_delete_reject.ordinal()] = 16;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType$ = new int[ChatEventAction.values().length];
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType$[ChatEventAction.group_create.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType$[ChatEventAction.group_join.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType$[ChatEventAction.group_leave.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType$[ChatEventAction.group_invite.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType$[ChatEventAction.group_kick.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType$[ChatEventAction.group_changename.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType$[ChatEventAction.group_change_group_avatar.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$ChatServiceStanzaType$[ChatEventAction.group_change_role.ordinal()] = 8;
        // The first MessageType table starts a fresh count at 1, independent of the EventType and
        // ChatEventAction tables above.
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType = new int[MessageType.values().length];
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.start_group_call.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.ringing_group_call.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.join_group_call.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.leave_group_call.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.decline_group_call.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.end_group_call.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.group_call_video.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.group_call_current_members.ordinal()] = 8;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.group_call_mute.ordinal()] = 9;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType[MessageType.group_change_initiator.ordinal()] = 10;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$ = new int[MessageType.values().length];
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.remove_service.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.join_service.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.network_join.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.network_update.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.network_delete.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.network_leave.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$model$sms$MessageType$[MessageType.network_kick.ordinal()] = 7;
        // Both CryptType tables list the constants in the same order, which gives matching
        // numbers; for example, NEED_TO_ENCRYPT_TWICE reads 2 in each.
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType = new int[CryptType.values().length];
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType[CryptType.NEED_TO_ENCRYPT.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType[CryptType.NEED_TO_ENCRYPT_TWICE.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType[CryptType.MANY_ATTEMPTS_TO_ENCRYPT.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType$ = new int[CryptType.values().length];
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType$[CryptType.NEED_TO_ENCRYPT.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType$[CryptType.NEED_TO_ENCRYPT_TWICE.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$CryptType$[CryptType.MANY_ATTEMPTS_TO_ENCRYPT.ordinal()] = 3;
        // The last table built; once this block ends, all nine fields are non-null.
        $SwitchMap$com$beint$zangi$core$endtoend$enums$UserE2EInfo = new int[UserE2EInfo.values().length];
        $SwitchMap$com$beint$zangi$core$endtoend$enums$UserE2EInfo[UserE2EInfo.USER_SUPPORT_E2E.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$UserE2EInfo[UserE2EInfo.USER_NOT_SUPPORT_E2E.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$UserE2EInfo[UserE2EInfo.CAN_NOT_GET_USER_INFO_REQ_NOK.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$endtoend$enums$UserE2EInfo[UserE2EInfo.USER_SUPPORT_E2E_BAD_CRYPT.ordinal()] = 4;
    }
}
