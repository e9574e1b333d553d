/*
 * Transfer model for a profile image or video whose file comes from fileUrl; the constructor flag
 * picks the message type.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage

class ImageAndVideoProfileModel(isVideo: Boolean) : ImageVideoTransferModel() {
    var fileUrl: String? = null

    init {
        if (isVideo) {
            messageType = MessageType.video
        } else {
            messageType = MessageType.image
        }
    }

    override fun configureTransferBean() {
        // Copies fileUrl into the bean before the base configuration runs, so transferBean must
        // already be set.
        transferBean!!.fileUrl = fileUrl
        super.configureTransferBean()
    }

    override fun getFileUrl(msg: ZangiMessage?): String? = fileUrl

}
