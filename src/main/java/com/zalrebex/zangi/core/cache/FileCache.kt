package com.zalrebex.zangi.core.cache

import java.io.File

/**
 * Writes cached file contents (such as generated thumbnails) to their path.
 */
object FileCache {
    @JvmStatic
    fun save(path: String, bytes: ByteArray) {
        val file = File(path)
        // Missing parent folders are created first, and writeBytes replaces any existing file.
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }
}
