/*
 * Represents one chunk of a file transfer as a row of FileWorkerPartTable. It also carries fields
 * that are never written to the table, such as requests, retry count and progress. The cursor
 * constructor rebuilds a part from a row, and filePath, name and range derive the chunk's local
 * path, file name and byte span from the stored fields.
 */
package com.zalrebex.zangi.core.FileWorker.DataBase

import android.database.Cursor

import com.zalrebex.zangi.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.zangi.core.FileWorker.FileDownloadRequset
import com.zalrebex.zangi.core.FileWorker.FileUploadRequset
import com.zalrebex.zangi.core.FileWorker.FileWorkerState
import com.zalrebex.zangi.core.FileWorker.FileWorkerStatic
import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.file.IntPair

val filePrefix = "zpof"

class FileWorkerPart() {
    var id: Long = -1
    var key = ""
    private var _filePath: String? = null
    var retryCountOfTransfer = 3
    var number = 0
    var chunkLength: Int = 0
    var startIndex: Int = 0
    var state: FileWorkerState = FileWorkerState.none
        set(value) {
            field = value
        }
    var fileSizeForTransfer = 0
    var uploadRequest: FileUploadRequset? = null
    var downloadRequest: FileDownloadRequset? = null
    var serverPath: String? = null
    var parent: Any? = null
    var progess: Int = 0

    /**
     * Reads columns by name, not position. A null result from FileWorkerState.valueOf falls back
     * to none.
     */
    constructor(cursor: Cursor) : this() {
        this.id = cursor.getLong(cursor.getColumnIndex(FileWorkerDao.columns[0]))
        this.key = cursor.getString(cursor.getColumnIndex(FileWorkerDao.columns[1]))
        this.number = cursor.getInt(cursor.getColumnIndex(FileWorkerDao.columns[3]))
        this.chunkLength = cursor.getInt(cursor.getColumnIndex(FileWorkerDao.columns[2]))
        this.startIndex = cursor.getInt(cursor.getColumnIndex(FileWorkerDao.columns[4]))
        val state = FileWorkerState.valueOf(cursor.getInt(cursor.getColumnIndex(FileWorkerDao.columns[5])))
        this.state = state ?: FileWorkerState.none
        this.fileSizeForTransfer = cursor.getInt(cursor.getColumnIndex(FileWorkerDao.columns[6]))
    }

    // Local path built from the key; intermediate directories are created on first access
    val filePath: String
        get() {
            // Double-checked locking builds the path only once: the documents directory plus each
            // key segment. Every segment except the last is created as a directory, unless the
            // path so far already contains zpof. For key a/b/zpof-3 it creates docs/a and docs/a/b
            // and returns docs/a/b/zpof-3.
            if (this._filePath == null) {
                synchronized(this) {
                    if (this._filePath == null) {
                        this._filePath = FileWorkerStatic.getDocumentsDirectory()
                        val splitKey = key.split("/")
                        for (i in splitKey.indices) {
                            val file = splitKey[i]
                            this._filePath += "/" + file
                            if (i != splitKey.size - 1) {
                                if (!_filePath!!.contains(filePrefix))
                                    if (!FileManager.fileExists(this._filePath)) {
                                        FileManager.createDirs(this._filePath)
                                    }
                            }
                        }
                    }
                }
            }
            return _filePath!!
        }

    val name: String
        get() {
            // Number 3 gives zpof-3, the same prefix filePath checks before creating directories.
            return filePrefix + "-" + number
        }

    val range: IntPair
        get() {
            // Pairs the start with the start plus the length; startIndex 100 and chunkLength 50
            // give (100, 150).
            return IntPair(startIndex, chunkLength + startIndex)
        }

    /**
     * Returns how far the transferred size exceeds the chunk, clamped at zero: 1040 against 1024
     * gives 16, while 1000 against 1024 gives 0.
     */
    fun getChunkAndEncryptSizeDelta(): Int {
        val size = fileSizeForTransfer - chunkLength
        return if (size > 0) size else 0
    }

}
