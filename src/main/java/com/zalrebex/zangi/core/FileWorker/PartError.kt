/*
 * Error types for multi-part file transfers: PartError wraps a text message, and its companion
 * supplies FileTransferDecryptError values for each field a part message can lack or fail to
 * decrypt. PartError.equals matches either kind by description text.
 */
package com.zalrebex.zangi.core.FileWorker

/**
 * localizedDescription reads msg on each call, so a later change to msg changes what equals
 * compares.
 */
class PartError(var msg: String) : Exception(msg) {
    val localizedDescription: String
        get() = msg

    override fun equals(other: Any?): Boolean {
        // Compares the message text of part errors and FileTransferDecryptError; anything else,
        // including null, is not equal.
        return when (other) {
            is PartError -> other.localizedDescription == localizedDescription
            is FileTransferDecryptError -> other.localizedDescription == localizedDescription
            else -> false
        }
    }

    companion object {
        /**
         * Each getter builds a new FileTransferDecryptError on every access, so two reads are
         * never the same object; compare them by description text, e.g. through PartError.equals.
         */
        val invalidEvent: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message event is null")
        val invalidFrom: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message from is null")
        val invalidMsgId: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message msgId is null")
        val invalidConvId: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message convId is null")
        val invalidDecryptKey: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message can't decrypt")
        val badDecryptKey: FileTransferDecryptError
            get() = FileTransferDecryptError("ignore part")
        val invalidType: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message type is null")
        val invalidCount: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message count is null")
        val invalidPartNumber: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message partNumber is null")
        val invalidFileSize: FileTransferDecryptError
            get() = FileTransferDecryptError("can't add part message fileSize is null")
    }
}
