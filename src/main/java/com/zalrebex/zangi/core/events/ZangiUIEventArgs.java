package com.zalrebex.zangi.core.events;

import android.os.Parcel;

import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;

/**
 * A call state for the call screens: the session's call id, the state, the remote party, the
 * event's value and the call info JSON. The screens read the session itself from AvSession.
 */
public class ZangiUIEventArgs extends EventArgs {
    private final String sessionId;
    private final CallErrorType eventType;
    private final String remoteParty;
    private final String data;
    private final String callInfo;

    public ZangiUIEventArgs(String sessionId, CallErrorType eventType, String remoteParty, String data, String callInfo) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.remoteParty = remoteParty;
        this.data = data;
        this.callInfo = callInfo;
    }

    /**
     * Reads in writeToParcel's order: id, type, party, data, call info. A change to one order
     * needs the same change to the other.
     */
    protected ZangiUIEventArgs(Parcel in) {
        sessionId = in.readString();
        eventType = (CallErrorType) in.readSerializable();
        remoteParty = in.readString();
        data = in.readString();
        callInfo = in.readString();
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * getCallId returns the session id, and getType returns the event type, under second names.
     */
    public String getCallId() {
        return sessionId;
    }

    public CallErrorType getEventType() {
        return eventType;
    }

    public CallErrorType getType() {
        return eventType;
    }

    public String getRemoteParty() {
        return remoteParty;
    }

    public String getData() {
        return data;
    }

    public String getCallInfo() {
        return callInfo;
    }

    /**
     * The UI snapshot of the session, or null once the session is gone.
     */
    public ZangiAVSessionUI getAvSession() {
        // Only the id crosses the parcel. The session is looked up again on each call, so a
        // receiver gets null once the call has ended.
        AvSession session = AvSession.findSession(sessionId);
        return session == null ? null : session.getSessionUI();
    }

    public ZangiAVSessionUI getSession() {
        return getAvSession();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeSerializable(eventType);
        dest.writeString(remoteParty);
        dest.writeString(data);
        dest.writeString(callInfo);
    }

    public static final Creator<ZangiUIEventArgs> CREATOR = new Creator<ZangiUIEventArgs>() {
        @Override
        public ZangiUIEventArgs createFromParcel(Parcel in) {
            return new ZangiUIEventArgs(in);
        }

        @Override
        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }
    };
}
