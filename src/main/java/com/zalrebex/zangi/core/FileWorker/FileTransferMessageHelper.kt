/*
 * Moves a transfer's ZangiMessage between transfer states (downloading, done, failed, cancelled).
 * Each path looks the message up through the engine's transport service, changes its transfer
 * status and then calls SignalingMessageHandler.deleteMessage. Completion and failure paths also
 * recalculate ConversationSize or evict the message's two MessageCache entries. Most paths return
 * early when the message is already done or failed, so a repeated call changes nothing. The
 * download-done path and the id-based upload-done path share the object's lock, so their done
 * check and status change happen as one step.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.cache.MessageCache
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter

private val TAG = "FileTransferMessageHelper"

internal object FileTransferMessageHelper {

    /**
     * Evicts both MessageCache entries for the message, whose keys are the message id with "1" or
     * "0" appended, so neither old entry remains.
     */
    private fun ressetMessageCalculation(msgId: String) {
        MessageCache.evict(msgId + "1")
        MessageCache.evict(msgId + "0")
    }

    /**
     * Sets the message status to delivery and its transfer status to done
     */
    fun changeDownloadMessageToDone(fileWorker: FileWorker) {
        synchronized(this) {
            // The message is looked up by fileWorker.user.id, not by fileWorker.id, which appears
            // only in the log line.
            var msg = ZangiEngine.getInstance().transportService.getMessageByMsgId(fileWorker.user.id)
            msg?.let {
                // A repeated call for a finished message exits here, so it does not save to the
                // gallery or create thumbnails again.
                if (msg.transferStatus === MessageTransferStatus.transferDone) {
                    return@synchronized
                }
                Logger.info(TAG, "transferStatus -> change message status to done " + fileWorker.id)
                // Any message that is not a video goes to the image gallery helper; filePath must
                // be non-null here or !! throws.
                if (msg.isVideoMessage())
                    FileTransferGalleryHelper.saveVideoToGalleryIfNeeded(msg, fileWorker.filePath!!)
                else
                    FileTransferGalleryHelper.saveImageToGalleryIfNeeded(msg, fileWorker.filePath!!)
                if (msg.isImageOrVideoMessage()) {
                    msg.createThumbnails()
                }
                // Drops any bitmap cached under msgId; a null msgId throws here.
                BitmapCache.removeBitmap(msg.msgId!!)
                msg.status = MessageStatus.delivery
                msg.changeTransferStatus(MessageTransferStatus.transferDone)
                ConversationSize.recalculate(msg, true)
                SignalingMessageHandler.deleteMessage(msg)
            }
        }
    }

    /**
     * Unlike setMessageFaildAndSaveToDb, this sets the encryption failure without checking the
     * current status and without evicting the cache entries.
     */
    fun changeMessageTransferStatusFaildByEncryption(message: ZangiMessage) {
        message.changeTransferStatus(MessageTransferStatus.transferFaildByEncryption)
        SignalingMessageHandler.deleteMessage(message)
    }

    fun changeMessageTransferStatusToDownloading(msgId: String) {
        val message = ZangiEngine.getInstance().transportService.getMessageByMsgId(msgId) ?: return

        // Both downloading and done end this call, so a finished download never goes back to
        // downloading and the same status is not written twice.
        if (message.transferStatus === MessageTransferStatus.transferDownloading) {
            return
        }

        if (message.transferStatus === MessageTransferStatus.transferDone) {
            return
        }

        Logger.info(TAG, "transferStatus -> change message status to downloading")
        message.changeTransferStatus(MessageTransferStatus.transferDownloading)
        SignalingMessageHandler.deleteMessage(message)
    }

    /**
     * Returns null if the message is missing or already uploaded,
     * otherwise marks it as uploaded and returns it
     */
    fun changeUploadMessageToDone(id: String): ZangiMessage? {
        // Shares the object's lock with changeDownloadMessageToDone. For example, if two threads
        // finish id X, the first marks X done and gets the message, and the second sees
        // transferDone and gets null.
        synchronized(this) {
            var message: ZangiMessage? = ZangiEngine.getInstance().transportService.getMessageByMsgId(id)
            message?.let {
                return if (it.transferStatus === MessageTransferStatus.transferDone) {
                    null
                } else {
                    changeUploadMessageToDone(it)
                    message
                }
            }
            return null
        }
    }

    fun deleteMessage(msgId: String) {
        ZangiEngine.getInstance().transportService.deleteMessageById(msgId)
    }

    /**
     * Returns null only when no message has this id; otherwise returns the message, changed only
     * if it was not already in a failed state.
     */
    fun setMessageFaildAndSaveToDb(fileWorker: FileWorker, msgId: String): ZangiMessage? {
        val message = ZangiEngine.getInstance().transportService.getMessageByMsgId(msgId) ?: return null

        if (!message.isMessageTransferStatusFaild()) {
            when (fileWorker.state) {
                FileWorkerState.encrypted -> {
                    Logger.info(TAG, "transferStatus -> change message status to faild by encryption")
                    message.changeTransferStatus(MessageTransferStatus.transferFaildByEncryption)
                }
                FileWorkerState.cancel -> {
                    Logger.info(TAG, "transferStatus -> change message status to cancel")
                    // A cancelled incoming transfer whose parts were all ready for download is
                    // marked failed rather than cancelled; every other cancel becomes
                    // transferCancel.
                    if (message.isIncoming && fileWorker.isAllPartReadyForDownload) {
                        message.changeTransferStatus(MessageTransferStatus.transferFailed)
                    } else {
                        message.changeTransferStatus(MessageTransferStatus.transferCancel)
                    }
                }
                else -> {
                    Logger.info(TAG, "transferStatus -> change message status to faild")
                    // Every other worker state fails generically, except a premium error, which
                    // gets its own status.
                    if (fileWorker.error === FileWorkerError.premium) {
                        message.changeTransferStatus(MessageTransferStatus.transferFaildByPremium)
                    } else {
                        message.changeTransferStatus(MessageTransferStatus.transferFailed)
                    }
                }
            }
            SignalingMessageHandler.deleteMessage(message)
            ressetMessageCalculation(message.msgId!!)
        }
        return message
    }

    /**
     * Set to upload message status done
     */
    fun changeUploadMessageToDone(message: ZangiMessage) {
        // Makes no done check of its own; the id overload checks before calling it.
        message.changeTransferStatus(MessageTransferStatus.transferDone)

        ConversationSize.recalculate(message, true)
        ressetMessageCalculation(message.msgId!!)

        SignalingMessageHandler.deleteMessage(message)

        // Only a non-empty chat id leads to a conversation lookup, which sets this message as the
        // conversation's zangiMessages.
        if (message.chat != null && message.chat != "") {
            val conversation = ZangiEngine.getInstance().transportService.getConversation(message.chat)
            if (conversation != null) {
                conversation.zangiMessages = message
            }
            // updateConversation runs even when no conversation was found, so it then receives null.
            ZangiEngine.getInstance().transportService.updateConversation(conversation)
        }

        // Posts the received-message sound notification only for statuses ordered after pending.
        if (message.status.compareTo(MessageStatus.pending) > 0) {
            NotificationCenter.postNotification(NotificationCenter.NotificationId.PLAY_SOUND_FOR_MESSAGE_RECIVED, message.msgId)
        }
    }

    /**
     * Not synchronized. When no message is found, the cache entries are still evicted,
     * deleteMessage receives null and the result is null.
     */
    fun changeUploadMessageToDone(fileWorker: FileWorker): ZangiMessage? {
        var message = ZangiEngine.getInstance().transportService.getMessageByMsgId(fileWorker.user.id)
        if (message?.transferStatus == MessageTransferStatus.transferDone) {
            return null
        }
        message?.changeTransferStatus(MessageTransferStatus.transferDone)
        message?.let {
            ConversationSize.recalculate(it, true)
        }
        // Evicts by the worker's user id, the same id the message was looked up by.
        ressetMessageCalculation(fileWorker.user.id)
        SignalingMessageHandler.deleteMessage(message)
        return message
    }
}
