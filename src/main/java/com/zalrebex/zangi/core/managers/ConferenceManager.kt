package com.zalrebex.zangi.core.managers

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.Signaling.SignalingMessageFromConference
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.pending.PendingMessage
import com.zalrebex.zangi.core.pending.PendingMessageType
import com.zalrebex.zangi.core.pending.PendingType
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.CallingFragmentActivity

/**
 * State of the one group (conference) call: its room, call id, initiator, members with their call
 * states, the mute map and the stream ids the engine reports. Group call events from the signalling
 * layer update it, and the group call screens read it and send their actions through it.
 */
object ConferenceManager {
    private const val TAG = "ConferenceManager"

    /** Why the group call screen shows an error instead of the call; read by its ordinal. */
    enum class ErrorScreenType {
        /**
         * Ordinal values are read, so new values go at the end and existing ones keep their order.
         */
        NONE,
        CALL_EXIST,
        CALL_INVALID,
        CALL_NOT_EXIST,
        NOT_ALLOWED
    }

    private val gson = Gson()

    /** The group uid the current call runs in. */
    var roomName: String? = null

    private var callId: String? = null
    private var callInitiator: String? = null
    /**
     * Insertion order is kept, so members are listed in the order they were first added.
     */
    private val callMembersMap = LinkedHashMap<String, ChatMember>()
    /**
     * Member jid to the mute status string as it is sent and received.
     */
    private val participantMuteMap = HashMap<String, String>()
    /**
     * Engine stream id to member number. Pairs are only added, and old ids stay until the call is
     * cleared.
     */
    private val membersIdsMap = HashMap<Int, String>()
    /**
     * Touched only inside synchronized(uiEvents), unlike the other maps.
     */
    private val uiEvents = HashMap<String, ChatMember.CallState>()

    /**
     * Read from the profile on each use, so a changed username is seen at once.
     */
    private val myId: String
        get() = UserProfileHelper.getUsername()

    /**
     * These getters hand out the live maps rather than copies, so a caller's change alters the
     * call state itself.
     */
    fun getCallMembersMap(): LinkedHashMap<String, ChatMember>? = callMembersMap

    fun getParticipantMuteMap(): HashMap<String, String>? = participantMuteMap

    fun getMembersIdsMap(): HashMap<Int, String> = membersIdsMap

    fun getCallInitiator(): String? = callInitiator

    /**
     * False while no initiator is known.
     */
    fun isInitiateByMy(): Boolean = callInitiator != null && callInitiator == myId

    /** A member's state change not yet shown by the member list, or null. */
    fun checkUiEvent(memberJid: String?): ChatMember.CallState? = synchronized(uiEvents) { uiEvents[memberJid] }

    fun removeUiEvent(memberJid: String?) {
        synchronized(uiEvents) { uiEvents.remove(memberJid) }
    }

    /**
     * A null jid is ignored. A jid not yet in the call gets a new member holding only its jid, so
     * a state for an unknown number adds that number to the list.
     */
    fun changeMemberCallStatus(memberJid: String?, state: ChatMember.CallState) {
        memberJid ?: return
        val member = callMembersMap.getOrPut(memberJid) { ChatMember().also { it.memberJid = memberJid } }
        member.callState = state
        // The event is stored before the post, so the screen can read it through checkUiEvent when
        // the posted block runs.
        synchronized(uiEvents) { uiEvents[memberJid] = state }
        // The open group call screen shows the change; a member who left leaves its list.
        MainApplication.getMainHandler().post {
            val screen = CallingFragmentActivity.getInstance()?.getConferenceCallService()
            screen?.onMemberCallStateChanged(memberJid, state)
            if (state == ChatMember.CallState.LEAVE) screen?.onMemberLeft(memberJid)
        }
    }

    /** "A, B, C" from the members' names, or their numbers when they have none. */
    fun createGroupNameByChatMembers(members: List<ChatMember>?): String {
        // A null list gives "". For example, members "Ann" and one with no name and jid "374" give
        // "Ann, 374".
        return members.orEmpty().joinToString(", ") { it.displayName.ifEmpty { it.memberJid } }
    }

