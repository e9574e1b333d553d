/*
 * Missed-call record holding an alias, a call id, a caller and a long time value, each set and
 * read through plain accessors.
 */
package com.zalrebex.zangi.core.model.http;

public class MissedCall {
    private String alias;
    private String callId;
    private String from;
    private long time;

    public String getAlias() {
        return alias;
    }
    public String getCallId() {
        return callId;
    }
    public String getFrom() {
        return from;
    }
    public long getTime() {
        return time;
    }
    /**
     * Sets alias only; the from field changes only through setFrom.
     */
    public void setAlias(String from) {
        this.alias = from;
    }
    public void setCallId(String callId) {
        this.callId = callId;
    }
    public void setFrom(String from) {
        this.from = from;
    }
    public void setTime(long time) {
        this.time = time;
    }
}
