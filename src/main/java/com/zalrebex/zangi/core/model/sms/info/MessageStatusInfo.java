/*
 * A mutable holder for one message's status: it pairs a message id and a conversation jid with a
 * user id, an integer status code and a time stamp. The constructor sets all five values, each
 * setter replaces one of them, and toString prints all five in a form suited to logging.
 */
package com.zalrebex.zangi.core.model.sms.info;

public class MessageStatusInfo {

    private String msgId;
    private String convJid;
    private String userId;
    private int msgStatus;
    private long statusTime;

    /**
     * Stores each argument as given, with no checks, so null strings and any status or time value
     * are accepted.
     */
    public MessageStatusInfo(String msgId, String convJid, String userId, int msgStatus, long statusTime) {
        this.msgId = msgId;
        this.convJid = convJid;
        this.userId = userId;
        this.msgStatus = msgStatus;
        this.statusTime = statusTime;
    }

    public String getConvJid() {
        return convJid;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public long getStatusTime() {
        return statusTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setConvJid(String convJid) {
        this.convJid = convJid;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public void setStatusTime(long statusTime) {
        this.statusTime = statusTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "MessageStatusInfo{" +
                "msgId='" + msgId + '\'' +
                ", convJid='" + convJid + '\'' +
                ", userId='" + userId + '\'' +
                ", msgStatus=" + msgStatus +
                ", statusTime=" + statusTime +
                '}';
    }
}
