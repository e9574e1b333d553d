/*
 * Builds a voice transfer from a VoiceTransferModelParametrs object: configureTransferBean copies
 * its id, path, amplitudes, duration and info into the transfer bean, then runs the parent setup.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage

class VoiceTransferModel : TransferModel() {

    var voiceParametrs: VoiceTransferModelParametrs? = null
    private var voiceUrl: String? = null

    init {
        messageType = MessageType.voice
    }

    override fun configureTransferBean() {
        // voiceParametrs must be set before this runs, or the !! throws; the stored path becomes
        // what getFileUrl returns afterwards.
        msgId = voiceParametrs!!.msgId
        voiceUrl = voiceParametrs!!.path
        transferBean!!.fileUrl = voiceUrl
        transferBean!!.msgId = voiceParametrs!!.msgId
        transferBean!!.byteData = voiceParametrs!!.amplitudes
        transferBean!!.msg = voiceParametrs!!.duration
        transferBean!!.msgInfo = voiceParametrs!!.msgInfo
        super.configureTransferBean()
    }

    override fun getFileUrl(message: ZangiMessage?): String? {
        return voiceUrl
    }
}
