/*
 * Stores and reads blocked phone numbers in the blocked_numbers table of the core database that
 * DatabaseManager opens. Reads return ZangiBlockNumber objects built by cursorToNumber.
 * getAllBlockedNumbers walks every row through fillList, and getByNumber filters a single number.
 * Writes go through toContentValues on insert, and deletes remove either one number or the whole
 * table. Every method fetches the database from DatabaseManager on each call, so the DAO itself
 * keeps only the Context.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.utils.ContactsHelper;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class BlockedNumberDao {
    private static final String LOG_TAG = "d";
    /**
     * Column list passed to each query; cursorToNumber looks columns up by name, so their order
     * here does not matter.
     */
    public final String[] COLUMNS = new String[]{
            "id",
            "ext_field",
            "number"};
    private Context context;

    public BlockedNumberDao(Context iContext) {
        context = iContext;
    }

    /**
     * Maps the cursor's current row without moving it, so the caller must have positioned the
     * cursor on a valid row.
     */
    private ZangiBlockNumber cursorToNumber(Cursor cursor) {
        ZangiBlockNumber blockedNumberObject = new ZangiBlockNumber();
        blockedNumberObject.setId(cursor.getLong(cursor.getColumnIndex("id")));
        blockedNumberObject.setBlockedExField(cursor.getString(cursor.getColumnIndex("ext_field")));
        blockedNumberObject.setBlockedNumber(cursor.getString(cursor.getColumnIndex("number")));

        return blockedNumberObject;
    }

    /**
     * Returns every row in table order with no filter or sort, and an empty table yields an empty
     * list. Query errors are not caught and reach the caller, while the finally block still closes
     * the cursor.
     */
    public List<ZangiBlockNumber> getAllBlockedNumbers() {
        List<ZangiBlockNumber> list = new ArrayList<ZangiBlockNumber>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            cursor = db.query("blocked_numbers", COLUMNS, null, null, null, null, null);
            fillList(list, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public ZangiBlockNumber getByNumber(String number) {
        if (number == null) {
            return null;
        }
        // A null result from the conversion ends the lookup the same way a null argument does.
        number = ImageFileUtils.convertArabicDigits(number);
        if (number == null) {
            return null;
        }
        // This exact value, in any letter case, is never looked up and yields null.
        if (number.equalsIgnoreCase("Socios")) {
            return null;
        }
        // only numeric values reach the unquoted where clause below
        if (!ContactsHelper.isNumeric(number)) {
            return null;
        }
        // The number becomes a literal in the selection, so "374" gives "(number = 374)". Only the
        // first matching row is mapped.
        number = "(number = " + number + ")";
        Cursor cursor = null;
        ZangiBlockNumber blockdNumber = null;

        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            cursor = db.query("blocked_numbers", COLUMNS, number, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                blockdNumber = cursorToNumber(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return blockdNumber;
    }


    /**
     * Appends one object per row from first to last and returns the same list; a null or empty
     * cursor leaves the list unchanged.
     */
    private List<ZangiBlockNumber> fillList(List<ZangiBlockNumber> list, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                ZangiBlockNumber blocked = cursorToNumber(cursor);
                list.add(blocked);
                cursor.moveToNext();
            }
        }
        return list;
    }

    /**
     * Insert failures are logged, not thrown, so the caller cannot tell whether the row was
     * written.
     */
    public void saveBlockedNumber(ZangiBlockNumber blockedNumber) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            db.insert("blocked_numbers", null, toContentValues(blockedNumber));
        } catch (Exception ex) {
            Logger.error(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * The id is left out of the values, so a saved object's own id is never written.
     */
    private ContentValues toContentValues(ZangiBlockNumber blockNumberObject) {
        ContentValues content = new ContentValues();

        content.put("number", blockNumberObject.getBlockedNumber());
        content.put("ext_field", blockNumberObject.getBlockedExField());

        return content;
    }

    public void deleteBlockedNumber(String number) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            if (db != null) {
                // Removes every row whose number equals the argument exactly, bound as a
                // parameter; a null database skips the delete without any log entry.
                db.delete("blocked_numbers", "number = ?", new String[]{number});
                Logger.error(LOG_TAG, "!!!!!Delete Recent" + number);
            }
        } catch (Exception ex) {
            Logger.error(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * Empties the whole table, and failures are only logged.
     */
    public void deleteAllBlockedNumbers() {
        SQLiteDatabase db;
        try {
            db = DatabaseManager.getWritableCoreDb(context);
            if (db != null)
                db.delete("blocked_numbers", null, null);
        } catch (Exception ex) {
            Logger.error(LOG_TAG, ex.getMessage());
        }
    }
}
