/*
 * Holds one call-history record: the peer (jid, number, display name), the call type, start and
 * end times, a duration, a missed flag, free-text note, extra and text fields, and an optional
 * group. Most members are plain accessors. hasGroup, getGroupUid and isInstant derive their
 * answers from the group and the two times. The record is Serializable, but the media helper is
 * left out of the serialized form.
 */
package com.zalrebex.zangi.core.model.recent;

import com.zalrebex.zangi.core.media.CallMediaUtils;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;

import java.io.Serializable;

public class RecentCall implements Serializable {
    private String jid;
    private long callId;
    private String number;
    private String displayName;
    /**
     * Because the field is transient, Java serialization skips it, so a deserialized record has
     * media set to null.
     */
    private transient CallMediaUtils media;
    private CallType type;
    private long startTime;
    private long endTime;
    private boolean missed;
    private String note = "";
    /**
     * Starts at -1, so a record whose duration was never set reads -1 rather than 0.
     */
    private long duration = -1;
    /**
     * Boxed Long that starts at 0. setLastModified accepts null, so getLastModified can return
     * null.
     */
    private Long lastModified =0L;
    private String extra = "";
    private String text;
    private ZangiGroup group = null;


    public void setGroup(ZangiGroup group) {
        this.group = group;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setCallId(long callId) {
        this.callId = callId;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getJid() {
        return jid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getStartTime() {
        return startTime;
    }

    public ZangiGroup getGroup() {
        return group;
    }

    /**
     * Returns an empty string, not null, when no group is attached. Otherwise it returns the
     * group's getFiledUid value.
     */
    public String getGroupUid() {
        return group != null ? group.getFiledUid() : "";
    }

    public long getCallId() {
        return callId;
    }

    public String getText() {
        return text;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public long getEndTime() {
        return endTime;
    }

    public CallType getType() {
        return type;
    }

    public boolean isMissed() {
        return missed;
    }

    public boolean hasGroup() {
        return group != null;
    }

    /**
     * True when the end time equals the start time; for example, start 5000 and end 5000 give 0.
     * It is also true for a fresh record where neither time was set, since both are 0.
     */
    public boolean isInstant() {
        return (endTime - startTime) == 0;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExtra() {
        return extra;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getNumber() {
        return number;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getDuration() {
        return duration;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setMedia(CallMediaUtils media) {
        this.media = media;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public void setMissed(boolean missed) {
        this.missed = missed;
    }
}