    /** Creates a new group of the given contacts and starts a call in it. */
    fun createGroup(contacts: List<ContactNumber>, groupName: String) {
        val group = ZangiGroup()
        group.createGroupChat(contacts, groupName, "")
        ZangiEngine.getInstance().transportService.saveGroup(group)
        startCall(group, false)
    }

    /** Starts a call in the group, inviting its members; the initiator is this user. */
    fun startCall(group: ZangiGroup, currentBetweenGroup: Boolean) {
        // Clears the previous call first. The call id is "conf" followed by the current
        // milliseconds.
        resetCall(group.filedUid, "conf" + System.currentTimeMillis(), myId)
        for (member in group.allMembers) {
            if (member.memberJid == myId) continue
            changeMemberCallStatus(member.memberJid, ChatMember.CallState.CALLING)
            // Dropped right away so that these starting states are not shown as changes.
            removeUiEvent(member.memberJid)
        }
        changeMemberCallStatus(myId, ChatMember.CallState.IN_CALL)
        removeUiEvent(myId)
        // The call's session, and the call screen on the group call.
        AvSession.activeSessionId = AvSession.createGroupSession(callId, group.filedUid).sessionId
        Engine.getInstance().screenService.launchBundle.putInt(AppConstants.callScreenAction, 4)
        Engine.getInstance().screenService.openCallScreen()
        // Built after this user is marked IN_CALL, so membersIds lists every member including this
        // user.
        val invitation = hashMapOf<String, Any?>(
            "roomName" to roomName, "callId" to callId, "initiator" to callInitiator,
            "groupName" to group.filedName, "membersIds" to ArrayList(callMembersMap.keys)
        )
        ZangiWrapper.sendCreateConference(gson.toJson(invitation), currentBetweenGroup)
    }

    /** Joins the call already running in the group. */
    fun joinCall(roomUid: String?, callId: String?) {
        // Joining the same room and call keeps the known members. Any other join starts fresh with
        // no initiator until an event reports one.
        if (roomName != roomUid || this.callId != callId) {
            resetCall(roomUid, callId, null)
        }
        changeMemberCallStatus(myId, ChatMember.CallState.IN_CALL)
        val join = hashMapOf<String, Any?>("roomName" to roomUid, "callId" to callId, "number" to myId)
        ZangiWrapper.sendAddConfMember(gson.toJson(join))
    }

    fun addMember(memberJid: String?, callId: String?) {
        memberJid ?: return
        addMembers(arrayListOf(memberJid), callId)
    }

    fun addMembers(numbers: List<String>, callId: String?) {
        for (number in numbers) {
            changeMemberCallStatus(number, ChatMember.CallState.CALLING)
        }
        // A null callId falls back to the current call's id. The same applies to the actions
        // below.
        val add = hashMapOf<String, Any?>("roomName" to roomName, "callId" to (callId ?: this.callId), "members" to ArrayList(numbers))
        ZangiWrapper.sendAddConfMember(gson.toJson(add))
    }

    fun cancelMember(memberJid: String?, callId: String?) {
        memberJid ?: return
        changeMemberCallStatus(memberJid, ChatMember.CallState.DECLINE)
        sendAction(PendingMessageType.cancelMemberInConferenece, hashMapOf("roomName" to roomName, "callId" to (callId ?: this.callId), "number" to memberJid))
    }

    fun muteMember(callId: String?, mute: String, memberJid: String?) {
        memberJid ?: return
        // The local map changes at once, without waiting for the server to confirm.
        participantMuteMap[memberJid] = mute
        sendAction(PendingMessageType.muteMemberInConference, hashMapOf("roomName" to roomName, "callId" to (callId ?: this.callId), "number" to memberJid, "status" to mute))
    }

    fun muteUnMuteAllMembers(callId: String?, mute: String) {
        for (jid in callMembersMap.keys) {
            // This user's own entry is left as it is.
            if (jid != myId) participantMuteMap[jid] = mute
        }
        sendAction(PendingMessageType.muteUnMuteAllMembersInConference, hashMapOf("roomName" to roomName, "callId" to (callId ?: this.callId), "status" to mute))
    }

