/*
 * One conversation's mute record and its mapping to and from a database row. create and
 * fromConversation build an item whose delta is derived from its MuteType, the Cursor constructor
 * reads the mute_* columns, and toContentValues writes them back, so the column names in those two
 * must stay in step. getTotalTime adds delta to the start time, and MUTED_FOREVER stores a delta
 * of -1.
 */
package com.zalrebex.zangi.core.mute;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.StringUtils;

import java.io.Serializable;

public class MuteItem implements Serializable {

    public static final String TAG = MuteItem.class.getSimpleName();

    /**
     * The Cursor constructor passes the row's mute_id here and the value is dropped;
     * toContentValues writes no id column either.
     */
    public void setId(long anId) {
        // the row id is not kept by this item
    }

    /**
     * Each constant's value equals its ordinal, 0 to 5, and that int is what mute_type stores.
     */
    public enum MuteType implements Serializable {
        NOT_MUTED(0),
        MUTED_15_MIN(1),
        MUTED_60_MIN(2),
        MUTED_8_HRS(3),
        MUTED_24_HRS(4),
        MUTED_FOREVER(5);

        /**
         * Cached once because values() returns a fresh array copy on each call.
         */
        private static MuteType[] ALL_VALUES = values();

        private final int value;

        MuteType(int value) {
            this.value = value;
        }

        /**
         * Indexes by position, which matches only because each value equals its ordinal: a stored
         * 3 gives MUTED_8_HRS, and a number outside 0 to 5 throws ArrayIndexOutOfBoundsException.
         */
        public static MuteType fromValue(int value) {
            return ALL_VALUES[value];
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Holds the conversation jid with leading symbols stripped when built by fromConversation.
     */
    private String itemStrId;

    private long znumId;
    /**
     * Mute length in milliseconds from getMuteDurationMillis: 0 for NOT_MUTED, -1 for
     * MUTED_FOREVER.
     */
    private long delta;

    private long conversationId;
    private long time;
    /**
     * A bare new MuteItem() therefore reports isMuted false.
     */
    private MuteType muteType = MuteType.NOT_MUTED;

    public MuteItem() {
    }

    public void setItemStrId(String itemStrId) {
        this.itemStrId = itemStrId;
    }

    public String getItemStrId() {
        return itemStrId;
    }

    public void setDelta(long delta) {
        this.delta = delta;
    }

    public long getDelta() {
        return delta;
    }

    public void setZnumId(long znumId) {
        this.znumId = znumId;
    }

    /**
     * Example: time 1,000,000 with MUTED_15_MIN gives delta 900,000 and a total of 1,900,000; for
     * MUTED_FOREVER the total is time minus 1, so check the type before treating it as an end
     * time.
     */
    public long getTotalTime() {
        return this.time + this.delta;
    }

    public long getZnumId() {
        return znumId;
    }

    /**
     * Every type after NOT_MUTED in declaration order counts as muted.
     */
    public Boolean isMuted() {
        return this.muteType.ordinal() > 0;
    }

    /**
     * The largest case, 24*60*60*1000 = 86,400,000, still fits in int arithmetic before widening
     * to long; a null type throws NullPointerException at the switch.
     */
    public static long getMuteDurationMillis(MuteType type) {
        long duration = 0;

        switch (type) {
            case NOT_MUTED:
                break;
            case MUTED_15_MIN:
                duration = 15 * 60 * 1000;
                break;
            case MUTED_60_MIN:
                duration = 60 * 60 * 1000;
                break;
            case MUTED_8_HRS:
                duration = 8 * 60 * 60 * 1000;
                break;
            case MUTED_24_HRS:
                duration = 24 * 60 * 60 * 1000;
                break;
            case MUTED_FOREVER:
                duration = -1;
                break;
        }
        return duration;
    }

    public long getConversationId() {
        return conversationId;
    }

    public MuteType getMuteType() {
        return muteType;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    /**
     * Expects a cursor positioned on a row; getColumnIndex returns -1 for any of the seven mute_*
     * columns that the query did not select.
     */
    public MuteItem(Cursor cursor) {
        int id = cursor.getColumnIndex("mute_id");
        int strId = cursor.getColumnIndex("mute_item_strid");
        int conversationId = cursor.getColumnIndex("mute_item_convid");
        int znumIdIndex = cursor.getColumnIndex("mute_item_znumid");
        int muteTypeIndex = cursor.getColumnIndex("mute_type");
        int muteTime = cursor.getColumnIndex("mute_time");
        int muteDelata = cursor.getColumnIndex("mute_delta");

        long _id = cursor.getLong(id);
        String item_strid = cursor.getString(strId);
        long item_conv_id = cursor.getLong(conversationId);
        long item_znum_id = cursor.getLong(znumIdIndex);
        int type = cursor.getInt(muteTypeIndex);
        long time = cursor.getLong(muteTime);
        long delta = cursor.getLong(muteDelata);


        this.setId(_id);
        this.setItemStrId(item_strid);
        this.setConversationId(item_conv_id);
        this.setZnumId(item_znum_id);
        // An out-of-range stored type throws here, as fromValue indexes the array directly.
        this.setMuteType(MuteType.fromValue(type));
        this.setTime(time);
        this.setDelta(delta);
    }

    public void setConversationId(long convId) {
        this.conversationId = convId;
    }

    public void setMuteType(MuteType muteType) {
        this.muteType = muteType;
    }

    /**
     * The keys match the columns the Cursor constructor reads, and the MuteType is stored as its
     * int value.
     */
    public static ContentValues toContentValues(MuteItem item) {
        ContentValues values = new ContentValues();
        values.put("mute_item_strid", item.getItemStrId());
        values.put("mute_item_convid", item.getConversationId());
        values.put("mute_item_znumid", item.getZnumId());
        values.put("mute_type", item.getMuteType().getValue());
        values.put("mute_time", item.getTime());
        values.put("mute_delta", item.getDelta());
        return values;
    }

    /**
     * delta is derived from mt rather than passed in, so toContentValues persists the duration
     * that matches the type.
     */
    public static MuteItem create(String itemStrid, MuteType mt, long time)
    {
        MuteItem item = new MuteItem();

        item.muteType = mt;
        item.itemStrId = itemStrid;
        item.time = time;
        item.delta = getMuteDurationMillis(mt);

        return item;
    }

    public static MuteItem fromConversation (Conversation conv, MuteType mt, long time)
    {
        // Returns null for a null conversation or an empty jid as judged by StringUtils.isEmpty.
        if (conv == null) return null;
        if (StringUtils.isEmpty(conv.getConversationJid())) return null;

        String itemStrId = PhoneUtils.stripLeadingSymbols(conv.getConversationJid());
        // stripLeadingSymbols can also yield null, which aborts the build.
        if (itemStrId == null) return null;

        MuteItem item = MuteItem.create(itemStrId, mt, time);
        // conversationId is set only here; znumId stays 0 on items built this way.
        item.conversationId = conv.getConversationFildId();

        return item;
    }
}
