/*
 * Transfer model for an image held as a bitmap and/or a URL, with the message type fixed to image.
 */
package com.zalrebex.zangi.core.FileWorker

import android.graphics.Bitmap
import com.zalrebex.zangi.core.giphy.FloatSize
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage

class ImageTransferModel : ImageVideoTransferModel() {
    var image: Bitmap? = null
    var imageUrl: String? = null

    init {
        messageType = MessageType.image
    }

    /**
     * Uses the bitmap's pixel size when a bitmap is set, e.g. a 640x480 bitmap gives
     * FloatSize(640f, 480f); otherwise falls back to resolution.
     */
    override val imageResolution: FloatSize
        get() = if (image != null) FloatSize(image!!.getWidth().toFloat(), image!!.getHeight().toFloat()) else resolution


    override fun configureTransferBean() {
        transferBean!!.image = image
        transferBean!!.fileUrl = imageUrl
        super.configureTransferBean()
    }

    override fun getFileUrl(msg: ZangiMessage?): String? = imageUrl

}
