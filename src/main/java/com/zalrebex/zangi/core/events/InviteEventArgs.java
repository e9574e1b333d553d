package com.zalrebex.zangi.core.events;

import android.os.Parcel;

import com.zalrebex.zangi.core.media.CallMediaUtils;

/**
 * An invite (call session) event: the session's call id, what happened, the media of the call,
 * the remote party and the event's value (for example "true" or "false" for POOR_CONNECTION).
 */
public class InviteEventArgs extends EventArgs {
    private final String sessionId;
    private final InviteEventType eventType;
    private final CallMediaUtils mediaType;
    private final String remoteParty;
    private final String message;

    public InviteEventArgs(String sessionId, InviteEventType eventType, String remoteParty, String message) {
        // The four-argument form leaves the media null. The parcel still writes and reads that
        // null.
        this(sessionId, eventType, null, remoteParty, message);
    }

    public InviteEventArgs(String sessionId, InviteEventType eventType, CallMediaUtils mediaType, String remoteParty, String message) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.mediaType = mediaType;
        this.remoteParty = remoteParty;
        this.message = message;
    }

    /**
     * Reads in the exact order writeToParcel writes: id, type, media, party, value. A change to
     * one order needs the same change to the other.
     */
    protected InviteEventArgs(Parcel in) {
        sessionId = in.readString();
        eventType = (InviteEventType) in.readSerializable();
        mediaType = (CallMediaUtils) in.readSerializable();
        remoteParty = in.readString();
        message = in.readString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public InviteEventType getEventType() {
        return eventType;
    }

    public CallMediaUtils getMediaType() {
        return mediaType;
    }

    /**
     * getCallMedia and getMediaType return the same field, as do getMessage and getEventValue.
     */
    public CallMediaUtils getCallMedia() {
        return mediaType;
    }

    public String getRemoteParty() {
        return remoteParty;
    }

    public String getMessage() {
        return message;
    }

    public String getEventValue() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        // Enums go as Serializable, so a null media type comes back as null.
        dest.writeSerializable(eventType);
        dest.writeSerializable(mediaType);
        dest.writeString(remoteParty);
        dest.writeString(message);
    }

    public static final Creator<InviteEventArgs> CREATOR = new Creator<InviteEventArgs>() {
        @Override
        public InviteEventArgs createFromParcel(Parcel in) {
            return new InviteEventArgs(in);
        }

        @Override
        public InviteEventArgs[] newArray(int size) {
            return new InviteEventArgs[size];
        }
    };
}
