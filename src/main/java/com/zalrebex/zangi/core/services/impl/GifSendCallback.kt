/*
 * Sends a Giphy GIF as an image message once the full GIF file has been cached. The outer listener
 * records the GIF path and then asks for the thumbnail. The inner listener builds the message,
 * attaches a copied reply if there is one, and stores the message as needing encryption. It then
 * sends the message and saves or refreshes the Giphy record. If the GIF id or the thumbnail URL is
 * null, it does nothing.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.giphy.ImageCache
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import java.io.File

class GifSendCallback(
        private val giphy: GiphyResult,
        private val jid: String,
        private val isGroup: Boolean,
        private val title: String?,
        private val time: Long,
        private val replyTo: ZangiMessage?,
        private val notifyBottomSheet: Boolean) : ImageCache.Listener {

    override fun onImageReady(file: File, w1: Int, h1: Int) {
        val f: String = file.absolutePath
        // Either null makes the outer onImageReady return before the thumbnail is requested.
        ImageCache.getGifThumb(giphy.id ?: return, giphy.urlThumb ?: return, object : ImageCache.Listener {
            override fun onImageReady(file: File, w: Int, h: Int) {
                // A zero real size falls back to the thumbnail size; for example, realWidth 0 with
                // a 200x150 thumb gives a 200-wide orientation input.
                val realW = if (giphy.realWidth.toInt() == 0) w else giphy.realWidth.toInt()
                val realH = if (giphy.realHeight.toInt() == 0) h else giphy.realHeight.toInt()
                // The thumbnail is compressed in place, because the input and output paths are the
                // same.
                ImageFileUtils.compressImageFile(SignalingMessageHandler.contextRef?.get(), file.path, file.path)
                val imgOptOrientation: Int = ImageFileUtils.getOrientationConstant(realW, realH)
                // The chat counts as personal when its jid is the user's own identity; personal
                // messages skip sendMessagePacket.
                val isPersonal = jid == SignalingMessageHandler.identityUsername
                val message = SignalingMessageHandler.createImageMessage(jid, isGroup, isPersonal, title, time, giphy.id, imgOptOrientation, giphy.id, "gif")
                message.transferStatus = MessageTransferStatus.transferDone
                if (replyTo != null) {
                    // The reply copy is inserted first, so its msgId exists when the new message
                    // links to it.
                    val chatReplyMessage: ZangiMessage = SignalingMessageHandler.copyMessage(replyTo)
                    SignalingMessageHandler.messageStore?.insertMessage(chatReplyMessage)
                    message.repId = chatReplyMessage.msgId
                    message.replyMessage = chatReplyMessage
                }
                SignalingMessageHandler.storeMessage(message, CryptType.NEED_TO_ENCRYPT)
                if (!message.isPersonal) {
                    SignalingMessageHandler.eventListener?.sendMessagePacket(message, message.to)
                }
                SignalingMessageHandler.eventListener?.forwardMessage(message)
                synchronized<Unit>(this) {
                    var giphyItem: Giphy? = SignalingMessageHandler.getGiphyDao().getById(giphy.id)
                    // A missing record is always created, while an existing one gets its time
                    // refreshed only when notifyBottomSheet is set.
                    if (giphyItem == null) {
                        // f is the full GIF path from the outer callback and file.absolutePath is
                        // the thumbnail path.
                        giphyItem = Giphy(giphy.id, time, giphy.realWidth.toInt(), giphy.realHeight.toInt(), f, file.absolutePath)
                        SignalingMessageHandler.messageStore?.saveGiphy(giphyItem)
                    } else if (notifyBottomSheet) {
                        giphyItem.time = time
                        SignalingMessageHandler.messageStore?.saveGiphy(giphyItem)
                    }
                }
                if (notifyBottomSheet) {
                    NotificationCenter.postNotification(NotificationCenter.NotificationId.UPDATE_BOTTOM_SHEET_GIF_STATE, "")
                }
            }

            override fun onError(message: String) {
                Logger.error(MessagingServiceTag.tag, "Gif -> message")
            }
        })
    }

    override fun onError(message: String) {
        Logger.log("GIPHY ", "onFail, message: $message")
    }
}
