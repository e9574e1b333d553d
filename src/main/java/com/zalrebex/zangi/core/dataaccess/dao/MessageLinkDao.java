/*
 * Keeps link previews for chat messages in table_links: for each message and conversation it
 * stores a URI, its status index, a title, a description and an image name. Rows are written from
 * a MessageLink via toValues and read back through MessageLink's cursor constructor. They are
 * looked up by URI and removed by message, by conversation or all at once. The URI lookup and the
 * two targeted deletes share one private lock, while insert, update and deleteAll run without it.
 * insert, update and getByUri let database exceptions reach the caller; the delete methods log
 * them and return.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.utils.Logger;

public class MessageLinkDao {

    private final String TAG = MessageLinkDao.class.getSimpleName();
    private Context context;
    /**
     * Held by getByUri, deleteByConversation and deleteByMessageId, and only within this instance.
     */
    private final Object lock = new Object();

    public MessageLinkDao(Context context) {
        this.context = context;
    }

    public final String[] columns = new String[] {"table_links_msg_id", "table_links_conv_jid", "table_links_uri", "table_links_uri_status",
            "table_links_title", "table_links_description", "table_links_image_name"};

    private MessageLink fromCursor(Cursor cursor) {
        return new MessageLink(cursor);
    }

    /**
     * Fills every column named in columns. The URI status is stored as its index, so getURIStatus
     * must return a non-null value here.
     */
    private ContentValues toValues(MessageLink item) {
        ContentValues ret = new ContentValues();
        ret.put("table_links_msg_id", item.getMsgId());
        ret.put("table_links_conv_jid", item.getConversationJid());
        ret.put("table_links_uri_status", item.getURIStatus().getIndex());
        ret.put("table_links_uri", item.getUri());
        ret.put("table_links_title", item.getTitle());
        ret.put("table_links_description", item.getDescription());
        ret.put("table_links_image_name", item.getImageName());
        return ret;
    }

    /**
     * Exceptions from toValues or the insert reach the caller. The conversation jid written here
     * is the value deleteByConversation later matches.
     */
    public void insert(MessageLink item) {
        SQLiteDatabase db = DatabaseManager.getWritableCoreDb(this.context);
        ContentValues values = toValues(item);
        db.insert("table_links", null, values);
    }

    /**
     * Rewrites every column except the message id and conversation jid, on all rows whose URI
     * equals the item's URI. One call therefore refreshes the preview for each message sharing
     * that link. String.valueOf turns a null URI into the text "null".
     */
    public void update(MessageLink item) {
        SQLiteDatabase db = DatabaseManager.getWritableCoreDb(this.context);
        ContentValues values = new ContentValues();
        values.put("table_links_uri", item.getUri());
        values.put("table_links_uri_status", item.getURIStatus().getIndex());
        values.put("table_links_title", item.getTitle());
        values.put("table_links_description", item.getDescription());
        values.put("table_links_image_name", item.getImageName());

        db.update("table_links", values, "table_links_uri=?", new String[] {String.valueOf(item.getUri())});
    }

    /**
     * Returns null for a null URI, a missing database or no match. When several messages share the
     * URI, only the first row of the cursor is used.
     */
    public MessageLink getByUri(String uri) {
        synchronized (lock) {
            if (uri == null) {
                return null;
            }
            Cursor cur = null;

            MessageLink item = null;
            try {
                SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
                if (db == null) {
                    return null;
                }

                String query = "(table_links_uri = ?)";

                cur = db.query("table_links", columns, query, new String[] {uri}, null, null, null);

                if (cur == null) {
                    return null;
                }

                if (cur.moveToFirst()) {
                    item = fromCursor(cur);
                }

            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }

            return item;
        }
    }

    /**
     * A null or empty jid does nothing, and failures are logged rather than thrown.
     */
    public void deleteByConversation(String conversationJid) {
        synchronized (lock) {
            if (conversationJid == null || conversationJid.isEmpty()) {
                return;
            }
            try {
                SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
                if (db == null) {
                    return;
                }
                db.delete("table_links", "table_links_conv_jid = ?", new String[] {conversationJid});
            } catch (Exception e){
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Removes the link rows of a single message; a null or empty id does nothing.
     */
    public void deleteByMessageId(String messageId) {
        synchronized (lock) {
            if (messageId == null || messageId.isEmpty()) {
                return;
            }
            try {
                SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
                if (db == null) {
                    return;
                }
                db.delete("table_links", "table_links_msg_id = ?", new String[] {messageId});
            } catch (Exception e){
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Clears the whole table without taking the lock.
     */
    public void deleteAll() {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            if (db == null) {
                return;
            }

            db.delete("table_links", null, null);
        } catch (Exception e){
            Logger.error(TAG, e.getMessage());
        }
    }

}
