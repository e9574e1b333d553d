/*
 * Holds a file's name, type, size and URL, and rebuilds the first three from a JSON string.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.utils.JsonUtils

class FileTransferModelParametrs {
    var fileName: String = ""
    var fileType: String = ""
    var fileSize = 0.toLong()
    var fileUrl: String? = null

    companion object {
        // Values of a missing or mistyped key fall back to defaults
        fun getFileTransferModelParametrs(json: String): FileTransferModelParametrs {
            val parametrs = FileTransferModelParametrs()
            // An empty string skips parsing and yields all defaults. fileUrl is never read from
            // JSON, so it stays null. fileSize is taken only when the parser returns a Long; any
            // other number type gives 0.
            if (json != "") {
                val map = JsonUtils.parseMap(json)
                parametrs.fileName = map?.get("fileName") as? String ?: ""
                parametrs.fileType = map?.get("fileType") as? String ?: ""
                parametrs.fileSize = map?.get("fileSize") as? Long ?: 0L
            }
            return parametrs
        }
    }
}
