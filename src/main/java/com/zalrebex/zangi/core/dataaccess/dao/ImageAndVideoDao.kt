/*
 * Reads and writes image and video records in the t_image_and_video table of the core database
 * from DatabaseManager. Each read selects the same nine columns and turns rows into ImageAndVideo
 * objects through fromCursor, while insert2 and update build their values with toContentValues.
 * Exceptions are caught and logged, so callers see them only as a null, empty or sentinel result.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.Logger

class ImageAndVideoDao {

    private val tag = "ImageAndVideoDao"

    /**
     * These are the columns every query selects. The ImageAndVideo cursor constructor looks them
     * up by name, so their order here does not matter.
     */
    private val columns = arrayOf("t_image_and_video_field_id","t_image_and_video_user_number","t_image_and_video_file_id","t_image_and_video_path","t_image_and_video_description","t_image_and_video_date","t_image_and_video_is_video","t_image_and_video_author_name","t_image_and_video_file_name")

    /**
     * Deletes rows that match both the object's user number, passed as a bound argument, and its
     * field id, written into the clause. It returns the number of rows removed, or -1 for a null
     * object, a null database or an exception.
     */
    fun delete(obj: ImageAndVideo?, context: Context): Int {
        if (obj == null) {
            return -1
        }
        var result = -1
        try {
            val db = DatabaseManager.getWritableCoreDb(context)

            if (db != null) {
                result = db.delete("t_image_and_video", "t_image_and_video_user_number = ?" + " AND " + "t_image_and_video_field_id" + " == " + obj.fieldId, arrayOf(obj.userNumber.toString()))
                Logger.info(tag, "IMAGE_AND_VIDEO_DELETE_RESULT ->> $result")
            }
        } catch (ex: Exception) {
            Logger.info(tag, "IMAGE_AND_VIDEO_DELETE_ERROR_MSG ->> " + ex.message)
        }

        return result
    }

    /**
     * Synchronized on this DAO instance. It returns the new row id from SQLiteDatabase.insert,
     * which is -1 when the insert fails, or null for a null object or a thrown exception. The id
     * is not copied back into the object.
     */
    @Synchronized
    fun insert2(i: ImageAndVideo?, context: Context): Long? {
        if (i == null) {
            return null
        }
        var insertedId: Long? = null
        try {
            val db = DatabaseManager.getWritableCoreDb(context)
            insertedId = db.insert("t_image_and_video", null, toContentValues(i))
            Logger.info(tag, "IMAGE_AND_VIDEO_INSERT_RESULT ->> $insertedId")
        } catch (ex: Exception) {
            Logger.info(tag, "IMAGE_AND_VIDEO_INSERT_ERROR_MSG ->> " + ex.message)
        }
        return insertedId
    }

    /**
     * The result is a list, but only the row the cursor lands on first is added, so it holds at
     * most one element.
     */
    fun getByPath(key: String, context: Context): ArrayList<ImageAndVideo> {

        val list = ArrayList<ImageAndVideo>()

        var cursor: Cursor? = null
        try {
            val db = DatabaseManager.getReadableCoreDb(context)

            val where = "(t_image_and_video_path = ?)"

            cursor = db.query("t_image_and_video", columns, where, arrayOf(key), null, null, null)

            if (cursor != null && cursor.moveToFirst()) {
                list.add(fromCursor(cursor))
            }
        } catch (ex: Exception) {
            Logger.info(tag, "IMAGE_AND_VIDEO_GET_ALL_ERROR_MSG ->> " + ex.message)
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * Returns the first row whose file name matches exactly, or null when no row matches or the
     * query throws.
     */
    fun getByFileName(name: String, context: Context): ImageAndVideo? {

        var object1: ImageAndVideo? = null

        var cursor: Cursor? = null
        try {
            val db = DatabaseManager.getReadableCoreDb(context)

            val where = "(t_image_and_video_file_name = ?)"

            cursor = db.query("t_image_and_video", columns, where, arrayOf(name), null, null, null)

            if (cursor != null && cursor.moveToFirst()) {
                object1 = fromCursor(cursor)
            }
        } catch (ex: Exception) {
            Logger.info(tag, "IMAGE_AND_VIDEO_GET_ALL_ERROR_MSG ->> " + ex.message)
        } finally {
            cursor?.close()
        }

        return object1
    }

    /**
     * Walks every matching row, so the list holds all of this user's records. No ORDER BY is
     * given, so their order is whatever SQLite returns.
     */
    fun getByUserId(userId: String, context: Context): ArrayList<ImageAndVideo> {

        val ivs = ArrayList<ImageAndVideo>()

        var cursor: Cursor? = null
        try {
            val db = DatabaseManager.getReadableCoreDb(context)

            val where = "(t_image_and_video_user_number = ?)"

            cursor = db.query("t_image_and_video", columns, where, arrayOf(userId), null, null, null)

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    ivs.add(fromCursor(cursor))
                } while (cursor.moveToNext())
            }
        } catch (ex: Exception) {
            Logger.info(tag, "IMAGE_AND_VIDEO_GET_ALL_ERROR_MSG ->> " + ex.message)
        } finally {
            cursor?.close()
        }
        return ivs
    }

    /**
     * Returns the number of rows updated, 0 for null or on failure.
     */
    fun update(i: ImageAndVideo?): Int {
        if (i == null) {
            return 0
        }

        try {
            // Uses the application context instead of a parameter. Rows are matched on field id,
            // so an object still holding the default -1 updates only a row with that id.
            val db = DatabaseManager.getWritableCoreDb(MainApplication.context)
            val cv = toContentValues(i)
            return db?.update("t_image_and_video", cv, "t_image_and_video_field_id" + "='" + i.fieldId + "'", null) ?: 0
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        }
        return 0

    }

    /**
     * Runs the same query as getByUserId but keeps only the first row. Without an ORDER BY, which
     * record comes first is not fixed.
     */
    fun getFirstByUserId(userId: String, context: Context): ImageAndVideo? {

        var object1: ImageAndVideo? = null

        var cursor: Cursor? = null
        try {
            val db = DatabaseManager.getReadableCoreDb(context)

            val where = "(t_image_and_video_user_number = ?)"

            cursor = db.query("t_image_and_video", columns, where, arrayOf(userId), null, null, null)

            if (cursor != null && cursor.moveToFirst()) {
                object1 = fromCursor(cursor)
            }
        } catch (ex: Exception) {
            Logger.info(tag, "IMAGE_AND_VIDEO_GET_ALL_ERROR_MSG ->> " + ex.message)
        } finally {
            cursor?.close()
        }

        return object1
    }

    fun getById(id: Long, context: Context): ImageAndVideo? {

        var image: ImageAndVideo? = null

        var cursor: Cursor? = null
        try {
            val db = DatabaseManager.getReadableCoreDb(context)

            // The id goes into the clause as a quoted literal, not as a bound argument. A missing
            // id gives null.
            val where = "(t_image_and_video_field_id = '$id')"

            cursor = db.query("t_image_and_video", columns, where, null, null, null, null)

            if (cursor != null && cursor.moveToFirst()) {
                image = fromCursor(cursor)
            }
        } catch (ex: Exception) {
            Logger.info(tag, "IMAGE_AND_VIDEO_GET_ALL_ERROR_MSG ->> " + ex.message)
        } finally {
            cursor?.close()
        }
        return image
    }

    /**
     * The field id is not put into the values, so update never changes it and insert2 leaves it
     * unset. Every other field maps to its own column.
     */
    fun toContentValues(obj: ImageAndVideo): ContentValues {
        val cv = ContentValues()
        cv.put("t_image_and_video_user_number", obj.userNumber)
        cv.put("t_image_and_video_file_id", obj.fileId)
        cv.put("t_image_and_video_path", obj.path)
        cv.put("t_image_and_video_description", obj.description)
        // A null date makes the !! throw, which insert2 and update catch and log. Otherwise any
        // value of 0 or below is replaced by the current time in milliseconds: the default 0
        // becomes now, while 5 stays 5.
        cv.put("t_image_and_video_date", if (obj.date!! > 0) obj.date else System.currentTimeMillis())
        cv.put("t_image_and_video_is_video", if (obj.isVideo) 1 else 0)
        cv.put("t_image_and_video_author_name", obj.authorName)
        cv.put("t_image_and_video_file_name", obj.fileName)
        return cv
    }

    private fun fromCursor(cursor: Cursor): ImageAndVideo {
        return ImageAndVideo(cursor)
    }

    companion object
}
