/*
 * Looks up countries in the countries table of the common database, which
 * DatabaseManager.getReadableDb supplies. Lookups by iso or title go through getByField and return
 * the first match or null. searchByName, getByCode and getAllCountries collect every matching row
 * into a list via fillList. Each row is mapped by cursorToCountry, which reads columns by
 * position.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.cache.country.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryDao {

    /**
     * Projection used by the query-based lookups, and its order must match the positional reads in
     * cursorToCountry. searchByName selects c.* instead, so it relies on the table's own column
     * order matching this one.
     */
    public static final String[] COLUMNS = new String[]{"id", "iso", "title", "code"};
    private Context context;

    public CountryDao(Context iContext) {
        context = iContext;
    }

    public synchronized Country getByIso(String iso) {
        return getByField("iso", iso);
    }

    @Deprecated
    public Country getByTitle(String title) {
        title.replaceAll("'", "''");
        return getByField("title", title);
    }

    /**
     * Prefix search on title or dialing code, sorted by title; name must not be null. For example
     * "ar_" is rewritten to "ar!_" and bound as "ar!_%", so it matches only values that begin with
     * the literal text "ar_". The same pattern is bound to both placeholders.
     */
    public List<Country> searchByName(String name) {
        List<Country> list = new ArrayList<Country>();
        SQLiteDatabase db = DatabaseManager.getReadableDb(context);
        String to = " like ? ";
        String escape = "";
        // LIKE wildcards in the input are matched literally, '!' is the escape character
        if (name.contains("%") || name.contains("_")) {
            escape += " escape '!' ";
            to += escape;
            name = name.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
        }
        String query = "select c.* from countries c  where (c.title" + to + " OR c.code" + to + ") ORDER BY c.title ASC ;";
        String like = name + "%";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{like, like});
            fillList(list, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * The int is concatenated straight into the selection, so no quoting is involved, and every
     * country sharing the code comes back.
     */
    public List<Country> getByCode(int code) {
        List<Country> list = new ArrayList<Country>();
        SQLiteDatabase db = DatabaseManager.getReadableDb(context);

        Cursor cursor = null;
        try {
            cursor = db.query("countries", COLUMNS, "code=" + code, null, null, null, null);
            fillList(list, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public List<Country> getAllCountries() {
        List<Country> list = new ArrayList<Country>();
        SQLiteDatabase db = DatabaseManager.getReadableDb(context);

        Cursor cursor = null;
        try {
            cursor = db.query("countries", COLUMNS, null, null, null, null, "title ASC");
            fillList(list, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Expects a non-null cursor, walks it from first to last row and appends each mapped country
     * to the given list.
     */
    private List<Country> fillList(List<Country> list, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Country object = cursorToCountry(cursor);
                list.add(object);
                cursor.moveToNext();
            }
        }
        return list;
    }

    /**
     * The field name is concatenated into the selection while the value is bound, and
     * String.valueOf makes a null value the text "null".
     */
    private Country getByField(String field, String value) {
        Country country = null;
        SQLiteDatabase db = DatabaseManager.getReadableDb(context);

        Cursor cursor = null;
        try {
            cursor = db.query("countries", COLUMNS, field + "=?", new String[]{String.valueOf(value)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                country = cursorToCountry(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return country;
    }

    // columns are read in the order of COLUMNS
    private Country cursorToCountry(Cursor cursor) {
        Country country = new Country();
        country.setId(cursor.getInt(0));
        country.setIso(cursor.getString(1));
        country.setTitle(cursor.getString(2));
        country.setCode(cursor.getInt(3));

        return country;
    }


}
