/*
 * Stores and reads call-history rows in the "recents" table of the core database. Each method gets
 * a fresh readable or writable handle from DatabaseManager. Every read query passes COLUMNS as its
 * projection and turns each row into a RecentCall through readRecent; saveRecent writes the same
 * column-to-field pairing in the other direction. Most methods catch their exceptions, log them
 * and return null, false or an empty list. The exceptions are updateNetworkCallName, which does
 * its work on a new background thread and then posts UPDATE_RECENT_LIST, and a few argument checks
 * that run before the try block.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class RecentDao {

    private static final String TAG = "v";

    /**
     * Projection passed to every query here; readRecent finds columns by name, so the order of
     * this array does not matter.
     */
    public final String[] COLUMNS = {
            "id",
            "startTime",
            "endTime",
            "status",
            "number",
            "email",
            "e164number",
            "call_traffic",
            "call_id",
            "network_id",
            "network_call_name",
            "recent_back_termination",
            "recent_group_fled_uid"
    };


    /**
     * Passed to DatabaseManager on every call; no database handle is kept between calls.
     */
    private Context context;

    public RecentDao(Context context) {
        this.context = context;
    }

    /**
     * Builds one RecentCall from the cursor's current row; the caller positions the cursor and
     * closes it.
     */
    private RecentCall readRecent(Cursor cursor) {
        RecentCall rowDB;
        rowDB = new RecentCall();

        int columnId = cursor.getColumnIndex("id");
        int columnstatus = cursor.getColumnIndex("status");
        int columnstartTime = cursor.getColumnIndex("startTime");
        int columnendTime = cursor.getColumnIndex("endTime");
        int columnnumber = cursor.getColumnIndex("number");
        int columnemail = cursor.getColumnIndex("email");
        int columne164number = cursor.getColumnIndex("e164number");
        int columncalltraffic = cursor.getColumnIndex("call_traffic");
        int columnCallId = cursor.getColumnIndex("call_id");
        int columnNetWorkId = cursor.getColumnIndex("network_id");
        int columnNetWorkCallName = cursor.getColumnIndex("network_call_name");
        int recentBackTermination = cursor.getColumnIndex("recent_back_termination");
        int recentGroupFlidUid = cursor.getColumnIndex("recent_group_fled_uid");

        if (columnId != -1)
            rowDB.setCallId(cursor.getLong(columnId));
        if (columnId != -1)
            rowDB.setType(CallType.fromCode(cursor.getInt(columnstatus)));
        // The startTime column goes into the end-time field and endTime into the start-time field;
        // saveRecent writes the same crossing, so a saved call reads back unchanged.
        if (columnId != -1)
            rowDB.setEndTime(cursor.getLong(columnstartTime));
        if (columnId != -1)
            rowDB.setStartTime(cursor.getLong(columnendTime));
        if (columnId != -1)
            rowDB.setNote(cursor.getString(columnnumber));
        if (columnId != -1)
            rowDB.setDisplayName(cursor.getString(columnemail));
        if (columnId != -1)
            rowDB.setJid(cursor.getString(columne164number));
        if (columnId != -1)
            rowDB.setDuration(cursor.getInt(columncalltraffic));
        if (columnId != -1)
            rowDB.setExtra(cursor.getString(columnCallId));
        // network_id lands in the lastModified field, which updateNetworkCallName later reads back
        // as the network id.
        if (columnId != -1)
            rowDB.setLastModified(cursor.getLong(columnNetWorkId));
        if (columnId != -1)
            rowDB.setText(cursor.getString(columnNetWorkCallName));
        // Stored as 1 for missed and 0 otherwise by saveRecent.
        if (recentBackTermination != -1)
            rowDB.setMissed(cursor.getInt(recentBackTermination) == 1);
        if (recentGroupFlidUid != -1) {
            // -1 is what saveRecent stores when the call has no group, so no group lookup is made
            // in that case.
            long groupUid = cursor.getInt(recentGroupFlidUid);
            if (groupUid != -1) {
                rowDB.setGroup(ZangiEngine.getInstance().getTransportService().getGroupById(groupUid));
            }
        }
        return rowDB;
    }

    /**
     * Returns the newest row with this call id that started within the last month, or null if
     * there is none or the database is unavailable.
     */
    public RecentCall getRecentByCallId(String callId) {
        SQLiteDatabase database;
        Cursor c = null;
        RecentCall rowDB = null;
        try {
            database = DatabaseManager.getReadableCoreDb(context);

            if (database == null) {
                return null;
            }

            String where = "(call_id = ? AND startTime>= ? )";
            // 2629746000 ms is one average month
            long monthInMillis = System.currentTimeMillis() - 2629746000L;
            String[] selectionArgs = new String[]{callId, String.valueOf(monthInMillis)};
            // Sorting newest first means moveToFirst picks the latest matching call.
            c = database.query("recents", COLUMNS, where, selectionArgs, null, null, "startTime DESC");

            if (c != null && c.moveToFirst()) {
                rowDB = readRecent(c);
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return rowDB;
    }

    /**
     * A null number throws before the try block; a number without a leading plus gets one, so
     * "15551234567" is looked up as "+15551234567".
     */
    public RecentCall getRecentByNumber(String number) {
        if (!number.startsWith("+")) {
            number = "+" + number;
        }

        SQLiteDatabase database;
        Cursor c = null;
        RecentCall rowDB = null;
        try {
            database = DatabaseManager.getReadableCoreDb(context);
            String where = "e164number=?";
            if (database == null) {
                return null;
            }

            c = database.query("recents", COLUMNS, where, new String[]{number}, null, null, null);

            if (c != null && c.moveToFirst()) {
                // Each row overwrites rowDB, so the result is the last row the cursor returns; the
                // query has no ORDER BY, so that order is whatever SQLite yields.
                do {
                    rowDB = readRecent(c);
                }
                while (c.moveToNext());
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return rowDB;
    }

    /**
     * Unlike getRecentByCallId this has no time window, so a row of any age counts.
     */
    public boolean hasRecentByCallId(String callId) {
        SQLiteDatabase database;
        Cursor c = null;
        boolean result = false;
        try {
            database = DatabaseManager.getReadableCoreDb(context);
            String where = "(call_id = ?)";

            if (database == null) {
                return false;
            }

            c = database.query("recents", COLUMNS, where, new String[]{callId}, null, null, null);

            if (c != null && c.moveToFirst()) {
                result = true;
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Returns the missed calls from the last month, newest first, or an empty list on any failure.
     */
    public List<RecentCall> getMissedRecentsLastMonth() {
        SQLiteDatabase database;
        Cursor c = null;
        List<RecentCall> recentCalls = new ArrayList<>();
        try {
            database = DatabaseManager.getReadableCoreDb(context);

            if (database == null) {
                return recentCalls;
            }

            long monthInMillis = System.currentTimeMillis() - 2629746000L;
            // Both values are numbers built in code, so they are concatenated straight into the
            // SQL instead of being bound as arguments.
            String where = "(status = " + CallType.MISSED.getCode() + " AND startTime >= " + monthInMillis + ")";
            c = database.query("recents", COLUMNS, where, null, null, null, "startTime DESC");

            if (c != null && c.moveToFirst()) {
                do {
                    RecentCall rowDB = readRecent(c);
                    recentCalls.add(rowDB);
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

        return recentCalls;
    }

    /**
     * Runs on a new thread, so it returns before the rename is done; callers learn it finished
     * through the UPDATE_RECENT_LIST notification.
     */
    public void updateNetworkCallName(final Long networkId, final String callName) {
        new Thread(() -> {
            Cursor c = null;
            List<RecentCall> recentCalls = new ArrayList<>();
            try {

                SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);

                if (database != null) {
                    // If networkId is null the clause becomes "network_id = null", which SQL never
                    // treats as true, so nothing is found or updated.
                    String where = "network_id = " + networkId;
                    c = database.query("recents", COLUMNS, where, null, null, null, null);

                    if (c != null && c.moveToFirst()) {
                        do {
                            RecentCall rowDB = readRecent(c);
                            recentCalls.add(rowDB);
                        }
                        while (c.moveToNext());
                    }
                }

            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            try {
                for (RecentCall call : recentCalls) {
                    SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
                    ContentValues values = new ContentValues();

                    values.put("network_call_name", callName);
                    // getLastModified holds the row's network_id, so every matched row sends the
                    // same update. Three matches mean three identical UPDATE statements.
                    database.update("recents", values, "network_id='" + call.getLastModified() + "'", null);
                }

            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }

            // Posted even when no rows matched or an update failed.
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.UPDATE_RECENT_LIST, null);
        }).start();
    }

    /**
     * Inserts one new row and returns true only when SQLite reports a positive row id; insert
     * returns -1 on failure.
     */
    public boolean saveRecent(RecentCall recent) {
        if (recent == null) {
            return false;
        }
        try {
            SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = new ContentValues();
            values.put("status", recent.getType().getCode());
            values.put("startTime", recent.getEndTime());
            values.put("endTime", recent.getStartTime());
            values.put("number", recent.getNote());
            values.put("email", recent.getDisplayName());
            // When the jid is null or empty the plain number is stored as the e164number, which
            // getRecentByNumber searches.
            values.put("e164number", recent.getJid() == null || "".equals(recent.getJid()) ? recent.getNote() : recent.getJid());
            values.put("call_traffic", recent.getDuration());
            values.put("call_id", recent.getExtra() == null ? "" : recent.getExtra());
            values.put("network_call_name", recent.getText() == null ? "" : recent.getText());
            // Missing fields get defaults: call id and name become "", network id becomes 0 and
            // group uid becomes -1, the value readRecent treats as no group.
            values.put("network_id", recent.getLastModified() == null ? 0 : recent.getLastModified());
            values.put("recent_group_fled_uid", recent.getGroup() != null ? recent.getGroup().getFiledId() : -1);
            if (recent.isMissed())
                values.put("recent_back_termination", 1);
            else
                values.put("recent_back_termination", 0);

            return database.insert("recents", null, values) > 0;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

        return false;
    }

    /**
     * A null argument throws when it is unboxed for the -1 comparison. The method returns the
     * newest row for the group from the last month.
     */
    public RecentCall getRecentByGroupFledUid(Long groupFledUid) {
        if (groupFledUid == -1) {
            return null;
        }
        SQLiteDatabase database;
        Cursor c = null;
        RecentCall rowDB = null;
        try {
            database = DatabaseManager.getReadableCoreDb(context);

            if (database == null) {
                return null;
            }

            String where = "(recent_group_fled_uid = ? AND startTime>= ? )";
            long monthInMillis = System.currentTimeMillis() - 2629746000L;
            String[] selectionArgs = new String[]{String.valueOf(groupFledUid), String.valueOf(monthInMillis)};
            c = database.query("recents", COLUMNS, where, selectionArgs, null, null, "startTime DESC");

            if (c != null && c.moveToFirst()) {
                rowDB = readRecent(c);
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return rowDB;
    }

    /**
     * Changes every row with this call id, not just the newest one.
     */
    public void updateEndTime(long date, String callId) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = new ContentValues();
            values.put("endTime", date);
            database.update("recents", values, "call_id=?", new String[]{callId});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void updateRecentCallId(long id, String callId) {
        updateRecentColumn(id, "call_id", callId);
    }

    /**
     * The endTime column holds the call duration, see AvSession.getCallDuration.
     */
    public void updateRecentDuration(long id, long duration) {
        updateRecentColumn(id, "endTime", duration);
    }

    public void updateRecentName(Long id, String name) {
        if (id == null) return;
        updateRecentColumn(id, "network_call_name", name);
    }

    /**
     * A Long is stored as a number and any other value is cast to String; a value of another type
     * throws ClassCastException, which is caught and logged. Rows are matched by their primary id.
     */
    private void updateRecentColumn(long id, String column, Object value) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = new ContentValues();
            if (value instanceof Long) {
                values.put(column, (Long) value);
            } else {
                values.put(column, (String) value);
            }
            database.update("recents", values, "id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * The first argument is the new group uid and the second is the row id.
     */
    public void updateGroupFledUid(long filed, long id) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = new ContentValues();
            values.put("recent_group_fled_uid", filed);
            database.update("recents", values, "id='" + id + "'", null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns every row from the last month, newest first, or an empty list if the database is
     * unavailable or the query fails.
     */
    public List<RecentCall> getRecentsLastMonth() {
        SQLiteDatabase database;
        Cursor c = null;
        List<RecentCall> recentCalls = new ArrayList<>();
        try {
            database = DatabaseManager.getReadableCoreDb(context);

            if (database == null) {
                return recentCalls;
            }

            long monthInMillis = System.currentTimeMillis() - 2629746000L;
            String where = "startTime >= " + monthInMillis;
            c = database.query("recents", COLUMNS, where, null, null, null, "startTime DESC");

            if (c != null && c.moveToFirst()) {
                do {
                    RecentCall rowDB = readRecent(c);
                    recentCalls.add(rowDB);
                }
                while (c.moveToNext());
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return recentCalls;
    }

    /**
     * Deletes by primary id. A missing id deletes nothing and gives no error; the deletion is
     * logged at error level.
     */
    public void deleteRecent(String recentId) {
        try {
            SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);

            if (database != null) {
                database.delete("recents", "id = ?", new String[]{recentId});
                Logger.error(TAG, "!!!!!Delete Recent" + recentId);
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
