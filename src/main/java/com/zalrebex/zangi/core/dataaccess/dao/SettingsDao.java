/*
 * Stores string settings as key and value rows in the "settings" table of the core database.
 * saveSetting deletes any rows with the key before it inserts, so writes made through it leave one
 * row per key. getSetting reads the value back, or null. updateSetting changes only rows that
 * already exist.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.utils.Logger;

public class SettingsDao {

    public final String[] COLUMNS = {
            "key",
            "value"
    };

    private static final String TAG = "w";

    private Context context;

    public SettingsDao(Context context) {
        this.context = context;
    }

    /**
     * Any failure, including a null handle, is caught and logged, so saveSetting still goes on to
     * insert.
     */
    private void deleteSettingByKey(String key) {
        Logger.info(TAG, "!!!!!Delete setting key=" + key);
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            db.delete("settings", "key = ?", new String[]{key});
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Can't delete settings");
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Delete then insert acts as an upsert; the two steps run as separate statements, not in a
     * transaction.
     */
    public void saveSetting(String key, String value) {
        Logger.info(TAG, "!!!!!Insert setting key=" + key + " value" + value);
        try {
            deleteSettingByKey(key);
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues cv = new ContentValues();
            cv.put("key", key);
            cv.put("value", value);
            db.insert("settings", null, cv);
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Can't insert settings");
            Logger.error(TAG, e.getMessage());
        }
    }

    public String getSetting(String key) {
        SQLiteDatabase database = null;
        Cursor c = null;
        String rowDB = null;
        try {
            database = DatabaseManager.getReadableCoreDb(context);
            String where = "key=?";

            if (database == null) {
                return null;
            }

            c = database.query("settings", COLUMNS, where, new String[]{key}, null, null, null);

            // If several rows share the key, the value from the last row the cursor returns wins.
            if (c != null && c.moveToFirst()) {
                do {
                    int columnValue = c.getColumnIndex("value");
                    rowDB = c.getString(columnValue);
                }
                while (c.moveToNext());
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return rowDB;
    }

    /**
     * Same delete as deleteSettingByKey, but it is public and skips the call when the handle is
     * null.
     */
    public void deleteSetting(String key) {
        Logger.info(TAG, "!!!!!delete Setting key=" + key);
        try {
            SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
            if (database != null) {
                database.delete("settings", "key = ?", new String[]{key});
            }
        } catch (Exception e) {
            Logger.error(TAG, "SETTINGS + TABLE " + e.getMessage());
        }
    }

    /**
     * Does nothing when the key has no row, so a first write needs saveSetting. It has no try
     * block, so exceptions reach the caller.
     */
    public void updateSetting(String key, String value) {
        Logger.info(TAG, "!!!!!update Setting key=" + key + " value" + value);
        SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
        if (db != null) {
            ContentValues cv = new ContentValues();
            cv.put("value", value);
            db.update("settings", cv, "key=?", new String[]{String.valueOf(key)});
        }
    }
}
