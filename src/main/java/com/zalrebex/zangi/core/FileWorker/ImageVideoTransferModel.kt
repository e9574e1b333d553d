/*
 * Base model for image and video transfers, holding paths, caption, resolution and gallery data
 * that subclasses extend and that configureTransferBean copies into the transfer bean.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.giphy.FloatSize
import com.zalrebex.zangi.core.utils.Typed

open class ImageVideoTransferModel : TransferModel() {

    var isVideo = false
    var photoPathInDocumentDirectory: String? = null
    var thumbPath: String? = null
    var postDate: Long = 0
    var thumbnailPathInDocumentDirectory: String? = null
    var caption = ""
    var resolution: FloatSize = FloatSize.zero()
    open val imageResolution: FloatSize
        get() = resolution
    var galleryObject: Typed? = null
    var isSecurityOn = false
    var galleryId = -1

    var authorName = ""
    var location = ""

    override fun configureTransferBean() {
        transferBean!!.imageResolution = imageResolution
        super.configureTransferBean()
        // Set after the base call so a non-empty caption wins over whatever msg the base
        // configuration wrote; an empty caption leaves msg untouched.
        if (caption != "") transferBean?.msg = caption
    }

    override fun createMessageToDBAndSendFile() {
        if (caption != "") {
            transferBean?.msg = caption
        }
        super.createMessageToDBAndSendFile()
    }

    /**
     * Only galleryId goes back to -1; every other field keeps its value.
     */
    override fun resset() {
        galleryId = -1
    }
}
