/*
 * Reads and writes ZangiMessageInfo rows in the message_info table of the core database, keyed by
 * the numeric messageInfo_id. insert lets the database assign that id and copies it back into the
 * object, and update later uses it to find the row again. findById loads a row by the same id
 * through fromCursor. All three catch database exceptions and log them instead of throwing. Of the
 * BaseDao operations, only update is overridden.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.utils.Logger;

public class MessageInfoDao extends BaseDao<ZangiMessageInfo> {
    private final static String TAG = "b0";
    public final String[] columns = new String[] {"messageInfo_id", "zangiMessage_id", "zangiMessageInfo_hasLink", "zangiMessageInfo_hasSmile", "zangiMessageInfo_width", "zangimessageInfo_lWidth"};
    private Context context;

    public MessageInfoDao(Context context) {
        this.context = context;
    }

    private ZangiMessageInfo fromCursor(Cursor cursor) {
        return new ZangiMessageInfo(cursor);
    }

    /**
     * The id is written into the WHERE text as a quoted literal, e.g. 42 gives
     * messageInfo_id='42'. If several rows matched, the loop would keep the last one; null comes
     * back when the database is unavailable, no row matches or an error occurs.
     */
    public ZangiMessageInfo findById(long val) {
        Cursor cursor = null;
        ZangiMessageInfo zangiMessageInfo = null;
        try {
            SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);
            if (database == null) {
                return null;
            }
            String where = "messageInfo_id='" + val + "'";
            cursor = database.query("message_info", columns, where, null,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    zangiMessageInfo = fromCursor(cursor);
                } while (cursor.moveToNext());
            }
        } catch(Exception ex){
            Logger.error(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return zangiMessageInfo;
    }

    public void insert(ZangiMessageInfo val) {
        if (val == null)
            return;
        try {
            SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = new ContentValues();
            values.put("zangiMessageInfo_hasLink", val.getHasLink());
            values.put("zangiMessageInfo_hasSmile", val.getHasSmile());
            values.put("zangiMessage_id", val.getMsgId());
            values.put("zangiMessageInfo_width", val.getWidth());
            values.put("zangimessageInfo_lWidth", val.getlWidth());
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
            // value is stored in val either way.
            long id = database.insert("message_info", null, values);
            val.setId(id);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Rewrites every column, the id included, on the row whose messageInfo_id equals val.getId();
     * when no row has that id, nothing changes.
     */
    public void update(ZangiMessageInfo val, boolean isChat) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = new ContentValues();
            values.put("messageInfo_id", val.getId());
            values.put("zangiMessageInfo_hasLink", val.getHasLink());
            values.put("zangiMessageInfo_hasSmile", val.getHasSmile());
            values.put("zangiMessage_id", val.getMsgId());
            values.put("zangiMessageInfo_width", val.getWidth());
            values.put("zangimessageInfo_lWidth", val.getlWidth());
            String where = "messageInfo_id='" + val.getId() + "'";
            database.update("message_info", values, where, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
