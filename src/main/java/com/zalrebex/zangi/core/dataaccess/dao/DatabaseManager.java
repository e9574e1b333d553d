/*
 * Hands out process-wide SQLiteDatabase handles for two databases, each with separate readable and
 * writable handles. The common database is opened through CommonDatabaseHelper and the core
 * database through DatabaseHelper.DatabaseManager. Each handle is opened lazily on first request,
 * cached in a static field and guarded by its own lock object. The DAOs call these getters on
 * every operation, and the close methods clear the cache so the next request opens a fresh handle.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.db.CommonDatabaseHelper;
import com.zalrebex.zangi.core.db.DatabaseHelper;

public class DatabaseManager {
    private static final Object readableCoreLock = new Object();
    private static final Object writableCoreLock = new Object();
    private static SQLiteDatabase readableCoreDb;
    private static SQLiteDatabase writableCoreDb;

    private static final Object readableLock = new Object();
    private static final Object writableLock = new Object();
    private static SQLiteDatabase readableDb;
    private static SQLiteDatabase writableDb;

    /**
     * Double-checked lazy open: the unlocked null check skips locking once the handle is cached.
     * The second check under the lock stops two racing threads from both opening it.
     */
    public static SQLiteDatabase getReadableDb(Context context) {
        if (readableDb == null) {
            synchronized (readableLock) {
                if (readableDb == null) {
                    readableDb = CommonDatabaseHelper.getInstance(context).getReadableDatabase();
                }
            }
        }
        return readableDb;
    }

    public static SQLiteDatabase getWritableDb(Context context) {
        if (writableDb == null) {
            synchronized (writableLock) {
                if (writableDb == null) {
                    writableDb = CommonDatabaseHelper.getInstance(context).getWritableDatabase();
                }
            }
        }
        return writableDb;
    }

    public static SQLiteDatabase getReadableCoreDb(Context context) {
        if (readableCoreDb == null) {
            synchronized (readableCoreLock) {
                if (readableCoreDb == null) {
                    readableCoreDb = DatabaseHelper.DatabaseManager.getOrCreate(context).getReadableDatabase();
                }
            }
        }
        return readableCoreDb;
    }

    public static SQLiteDatabase getWritableCoreDb(Context context) {
        if (writableCoreDb == null) {
            synchronized (writableCoreLock) {
                // If the helper lookup yields null, nothing is cached and null is returned, which
                // is why callers check the database for null before writing.
                if (writableCoreDb == null && DatabaseHelper.DatabaseManager.getOrCreate(context) != null) {
                    writableCoreDb = DatabaseHelper.DatabaseManager.getOrCreate(context).getWritableDatabase();
                }
            }
        }
        return writableCoreDb;
    }

    // only drops the cached references; the next getter call reopens them
    public static void closeDb() {
        synchronized (readableLock) {
            readableDb = null;
        }
        synchronized (writableLock) {
            writableDb = null;
        }
    }

    /**
     * Each field is cleared under its own lock, so a getter on the other handle can run between
     * the two steps.
     */
    public static void closeCoreDb() {
        synchronized (readableCoreLock) {
            readableCoreDb = null;
        }
        synchronized (writableCoreLock) {
            writableCoreDb = null;
        }
    }

}