    /** Hands the initiator role to another member before this user leaves. */
    fun changeHost(callId: String?, memberJid: String?) {
        memberJid ?: return
        // The local initiator changes before the server's echo arrives.
        callInitiator = memberJid
        sendAction(PendingMessageType.changeConferenceInitiator, hashMapOf("roomName" to roomName, "callId" to (callId ?: this.callId), "initiator" to memberJid))
    }

    /** Asks the server whether a call is running in a group whose info has just arrived. */
    fun checkGroupExist(message: ZangiMessage?, group: ZangiGroup?) {
        // The group's uid is preferred to the message's group id. With neither, nothing is sent.
        val uid = group?.filedUid ?: message?.groupId() ?: return
        sendAction(PendingMessageType.checkConferenceCallExist, hashMapOf("roomName" to uid))
    }

    fun checkConferenceCallId(group: ZangiGroup?) {
        checkGroupExist(null, group)
    }

    /** A group's new info renames the members of a call running in it. */
    fun checkRecentUpdate(group: ZangiGroup?) {
        // Only members already in the call are renamed; group members outside it are not added.
        if (group == null || group.filedUid != roomName) return
        for (member in group.allMembers) {
            val inCall = callMembersMap[member.memberJid] ?: continue
            inCall.displayName = member.displayName
        }
    }

    // Group call events from the server.

    fun groupCallEventCreate(event: SignalingMessageFromConference?) {
        event ?: return
        // roomUid is preferred to roomName.
        resetCall(event.roomUid ?: event.roomName, event.callId, event.initiator)
        applyEvent(event)
    }

    fun groupCallEventJoin(event: SignalingMessageFromConference?) {
        event ?: return
        if (!isCurrent(event.callId)) return
        applyEvent(event)
    }

    fun groupCallEventAdd(event: SignalingMessageFromConference?) {
        event ?: return
        if (!isCurrent(event.callId)) return
        // Only new members go to CALLING, so known members keep their states. applyEvent runs
        // after, so members in the joined list end up IN_CALL.
        event.joinedMemberList?.forEach { if (!callMembersMap.containsKey(it)) changeMemberCallStatus(it, ChatMember.CallState.CALLING) }
        applyEvent(event)
    }

    fun groupCallEventCheck(event: SignalingMessageFromConference?) {
        event ?: return
        if (event.isCallExist == 1 && callId == null) {
            Logger.info(TAG, "a call runs in " + event.roomUid)
        }
        // While a call runs, results for other rooms are dropped. With no call running, any room's
        // result is applied.
        if (callId != null && (event.roomUid ?: event.roomName) != roomName) return
        applyEvent(event)
    }

    fun groupCallEventMute(event: SignalingMessageFromConference?) {
        event ?: return
        if (isCurrent(event.callId)) applyEvent(event)
    }

    fun groupCallEventMuteAll(event: SignalingMessageFromConference?) {
        groupCallEventMute(event)
    }

    fun groupCallEventChangeInitiator(event: SignalingMessageFromConference?) {
        event ?: return
        if (!isCurrent(event.callId)) return
        // A null initiator keeps the one already known.
        callInitiator = event.initiator ?: callInitiator
    }

    fun groupCallEventEnd(event: SignalingMessageFromConference?) {
        event ?: return
        if (isCurrent(event.callId)) clearCall()
    }

    // Group call messages from members.

    fun roomCallRinging(message: ZangiMessage) {
        memberEvent(message, ChatMember.CallState.RINGING)
    }

    fun roomCallJoin(message: ZangiMessage) {
        memberEvent(message, ChatMember.CallState.IN_CALL)
    }

    fun roomCallLeave(message: ZangiMessage) {
        memberEvent(message, ChatMember.CallState.LEAVE)
    }

    fun roomCallDecline(message: ZangiMessage) {
        memberEvent(message, ChatMember.CallState.DECLINE)
    }

    fun roomCallEnd(message: ZangiMessage) {
        val info = parseInfo(message)
        // Missing or unreadable info also ends the call, because a null id counts as current.
        if (isCurrent(info?.callId)) clearCall()
    }

    fun roomCallChangeInitiator(message: ZangiMessage) {
        val info = parseInfo(message) ?: return
        if (isCurrent(info.callId)) callInitiator = info.initiator ?: callInitiator
    }

