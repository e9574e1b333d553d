/*
 * Carries a presence or chat-event record: sender, alias, status, message id, an int end-to-end
 * support flag, the event action and last-activity data. The @JsonIgnore annotations on the getter
 * and setter keep lastActivitiDate out of Jackson reading and writing. Every other property is
 * bound through its accessors.
 */
package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.ChatEventAction;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class InstantMessage implements Serializable{

    private static final String TAG = InstantMessage.class.getSimpleName();
	/**
	 * Starts at -1, so a message whose last activity was never set reads -1 rather than 0.
	 */
	private long lastActivity = -1;
	private int status;
	private String from;
	private String alias;
	private String lastActivitiDate;
	private String msgId;
	/**
	 * Stored as an int rather than a boolean. No shown code gives meaning to particular values.
	 */
	private int isE2ESupport;
	private ChatEventAction instMessageType;

	public String getAlias() {
        return alias;
    }

    public String getFrom() {
        return from;
    }

    public ChatEventAction getInstMessageType() {
        return instMessageType;
    }

    public int getIsE2ESupport() {
        return isE2ESupport;
    }

    /**
     * Jackson ignores this property, so the string is never written to or read from JSON and can
     * only be set in code.
     */
    @JsonIgnore
    public String getLastActivitiDate() {
        return lastActivitiDate;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getStatus() {
        return status;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setInstMessageType(ChatEventAction instMessageType) {
        this.instMessageType = instMessageType;
    }

    public void setIsE2ESupport(int isE2ESupport) {
        this.isE2ESupport = isE2ESupport;
    }

    @JsonIgnore
    public void setLastActivitiDate(String lastActivitiDate) {
        this.lastActivitiDate = lastActivitiDate;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
