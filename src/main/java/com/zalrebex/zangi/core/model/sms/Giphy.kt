/*
 * Describes a stored GIF with its size, timestamp and file paths, built directly or from a
 * database row with gif_* columns. The companion builds the on-disk locations and checks whether
 * the files exist: each GIF lives in the animations directory as "<id>.gif" and each thumbnail in
 * the temp directory as "<id>.jpg". gifPath and isGifExist both pass through gifDirectory, which
 * creates the directory when it is missing.
 */
package com.zalrebex.zangi.core.model.sms

import android.database.Cursor
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File
import java.io.IOException
import java.io.Serializable

class Giphy : Serializable {
    var width: Int = 0
    var height: Int = 0
    var id: String? = null
    var time: Long = 0
    var thumbPath: String? = null
    var path: String? = null

    constructor(cursor: Cursor)
            : this(cursor.getString(cursor.getColumnIndex("gif_id")), cursor.getLong(cursor.getColumnIndex("gif_time")), cursor.getInt(cursor.getColumnIndex("gif_width")), cursor.getInt(cursor.getColumnIndex("gif_height")), cursor.getString(cursor.getColumnIndex("gif_path")), cursor.getString(cursor.getColumnIndex("gif_thumb_path")))

    constructor(id: String?, time: Long, width: Int, height: Int, path: String?, thumbPath: String?) {
        this.id = id
        this.time = time
        this.width = width
        this.height = height
        this.thumbPath = thumbPath
        this.path = path
    }

    override fun toString(): String = "GifModel{id='$id', time=$time, path=$path, thumbPath=$thumbPath, width=$width, height=$height}"

    companion object {

        private val gifDirectory: String
            get() {
                val gifDir = File(StoragePaths.animationsDir)
                if (!gifDir.exists()) {
                    try {
                        gifDir.mkdirs()
                        gifDir.createNewFile()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
                return gifDir.absolutePath
            }

        fun gifPath(gifId: String): String {
            return gifDirectory + "/" + gifId + ".gif"
        }

        fun gifThumbPath(id: String): String {
            // No separator is added here, so tempDir must end with one for the file to land inside
            // that directory.
            return StoragePaths.tempDir + id + ".jpg"
        }

        fun isGifExist(gifId: String): Boolean {
            val gifFile = File(gifPath(gifId))
            return gifFile.exists()
        }

        fun isGifThumbExist(gifId: String): Boolean {
            val gifFile = File(gifThumbPath(gifId))
            return gifFile.exists()
        }
    }
}
