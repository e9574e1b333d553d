/*
 * Stores one integer status per username in the end_to_end_subscription table of the core database
 * and reads it back as UserSubscription objects. Reads, deletes and the write step of
 * setUserSubscription run inside synchronized blocks on syncObj. The private insert and update
 * take no lock of their own and are reached only from inside that write step. setUserSubscription
 * looks the username up first, then inserts a new row when none exists or rewrites the status of
 * the existing row. Both read methods turn rows into objects through get.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.endtoend.UserSubscription;
import com.zalrebex.zangi.core.endtoend.enums.CryptStatusInfo;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class End2EndSubscriptionDao {
	private Context context;

	public End2EndSubscriptionDao(Context context) {
		this.context = context;
	}

	private final String TAG = End2EndSubscriptionDao.class.getSimpleName();
	
	private final String END_TO_END_SUBSCRIPTION_ID = "end_to_end_subscription_id";
	private final String END_TO_END_SUBSCRIPTION_STATUS = "end_to_end_subscription_status";
	/**
	 * Every query asks for both columns, which get then finds by name.
	 */
	public final String[] columns = new String[] {END_TO_END_SUBSCRIPTION_ID,
			END_TO_END_SUBSCRIPTION_STATUS};

	private final Object syncObj = new Object();

	private ContentValues constructValues(UserSubscription val) {
		ContentValues values = new ContentValues();
		values.put(END_TO_END_SUBSCRIPTION_ID, val.getUsername());
		values.put(END_TO_END_SUBSCRIPTION_STATUS, val.getStatusInt());
		return values;
	}

	/**
	 * Looks the columns up by name rather than position, so it works with any projection
	 * containing both; the caller must already have moved the cursor onto a row.
	 */
	private UserSubscription get(Cursor cursor) {
		UserSubscription val = new UserSubscription();
		int usernameIndex = cursor.getColumnIndex(END_TO_END_SUBSCRIPTION_ID);
		int statusIndex = cursor.getColumnIndex(END_TO_END_SUBSCRIPTION_STATUS);
		val.setUsername(cursor.getString(usernameIndex));
		val.setStatusInt(cursor.getInt(statusIndex));
		return val;
	}

	private void insert(UserSubscription val) {
		SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
		ContentValues values = constructValues(val);
		database.insert("end_to_end_subscription", null, values);
	}

	/**
	 * Only the status is rewritten; the username serves as the match key and is left unchanged.
	 */
	private void update(UserSubscription val) {
		SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
		ContentValues values = new ContentValues();
		values.put(END_TO_END_SUBSCRIPTION_STATUS, val.getStatusInt());
		String where = END_TO_END_SUBSCRIPTION_ID + "=?";
		database.update("end_to_end_subscription", values, where, new String[] {String.valueOf(val.getUsername())});
	}
	
	public void deleteUserSubscription(String username){
		synchronized (syncObj) {
			// A null or empty name deletes nothing; database errors are logged, not thrown.
			if (username == null || username.isEmpty()) {
				return;
			}
			try {
				SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
				if (database != null)
					database.delete("end_to_end_subscription", END_TO_END_SUBSCRIPTION_ID + " = ?", new String[] {username});
			} catch (Exception e) {
				Logger.error(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Returns the first matching row, or null when the name is null, the database is unavailable
	 * or no row matches; unlike the list query it has no catch, so query exceptions reach the
	 * caller after the finally block closes the cursor.
	 */
	public UserSubscription getUserSubscription(String username) {
		synchronized (syncObj) {
			if (username == null) {
				return null;
			}
			Cursor cursor = null;
			try {
				SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);
				if (database == null) {
					return null;
				}
				String where = "("+END_TO_END_SUBSCRIPTION_ID + " = ?)";
				cursor = database.query("end_to_end_subscription", columns, where,
						new String[] {username}, null, null, null);
				if (cursor == null) {
					return null;
				}
				UserSubscription val = null;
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
	
	public List<UserSubscription> getUserSubscriptionsByUsers(List<String> listUsers){
		synchronized (syncObj) {
			List<UserSubscription> list = new ArrayList<UserSubscription>();
			if (listUsers == null || listUsers.isEmpty()) {
				return list;
			}
			Cursor cursor = null;
			try {
				SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);
				if (database == null)
					return list;

				// builds ('user1' , 'user2' , ...) with every name quoted and escaped
				StringBuilder s = new StringBuilder("(");
				for (String user : listUsers) {
					// The length passes 1 only once a name follows the opening parenthesis, so the
					// separator lands between names only: ["a", "b"] gives ('a' , 'b').
					if (s.length() > 1) {
						s.append(" , ");
					}
					s.append(DatabaseUtils.sqlEscapeString(String.valueOf(user)));
				}
				s.append(")");
				String where = "("+END_TO_END_SUBSCRIPTION_ID+" IN " + s +")";
				cursor = database.query("end_to_end_subscription",
                        columns, where, null, null, null, null);
				if (cursor == null) {
					return list;
				}
				Logger.debug(TAG, "getUserSubscriptionsByUsers _OPEN_");
				if (cursor.moveToFirst()) {
					// The list is replaced by one sized to the row count; if reading a later row
					// throws, the exception is logged and the rows already added are still
					// returned.
					list = new ArrayList<>(cursor.getCount());
					do {
						list.add(get(cursor));
					} while (cursor.moveToNext());
				}
			} catch(Exception ex){
				Logger.debug(TAG, "getUserSubscriptionsByUsers EX = " + ex.toString());
			} finally {
				if (cursor != null) {
					Logger.debug(TAG, "getUserSubscriptionsByUsers _CLOSE_");
					cursor.close();
				}
			}
			return  list;
		}
	}

	/**
	 * The lookup runs before syncObj is taken here, since getUserSubscription acquires the lock
	 * itself.
	 */
	public CryptStatusInfo setUserSubscription(UserSubscription val) {
		UserSubscription value = getUserSubscription(val.getUsername());
		synchronized (syncObj) {
			if (value == null) {
				insert(val);
			} else {
				update(val);
			}
		}
		return null;
	}

}
