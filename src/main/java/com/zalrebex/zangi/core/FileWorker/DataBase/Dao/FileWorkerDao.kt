/*
 * Stores file-transfer chunk records (FileWorkerPart) in the SQLite table FileWorkerPartTable and
 * removes their local files. All reads go through get, which builds a part from each cursor row.
 * insert looks the key up first and writes a row only when none exists. get, insert, update and
 * delete(part) all lock syncObject, and nesting the lock on one thread is allowed because JVM
 * monitors are reentrant.
 */
package com.zalrebex.zangi.core.FileWorker.DataBase.Dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseManager
import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.utils.Logger

import java.io.File
import java.util.ArrayList

private val TAG = "FileWorkerDao"

object FileWorkerDao {
    private var syncObject = Any()
    var context: Context = MainApplication.getMainContext()

    /**
     * getContentValue and the FileWorkerPart cursor constructor both rely on these index
     * positions. Index 0, the id, is never written, so SQLite assigns it.
     */
    val columns = arrayOf("file_worker_part_id", //0
            "file_worker_part_key", //1
            "file_worker_part_lenght",//2
            "file_worker_part_number", //3
            "file_worker_part_start_index", //4
            "file_worker_part_state", //5
            "file_worker_file_size" //6
    )

    /**
     * Queries the table with the given selection and builds a part from every row; a null
     * whereClause returns all rows. An exception is logged and the rows read so far are returned.
     * When no database is available the list is empty, so callers cannot tell a failure from no
     * match.
     */
    private fun get(whereClause: String?, whereArgs: Array<String>?): ArrayList<FileWorkerPart> {
        val ret = ArrayList<FileWorkerPart>()
        synchronized<Unit>(syncObject) {
            val read = DatabaseManager.getReadableCoreDb(context)
            var cursor: Cursor? = null
            if (read != null) {
                try {
                    cursor = read.query("FileWorkerPartTable", columns, whereClause, whereArgs, null, null, null)
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                val pending = FileWorkerPart(cursor)
                                ret.add(pending)
                            } while (cursor.moveToNext())
                        }
                    }
                } catch (e: Exception) {
                    Logger.error(TAG, e.message)
                } finally {
                    cursor?.close()
                }
            } else {
                Logger.error(TAG, "Unable to open database. Verify that you created the directory described in the Getting Started section.")
            }
        }
        return ret
    }

    /**
     * Writes a new row and stores the returned row id on the part; SQLiteDatabase.insert returns
     * -1 when the write fails. A null writable database throws inside the try, is only logged, and
     * leaves the id unchanged.
     */
    fun _insert(part: FileWorkerPart): FileWorkerPart {
        val read = DatabaseManager.getReadableCoreDb(context)
        var cursor: Cursor? = null
        if (read != null) {
            val joinQuery = "Select * from FileWorkerPartTable WHERE file_worker_part_key=?;"
            cursor = read.rawQuery(joinQuery, arrayOf(part.key))
            if (cursor != null) {
                try {
                    part.id = DatabaseManager.getWritableCoreDb(context)!!.insert("FileWorkerPartTable", null, getContentValue(part))
                } catch (e: Exception) {
                    Logger.error(TAG, "!!!!!Can't from DB Gifs")
                    Logger.error(TAG, e.message)
                } finally {
                    cursor.close()
                }
            }
        }
        return part
    }

    private fun _update(part: FileWorkerPart) {
        val values = getContentValue(part)
        val database = DatabaseManager.getWritableCoreDb(context);
        if (database == null) {
            Logger.error(TAG, "Unable to open database. Verify that you created the directory described in the Getting Started section.");
            return
        }
        // Matches the row by id, so the part must already have been inserted. An id of -1 matches
        // no row.
        database!!.update("FileWorkerPartTable", values, "file_worker_part_id='" + part.id + "'", null)
    }

    fun createFileWorkerTable(database: SQLiteDatabase?) {
        Logger.debug(TAG, "createPendingTable()")
        if (database != null) {
            database!!.execSQL("CREATE TABLE FileWorkerPartTable (" +
                    "file_worker_part_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "file_worker_part_key TEXT, " +
                    "file_worker_part_lenght INT, " +
                    "file_worker_part_number TEXT, " +
                    "file_worker_part_start_index INT, " +
                    "file_worker_part_state INT, " +
                    "file_worker_file_size INT);"
            )
        }
        if (database != null) {
            // This index on the key column backs the key lookups in getByKey and delete.
            database!!.execSQL("CREATE INDEX IF NOT EXISTS FileWorkerPartTable_file_worker_part_key_idx ON FileWorkerPartTable (file_worker_part_key)")
        }
    }

    /**
     * When the key already exists, returns the stored part and ignores the one passed in;
     * otherwise inserts it. The check and the write run under the same lock, so two callers of
     * insert cannot add the same key.
     */
    fun insert(part: FileWorkerPart): FileWorkerPart {
        synchronized(syncObject) {
            val tmp = getByKey(part.key)
            return if (tmp.size > 0) tmp[0] else _insert(part)
        }
    }

    fun update(part: FileWorkerPart) {
        synchronized(syncObject) {
            return _update(part)
        }
    }

    /**
     * Uses only the first part found for the key, but delete(part) then removes every row with
     * that key.
     */
    fun delete(key: String) {
        val tmp = getByKey(key)
        if (tmp.size == 0) return
        val fileworkerPart = tmp[0]
        return delete(fileworkerPart)
    }

    fun deleteById(id: String) {
        val tmp = getById(id)
        for (it in tmp)
            delete(it)
        return
    }


    /**
     * Deletes the local file, then its parent directory if it is left empty, then every row
     * sharing the key. For filePath docs/a/zpof-3, stripping zpof-3 gives docs/a/. listFiles
     * returns null when that path is not a readable directory, and that case also counts as empty.
     */
    fun delete(part: FileWorkerPart) {
        synchronized(syncObject) {
            if (FileManager.fileExists(part.filePath)) {
                FileManager.deleteFile(part.filePath)
                val filePath = part.filePath
                val pathSegments = filePath.split("/")
                val lastName = if (pathSegments.isEmpty()) "" else pathSegments.last()
                val parentDirPath = part.filePath.replace(lastName, "")
                val remainingFiles = File(parentDirPath).listFiles()
                // remove the parent directory once it is empty
                if (remainingFiles == null || remainingFiles.isEmpty()) {
                    FileManager.deleteFile(parentDirPath)
                }
            }
            val database = DatabaseManager.getWritableCoreDb(context);
            if (database != null) {
                try {
                    database!!.delete("FileWorkerPartTable", "file_worker_part_key = ?", arrayOf(part.key))
                } catch (e: Exception) {
                    Logger.error(TAG, e.message)
                }
            } else {
                Logger.error(TAG, "Unable to open database. Verify that you created the directory described in the Getting Started section.");
            }
        }
    }

    fun getByKey(key: String): ArrayList<FileWorkerPart> {
        val where = "file_worker_part_key" + "=?"
        return get(where, arrayOf(key))
    }

    fun getByLikeId(id: String): ArrayList<FileWorkerPart> {
        val where = "file_worker_part_key" + " LIKE ?"
        // The id is wrapped in %, so any key containing it matches; for example, 42 matches
        // x/42/zpof-1.
        return get(where, arrayOf("%" + id + "%"))
    }

    fun getById(id: String): ArrayList<FileWorkerPart> {
        val where = "file_worker_part_key" + " LIKE ?"
        // No wildcards are added, so this matches keys equal to id under SQLite LIKE rules, which
        // ignore ASCII case.
        return get(where, arrayOf(id))
    }

    /**
     * Leaves out the id, so an insert gets a generated id and an update never changes it. The
     * state is stored as its integer value.
     */
    fun getContentValue(part: FileWorkerPart): ContentValues {
        val values = ContentValues()
        values.put(columns[1], part.key)
        values.put(columns[2], part.chunkLength)
        values.put(columns[3], part.number)
        values.put(columns[4], part.startIndex)
        values.put(columns[5], part.state.value)
        values.put(columns[6], part.fileSizeForTransfer)
        return values
    }
}
