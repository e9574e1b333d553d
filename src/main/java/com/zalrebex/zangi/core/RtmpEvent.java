/*
 * Holds the fields of one event as a serializable value, built by one of five constructors: a
 * (data, code) pair, a set of strings, a set of byte arrays decoded to strings, or two string
 * forms that mark the event as local. Numeric event codes pass through mapEventTypeCode, so the
 * three code-taking constructors always end with a non-null type. The two local constructors store
 * the EventType they are given. Every field has a getter, but only eight have setters, so the rest
 * are fixed once construction ends. The exception is callNumber, which getCallNumber rewrites in
 * place. toDebugString renders all fields for logging.
 */
package com.zalrebex.zangi.core;

import java.io.Serializable;
import java.util.Arrays;

public class RtmpEvent implements Serializable {

    private String messageType;
    private String callNumber;
    private String displayName;
    private String callId;
    private String publishName;
    private String playName;
    private String stunIp;
    /**
     * True only for events built by the two constructors that take an EventType; every other
     * constructor leaves or sets it false.
     */
    private boolean local;
    private int bData;
    private String settings;
    private String callType;
    private long callTime;
    private long registerTime;
    private String firstName;
    private String lastName;
    private String avatarHash;
    /**
     * Set only by the (data, code) constructor or setActiveUsersData; the getter hands back the
     * same array reference, not a copy.
     */
    private byte[] activeUsersData;
    private String incomingCallId;
    private int isVoip;
    private int isXmppConnect;
    private String syncNumber;

    /**
     * Set by every constructor; the code-taking ones pass it through mapEventTypeCode, while the
     * local ones store the argument unchanged.
     */
    private EventType eventType;

    /** A code with no EventType of its own reads as event_type_unknown. */
    private static EventType mapEventTypeCode(int code) {
        EventType type = EventType.Companion.lookup(code);
        return type != null ? type : EventType.event_type_unknown;
    }

    /**
     * Fills only the event type and the raw data array; every string stays null, every number 0
     * and local false.
     */
    public RtmpEvent(byte[] data, int eventType) {
        this.eventType = mapEventTypeCode(eventType);
        this.activeUsersData = data;
    }

    /**
     * Arrays.toString prints the bytes of activeUsersData (or null) instead of the array's
     * identity hash; unset string fields appear as 'null' inside the quotes.
     */
    public String toDebugString() {
        return "RtmpEvent{" +
                "messageType='" + messageType + '\'' +
                ", callNumber='" + callNumber + '\'' +
                ", displayName='" + displayName + '\'' +
                ", callId='" + callId + '\'' +
                ", publishName='" + publishName + '\'' +
                ", playName='" + playName + '\'' +
                ", stunIp='" + stunIp + '\'' +
                ", local=" + local +
                ", bData=" + bData +
                ", settings='" + settings + '\'' +
                ", callType='" + callType + '\'' +
                ", callTime=" + callTime +
                ", registerTime=" + registerTime +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", avatarHash='" + avatarHash + '\'' +
                ", activeUsersData=" + Arrays.toString(activeUsersData) +
                ", incomingCallId='" + incomingCallId + '\'' +
                ", isVoip=" + isVoip +
                ", isXmppConnect=" + isXmppConnect +
                ", syncNumber='" + syncNumber + '\'' +
                ", eventType=" + eventType +
                '}';
    }

