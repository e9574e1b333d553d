/*
 * Serializable value object for one peer-to-peer chat message: identifiers, sender and recipient,
 * text, type, file size and status strings, exposed through plain getters and setters with no
 * checks. A new instance starts with msg as an empty string and msgType as "txt"; every other
 * reference field starts null and the numeric ones start at zero. toString prints every field
 * except data.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import java.io.Serializable;

public class ZangiMessageP2P implements Serializable {

    private String msgId;

    /**
     * Boxed, so unlike fileSize it stays null until set.
     */
    private Long time;

    private String from;

    private String to;

    private String msg = "";

    private String msgInfo;

    private String msgType = "txt";

    private long fileSize;

    private String chat;

    /**
     * Stored as an int; the code here gives particular values no meaning.
     */
    private int isRecived;

    private String seen;

    private String delivery;

    private String data;

    public String getChat() {
        return chat;
    }

    public String getData() {
        return data;
    }

    public String getDelivery() {
        return delivery;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFrom() {
        return from;
    }

    public int getIsRecived() {
        return isRecived;
    }

    public String getMsg() {
        return msg;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getSeen() {
        return seen;
    }

    public Long getTime() {
        return time;
    }

    public String getTo() {
        return to;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setIsRecived(int isRecived) {
        this.isRecived = isRecived;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setSeen(String seen) {
        this.seen = seen;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setTo(String to) {
        this.to = to;
    }

    @Override
    public String toString() {
        // Prints this field under the label isReceived, and prints seen and delivery without the
        // quotes used for the other strings.
        return "ZangiMessageP2P{" +
                "msgId='" + msgId + '\'' +
                ", time=" + time +
                ", from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", msg='" + msg + '\'' +
                ", msgInfo='" + msgInfo + '\'' +
                ", msgType='" + msgType + '\'' +
                ", fileSize=" + fileSize +
                ", chat='" + chat + '\'' +
                ", isReceived=" + isRecived +
                ", seen=" + seen +
                ", delivery=" + delivery +
                '}';
    }
}
