/*
 * Tracks group-room admin requests sent over the socket service until the server answers or they
 * time out, and passes the results to the registered RoomModel listeners. Each change method
 * builds a JSON payload with a random id. If presence is ready, it sends the payload and records
 * it under the conversation jid through createRequest; if not, it reports failure at once.
 * response() removes the matched request through deleteRequest. A 2-second Timer runs
 * checkTimeFired to fail stale requests, and the Timer cancels itself once no request is pending.
 * Models hear only about events whose jid matches the conversation field.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.Signaling.SignalingGroupInfo
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.CallSettings
import com.zalrebex.zangi.core.services.impl.PresenceServiceImpl
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.UserProfileHelper
import java.util.Random
import java.util.Timer
import java.util.TimerTask

object RoomManager {

    private val TAG = RoomManager::class.java.canonicalName
    /**
     * Pending requests keyed by conversation jid. A key is dropped as soon as its list empties, so
     * an empty map means nothing is outstanding.
     */
    private val requests = HashMap<String, ArrayList<RoomManagerRequest>>()
    /**
     * Listeners are added, removed and iterated only while holding this object's lock.
     */
    val models = ArrayList<RoomModel>()
    private var settingsTimer: Timer? = null
    // Seconds after which an unanswered request is reported as failed
    private var responseTimeOutTime = 45L
    /**
     * The conversation currently shown to the models. response, infoChanged, membersChanged and
     * rollChanged replace it with the fresh instance when the jid matches.
     */
    var conversation: Conversation? = null

    @Synchronized
    private fun createRequest(id: Long, jid: String, command: GroupCommand, json: String, number: String? = null, deleteHistory: Boolean = false): RoomManagerRequest {
        // Starts the timeout timer if it is not already running, so the first pending request
        // begins being checked.
        createTimer()
        val r = RoomManagerRequest(id, command, json, number, deleteHistory)
        requests.getOrPut(jid){ ArrayList<RoomManagerRequest>() }.add(r)
        return r
    }

    private fun createTimer() {
        if (settingsTimer != null) {
            return
        }
        Logger.info(TAG, "init settingsTimer")
        settingsTimer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                checkTimeFired()
            }
        }
        // The first check runs after 2 seconds and then every 2 seconds, so a timeout is reported
        // up to about 2 seconds after it is reached.
        settingsTimer?.schedule(task, 2000, 2000)
    }

    @Synchronized
    private fun deleteRequest(conversation: Conversation, command: GroupCommand, requestId: String): RoomManagerRequest? {
        var result: RoomManagerRequest? = null
        requests[conversation.conversationJid!!]?.apply {
            // The id from the response is parsed as a Long; a non-numeric id throws
            // NumberFormatException.
            val r = firstOrNull { it.id == requestId.toLong() }
            if (r != null) {
                remove(r)
                if (size == 0) {
                    requests.remove(conversation.conversationJid!!)
                }
                // Models are told of the response only when it belongs to the current
                // conversation; the request is removed either way.
                if (conversation.conversationJid == RoomManager.conversation?.conversationJid) {
                    synchronized(this@RoomManager) {
                        for (model in models) {
                            model.requestResponce(command, conversation, r.number)
                        }
                    }
                }
                result = r
            }
        }
        // Runs even when no request matched, so a late or unknown response can still stop an idle
        // timer.
        if (requests.size == 0) {
            invalidateSettingsTimer()
        }
        return result
    }

    private fun getId(): Long {
        // nextInt(50000000) yields 0..49999999, so ids range from 1 to 50000000.
        return (Random().nextInt(50000000) + 1).toLong()
    }

    private fun invalidateSettingsTimer() {
        // cancel stops further runs, purge drops the cancelled task, and nulling the field lets
        // createTimer build a new Timer later.
        settingsTimer?.cancel()
        settingsTimer?.purge()
        settingsTimer = null
    }

    /**
     * Used both by the timeout check and directly when presence is not ready; models hear about
     * the failure only for the current conversation.
     */
    private fun settingsTimerFired(jid: String, command: GroupCommand, number: String? = null) {
        if (conversation?.conversationJid == jid) {
            synchronized(this) {
                for (model in models) {
                    model.requestFaild(command, jid, number)
                }
            }
        }
    }

    fun addModel(model: RoomModel) {
        synchronized(this@RoomManager) {
            models.add(model)
        }
    }

    fun changeALLAdminSettings(conversation: Conversation, state: AdminState) {
        // ALL_ADMIN makes every member an admin; any other state sets everyone to MEMBER.
        val role = if (state == AdminState.ALL_ADMIN) {
            MemberRole.ADMIN
        } else {
            MemberRole.MEMBER
        }
        val id = getId()
        val json = SendChangeRoomStateJson(id.toString(), conversation.conversationJid!!, GroupCommand.changeRoleAll.ordinal, role.ordinal).toJsonString()
        // When not ready, nothing is sent or recorded and the failure is reported at once.
        if (PresenceServiceImpl.isReady) {
            ZangiEngine.getInstance().socketService.connectTo(json)
            createRequest(id, conversation.conversationJid!!, GroupCommand.changeRoleAll, json!!)
            // Models are told about the role change right after sending, before the server
            // replies.
            rollChanged(conversation)
        } else {
            settingsTimerFired(conversation.conversationJid!!, GroupCommand.changeRoleAll)
        }
    }

    fun changeMemberRole(conversation: Conversation, role: MemberRole, number: String) {
        val id = getId()
        val arrayList = ArrayList<String>()
        arrayList.add(number)
        val json = SendChangeRoomMembersRoleJson(id.toString(), conversation.conversationJid!!, GroupCommand.changeRole.ordinal, role.ordinal, arrayList).toJsonString()
        if (PresenceServiceImpl.isReady) {
            ZangiEngine.getInstance().socketService.connectTo(json)
            createRequest(id, conversation.conversationJid!!, GroupCommand.changeRole, json!!, number)
        } else {
            settingsTimerFired(conversation.conversationJid!!, GroupCommand.changeRole, number)
        }
    }

    /**
     * A null newAdmin is sent as an empty string. history is stored as the request's deleteHistory
     * flag, which response later reads to choose between clearing the conversation and marking it
     * deleted.
     */
    fun changeMemberRoleAndLeave(conversation: Conversation, number: String, newAdmin: String?, history: Boolean) {
        val id = getId()
        val arrayList = ArrayList<String>()
        arrayList.add(number)
        val json = SendChangeRoomAndLeaveJson(
                id.toString(),
                conversation.conversationJid!!,
                newAdmin ?: "",
                number).toJsonString()
        if (PresenceServiceImpl.isReady) {
            // Sent through removeConversation rather than connectTo; connected() resends this
            // command the same way.
            ZangiEngine.getInstance().socketService.removeConversation(json)
            createRequest(id, conversation.conversationJid!!, GroupCommand.changeRoleAndLeave, json!!, number, history)
        } else {
            settingsTimerFired(conversation.conversationJid!!, GroupCommand.changeRoleAndLeave, number)
        }
    }

    /**
     * The caller's command is both the ordinal in the payload and the request type passed to the
     * models on response or failure.
     */
    fun changeMemberSettings(conversation: Conversation, state: MemberConfigeState, command: GroupCommand) {
        val id = getId()
        val json = SendChangeRoomConfigurationJson(
                id.toString(),
                conversation.conversationJid!!,
                command.ordinal,
                state.ordinal).toJsonString()
        if (PresenceServiceImpl.isReady) {
            ZangiEngine.getInstance().socketService.connectTo(json)
            createRequest(id, conversation.conversationJid!!, command, json!!)
        } else {
            settingsTimerFired(conversation.conversationJid!!, command)
        }
    }

    @Synchronized
    fun checkRequest(jid: String, command: GroupCommand, number: String? = null): Boolean {
        requests[jid]?.apply {
            for (r in this) {
                if (r.type == command && r.number == number)
                    return true
            }
        }
        return false
    }

    @Synchronized
    fun checkTimeFired() {
        // Time is compared in seconds: a request with createTime 1000 expires once curTime reaches
        // 1045.
        val curTime = System.currentTimeMillis() / 1000
        val iter = requests.entries.iterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            val iterl = entry.value.iterator()
            while (iterl.hasNext()) {
                val value = iterl.next()
                if (value.createTime + responseTimeOutTime <= curTime) {
                    // The lock is already held here, and the nested synchronized on the same
                    // object re-enters it.
                    settingsTimerFired(entry.key, value.type, value.number)
                    // Removes through the iterators to avoid ConcurrentModificationException while
                    // walking the map.
                    iterl.remove()
                }
            }
            if (entry.value.size == 0)
                iter.remove()
        }
        if (requests.size == 0) {
            invalidateSettingsTimer()
        }
    }

    /**
     * After a reconnect, each pending request is resent through the same socket method used for
     * its command type. The stored requests are not changed, so their timeouts still count from
     * when they were created.
     */
    fun connected() {
        synchronized(this) {
            for ((_, value) in requests) {
                for (r in value) {
                    if (r.type == GroupCommand.delete) {
                        ZangiEngine.getInstance().socketService.deleteConversation(r.json)
                    } else if (r.type == GroupCommand.changeRoleAndLeave) {
                        ZangiEngine.getInstance().socketService.removeConversation(r.json)
                    } else {
                        ZangiEngine.getInstance().socketService.connectTo(r.json)
                    }
                }
            }
            // Reopens the current conversation only if listeners exist, no request is pending and
            // the user is not kicked; a null isKicked counts as not kicked.
            if (models.size > 0 && requests.size == 0 && conversation?.isKicked != true) {
                ZangiEngine.getInstance().socketService.openConversation(conversation?.conversationJid)
            }
        }
    }

    fun deleteGroup(jid: String, email: String) {
        val id = getId()
        val json = SendDeleteRoomJson(id.toString(), jid, email).toJsonString()
        if (PresenceServiceImpl.isReady) {
            ZangiEngine.getInstance().socketService.deleteConversation(json)
            createRequest(id, jid, GroupCommand.delete, json!!)
        } else {
            settingsTimerFired(jid, GroupCommand.delete)
        }
    }

    fun infoChanged(event: SignalingGroupInfo) {
        // Events for rooms the transport service cannot find are ignored.
        val conversation = ZangiEngine.getInstance().transportService.findConversation(event.roomUid) ?: return
        if (conversation.conversationJid == this@RoomManager.conversation?.conversationJid) {
            this.conversation = conversation
            // A user who is only a MEMBER has the models destroyed, yet they still receive
            // infoChanged below.
            if (conversation.me?.memberType == MemberRole.MEMBER) {
                synchronized(this) {
                    for (model in models) {
                        model.destroy()
                    }
                }
            }
            synchronized(this) {
                for (model in models) {
                    model.infoChanged(conversation)
                }
            }
        }
    }

    fun membersChanged(conversation: Conversation) {
        if (conversation.conversationJid == this@RoomManager.conversation?.conversationJid) {
            this.conversation = conversation
            // Losing admin rights or being deleted both destroy the models before they are told of
            // the change.
            if (conversation.myState == MemberRole.MEMBER || conversation.myState == MemberRole.DELETED) {
                synchronized(this) {
                    for (model in models) {
                        model.destroy()
                    }
                }
            }
            synchronized(this) {
                for (model in models) {
                    model.onMembersChanged()
                }
            }
        }
    }

    fun removeModel(model: RoomModel) {
        synchronized(this@RoomManager) {
            models.remove(model)
        }
    }

    fun response(command: GroupCommand, info: SignalingGroupInfo?) {
        // The conversation field is refreshed even when the event carries no request id.
        val conversation = ZangiEngine.getInstance().transportService.findConversation(info?.roomUid) ?: return
        if (conversation.conversationJid == this@RoomManager.conversation?.conversationJid) {
            this.conversation = conversation
        }
        val requestId = info?.requestId ?: return
        val r = deleteRequest(conversation, command, requestId)
        // r is null when the id is no longer pending, for example after it timed out, so no
        // cleanup happens.
        if (r != null && (r.type == GroupCommand.changeRoleAndLeave || r.type == GroupCommand.delete)) {
            // deleteGroup never sets deleteHistory, so a deleted group is marked DELETED instead
            // of being cleared.
            if (r.isDleteHistory) {
                ZangiEngine.getInstance().transportService.clearConversation(conversation)
            } else {
                conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false)
            }
            // Removes the local user from the member list; getUsername() must not be null or this
            // throws.
            conversation.removeMember(UserProfileHelper.getUsername()!!, true)
            NotificationCenter.postNotification(NotificationCenter.NotificationId.GROUP_CHANGED, conversation)
        }
    }

    /**
     * Called for the current conversation only; models receive the jid, not the conversation.
     */
    fun rollChanged(conversation: Conversation) {
        if (conversation.conversationJid == RoomManager.conversation?.conversationJid) {
            RoomManager.conversation = conversation
            synchronized(this) {
                for (model in models) {
                    model.rollChanged(conversation.conversationJid!!)
                }
            }
        }
    }
}