    public byte[] getActiveUsersData() {
        return activeUsersData;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public String getCallId() {
        return callId;
    }

    public String getCallNumber() {
        // Strips a leading "sip:" and anything from the first "@" on, then stores the result back
        // into callNumber so later calls and other readers see the stripped value; for example
        // "sip:1001@host" becomes "1001". A null number, or one without the prefix, is returned as
        // it is.
        if(callNumber != null &&  callNumber.startsWith("sip:")) {
            // With "sip:" present but no "@", idx is -1 and everything after the prefix is
            // kept.
            int idx = callNumber.indexOf("@");
            callNumber = idx >= 0 ? callNumber.substring(4, idx) : callNumber.substring(4);
        }
        return callNumber;
    }

    public long getCallTime() {
        return callTime;
    }

    public String getCallType() {
        return callType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getIncomingCallId() {
        return incomingCallId;
    }

    public int getIsVoip() {
        return isVoip;
    }

    public int getIsXmppConnect() {
        return isXmppConnect;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getPlayName() {
        return playName;
    }

    public String getPublishName() {
        return publishName;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public String getSettings() {
        return settings;
    }

    public String getStunIp() {
        return stunIp;
    }

    public String getSyncNumber() {return syncNumber; }

    public boolean isLocal() {
        return local;
    }

    public int isbData() {
        return bData;
    }

    public void setActiveUsersData(byte[] activeUsersData) {
        this.activeUsersData = activeUsersData;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setIncomingCallId(String incomingCallId) {
        this.incomingCallId = incomingCallId;
    }

    public void setIsVoip(int isVoip) {
        this.isVoip = isVoip;
    }

    public void setIsXmppConnect(int isXmppConnect) {
        this.isXmppConnect = isXmppConnect;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Builds a non-local event from ready strings; firstName, lastName, avatarHash,
     * incomingCallId, syncNumber and activeUsersData stay null, and isXmppConnect stays 0.
     */
    public RtmpEvent(String messageType, String callNumber, String displayName, String callId, String publishName, String playName, String stunIp, String settings,
                     String callType, int bData, int eventType, long callTime, long registerTime) {
        super();

        this.messageType = messageType;
        this.callNumber = callNumber;
        this.displayName = displayName;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.stunIp = stunIp;
        this.bData = bData;
        this.eventType = mapEventTypeCode(eventType);
        this.local = false;
        this.settings = settings;
        this.callType = callType;
        this.callTime = callTime;
        this.registerTime = registerTime;
        this.isVoip = 0;
    }

    /**
     * Each non-null byte array is decoded with new String(byte[]), that is with the platform
     * default charset; a null array leaves its field null, and activeUsersData stays null here.
     */
    public RtmpEvent(byte[] messageType, byte[] callNumber, byte[] displayName,
                        byte[] incomingCallId, byte[] callId,
                        byte[] publishName, byte[] playName,
                        byte[] stunIp, byte[] settings,
                        byte[] callType, int bData, int eventType, long callTime, long registerTime,
                        byte[] firstName, byte[] lastName,
                        byte[] avatarHash, int isVoip, int isXmppConnect, int sync) {
        super();

        if (messageType != null)
            this.messageType = new String(messageType);
        if (callNumber != null)
            this.callNumber = new String(callNumber);
        if (displayName != null)
            this.displayName = new String(displayName);
        if (callId != null)
            this.callId = new String(callId);
        if (publishName != null)
            this.publishName = new String(publishName);
        if (playName != null)
            this.playName = new String(playName);
        if (stunIp != null)
            this.stunIp = new String(stunIp);
        if (settings != null)
            this.settings = new String(settings);
        if (callType != null)
            this.callType = new String(callType);
        this.bData = bData;
        this.eventType = mapEventTypeCode(eventType);
        this.local = false;
        this.callTime = callTime;
        this.registerTime = registerTime;
        if (firstName != null)
            this.firstName = new String(firstName);
        if (lastName != null)
            this.lastName = new String(lastName);
        if (avatarHash != null)
            this.avatarHash = new String(avatarHash);
        this.isVoip = isVoip;
        this.isXmppConnect = isXmppConnect;
        if (incomingCallId != null)
            this.incomingCallId = new String(incomingCallId);
    }

    /**
     * Builds an event marked local, storing eventType as given without any code mapping;
     * displayName, stunIp, settings, the times and the other fields keep their defaults.
     */
    public RtmpEvent(String messageType, String callNumber, String callId, String publishName, String playName, EventType eventType) {
        super();

        this.messageType = messageType;
        this.callNumber = callNumber;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.eventType = eventType;
        this.local = true;
    }

    /**
     * Same as the previous constructor but also records syncNumber; no other constructor sets that
     * field.
     */
    public RtmpEvent(String messageType, String callNumber, String callId, String publishName, String playName, EventType eventType, String syncNumber) {
        super();

        this.messageType = messageType;
        this.callNumber = callNumber;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.eventType = eventType;
        this.local = true;
        this.syncNumber = syncNumber;
    }
}
