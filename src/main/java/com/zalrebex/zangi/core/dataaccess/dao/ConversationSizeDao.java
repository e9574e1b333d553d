/*
 * Keeps per-conversation media size totals (image, video, file and voice sizes for each jid) in
 * the t_c_size table of the core database. insertSize writes a new row and stores the returned row
 * id back on the ConversationSize. deleteSize and updateSize then target that row by this id, so
 * an object needs its id from insertSize or getByJid before it is updated or deleted. getByJid
 * reads rows back through the ConversationSize cursor constructor. Failures are logged and
 * swallowed rather than thrown.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.utils.Logger;

public class ConversationSizeDao extends BaseDao<ConversationSize> {
    private static final String LOG_TAG = "g";
    private Context context;

    /**
     * Projection for getByJid, which hands each cursor row to the ConversationSize constructor to
     * read.
     */
    private final String[] COLUMNS = new String[]{
            "t_c_size_field_id", "t_c_size_jid", "t_c_images_size", "t_c_videos_size", "t_c_files_size", "t_c_voice_size"};

    public ConversationSizeDao(Context iContext) {
        context = iContext;
    }

    private ConversationSize cursorToSize(Cursor cursor) {
        return new ConversationSize(cursor);
    }

    /**
     * The id column is not supplied, so the stored id is whatever insert returns: the new row id,
     * or -1 when the insert fails.
     */
    public void insertSize(ConversationSize size) {
        if (size == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = new ContentValues();
            values.put("t_c_size_jid", size.getJid());
            values.put("t_c_images_size", size.getImagesSize());
            values.put("t_c_videos_size", size.getVideosSize());
            values.put("t_c_files_size", size.getFilesSize());
            values.put("t_c_voice_size", size.getVoiceSize());
            long insertId = db.insert("t_c_size", null, values);
            size.setId(insertId);
            Logger.info("DB_INSERT_ID", "GROUP_INSERT_ID" + insertId);
        } catch (Exception ex) {
            Logger.error(LOG_TAG, ex.getMessage());
        }
    }

    public ConversationSize getByJid(String jid) {
        ConversationSize found = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) {
                return null;
            }
            String where = "(t_c_size_jid = ?)";
            // String.valueOf turns a null jid into the text "null", so a null argument searches
            // for that literal value instead of throwing.
            cursor = db.query("t_c_size", COLUMNS, where, new String[]{String.valueOf(jid)}, null, null, null);
            // the last matching row wins
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    found = cursorToSize(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(LOG_TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    /**
     * Deletes the row whose id equals size.getId(), written into the selection as a quoted
     * literal.
     */
    public void deleteSize(ConversationSize size) {
        if (size == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            if (db != null)
                db.delete("t_c_size", "t_c_size_field_id = '" + size.getId() + "'", null);
        } catch (Exception ex) {
            Logger.error(LOG_TAG, ex.getMessage());
        }
    }

    public void deleteAllSizes() {
        SQLiteDatabase db;
        try {
            db = DatabaseManager.getWritableCoreDb(context);
            if (db != null)
                db.delete("t_c_size", null, null);
        } catch (Exception ex) {
            Logger.error(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * Overwrites every column of the row whose id equals size.getId(); a null size throws inside
     * the try and is only logged.
     */
    public void updateSize(ConversationSize size, boolean isIdExist) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);

            ContentValues values = new ContentValues();
            values.put("t_c_size_field_id", size.getId());
            values.put("t_c_size_jid", size.getJid());
            values.put("t_c_images_size", size.getImagesSize());
            values.put("t_c_videos_size", size.getVideosSize());
            values.put("t_c_files_size", size.getFilesSize());
            values.put("t_c_voice_size", size.getVoiceSize());
            db.update("t_c_size", values, "t_c_size_field_id='" + size.getId() + "'", null);
        } catch (Exception ex) {
            Logger.error(LOG_TAG, ex.getMessage());
        }
    }
}
