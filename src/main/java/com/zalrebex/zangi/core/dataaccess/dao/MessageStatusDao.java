/*
 * Records the per-user delivery status of messages in t_msg_status: one row per message id and
 * user id, with the conversation jid, a status code and a time. insert and update write a row and
 * then broadcast an Intent to the app's own package, so listeners learn that a message's status
 * changed; a type extra tells the two apart. Reads return a single row by message and user, or a
 * list by message and status ordered by time. insert, update and getByMsgAndUser run under one
 * instance lock, while listByMsgAndStatus and the deletes do not take it.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusDao {

    private final String TAG = MessageStatusDao.class.getSimpleName();

    private Context context;
    /**
     * Shared by insert, update and getByMsgAndUser of this instance.
     */
    private final Object lock = new Object();

    public final String[] columns = new String[] {"t_msg_status_conv_jid", "t_msg_status_msg_id", "t_msg_status_user_id", "t_msg_status_msg_status", "t_msg_status_time"};

    public MessageStatusDao(Context context) {
        this.context = context;
    }

    /**
     * Fills all five columns. update uses the same map, so it also rewrites the message id and
     * user id columns with the values its where clause already matched.
     */
    private ContentValues toValues(MessageStatusInfo item) {
        ContentValues values = new ContentValues();

        values.put("t_msg_status_msg_id", item.getMsgId());
        values.put("t_msg_status_conv_jid", item.getConvJid());
        values.put("t_msg_status_user_id", item.getUserId());
        values.put("t_msg_status_msg_status", item.getMsgStatus());
        values.put("t_msg_status_time", item.getStatusTime());
        return values;
    }

    /**
     * The type 0 broadcast is sent only after db.insert returns without throwing. Any exception,
     * including one from the broadcast itself, is logged and swallowed.
     */
    public void insert(MessageStatusInfo item) {
        synchronized (lock) {
            try {
                Logger.debug(TAG, "__MSG_STATUS_INFO__  insert()  info = " + item.toString());

                SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
                ContentValues values = toValues(item);
                db.insert("t_msg_status", null, values);
                broadcastStatusChange(item.getConvJid(), item.getMsgId(), 0);
            } catch (Exception e) {
                Logger.error(TAG, "__MSG_STATUS_INFO__  insert()  e = " + e.toString());
            }
        }
    }

    /**
     * Matches the row by message id and user id, not by conversation. String.valueOf turns a null
     * id into the text "null". The type 1 broadcast follows even when no row matched.
     */
    public void update(MessageStatusInfo item) {
        synchronized (lock) {
            try {
                Logger.debug(TAG, "__MSG_STATUS_INFO__  update()  info = " + item.toString());
                SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
                ContentValues values = toValues(item);

                db.update("t_msg_status", values, "t_msg_status_msg_id=? and t_msg_status_user_id=?",
                        new String[] {String.valueOf(item.getMsgId()), String.valueOf(item.getUserId())});
                broadcastStatusChange(item.getConvJid(), item.getMsgId(), 1);
            } catch (Exception e) {
                Logger.error(TAG, "__MSG_STATUS_INFO__  update()  e = " + e.toString());
            }
        }
    }

    /**
     * Looks columns up by name, so it works with any cursor that holds these five columns, in any
     * order.
     */
    private MessageStatusInfo fromCursor(Cursor cursor) {
        int colMsgId = cursor.getColumnIndex("t_msg_status_msg_id");
        int colConvJid = cursor.getColumnIndex("t_msg_status_conv_jid");
        int colUserId = cursor.getColumnIndex("t_msg_status_user_id");
        int colStatus = cursor.getColumnIndex("t_msg_status_msg_status");
        int colTime = cursor.getColumnIndex("t_msg_status_time");

        String msgId = cursor.getString(colMsgId);
        String convJid = cursor.getString(colConvJid);
        String userId = cursor.getString(colUserId);
        int status = cursor.getInt(colStatus);
        long time = cursor.getLong(colTime);

        return new MessageStatusInfo(msgId, convJid, userId, status, time);
    }

    /**
     * A null message id or a missing database gives an empty list. The status int is written into
     * the SQL text while the message id is bound. For example, ("m1", 2) selects rows with msg id
     * 'm1' and status 2. Ordering by t_msg_status_time uses SQLite's default ascending order, so
     * the oldest status comes first. Exceptions are not caught and reach the caller after the
     * cursor is closed.
     */
    public List<MessageStatusInfo> listByMsgAndStatus(String msgId, int status) {
        List<MessageStatusInfo> ret = new ArrayList<MessageStatusInfo>();
        if(msgId == null) {
            return ret;
        }

        Cursor cur = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) {
                return ret;
            }
            String where = "(t_msg_status_msg_id = ? and t_msg_status_msg_status = " + status + ")";
            cur = db.query("t_msg_status", columns, where, new String[] {msgId}, null, null, "t_msg_status_time");
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        MessageStatusInfo item = fromCursor(cur);
                        ret.add(item);
                    } while (cur.moveToNext());
                }
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return ret;
    }

    /**
     * Returns null when either id is null or empty, the database is missing or no row matches;
     * only the first matching row is read.
     */
    public MessageStatusInfo getByMsgAndUser(String msgId, String userId) {
        synchronized (lock) {
            if(TextUtils.isEmpty(msgId) || TextUtils.isEmpty(userId)) {
                return null;
            }

            Cursor cur = null;

            MessageStatusInfo ret = null;
            
            try {
                SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
                if (db == null) {
                    return null;
                }

                String where = "(t_msg_status_msg_id = ? and t_msg_status_user_id = ?)";
                cur = db.query("t_msg_status", columns, where, new String[] {msgId, userId}, null, null, null);

                if (cur == null) {
                    return null;
                }

                if (cur.moveToFirst()) {
                    ret = fromCursor(cur);
                }

            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }

            return ret;
        }
    }

    /**
     * Removes every status row of the conversation, for all messages and users, and logs how many
     * were deleted. A null or empty jid does nothing.
     */
    public void deleteByConversation(String convJid) {
        if(convJid == null || convJid.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            if (db == null) {
                return;
            }
            int count = db.delete("t_msg_status", "t_msg_status_conv_jid = ?", new String[] {convJid});
            Logger.debug(TAG, "__MSG_STATUS_INFO__deleteConversationMessageStatusInfo() count = " + count);
        } catch (Exception e){
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Removes the status rows of one message for every user and logs the count; a null or empty id
     * does nothing.
     */
    public void deleteByMessageId(String messageId) {
        if(messageId == null || messageId.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            if (db == null) {
                return;
            }
            int count = db.delete("t_msg_status", "t_msg_status_msg_id = ?", new String[] {messageId});
            Logger.debug(TAG, "__MSG_STATUS_INFO__deleteMessageStatusInfo() count = " + count);
        } catch (Exception e){
            Logger.error(TAG, e.getMessage());
        }
    }

    // type is 0 after an insert and 1 after an update
    private void broadcastStatusChange(String convJid, String messageId, int type) {
        Intent intend = new Intent("com.zalrebex.sociosnetwork.GROUP_MSG_STATUS_CHANGE");
        intend.putExtra("com.zalrebex.sociosnetwork.MSG_STATUS_TYPE", type);
        intend.putExtra("com.zalrebex.sociosnetwork.c_jid", convJid);
        intend.putExtra("com.zalrebex.sociosnetwork.msg_id", messageId);
        // Limits delivery to receivers in this app's own package.
        intend.setPackage(context.getPackageName());
        context.sendBroadcast(intend);
    }
}
