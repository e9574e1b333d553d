package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.EventType
import com.zalrebex.zangi.core.RtmpEvent
import com.zalrebex.zangi.core.api2.SignalingService
import com.zalrebex.zangi.core.events.InviteEventArgs
import com.zalrebex.zangi.core.events.InviteEventType
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.RegistrationStatus
import com.zalrebex.zangi.core.managers.ISignalingManager
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.wrapper.RtmpCallback
import com.zalrebex.zangi.core.wrapper.RtmpMediaType
import com.zalrebex.zangi.core.wrapper.VoipCall
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

/**
 * The signalling (presence) service the engine hands out: registration with the server runs in
 * CallSettings; this holds the manager that signalling events are reported to, and turns the
 * engine's registration and call events into those events.
 */
object PresenceServiceImpl : SignalingService, RtmpCallback {
    /**
     * When this is null, events still update CallSettings and call sessions, but nothing is
     * reported.
     */
    private var signalingManager: ISignalingManager? = null
    private var running = false
    private var autoReconnect = true
    private var lowBandwidth = false
    private var debugMode = false
    private var connectionTime = 0L

    /**
     * True only between start and stop while CallSettings reports a connection.
     */
    override val isReady: Boolean
        get() = running && isConnected

    override val isRunning: Boolean
        get() = running

    override val isConnected: Boolean
        get() = CallSettings.isConnected()

    override fun start(): Boolean {
        running = true
        // The callback is set before registration starts, so the first events reach onEvent.
        ZangiWrapper.setRtmpCallBack(this)
        // connectionTime is reset on start and on every reconnect.
        connectionTime = System.currentTimeMillis()
        return CallSettings.startRegistrationService()
    }

    override fun stop(): Boolean {
        running = false
        return CallSettings.stopRegistrationService()
    }

    override fun setDebugMode(enabled: Boolean) {
        debugMode = enabled
    }

    override fun reconnect() {
        connectionTime = System.currentTimeMillis()
        CallSettings.startRegistration()
    }

    override fun setAutoReconnect(value: Boolean) {
        autoReconnect = value
    }

    override fun setLowBandwidth(value: Boolean) {
        lowBandwidth = value
    }

    override fun getSignalingManager(): ISignalingManager? = signalingManager

    override fun setSignalingManager(signalingManager: ISignalingManager?) {
        this.signalingManager = signalingManager
    }

    override fun getLastPacketTime(): Long = ZangiWrapper.getLastPacketTime()

    override fun getConnectionTime(): Long = connectionTime

    /** Drops the registration and starts it again, as after a call service reset. */
    fun reset() {
        // running is left as it is, so registration restarts only if start was called and stop was
        // not.
        CallSettings.stopRegistrationService()
        if (running) {
            reconnect()
        }
    }

