/*
 * Plain holder of a voice message's path, amplitudes, id, duration and info.
 */
package com.zalrebex.zangi.core.FileWorker

class VoiceTransferModelParametrs {
    var path : String = ""
    var amplitudes: ByteArray? = null
    var msgId : String = ""
    var duration: String = ""
    var msgInfo : String = ""
}
