/*
 * Persists mute settings in the mute_items table, matched by the item's string id, converting
 * through MuteItem.toContentValues and MuteItem's cursor constructor. upsert checks whether a row
 * with that string id exists and then calls update or insert, so those two are also its write
 * paths. Each method opens its own database and cursor and logs any exception. It reports the
 * outcome as a boolean, null or list instead of throwing.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.mute.MuteItem;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MuteItemDao {
    private static final String TAG = "u";
    private Context context;

    public final String[] columns = new String[] {"mute_id", "mute_item_strid", "mute_item_convid", "mute_item_znumid", "mute_type", "mute_time", "mute_delta"};

    public MuteItemDao(Context context) {
        this.context = context;
    }

    /**
     * A null item gives false. The new row id is stored in the item, and the result is true only
     * for a positive id. SQLiteDatabase.insert returns -1 when nothing is added, so id 7 gives
     * true and -1 gives false.
     */
    public boolean insert(MuteItem item) {
        boolean ret = false;
        if(item == null) {
            return ret;
        }

        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = MuteItem.toContentValues(item);
            long id = db.insert("mute_items", null, values);
            item.setId(id);
            ret = id > 0;
            Logger.verbose(TAG, "MUTE_INSERT id = " + id);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }

        return ret;
    }

    /**
     * Returns true whenever the update runs without an exception, even if no row had this string
     * id, because the affected-row count is not read.
     */
    public boolean update(MuteItem item) {
        boolean ret = false;
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = MuteItem.toContentValues(item);
            String where = "mute_item_strid=?";
            db.update("mute_items", values, where, new String[] {String.valueOf(item.getItemStrId())});
            ret = true;
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        return ret;
    }

    // returns true once the lookup succeeded, whatever the insert or update returned
    public boolean upsert(MuteItem item) {
        boolean ret = false;

        Cursor cur = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db != null) {
                String query = "(mute_item_strid = ?)";
                // Only existence matters here: any row with the same string id sends the item to
                // update; otherwise insert adds it and sets its new id. A null item throws inside
                // the try, which is logged and gives false.
                cur = db.query("mute_items", columns, query, new String[] {String.valueOf(item.getItemStrId())}, null, null, null);
                if(cur != null) {
                    if (cur.moveToFirst()) {
                        update(item);
                    } else {
                        insert(item);
                    }
                    ret = true;
                }
            }
        } catch (Exception e){
            Logger.error(TAG, e.getMessage());
        } finally {
            if(cur != null) {
                cur.close();
            }
        }

        return ret;
    }

    /**
     * Returns null on a missing database, no match or an error. If several rows share the string
     * id, the last one read is returned. String.valueOf turns a null strId into the text "null"
     * for the bound argument.
     */
    public MuteItem getByStrId(String strId) {
        Cursor cursor = null;
        MuteItem item = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) {
                return null;
            }

            String selection = "mute_item_strid=?";

            cursor = db.query("mute_items", columns, selection, new String[] {String.valueOf(strId)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    item = new MuteItem(cursor);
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
     * Reads every row in the order SQLite returns them, since no ORDER BY is given. A missing
     * database gives an empty list, and an error part way through returns the rows collected so
     * far.
     */
    public List<MuteItem> getAll() {
        List<MuteItem> ret = new ArrayList<MuteItem>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db != null) {
                cursor = db.query("mute_items", columns, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        MuteItem item = new MuteItem(cursor);
                        ret.add(item);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Deletes by string id only. It returns true when at least one row was removed, and false for
     * a null item, a null string id, a missing database or an error.
     */
    public boolean remove(MuteItem item) {
        boolean ret = false;

        if(item != null && item.getItemStrId() != null) {
            try {
                SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
                if (db != null) {
                    int count = db.delete("mute_items", "mute_item_strid = ?", new String[] {item.getItemStrId()});
                    ret = count > 0;
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }

        return ret;
    }
}