    override fun onEvent(event: RtmpEvent) {
        // Read once, so each event goes to a single manager even if the manager is swapped
        // meanwhile.
        val manager = signalingManager
        // The cases below handle their events directly; any other type goes through inviteTypes,
        // and one not listed there is dropped.
        when (event.eventType) {
            // Both connect events are handled the same way, and neither reaches the manager.
            EventType.event_connected, EventType.status_event_tcpconnected -> CallSettings.onTcpConnected()
            EventType.status_event_tcpdisconnected -> manager?.actionRegistrationEvent(RegistrationEventArgs(RegistrationStatus.CONNECTION_NOK))
            EventType.reg_event_type_registration_success -> {
                // CallSettings is updated before the manager hears of it, here and on failure.
                CallSettings.onRegistrationConnected()
                manager?.actionRegistrationEvent(RegistrationEventArgs(RegistrationStatus.REGISTRATION_OK))
            }
            EventType.reg_event_type_registration_failure -> {
                CallSettings.onRegistrationFailed()
                manager?.actionRegistrationEvent(RegistrationEventArgs(RegistrationStatus.REGISTRATION_NOK))
            }
            EventType.reg_event_type_unregistration_success -> manager?.actionRegistrationEvent(RegistrationEventArgs(RegistrationStatus.UNREGISTRATION_OK))
            // A missing number or name is passed on as an empty string.
            EventType.call_event_type_missedcall -> manager?.missedPushNotify(event.callNumber ?: "", "", event.displayName ?: "", false)
            EventType.call_event_type_incoming -> {
                // callType picks the rtmp_media_ entry of that name; a type with no matching entry
                // falls back to audio.
                val media = RtmpMediaType.values().firstOrNull { it.name == "rtmp_media_" + event.callType } ?: RtmpMediaType.rtmp_media_audio
                // The session must exist before invite, which looks up its media; if no session is
                // made, no INCOMING event is sent.
                AvSession.createIncomingSession(VoipCall(event.callId), media, event.callNumber, event.displayName, 0, false) ?: return
                invite(manager, event, InviteEventType.INCOMING)
            }
            EventType.call_event_type_accepted -> {
                // The state is set before CONNECTED goes out; for an unknown callId only the event
                // is sent.
                AvSession.findSession(event.callId)?.setState(CallSession.CallState.IN_CALL)
                invite(manager, event, InviteEventType.CONNECTED)
            }
            else -> inviteTypes[event.eventType]?.let { invite(manager, event, it) }
        }
    }

    /**
     * media is null when no session has this callId.
     */
    private fun invite(manager: ISignalingManager?, event: RtmpEvent, type: InviteEventType) {
        val media = AvSession.findSession(event.callId)?.mediaSession
        manager?.actionInviteEvent(InviteEventArgs(event.callId, type, media, event.callNumber, event.messageType), 0)
    }

    /** The other call events, by the invite event each one is. */
    private val inviteTypes = mapOf(
        EventType.status_event_video_on to InviteEventType.VIDEO_ON,
        EventType.call_event_type_outgoing_call to InviteEventType.OUTGOING,
        EventType.call_event_result_call to InviteEventType.RESULT_CALL,
        EventType.status_event_audio to InviteEventType.AUDIO,
        EventType.call_event_type_status to InviteEventType.INFO,
        EventType.call_event_type_ringing_wm to InviteEventType.EARLY_MEDIA,
        EventType.call_event_type_ringing to InviteEventType.RINGING,
        EventType.call_event_type_remote_hold to InviteEventType.REMOTE_HOLD,
        EventType.call_event_type_remote_unhold to InviteEventType.REMOTE_RESUME,
        EventType.call_event_type_local_hold_ok to InviteEventType.LOCAL_HOLD_OK,
        EventType.call_event_type_local_resume_ok to InviteEventType.LOCAL_RESUME_OK,
        EventType.status_event_initmedia to InviteEventType.MEDIA_UPDATED,
        EventType.call_event_type_busy_here to InviteEventType.BUSY,
        EventType.call_event_type_busy_here_2 to InviteEventType.BUSY,
        EventType.call_event_type_request_terminated to InviteEventType.TERMINATED,
        EventType.call_event_type_not_found to InviteEventType.NOT_FOUND,
        EventType.call_event_type_temporarily_unavailable to InviteEventType.UNAVAILABLE,
        EventType.call_event_type_not_acceptable_here to InviteEventType.FAILED,
        EventType.call_event_type_faild to InviteEventType.FAILED,
        EventType.status_event_noaudio to InviteEventType.NO_AUDIO,
        EventType.status_close_answering to InviteEventType.CLOSE_ANSWERING,
        EventType.status_close_call_result to InviteEventType.CLOSE_CALL_RESULT,
        EventType.call_event_type_decline to InviteEventType.TERMINATED,
        EventType.call_event_type_closed to InviteEventType.TERMINATED,
        EventType.call_event_type_nosuchcall to InviteEventType.TERMINATED,
        EventType.call_event_type_canceled to InviteEventType.TERMINATED,
        EventType.call_event_type_incompleteaddress to InviteEventType.INCOMPLETEADDRESS,
        EventType.call_event_type_notenoughcredit to InviteEventType.NOCREDIT
    )
}
