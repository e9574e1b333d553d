/*
 * Stores and reads rows of the message_live_duration table, each tying a message id to a
 * live-duration time, through the core database that DatabaseManager opens for the given Context.
 * Reads use the readable database and insert uses the writable one; each call gets its own
 * database and cursor, so calls need no particular order. Errors are logged and give a null or
 * unchanged result instead of an exception.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.utils.Logger;

public class LiveDurationDao extends BaseDao<LiveDuration> {

    private static final String TAG = "q";

    /**
     * Projection passed to the query in getById.
     */
    public final String[] columns = new String[] {
            "message_live_duration_id"
            , "message_live_duration_msg_id"
            , "message_live_duration_time"};

    private Context context;

    public LiveDurationDao(Context context) {
        this.context = context;
    }

    private LiveDuration fromCursor(Cursor cursor) {
        return new LiveDuration(cursor);
    }

    /**
     * Looks the row up by its id. It returns null when there is no database, no match or an error.
     * If several rows matched, the last one read would be returned.
     */
    public LiveDuration getById(long id) {

        Cursor cursor = null;
        LiveDuration item = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) {
                return null;
            }

            String selection = "message_live_duration_id='" + id + "'";

            cursor = db.query("message_live_duration", columns, selection, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    item = fromCursor(cursor);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Gives BaseDao's readCursor the same LiveDuration(cursor) conversion that getById uses.
     */
    @Override
    public LiveDuration readCursor(Cursor cursor) {
        return fromCursor(cursor);
    }

    /**
     * A null item is ignored. The id column is not written, so the database assigns it and the new
     * id is copied back into the item. SQLiteDatabase.insert returns -1 when no row is added, and
     * that -1 is then stored as the id.
     */
    public void insert(LiveDuration item) {
        if(item == null) {
            return;
        }

        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = new ContentValues();
            values.put("message_live_duration_time", item.getLiveDurationTime());
            values.put("message_live_duration_msg_id", item.getMsgId());
            long id = db.insert("message_live_duration", null, values);
            item.setId(id);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }

    }
}
