/*
 * Prepares the local path an upload reads from. For conversation transfers it also brings the
 * stored message up to date with the compressed path, thumbnails, file size and part count, then
 * saves or signals the message. Video compression blocks inside FileTransferCompress. Results
 * return directly for images and through a completion callback for videos.
 */
package com.zalrebex.zangi.core.FileWorker

import android.graphics.Bitmap
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.Logger
import java.io.File

private const val TAG = "FileTransferGalleryHelper"

object FileTransferGalleryHelper {

    /**
     * Returns null when model.fileUrl is null. A conversation image returns the compressed path
     * when the worker option asks for compression and the original path otherwise. Any other
     * transfer is always compressed, using the worker id as the file name.
     */
    fun getImageDataForSendAndCreatMessageThumbnail(model: FileTransferBean, fileWorker: FileWorker): String? {
        var returnPath: String? = model.fileUrl
        if (returnPath != null) {
            if (model.isConverstionTransfer) {
                // If the message is missing, the original path is returned uncompressed and
                // nothing is saved.
                var message = ZangiEngine.getInstance().transportService.getMessageById(model.msgId) ?: return model.fileUrl
                val compressPathForMessage = model.fileUrl
                // fileUrl was non-null above, so the message path becomes fileUrl.
                // message.filePath is only a fallback.
                val filePathForMessage = compressPathForMessage ?: message.filePath
                message.filePath = filePathForMessage

                if (fileWorker.option.isCompress) {
                    message.changeTransferStatus(MessageTransferStatus.transferCompress)
                    val compressPath = FileTransferCompress.compressImage(message, model, message.getFileName())
                    returnPath = compressPath
                    model.fileUrl = compressPath
                    // Re-reads the message by fileWorker.id so the later edits apply to the stored
                    // copy, keeping the earlier object if none is found.
                    message = ZangiEngine.getInstance().transportService.getMessageById(fileWorker.id) ?: message
                    message.filePath = compressPath
                    message.changeTransferStatus(MessageTransferStatus.transferSending)
                }

                // Thumbnails, size and part count are taken from the final path, after any
                // compression.
                message.createThumbnails()
                message.fileSize = File(message.filePath).length()
                message.partCount = fileWorker.count
                // Drops the cached bitmap so the new thumbnail is loaded. msgId!! throws if the
                // message has no id.
                BitmapCache.removeBitmap(message.msgId!!)
                ZangiEngine.getInstance().transportService.saveMessage(message)
            }
            else {
                returnPath = FileTransferCompress.compressImage(model, fileWorker.id)
            }
        }

        return returnPath
    }

    /**
     * Calls completion exactly once and on the same thread, with null when there is no url or
     * conversation compression failed.
     */
    fun getVideoUrlForSendAndCreatMessageThumbnail(model: FileTransferBean, fileWorker: FileWorker, completion: (String?) -> Unit) {
        var returnPath: String? = model.fileUrl ?: return completion(null)
        if (fileWorker.option.isConversationTransfer) {
            var message = ZangiEngine.getInstance().transportService.getMessageById(fileWorker.id)

            if (message != null) {
                if (fileWorker.option.isCompress) {

                    // Blocks until compression ends. The result also replaces model.fileUrl.
                    model.fileUrl = FileTransferCompress.compressVideoAndChangeMessageStatusToCompress(fileWorker, model.fileUrl, message)
                    message = ZangiEngine.getInstance().transportService.getMessageById(fileWorker.id) ?: message
                    // On a null result the message is marked failed. It is signalled when it has
                    // no chat and deleted otherwise, and upload stops.
                    if (model.fileUrl == null) {
                        Logger.error(TAG, "failed from compress path is null " + fileWorker.id)
                        message.changeTransferStatus(MessageTransferStatus.transferFailed)
                        if (message.chat == null) {
                            SignalingMessageHandler.sendMessage(message)
                        } else {
                            SignalingMessageHandler.deleteMessage(message)
                        }

                        return completion(null)
                    }

                    message.changeTransferStatus(MessageTransferStatus.transferSending)
                }

                // Size and part count come from the file actually sent, either compressed or
                // original.
                message.fileSize = File(model.fileUrl).length()
                message.partCount = fileWorker.count
                SignalingMessageHandler.sendMessage(message)
                returnPath = model.fileUrl
            }
        }
        else {
            if (fileWorker.option.isCompress) {
                // A null compression result here is passed on to completion unchanged.
                model.fileUrl = FileTransferCompress.compressVideoAndChangeMessageStatusToCompress(fileWorker, model.fileUrl)
                returnPath = model.fileUrl
            }
        }

        completion(returnPath)
    }

    fun getFileUrlForSend(model: FileTransferBean, fileWorker: FileWorker): String? {
        return model.fileUrl
    }

    fun saveImageToGalleryIfNeeded(message: ZangiMessage, image: Bitmap) {

    }

    fun saveImageToGalleryIfNeeded(message: ZangiMessage, imageUrl: String) {

    }

    fun saveVideoToGalleryIfNeeded(message: ZangiMessage, videoUrl: String) {

    }

    private fun saveToGalleryCompleted(isSuccses: String, msgId: String) {

    }
}
