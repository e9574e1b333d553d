/*
 * Holds two int tables that turn enum constants into small case numbers: one indexed by EventType
 * ordinal, covering connection, registration, call and media status events, and one indexed by
 * SignalSession.State ordinal. A switch reads table[constant.ordinal()] and branches on the number
 * it gets. Each table must be fully filled before any read, and the static block fills both when
 * the class first loads.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.EventType;
import com.zalrebex.zangi.core.signal.SignalSession;

// Ordinal lookup tables used by switch statements over call, registration and status events.
public final class CallEventSwitchMap {

    /**
     * Sized from EventType.values(), so every EventType ordinal is a valid index. The 38 listed
     * constants get case numbers 1 to 38, and every other EventType stays 0, which matches no case
     * and goes to the switch's default branch. For example, event_connected reads 2, while a chat
     * event such as chat_event_type_txt_msg_recieved reads 0.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$ChatEvent = new int[EventType.values()
            .length];

    /**
     * Left unassigned in its declaration, so the static block must assign it exactly once. It
     * holds a single entry, TERMINATED mapped to 1, and every other state reads 0.
     */
    public static final int[] $SwitchMap$com$beint$zangi$core$signal$SignalSession$State;

    static {
        // Ordinals are taken when the class loads rather than written as fixed numbers, so the
        // entries stay right if EventType constants are reordered. Each constant appears once, so
        // no entry overwrites another.
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.status_event_video_on.ordinal()] = 1;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.event_connected.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.status_event_tcpconnected.ordinal()] = 3;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.status_event_tcpdisconnected.ordinal()] = 4;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.reg_event_type_registration_success.ordinal()] = 5;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.reg_event_type_registration_failure.ordinal()] = 6;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.reg_event_type_unregistration_success.ordinal()] = 7;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_outgoing_call.ordinal()] = 8;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_result_call.ordinal()] = 9;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_accepted.ordinal()] = 10;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.status_event_audio.ordinal()] = 11;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_status.ordinal()] = 12;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_missedcall.ordinal()] = 13;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_incoming.ordinal()] = 14;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_ringing_wm.ordinal()] = 15;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_ringing.ordinal()] = 16;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_remote_hold.ordinal()] = 17;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_remote_unhold.ordinal()] = 18;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_local_hold_ok.ordinal()] = 19;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_local_resume_ok.ordinal()] = 20;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.status_event_initmedia.ordinal()] = 21;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_busy_here_2.ordinal()] = 22;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_request_terminated.ordinal()] = 23;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_not_found.ordinal()] = 24;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_temporarily_unavailable.ordinal()] = 25;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_not_acceptable_here.ordinal()] = 26;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_faild.ordinal()] = 27;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.status_event_noaudio.ordinal()] = 28;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.status_close_answering.ordinal()] = 29;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.status_close_call_result.ordinal()] = 30;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_busy_here.ordinal()] = 31;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_decline.ordinal()] = 32;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_closed.ordinal()] = 33;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_nosuchcall.ordinal()] = 34;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_canceled.ordinal()] = 35;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_incompleteaddress.ordinal()] = 36;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.call_event_type_notenoughcredit.ordinal()] = 37;
        $SwitchMap$com$beint$zangi$core$ChatEvent[EventType.status_event_activity.ordinal()] = 38;
        // Created only after the event table is filled, and sized from
        // SignalSession.State.values(), so no state's ordinal can index past its end.
        $SwitchMap$com$beint$zangi$core$signal$SignalSession$State = new int[SignalSession.State.values().length];
        // Only TERMINATED gets a case number, so a switch over this table singles out that state
        // and sends every other state to its default branch.
        $SwitchMap$com$beint$zangi$core$signal$SignalSession$State[SignalSession.State.TERMINATED.ordinal()] = 1;
    }
}
