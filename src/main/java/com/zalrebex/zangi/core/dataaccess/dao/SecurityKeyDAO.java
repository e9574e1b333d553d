/*
 * Persists SecurityKey records in the security_key table of the core database, one row per key id
 * holding a length and two blob columns. Reads, deletes and the write step of setSecurityKey run
 * inside synchronized blocks on syncObj. The private insert and update take no lock of their own.
 * setSecurityKey looks the id up first, then inserts a new row or overwrites the length and both
 * blobs of the existing one. get turns a cursor row back into a SecurityKey by column name.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.endtoend.SecurityKey;
import com.zalrebex.zangi.core.utils.Logger;

public class SecurityKeyDAO {
    private Context context;

    public SecurityKeyDAO(Context context) {
        this.context = context;
    }

    private final String TAG = SecurityKeyDAO.class.getSimpleName();

    private final String SECURITY_KEY_ID = "security_key_id";
    private final String SECURITY_KEY_LENGTH = "security_key_rec_data_length";
    private final String OWN_PUBLIC = "security_key_o_key_public";
    private final String REC_DATA = "security_key_record_data";

    public final String[] columns = new String[]{SECURITY_KEY_ID,
            SECURITY_KEY_LENGTH, OWN_PUBLIC, REC_DATA};

    private final Object syncObj = new Object();

    private ContentValues constructValues(SecurityKey val) {
        ContentValues values = new ContentValues();
        values.put(SECURITY_KEY_ID, val.getKeyID());
        values.put(SECURITY_KEY_LENGTH, val.getKeyLength());
        values.put(OWN_PUBLIC, val.getOKeyPublic());
        values.put(REC_DATA, val.getRecData());
        return values;
    }

    private SecurityKey get(Cursor cursor) {
        // Starts from an all-null SecurityKey and fills each field from the row; the cursor must
        // already sit on a row.
        SecurityKey val = new SecurityKey(null, null, null, null);
        int securityKeyIndex = cursor.getColumnIndex(SECURITY_KEY_ID);
        int keyLengthIndex = cursor.getColumnIndex(SECURITY_KEY_LENGTH);
        int keyOwPublicIndex = cursor.getColumnIndex(OWN_PUBLIC);
        int keyRecDataIndex = cursor.getColumnIndex(REC_DATA);

        val.setKeyID(cursor.getString(securityKeyIndex));
        val.setKeyLength(cursor.getInt(keyLengthIndex));
        val.setOKeyPublic(cursor.getBlob(keyOwPublicIndex));
        val.setRecData(cursor.getBlob(keyRecDataIndex));
        return val;
    }

    private void insert(SecurityKey val) {
        SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
        ContentValues values = constructValues(val);
        database.insert("security_key", null, values);
    }

    /**
     * The key id serves as the match key and is never rewritten; only the length and the two blobs
     * change.
     */
    private void update(SecurityKey val) {
        SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
        ContentValues values = new ContentValues();
        values.put(SECURITY_KEY_LENGTH, val.getKeyLength());
        values.put(OWN_PUBLIC, val.getOKeyPublic());
        values.put(REC_DATA, val.getRecData());
        String where = SECURITY_KEY_ID + "=?";
        database.update("security_key", values, where, new String[]{String.valueOf(val.getKeyID())});
    }

    public void deleteSecurityKey(String key) {
        synchronized (syncObj) {
            // A null or empty key deletes nothing; database errors are logged rather than thrown.
            if (key == null || key.equals("")) {
                return;
            }
            try {
                SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
                if (database != null)
                    database.delete("security_key", SECURITY_KEY_ID + " = ?", new String[]{key});
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }

    }

    /**
     * The key passes through String.valueOf, so a null key is searched for as the text "null"
     * instead of failing. Returns the first matching row, or null if the database is unavailable
     * or nothing matches; query exceptions reach the caller after the cursor is closed.
     */
    public SecurityKey getSecurityKey(String key) {
        synchronized (syncObj) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);
                if (database == null) {
                    return null;
                }
                String where = "(" + SECURITY_KEY_ID + " = ?)";
                cursor = database.query("security_key", columns, where,
                        new String[]{String.valueOf(key)}, null, null, null);
                if (cursor == null) {
                    return null;
                }
                SecurityKey val = null;
                if (cursor.moveToFirst()) {
                    val = get(cursor);
                }
                return val;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * val must be non-null, since its key id is read before any check; getSecurityKey takes
     * syncObj for the lookup, and the write then takes it again.
     */
    public void setSecurityKey(SecurityKey val) {
        SecurityKey value = getSecurityKey(val.getKeyID());
        synchronized (syncObj) {
            if (value == null) {
                insert(val);
            } else {
                update(val);
            }
        }
    }
}
