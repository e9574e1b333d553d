/*
 * Reads, inserts and updates rows of the users table, mapping them to and from ItemInfo: email
 * goes to user_id, nickname to user_password, and status to is_generated_password. Rows are found
 * by user_id through a bound argument. Every method is synchronized on the UserDao instance, so
 * calls through one instance run one at a time.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.info.ItemInfo;
import com.zalrebex.zangi.core.utils.Logger;

public class UserDao {

    private static final String TAG = "z";
    private Context context;
    public static final String[] USER_COLUMNS = new String[]{"id", "user_id", "user_password", "is_generated_password", "user_country"};

    public UserDao(Context ctx) {
        this.context = ctx;
    }

    private synchronized ContentValues toContentValues(ItemInfo user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.getEmail());
        values.put("user_password", user.getNickname());
        values.put("is_generated_password", user.getStatus());
        // user_country is always written as an empty string, so an update clears any value stored
        // there.
        values.put("user_country", "");
        return values;
    }

    /**
     * Returns null when the database is unavailable, when no row matches, or when the query
     * throws; only the first matching row is read.
     */
    public synchronized ItemInfo getUser(String email) {
    	ItemInfo item = null;
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase db = DatabaseManager.getReadableDb(context);
            if (db == null) {
                return null;
            }
            cursor = db.query("users", USER_COLUMNS, "user_id=?", new String[]{email}, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
            	item = readUser(cursor);
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		} finally {
        	if (cursor != null && !cursor.isClosed()) {
        		cursor.close();	
			}
		}
        return item;
    }

    public synchronized void updateUser(ItemInfo user) {
        try {
        	SQLiteDatabase db = DatabaseManager.getWritableDb(context);
            // The row is matched by email, and the same email is written back into user_id.
            db.update("users", toContentValues(user), "user_id=?", new String[]{user.getEmail()});
        } catch (Exception e) {
			Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Only three of the five selected columns are read; id and user_country are not.
     */
    private synchronized ItemInfo readUser(Cursor cursor) {
    	ItemInfo item = new ItemInfo();
    	int columnIndex = cursor.getColumnIndex("user_id");
    	int columnIndex2 = cursor.getColumnIndex("user_password");
    	int columnIndex3 = cursor.getColumnIndex("is_generated_password");
    	item.setEmail(cursor.getString(columnIndex));
    	item.setNickname(cursor.getString(columnIndex2));
    	item.setStatus(cursor.getInt(columnIndex3));
		return item;
	}

    /**
     * Insert failures are logged and swallowed, so the caller gets no signal that the row was not
     * added.
     */
    public synchronized void insertUser(ItemInfo user) {
        try {
        	SQLiteDatabase db = DatabaseManager.getWritableDb(context);
            db.insert("users", null, toContentValues(user));
        } catch (Exception e) {
			Logger.error(TAG, e.getMessage());
        }
    }
}
