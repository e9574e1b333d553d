/*
 * Records when a media message's retention period started, tied to the message by msgId, and
 * purges messages whose period has ended. checkLiveDurationTimes reads the retention setting from
 * the profile service. It then collects the LiveDuration of every file message from the transport
 * service and works out the seconds left for each. Zero or less deletes that message by id. The
 * retention choices are the KeepMediaEnums values in seconds, and FOREVER turns the sweep off.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.Typed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LiveDuration implements Serializable, Comparable<LiveDuration>, Typed {
    private static final String TAG = LiveDuration.class.getSimpleName();
    private long id;

    private long startTime;

    private String msgId;

    public LiveDuration(long startTime, String msgId) {
        this.startTime = startTime;
        this.msgId = msgId;
    }

    /**
     * The cursor must already sit on a row that has all three message_live_duration columns,
     * because getColumnIndex returns -1 for a missing column.
     */
    public LiveDuration(Cursor cursor) {
        int idIndex = cursor.getColumnIndex("message_live_duration_id");
        int timeIndex = cursor.getColumnIndex("message_live_duration_time");
        int msgIdIndex = cursor.getColumnIndex("message_live_duration_msg_id");
        setId(cursor.getLong(idIndex));
        setLiveDurationTime(cursor.getLong(timeIndex));
        setMsgId(cursor.getString(msgIdIndex));
    }

    public long getId() {
        return id;
    }

    public long getLiveDurationTime() {
        return startTime;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLiveDurationTime(long startTime) {
        this.startTime = startTime;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public String toString() {
        return "LiveDuration {" + " " +
                " id = '" + id + '\'' +
                " msgId = '" + msgId + '\'' +
                ", liveDurationTime = '" + startTime +
                '}';
    }

    /**
     * Skips messages whose getLiveDuration is null, so the list holds only messages with a
     * retention start.
     */
    private static List<LiveDuration> getLiveDurationList() {
        List<ZangiMessage> allFilesConversations = ZangiEngine.getInstance().getTransportService().getFileMessages();
        Logger.warning(TAG, "message.getLiveDuration()   allFilesConversations: " + allFilesConversations.size());
        List<LiveDuration> liveDurationList = new ArrayList<>();
        for (ZangiMessage message : allFilesConversations) {
            if (message.getLiveDuration() != null) {
                liveDurationList.add(message.getLiveDuration());
            }
        }
        return liveDurationList;
    }

    /**
     * Deletes the whole message identified by msgId, not only this record.
     */
    private static void deleteLiveDuration(LiveDuration liveDuration) {
        Logger.warning(TAG , "deleteLiveDuration");
        ZangiEngine.getInstance().getTransportService().deleteMessageById(liveDuration.getMsgId());

    }

    public static void checkLiveDurationTimes() {
        long liveDurationLong = ZangiEngine.getInstance().getProfileService().getLong("LIVE_DURATION_SETTINGS",
                KeepMediaEnums.FOREVER.value);
        // With FOREVER, the sweep stops before any message is fetched from the transport service.
        if (liveDurationLong == KeepMediaEnums.FOREVER.value) {
            return;
        }
        List<LiveDuration> liveDurationList = getLiveDurationList();
        Logger.warning(TAG, "checkLiveDurationTimes /size: " + liveDurationList.size());
        if (liveDurationList.size() == 0) {
            return;
        }
        for (LiveDuration liveDuration : liveDurationList) {
            checkLiveDurationTime(liveDuration);
        }
    }

    /**
     * Re-reads the setting for each item, so a change during a sweep applies to the remaining
     * items.
     */
    private static void checkLiveDurationTime(LiveDuration liveDuration) {
        long liveDurationLong = ZangiEngine.getInstance().getProfileService().getLong("LIVE_DURATION_SETTINGS",
                KeepMediaEnums.FOREVER.value);
        if (liveDurationLong == KeepMediaEnums.FOREVER.value) {
            return;
        }
        Logger.warning(TAG, "liveDuration: " + liveDuration.getLiveDurationTime());
        long intervalTime = getLiveDurationEndTimeInterval(liveDuration, liveDurationLong);
        // Zero counts as expired, so a message exactly at its limit is deleted.
        if (intervalTime <= 0) {
            deleteLiveDuration(liveDuration);
        }
    }

    private static long getLiveDurationEndTimeInterval(LiveDuration liveDuration, long liveDurationLong) {
        // now is in seconds. startTime is used unchanged, so it must be stored in seconds for the
        // difference to mean elapsed time.
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long liveDurationTime = liveDuration.getLiveDurationTime();

        Date date1 = new Date(now);
        Date date2 = new Date(liveDurationTime);
        // Remaining seconds equal the setting minus the elapsed time. For example, with THREE_DAY
        // (259200), now 1000000 and start 800000, 200000 seconds have elapsed and 59200 remain.
        // With start 700000 the result is -40800, which triggers deletion.
        long liveDurationEndTime = liveDurationLong - Math.abs(date1.getTime() - date2.getTime());

        // This breakdown is only logged. For example, 59200 seconds becomes d:0, h:16, m:26 (986
        // minus 960), s:40 (59200 minus 59160).
        int days = (int) TimeUnit.SECONDS.toDays(liveDurationEndTime);
        long hours = TimeUnit.SECONDS.toHours(liveDurationEndTime) - (days * 24);
        long minute = TimeUnit.SECONDS.toMinutes(liveDurationEndTime) - (TimeUnit.SECONDS.toHours(liveDurationEndTime) * 60);
        long second = TimeUnit.SECONDS.toSeconds(liveDurationEndTime) - (TimeUnit.SECONDS.toMinutes(liveDurationEndTime) * 60);


        Logger.warning(TAG, "intervalTime: " + "d:" + days + ", h:" + hours + ", m:" + minute + ", s:" + second);
        return liveDurationEndTime;
    }


    @Override
    public int compareTo(LiveDuration liveDuration) {
        return 0;
    }

    @Override
    public GalleryObjectType getType() {
        return null;
    }

    /**
     * Retention periods in seconds: 3, 7 and 30 days. FOREVER is -1, the sentinel that stops the
     * sweep. value is a public, mutable Long.
     */
    public enum KeepMediaEnums {
        THREE_DAY(259200L),
        ONE_WEEK(604800L),
        ONE_MONTH(2592000L),
        FOREVER(-1L);
        public Long value;

        KeepMediaEnums(Long value) {
            this.value = value;
        }

    }
}
