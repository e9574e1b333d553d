/*
 * Exception whose text also serves as its identity. equals compares localizedDescription, so
 * separately built errors with the same text are equal. The companion getters build a new instance
 * on every read.
 */
package com.zalrebex.zangi.core.FileWorker

class FileTransferDecryptError(msg: String) : Exception(msg) {
    var msg = msg

    val localizedDescription: String
        get() = msg

    override fun equals(other: Any?): Boolean {
        val y = other as? FileTransferDecryptError ?: return false
        return y.localizedDescription == localizedDescription
    }

    companion object {
        /**
         * For example, decryptFaild == decryptFaild is true even though each read creates a new
         * object.
         */
        val decryptFaild: FileTransferDecryptError
            get() {
                return FileTransferDecryptError("can't decrypt part")
            }

        val fileNotFound: FileTransferDecryptError
            get() {
                return FileTransferDecryptError("can't find file")
            }

        val fileNotFoundInServer: FileTransferDecryptError
            get() {
                return FileTransferDecryptError("can't find file in server")
            }
    }
}
