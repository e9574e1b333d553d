/*
 * Wraps java.io file operations in small helpers, most of which take nullable paths and return
 * quietly on null or on a missing source. saveFile creates the parent directories first and then
 * writes only when no file exists yet. moveFile and copyFile stream in 1 KB chunks and swallow
 * IOException after printing its trace, so callers get no failure signal. getFileSize logs a
 * missing file under FileManagerTag.tag.
 */
package com.zalrebex.zangi.core.file

import com.zalrebex.zangi.core.utils.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object FileManager {

    /**
     * mkdirs also creates any missing parent directories; an existing directory is left untouched.
     */
    fun createDirs(path: String?) {
        if (path == null) {
            return
        }
        val dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    fun fileExists(path: String?): Boolean {
        if (path == null) {
            return false
        }
        return File(path).exists()
    }

    /**
     * Allocates one array of the file's length, truncated to Int, and fills it with a single read
     * call; throws when the path does not exist.
     */
    @Throws(Exception::class)
    fun readBytes(path: String): ByteArray {
        val file = File(path)
        if (!file.exists()) throw Exception("file not found")
        val bytes = ByteArray(file.length().toInt())
        val stream = FileInputStream(file)
        stream.read(bytes)
        stream.close()
        return bytes
    }

    /**
     * A null path gives null; a missing file is only logged, and File.length() then returns 0.
     */
    fun getFileSize(path: String?): Long? {
        if (path != null) {
            val record = File(path)
            if (!record.exists()) {
                Logger.error(
                    FileManagerTag.tag,
                    "Static getFileSize err: file not exist at path $path"
                )
            }
            return record.length()
        }
        return null
    }

    fun deleteFile(path: String?) {
        if (path == null) {
            return
        }
        val record = File(path)
        if (record.exists()) {
            record.delete()
        }
    }

    /**
     * Never overwrites: an existing file keeps its contents and data is dropped; use closes the
     * stream even if write throws.
     */
    private fun writeFileIfMissing(path: String, data: ByteArray) {
        if (fileExists(path)) {
            return
        }
        val stream = FileOutputStream(path)
        stream.use { it.write(data) }
    }

    /**
     * With null data only the directories are created; for "a/b/c.png", fileName is "c.png" and
     * createDirs receives "a/b/".
     */
    fun saveFile(path: String, data: ByteArray? = null) {
        val fileName = path.split("/").last()
        // the parent directory is the path without its trailing file name
        createDirs(path.removeSuffix(fileName))
        if (data != null) writeFileIfMissing(path, data)
    }

    /**
     * Copies the bytes and deletes the source only after both streams are closed; FileOutputStream
     * truncates any existing destination.
     */
    fun moveFile(filePath: String?, newFilePath: String?) {
        if (filePath == null || newFilePath == null) {
            return
        }
        try {
            val file = File(filePath)
            if (!file.exists()) {
                return
            }

            val destinationFile = File(newFilePath)

            val inStream = FileInputStream(file)
            val outStream = FileOutputStream(destinationFile)

            val buffer = ByteArray(1024)

            var length: Int = inStream.read(buffer)

            // read returns -1 at end of stream, which ends the loop; each write uses only the
            // count actually read.
            while (length > 0) {
                outStream.write(buffer, 0, length)
                length = inStream.read(buffer)
            }

            inStream.close()
            outStream.close()

            file.delete()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    /**
     * Append mode puts the bytes after existing content; a missing file is created.
     */
    fun appendToFile(data: ByteArray, path: String) {
        val stream = FileOutputStream(path, true)
        stream.write(data)
        stream.close()
    }


    /**
     * Same chunked copy as moveFile, but the source file is kept.
     */
    fun copyFile(filePath: String?, newFilePath: String?) {
        if (filePath == null || newFilePath == null) {
            return
        }
        try {
            val file = File(filePath)
            if (!file.exists()) {
                return
            }
            val destinationFile = File(newFilePath)

            val inStream = FileInputStream(file)
            val outStream = FileOutputStream(destinationFile)

            val buffer = ByteArray(1024)

            var length: Int = inStream.read(buffer)

            while (length > 0) {
                outStream.write(buffer, 0, length)
                length = inStream.read(buffer)
            }

            inStream.close()
            outStream.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }



}
