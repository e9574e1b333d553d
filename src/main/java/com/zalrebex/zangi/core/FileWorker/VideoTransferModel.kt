/*
 * Marks the transfer as video and puts videoUrl into the transfer bean before the parent setup
 * runs; getFileUrl ignores its message and returns that URL.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage

class VideoTransferModel : ImageVideoTransferModel() {
    var videoUrl: String? = null

    init {
        messageType = MessageType.video
    }

    override fun configureTransferBean() {
        transferBean!!.fileUrl = videoUrl
        super.configureTransferBean()
    }

    override fun getFileUrl(message: ZangiMessage?): String? {
        return videoUrl
    }
}
