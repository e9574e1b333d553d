/*
 * Tracks one call's identity, mute, direction and ring/call state, and turns each state change
 * into updates on the RecentCall record returned by getRecentCall. setState keeps three flags,
 * incomingPending, groupIncoming and groupOutgoing, which are set when the call enters an
 * incoming, group or outgoing state. The later IN_CALL and TERMINATED transitions read these flags
 * to choose the record's type, so the entry state must be set before them. wasAnswered and the two
 * group flags only ever become true, so they hold for the rest of this object's life.
 */
package com.zalrebex.zangi.core.signal;

import android.os.SystemClock;

import com.zalrebex.zangi.core.cache.EventTracker;
import com.zalrebex.zangi.core.media.CallMediaUtils;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;

public abstract class CallSession extends AvSession2 {
    protected CallMediaUtils mediaSession;
    protected boolean muted;
    protected boolean outgoing;
    private String username;
    private String displayName;
    private String callId;
    private String remoteNumber;
    protected CallState state;
    protected RingState ringState;
    private long startTime;
    private boolean incomingPending;
    private boolean wasAnswered;
    private boolean groupIncoming;
    private boolean groupOutgoing;

    public CallSession() {
        new EventTracker();
        // Starts with an empty username rather than null, so getUsername returns a non-null string
        // until a setter replaces it.
        this.username = "";
        this.state = CallState.NONE;
        this.ringState = RingState.NONE;
    }

    public enum CallState {
        NONE,
        INCOMING,
        IN_PROGRESS,
        ANSWERING,
        REMOTE_RINGING,
        EARLY_MEDIA,
        IN_CALL,
        TERMINATED,
        INCOMING_GROUP_CALL,
        OUTGOING_GROUP_CALL
    }

    public enum RingState {
        NONE,
        RINGING
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setRemoteNumber(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getCallId() {
        return this.callId;
    }

    public String getRemoteNumber() {
        return this.remoteNumber;
    }

    public CallMediaUtils getMediaSession() {
        return this.mediaSession;
    }

    public RingState getRingState() {
        return this.ringState;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isAnswered() {
        return wasAnswered;
    }

    public CallState getState() {
        return state;
    }

    public boolean isGroupIncoming() {
        return groupIncoming;
    }

    public boolean isIncomingPending() {
        return incomingPending;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setRingState(RingState ringState) {
        this.ringState = ringState;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public void setDisplayName(String displayName) {
        // Ignores null and any name equal to the remote number, keeping the previous display name.
        // For example, with remoteNumber "+15550100", setDisplayName("+15550100") leaves
        // displayName unchanged, so setRemoteNumber must come first for this filter to apply.
        if (displayName == null) return;
        if (!displayName.equals(remoteNumber)) {
            this.displayName = displayName;
        }
    }

    public void setState(CallState callState) {
        state = callState;
        RecentCall recentCall = getRecentCall();
        // Every transition rewrites the record's note with the current remote number, which may
        // still be null if it was never set.
        recentCall.setNote(getRemoteNumber());
        switch (callState) {
            case IN_CALL:
                wasAnswered = true;
                // The session's start time uses the monotonic elapsed-realtime clock, which suits
                // duration measurement, while the record below gets wall-clock milliseconds.
                setStartTime(SystemClock.elapsedRealtime());
                // Group calls only get their group type. The record's start time is set only for
                // one-to-one calls, whose type follows incomingPending.
                if (groupIncoming || groupOutgoing) {
                    if(groupIncoming) {
                        recentCall.setType(CallType.GROUP_INCOMING);
                    } else {
                        recentCall.setType(CallType.GROUP_OUTGOING);
                    }
                } else {
                    recentCall.setStartTime(System.currentTimeMillis());
                    recentCall.setType(incomingPending ? CallType.INCOMING : CallType.OUTGOING);
                }
                break;
            case TERMINATED:
                // An answered call records its end time unless the record reports a group. An
                // unanswered call becomes MISSED if it was incoming, MISSED_GROUP_CALL if it was
                // an incoming group call, and otherwise keeps the type it already had.
                if (wasAnswered) {
                    boolean hasGroup = recentCall.hasGroup();
                    if(!hasGroup) {
                        recentCall.setEndTime(System.currentTimeMillis());
                    }
                }
                else {
                    if (incomingPending) {
                        recentCall.setType(CallType.MISSED);
                    } else if(groupIncoming) {
                        recentCall.setType(CallType.MISSED_GROUP_CALL);
                    }
                }
                break;
            case INCOMING_GROUP_CALL:
                // Clearing incomingPending means an unanswered group call ends as
                // MISSED_GROUP_CALL, because TERMINATED checks incomingPending first.
                incomingPending = false;
                groupIncoming = true;
                recentCall.setType(CallType.GROUP_INCOMING);
                break;
            case OUTGOING_GROUP_CALL:
                incomingPending = false;
                groupOutgoing = true;
                recentCall.setType(CallType.OUTGOING);
                break;
            case NONE:
            case IN_PROGRESS:
                incomingPending = false;
                recentCall.setType(CallType.OUTGOING);
                break;
            case INCOMING:
                incomingPending = true;
                break;
            // ANSWERING, REMOTE_RINGING and EARLY_MEDIA all land here and set the record type to
            // FAILED.
            default:
                recentCall.setType(CallType.FAILED);
        }
    }
}
