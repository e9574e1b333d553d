package com.zalrebex.zangi.core.utils.contactcache

import com.zalrebex.zangi.core.utils.Logger
import java.io.File
import java.io.IOException

/** Whole-file reads for files that are sent inside a message. */
object FileBytes {
    private const val TAG = "FileBytes"

    /** The file's bytes, or null when it is missing or can't be read. */
    @JvmStatic
    fun read(path: String?): ByteArray? {
        if (path == null) return null
        val file = File(path)
        if (!file.isFile) return null
        return try {
            file.readBytes()
        } catch (e: IOException) {
            Logger.error(TAG, "read $path: ${e.message}")
            null
        }
    }
}
