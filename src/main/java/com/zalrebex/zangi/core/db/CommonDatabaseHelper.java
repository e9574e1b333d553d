/*
 * Creates and migrates the SQLite database "zangi_common" at schema version 3, with a countries
 * table seeded from CountryList and a users table. The framework calls onCreate on a fresh
 * database and onUpgrade when the stored version is lower. Both paths use the same create and
 * insert helpers, so they end with the same tables.
 */
package com.zalrebex.zangi.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.core.cache.country.Country;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.List;

public class CommonDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "COMMON_DB";
    private static CommonDatabaseHelper instance;
    private static volatile Object instanceLock = new Object();

    /**
     * Builds one shared helper on first use. Only the Context from the first call is used; later
     * calls ignore theirs.
     */
    public static CommonDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new CommonDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    public CommonDatabaseHelper(Context context) {
        super(context, "zangi_common", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createCountriesTable(sqLiteDatabase);
        insertCountries(sqLiteDatabase);
        createUsersTable(sqLiteDatabase);
        return;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int ii) {
        // i is the stored version and ii the target, 3. A database below version 2 has its
        // countries table dropped and reseeded, which renumbers the country ids.
        if (i < 2) {
            dropCountriesTable(sqLiteDatabase);
            createCountriesTable(sqLiteDatabase);
            insertCountries(sqLiteDatabase);
        }

        // CREATE TABLE without IF NOT EXISTS throws if users already exists, so this branch relies
        // on databases below version 3 having no users table.
        if (i < 3) {
            // the freshly created users table already has the nickname column
            createUsersTable(sqLiteDatabase);
        } else if (i < 4) {
            sqLiteDatabase.execSQL("ALTER TABLE users ADD COLUMN " + "user_nickname" + " TEXT");
        }
        return;
    }

    private void createCountriesTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE countries (id INTEGER PRIMARY KEY AUTOINCREMENT, iso TEXT, title TEXT, code INT);");
    }

    private void dropCountriesTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS countries");
    }

    private void insertCountries(SQLiteDatabase sqLiteDatabase) {
        List<Country> countries = CountryList.countries;
        for (Country c : countries) {
            // The title is pasted between single quotes, so any apostrophe in it must already be
            // doubled in CountryList. The code is written unquoted, as a number.
            sqLiteDatabase.execSQL("Insert into countries (iso, title, code) Values " + "('" + c.getIso() + "' , '" + c.getTitle() + "'," + c.getCode() + " );");
        }
    }

    private void createUsersTable(SQLiteDatabase sqLiteDatabase) {
        Logger.debug(TAG, "createUsersDB");
        sqLiteDatabase.execSQL("CREATE TABLE users" + " (id INTEGER PRIMARY KEY AUTOINCREMENT, " + "user_id" + " TEXT, " + "user_password" + " TEXT, " + "user_country" + " TEXT, " + "is_generated_password" + " INT, " + "user_nickname" + " TEXT" + ");");
    }
}
