/*
 * File-transfer states with integer codes, from none through done, in-progress and failure
 * reasons; fromInt turns codes that valueOf cannot match into transferNone.
 */
package com.zalrebex.zangi.core.FileWorker

enum class MessageTransferStatus(val value: Int) {
    transferNone(0),
    transferDone(1),
    transferCompress(2),
    transferSending(3),
    transferDownloading(4),
    transferCloud(5),
    transferCancel(6),
    transferFailed(7),
    transferFaildByLowDataUsage(8),
    transferFaildByEncryption(9),
    transferFaildByPremium(10),
    ;

    companion object : EnumCompanion<Int, MessageTransferStatus>(values().associateBy(MessageTransferStatus::value)) {
        fun fromInt(type: Int) = valueOf(type) ?: transferNone
    }
}
