/*
 * Stores emoji name and code pairs in the emoji_us table of the core database and finds codes
 * whose name contains a search text. Writes and reads each fetch the database from DatabaseManager
 * per call, and errors in both are logged rather than thrown.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class EmojiDao {
    private final String TAG = EmojiDao.class.getSimpleName();

    public final String[] COLUMNS = new String[]{
            "emoji_name", "emoji_code"};

    private Context context;

    public EmojiDao(Context iContext) {
        context = iContext;
    }


    public void insertEmoji(String name, String code) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = new ContentValues();
            values.put("emoji_name", name);
            values.put("emoji_code", code);
            // insertOrThrow raises on a constraint or insert failure, which the catch below prints
            // and logs, so the caller sees no error.
            db.insertOrThrow("emoji_us", null, values);
        } catch (Exception ex1) {
            ex1.printStackTrace();
            Logger.error(TAG, ex1.getMessage());
        }
    }

    /**
     * Substring match: "smi" is bound as "%smi%", and any % or _ inside name also acts as a
     * wildcard. Only the codes are returned, and a null name gives an empty list.
     */
    public List<String> searchByName(String name) {
        List<String> list = new ArrayList<String>();
        if (name == null) {
            return list;
        }

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String s = "SELECT * FROM emoji_us WHERE emoji_name LIKE ? ";
            cursor = db.rawQuery(s, new String[]{"%" + name + "%"});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(cursorToCode(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    private String cursorToCode(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("emoji_code"));
    }

}
