/*
 * Holds the settings for one file transfer and works out how its length is split into parts.
 * getPartSize picks a part size from length bands, or the whole length when parts are off.
 * getChunk and getGetChunkPartsCount turn that size into a chunk length and a part count. The
 * connection and retry defaults are copied from the companion constants.
 */
package com.zalrebex.zangi.core.FileWorker

class FileWorkerOption {
    private val kbSize: Int = 1024
    var length: Int = 0

    var fileTransferConnectionsCount: Int = FileWorkerOption.fileTransferConnectionsCount

    var retryCount: Int = FileWorkerOption.retryCount
    var onlyForPrepare: Boolean = false

    var onlySave: Boolean = false

    var isPartsEnable = true

    var isCompress = true

    var isSendPartMessages = true

    var startPart = -1

    var securityOn = false

    var isConversationTransfer = true

    var partsNumbersForReTransfer = ArrayList<Int>()

    var isDeleteFileFromServer: Boolean = false

    var maxSizeForTransfer: Long = -1

    /**
     * Spreads the length evenly over the parts: 1000 bytes with part size 300 gives 1000/300+1 = 4
     * parts of 250. Integer division can leave chunk times count a few bytes short of the length.
     */
    private fun calculateChunk(fileLength: Int, partSize: Int): Int {
        val partCount = calculateChunkPartCount(fileLength, partSize)
        return fileLength / partCount
    }

    private fun calculateChunkPartCount(fileLength: Int, partSize: Int): Int {
        return fileLength / partSize + 1
    }

    private fun getPartSize(): Int {

        if (!isPartsEnable) {
            return length
        } else if (length < FileUploadSize.oneMb.value * kbSize * kbSize) {
            return FileSize.verySmall.value
        } else if (length < FileUploadSize.tenMb.value * kbSize * kbSize) {
            return FileSize.small.value
        } else if (length < FileUploadSize.fiftyMB.value * kbSize * kbSize) {
            return FileSize.middle.value
        } else if (length < FileUploadSize.fiveHundredMB.value * kbSize * kbSize) {
            return FileSize.large.value
        } else {
            return FileSize.veryLarge.value
        }
    }

    fun getChunk(): Int {
        val partSize: Int = getPartSize()
        // A whole-file part comes back as a single chunk. Without this check, length/length+1
        // would split it into two halves.
        if (partSize == length) {
            return partSize
        }
        return calculateChunk(length, partSize)
    }

    fun getGetChunkPartsCount(): Int {
        val partSize: Int = getPartSize()
        if (partSize == length) {
            return 1
        }
        return calculateChunkPartCount(length, partSize)
    }

    companion object {

        val transferSpeedForStartTransferWithParts = 150

        val minConnections = 2

        //constants
        val fileTransferConnectionsCount = 5
        val retryCount = 2
        val timerTimeOut: Double = 60000.0

        var maxWorkersCount: Int = 10

        val animationProgressRatio: Double = 0.85

        val maxLenght = 1000 * 100000
    }
}
