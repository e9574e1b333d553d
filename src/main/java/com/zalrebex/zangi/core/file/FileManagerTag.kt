/*
 * Holds the log tag FileManager passes to Logger.error.
 */
package com.zalrebex.zangi.core.file

class FileManagerTag {
    companion object {
        val tag: String = "ZFileManager"
    }
}
