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


    /**
     * Ignores the delay passed in.
     */
    fun setDelay(delay: Long) {

    }

}
