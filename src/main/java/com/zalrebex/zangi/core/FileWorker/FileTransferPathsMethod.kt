package com.zalrebex.zangi.core.FileWorker

/**
 * The "method" parameter of a transfer-paths request: which kind of URL the server signs.
 */
enum class FileTransferPathsMethod(val value: String) {
    get("get"), put("put"), delete("delete")
}
