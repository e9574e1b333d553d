/*
 * Caches a Giphy entry without sending a message. After the GIF is ready, it fetches the
 * thumbnail. It then inserts a new record with sizes and both paths, or refreshes the time on an
 * existing one, and notifies the bottom sheet.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.giphy.ImageCache
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import java.io.File

class GiphyDownloadCallback (
        private val giphy: GiphyResult,
        private val time: Long) : ImageCache.Listener {

    override fun onImageReady(file: File, width: Int, height: Int) {
        val f = file.absolutePath
        ImageCache.getGifThumb(giphy.id ?: return, giphy.urlThumb ?: return, object : ImageCache.Listener {
            override fun onImageReady(file: File, width: Int, height: Int) {
                // A zero real size falls back to the thumbnail dimensions; these sizes are used
                // only when a new record is built.
                val realW = if (giphy.realWidth.toInt() == 0) width else giphy.realWidth.toInt()
                val realH = if (giphy.realHeight.toInt() == 0) height else giphy.realHeight.toInt()
                var giphyItem: Giphy? = SignalingMessageHandler.getGiphyDao().getById(giphy.id)
                if (giphyItem == null) {
                    giphyItem = Giphy(giphy.id, time, realW, realH, f, file.absolutePath)
                } else {
                    // An existing record keeps its sizes and paths; only its time changes.
                    giphyItem.time = time
                }
                SignalingMessageHandler.messageStore?.saveGiphy(giphyItem)

                NotificationCenter.postNotification(NotificationCenter.NotificationId.UPDATE_BOTTOM_SHEET_GIF_STATE, "")
            }

            override fun onError(message: String) {

            }
        })
    }

    override fun onError(message: String) {
        Logger.log("GIPHY ", "onFail, message: " + message)
    }
}
