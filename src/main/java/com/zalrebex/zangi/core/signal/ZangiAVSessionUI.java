/*
 * Carries a call session's UI-facing details across Android component or process boundaries as a
 * Parcelable. These details are ids, names, direction, mute, video, hold, start time, and account
 * details held as a JSON string. writeToParcel and readFromParcel must handle the same fields in
 * the same order, and CREATOR rebuilds instances through the Parcel constructor. parseCallInfo
 * turns the stored JSON into a CallInfo on demand.
 */
package com.zalrebex.zangi.core.signal;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.utils.Logger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ZangiAVSessionUI implements Parcelable {
    protected static String TAG = ZangiAVSessionUI.class.getSimpleName();

    private String sessionId;
    private String remoteName;
    private String localNumber;
    private String accountId;
    private String callInfoJson;

    private boolean incoming;
    /**
     * Starts false so that writeToParcel can unbox it even if setMuted was never called.
     */
    private Boolean muted = false;
    private boolean videoEnabled;
    private boolean onHold;
    private Long startTime;
    // Not parceled: they describe the session only while it lives in this process.
    private Boolean wrapperReady;
    private boolean callEstablished;
    private Long duration;

    public void setWrapperReady(Boolean wrapperReady) {
        this.wrapperReady = wrapperReady;
    }

    public void setCallEstablished(boolean callEstablished) {
        this.callEstablished = callEstablished;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }
    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
    public void setLocalNumber(String localNumber) {
        this.localNumber = localNumber;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public static final Creator<ZangiAVSessionUI> CREATOR = new Creator<ZangiAVSessionUI>() {
        @Override
        public ZangiAVSessionUI createFromParcel(Parcel in) {
            return new ZangiAVSessionUI(in);
        }

        @Override
        public ZangiAVSessionUI[] newArray(int size) {
            return new ZangiAVSessionUI[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 declares no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format: readFromParcel reads the same ten values in
        // exactly this order, so adding or moving a field needs the same change in both methods.
        dest.writeString(sessionId);
        dest.writeString(remoteName);
        dest.writeString(localNumber);
        dest.writeString(callInfoJson);
        // Booleans travel as single bytes, 1 for true and 0 for false, and the reader treats only
        // 1 as true.
        dest.writeByte((byte)(incoming ? 1 : 0));
        dest.writeByte((byte)(muted ? 1 : 0));
        dest.writeByte((byte)(videoEnabled ? 1 : 0));
        dest.writeByte((byte)(onHold ? 1 : 0));
        // startTime is unboxed to a primitive long, so it must be non-null whenever the object is
        // parceled.
        dest.writeLong(startTime);
        dest.writeString(accountId);
    }

    public void setMuted(Boolean muted) {
        this.muted = muted;
    }

    public void setCallInfoJson(String callInfoJson) {
        this.callInfoJson = callInfoJson;
    }
    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }
    public String getAccountId() {
        return this.accountId;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public ZangiAVSessionUI() {
    }


    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Builds a fresh ObjectMapper on each call and returns null when parsing fails. Failures
     * include malformed JSON, a null string, or a property CallInfo has no setter for, since a
     * default mapper rejects unknown properties. The raw JSON and the error are logged, and
     * callers must handle the null result.
     */
    public CallInfo parseCallInfo() {
        ObjectMapper mapper = new ObjectMapper();
        CallInfo info = null;
        try {
            // The anonymous TypeReference subclass captures CallInfo as the target type.
            TypeReference<CallInfo> typeReference = new TypeReference<CallInfo>() {
            };
            info = mapper.readValue(callInfoJson, typeReference);

        } catch (Exception e) {
            Logger.info(TAG,"CALL INFO FAIL!!!!!" + callInfoJson);
            Logger.error(TAG, e.getMessage(), e);
        }
        return info;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    /**
     * Mirrors writeToParcel field for field. wrapperReady, callEstablished and duration are not
     * read, so they come back as null, false and null.
     */
    private void readFromParcel(Parcel in) {
        this.sessionId = in.readString();
        this.remoteName = in.readString();
        this.localNumber = in.readString();
        this.callInfoJson = in.readString();
        this.incoming = in.readByte() == 1;
        this.muted = in.readByte() == 1;
        this.videoEnabled = in.readByte() == 1;
        this.onHold = in.readByte() == 1;
        this.startTime = in.readLong();
        this.accountId = in.readString();
    }

    public ZangiAVSessionUI(Parcel in) {
        readFromParcel(in);
    }

}
