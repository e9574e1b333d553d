/*
 * Holds display details cached for one message: link and smile flags and two widths, stored with
 * the message id and a row id. A record is either read from a cursor row or reset to -1 markers
 * for a given message id. setHasSmile depends on msgId already being set, so the order of setter
 * calls matters.
 */
package com.zalrebex.zangi.core.model.sms.info;

import android.database.Cursor;

import java.io.Serializable;

public class ZangiMessageInfo implements Serializable {

    private long id;
    private int hasLink;
    private int hasSmile;
    private String msgId;
    private float width;
    /**
     * Public, and also reachable through getlWidth and setlWidth.
     */
    public float lWidth;

    public ZangiMessageInfo() {
    }

    public int getHasLink() {
        return hasLink;
    }

    public int getHasSmile() {
        return hasSmile;
    }

    public long getId() {
        return id;
    }

    public String getMsgId() {
        return msgId;
    }

    public float getWidth() {
        return width;
    }

    public float getlWidth() {
        return lWidth;
    }

    /**
     * Marks both flags and both widths as -1 and attaches the message id; the row id is left as it
     * was.
     */
    public void reset(final String id) {
        setHasLink(-1);
        setHasSmile(-1);
        setlWidth(-1);
        setWidth(-1);
        setMsgId(id);
    }

    public void setHasLink(int hasLink) {
        this.hasLink = hasLink;
    }

    /**
     * While msgId is null, any value is stored as -1, so msgId has to be set first for a real flag
     * to stick.
     */
    public void setHasSmile(int hasSmile) {
        if (msgId == null) this.hasSmile = -1;
        else this.hasSmile = hasSmile;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setlWidth(float lWidth) {
        this.lWidth = lWidth;
    }

    @Override
    public String toString() {
        return "ZangiMessageInfo{" +
                "id='" + id + '\'' +
                ", hasLink='" + hasLink + '\'' +
                ", msgId='" + msgId + '\'' +
                ", width='" + width + '\'' +
                ", lWidth='" + lWidth + '\'' +
                ", hasSmile=" + hasSmile +
                '}';
    }

    /**
     * The cursor must be positioned on a row that has all six named columns; the widths are read
     * with getInt, so only whole-number widths reach the float fields.
     */
    public ZangiMessageInfo(Cursor cursor) {
        int id_idx = cursor.getColumnIndex("messageInfo_id");
        int hasLink_idx = cursor.getColumnIndex("zangiMessageInfo_hasLink");
        int hasSmile_idx = cursor.getColumnIndex("zangiMessageInfo_hasSmile");
        int msgId_idx = cursor.getColumnIndex("zangiMessage_id");
        int width_idx = cursor.getColumnIndex("zangiMessageInfo_width");
        int lWidth_idx = cursor.getColumnIndex("zangimessageInfo_lWidth");
        setId(cursor.getInt(id_idx));
        // Must come before setHasSmile, or a fresh instance would store -1 for the smile flag
        // whatever the column holds.
        setMsgId(cursor.getString(msgId_idx));
        setHasLink(cursor.getInt(hasLink_idx));
        setHasSmile(cursor.getInt(hasSmile_idx));
        setWidth(cursor.getInt(width_idx));
        setlWidth(cursor.getInt(lWidth_idx));
    }
}
