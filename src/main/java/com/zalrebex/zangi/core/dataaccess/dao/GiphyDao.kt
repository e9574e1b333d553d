/*
 * Stores Giphy records in gif_Table, keyed by gif_id, and implements BaseDao's delete, upsert and
 * update for them. upsert runs a select to decide between insert and update, while update only
 * rewrites the other columns of a row that already exists. getAll lists rows newest first by
 * gif_time and deletes any row whose gif_path file is missing from disk, so reading also prunes
 * the table. Rows become objects through the Giphy(cursor) constructor. Write errors are logged
 * and not rethrown.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.utils.Logger
import java.io.File

/**
 * The context may be null. It is passed unchanged to DatabaseManager on every call.
 */
class GiphyDao(private var context: Context?) : BaseDao<Giphy>() {
    private val tag = GiphyDao::class.java.canonicalName

    override fun delete(giphy: Giphy?) {
        // A null giphy or an empty id does nothing, so no delete runs with a blank key.
        if (giphy != null && giphy.id != "") {
            try {
                val sqLiteDatabase = DatabaseManager.getWritableCoreDb(context)
                sqLiteDatabase?.delete("gif_Table", "gif_id = ?", arrayOf(giphy.id.toString()))
            } catch (e: Exception) {
                Logger.error(tag, e.message)
            }

        }
    }

    override fun upsert(giphy: Giphy?) {
        val readableDatabase = DatabaseManager.getReadableCoreDb(context)
        if (readableDatabase != null) {
            // The query is used only for its row count, which picks insert or update below.
            val cursor = readableDatabase.rawQuery("Select * from gif_Table WHERE gif_id=?;", arrayOf(giphy?.id.toString()))
            if (cursor != null) {
                try {
                    val db = DatabaseManager.getWritableCoreDb(context)
                    val values = ContentValues()
                    values.put("gif_id", giphy?.id)
                    values.put("gif_path", giphy?.path)
                    values.put("gif_thumb_path", giphy?.thumbPath)
                    values.put("gif_time", giphy?.time)
                    values.put("gif_width", giphy?.width)
                    values.put("gif_height", giphy?.height)
                    // With no match a new row is inserted. Otherwise every row with this gif_id
                    // gets all six columns rewritten.
                    if (cursor.count == 0) {
                        db.insert("gif_Table", null, values)
                    } else {
                        db.update("gif_Table", values, "gif_id= ?", arrayOf(giphy?.id.toString()))
                    }
                } catch (e: Exception) {
                    Logger.error(tag, "!!!!!Can't from DB Gifs")
                    Logger.error(tag, e.message)
                } finally {
                    // The cursor is closed here even when the write throws.
                    cursor.close()
                }
            }
        }
    }

    override fun update(giphy: Giphy?, flag: Boolean) {
        if (giphy == null) {
            return
        }
        try {
            val db = DatabaseManager.getWritableCoreDb(context)
            val contentValues = ContentValues()
            contentValues.put("gif_time", giphy.time)
            contentValues.put("gif_width", giphy.width)
            contentValues.put("gif_height", giphy.height)
            contentValues.put("gif_path", giphy.path)
            contentValues.put("gif_thumb_path", giphy.thumbPath)
            // gif_id is not among the values, so the key never changes. If no row has this id,
            // nothing is written and nothing is inserted.
            db.update("gif_Table", contentValues, "gif_id=?", arrayOf(giphy.id.toString()))
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }

    }

    fun fromCursor(cursor: Cursor): Giphy {
        // Relies on the Giphy constructor reading the cursor's current row.
        return Giphy(cursor)
    }

    fun deleteById(id: String?) {
        // Same guard as delete, but on a bare id string.
        if (id != null && id != "") {
            try {
                val sqLiteDatabase = DatabaseManager.getWritableCoreDb(context)
                sqLiteDatabase?.delete("gif_Table", "gif_id = ?", arrayOf(id))
            } catch (e: Exception) {
                Logger.error(tag, e.message)
            }

        }
    }

    fun getById(id: String?): Giphy? {
        if (id == null) {
            return null
        }
        var giphy: Giphy? = null
        val db = DatabaseManager.getReadableCoreDb(context)
        var cursor: Cursor? = null
        if (db != null) {
            val selection = "gif_id=?"
            cursor = db.query("gif_Table", getColumns(), selection, arrayOf(id), null, null, null)
            // The loop keeps overwriting giphy, so when several rows share the id, the last one
            // read is returned.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    giphy = fromCursor(cursor)
                } while (cursor.moveToNext())
            }
        }
        if (cursor != null) {
            cursor.close()
        }
        return giphy
    }

    fun getAll(): ArrayList<Giphy> {
        val list = ArrayList<Giphy>()
        val db = DatabaseManager.getReadableCoreDb(context)
        if (db != null) {
            // Newest first: the highest gif_time comes first in the list.
            val cursor = db.rawQuery("Select * from gif_Table ORDER BY gif_time DESC", null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val giphy = Giphy(cursor)
                        val f = File(giphy.path)
                        // Only entries whose file still exists are returned.
                        if (f.exists()) {
                            list.add(giphy)
                        } else {
                            // A stale row is removed by the id of the current row and left out of
                            // the result. For example, three rows with one missing file give a
                            // list of two and one delete.
                            delete(Giphy(cursor))
                        }
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
        }
        return list
    }

    fun getColumns(): Array<String> {
        // Projection for getById. Giphy(cursor) reads these columns from the row.
        return arrayOf("gif_id", "gif_path", "gif_thumb_path", "gif_time", "gif_height", "gif_width")
    }
}