    /** The server's list of who is in the call, with their states, mutes and stream ids. */
    fun changeOrCreateCurrentMembersInConference(message: ZangiMessage) {
        val info = parseInfo(message) ?: return
        // With no call running, the list starts one from its own info, so the check below passes.
        if (callId == null) resetCall(info.roomName, info.callId, info.initiator)
        if (!isCurrent(info.callId)) return
        info.initiator?.let { callInitiator = it }
        info.joinedMemberList?.forEach { changeMemberCallStatus(it, ChatMember.CallState.IN_CALL) }
        // Runs after the joined list, so an explicit status overrides IN_CALL. Status strings
        // matching no state are skipped.
        info.memberStatusMap?.forEach { (jid, status) -> stateOf(status)?.let { changeMemberCallStatus(jid, it) } }
        info.participantMuteMap?.let { participantMuteMap.putAll(it) }
        info.membersIds?.forEach { m -> if (m.id != null && m.number != null) membersIdsMap[m.id!!] = m.number!! }
    }

    fun handleMuteEvent(message: ZangiMessage) {
        val info = parseInfo(message) ?: return
        if (isCurrent(info.callId)) info.participantMuteMap?.let { participantMuteMap.putAll(it) }
    }

    private fun memberEvent(message: ZangiMessage, state: ChatMember.CallState) {
        val info = parseInfo(message)
        if (!isCurrent(info?.callId)) return
        // A null sender is dropped by changeMemberCallStatus.
        changeMemberCallStatus(message.from, state)
    }

    private fun applyEvent(event: SignalingMessageFromConference) {
        event.initiator?.let { callInitiator = it }
        event.joinedMemberList?.forEach { changeMemberCallStatus(it, ChatMember.CallState.IN_CALL) }
        // Here mutes arrive as number and status entries, while member messages carry a map.
        // Entries missing either field are skipped.
        event.participantMuteMap?.forEach { m -> if (m.number != null && m.status != null) participantMuteMap[m.number!!] = m.status!! }
        event.membersIds?.forEach { m -> if (m.id != null && m.number != null) membersIdsMap[m.id!!] = m.number!! }
    }

    private fun parseInfo(message: ZangiMessage): ConferenceCallMessageInfo? {
        val json = message.msgInfo
        if (json.isNullOrEmpty()) return null
        return try {
            // Only JsonSyntaxException is caught.
            gson.fromJson(json, ConferenceCallMessageInfo::class.java)
        } catch (e: JsonSyntaxException) {
            Logger.error(TAG, "bad group call info " + e.message)
            null
        }
    }

    /**
     * Matches enum names without regard to case, for example "in_call" gives IN_CALL.
     */
    private fun stateOf(status: String?): ChatMember.CallState? =
        ChatMember.CallState.values().firstOrNull { it.name.equals(status, true) }

    /** An event with no call id, or with the current one, belongs to the current call. */
    private fun isCurrent(eventCallId: String?): Boolean = callId == null || eventCallId == null || eventCallId == callId

    private fun resetCall(room: String?, id: String?, initiator: String?) {
        // Clearing first keeps members and mutes from the previous call out of the new one. The
        // fields are set after because clearCall nulls callId and callInitiator.
        clearCall()
        roomName = room
        callId = id
        callInitiator = initiator
    }

    /**
     * roomName survives this; only resetCall replaces it.
     */
    private fun clearCall() {
        callId = null
        callInitiator = null
        callMembersMap.clear()
        participantMuteMap.clear()
        membersIdsMap.clear()
        synchronized(uiEvents) { uiEvents.clear() }
    }

    private fun sendAction(type: PendingMessageType, map: HashMap<String, Any?>) {
        // The same time serves as the pending's timestamp and in its msgId, for example "msgId"
        // followed by the milliseconds.
        val time = System.currentTimeMillis()
        // The server's result echoes the action with its msgId, which takes the pending off the queue.
        map["msgId"] = "msgId$time"
        SignalingMessageHandler.savePending(PendingMessage(map, time, "msgId$time", true, type, PendingType.setting))
    }
}
