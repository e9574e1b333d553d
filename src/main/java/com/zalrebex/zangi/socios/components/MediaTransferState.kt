package com.zalrebex.zangi.socios.components

class MediaTransferState {
    var path: String? = null
    var mimeType: String = ""
    /**
     * -1 is the starting value before any total is set.
     */
    var totalBytes: Long = -1
    var bytesTransferred: Long = 0
    var running = false
    var completed = false
    var failed = false
    var token: String = ""
    // Profile media grid: the stored item's id (set through setDelay), its thumbnail and file id.
    var id: Long = 0
    var thumbPath: String = ""
    var fileId: Long? = null
    var isCanEdit = false
    var isNewDate = false
    // Photos are marked completed, videos are not.
    val isVideo: Boolean
        get() = !completed

    fun setDelay(delay: Long) {
        id = delay
    }

}
