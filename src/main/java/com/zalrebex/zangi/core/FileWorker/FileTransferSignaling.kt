/*
 * Sends file-transfer signaling for a FileWorker: start, completion, failure, per-part and
 * bad-part notices. Most sends convert a ZangiMessage to a map and queue it through
 * SignalingMessageHandler.addPendingMessage. Part notices build their map directly for
 * SignalingMessageHandler.sendPartMessage, and bad-part notices go through
 * MessagingServiceEncryption.sendCryptMessage. When the worker's option enables parts, completion
 * and failure send a fresh message from createMessageForSend. Its rel points at the original msgId
 * and its status follows the worker's state. Without parts, completion queues the original message
 * itself.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.zangi.core.cache.MessageCache
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.UserProfileHelper

object FileTransferSignaling {

    /**
     * Deletes the stored security key for the peer number first, then reports the spoiled part
     * number; a null number or email is sent as an empty string.
     */
    fun sendBadMessage(fileWorker: FileWorker) {
        CryptManager.deleteSecurityKey(fileWorker.user.number)
        val ba = BadMessageBean()
        ba.to = fileWorker.user.number ?: ""
        ba.email = fileWorker.user.email ?: ""
        ba.msgId = fileWorker.user.id
        ba.fileTransferBadPartNumber = fileWorker.spoildPartNumber
        MessagingServiceEncryption.sendCryptMessage(ba)
    }

    fun sendStartMessage(fileWorker: FileWorker) {
        // Nothing is sent when the transport service holds no message under the worker's user id.
        val message = ZangiEngine.getInstance().transportService.getMessageById(fileWorker.user.id) ?: return
        message.fileRemotePath = fileWorker.user.remotePath
        MessagingServiceEncryption.encryptMessage(message, fileWorker)
        message.fileSize = fileWorker.length.toLong()
        // partCount is the worker's count when parts are enabled, otherwise 0.
        message.partCount = getPartCountForStartMessage(fileWorker) ?: 0
        // A cancelled transfer, or one without parts, sends no start message; one without parts
        // still has its status set to sending below.
        if (message.transferStatus != MessageTransferStatus.transferCancel && fileWorker.option.isPartsEnable) {
            sendMessage(message)
        }
        if (message.transferStatus != MessageTransferStatus.transferSending && message.transferStatus != MessageTransferStatus.transferCancel) {
            message.changeTransferStatus(MessageTransferStatus.transferSending)
        }
        SignalingMessageHandler.deleteMessage(message)
    }

    fun sendFaildMessage(message: ZangiMessage, fileWorker: FileWorker) {
        // Only outgoing messages report a failed transfer, and only when parts are enabled.
        if (message.isIncoming) return
        if (fileWorker.option.isPartsEnable) {
            val lastMessage = createLastPartMessage(message, fileWorker)
            sendTransferMessage(lastMessage)
        }
    }

    fun sendPartFaildMessage(message: ZangiMessage, fileWorker: FileWorker) {
        // Only incoming messages report a failed part; the worker's notFoundPart value is carried
        // in msg.
        if (!message.isIncoming) return
        if (fileWorker.option.isPartsEnable) {
            val partMessage = createPartFaildMessage(message, fileWorker)
            sendTransferMessage(partMessage)
        }
    }

    /**
     * A null message sends nothing.
     */
    fun sendTransferCompleteMessage(fileWorker: FileWorker, message: ZangiMessage?) {
        if (message == null) return
        if (fileWorker.option.isPartsEnable) {
            val lastMessage = createLastPartMessage(message, fileWorker)
            sendTransferMessage(lastMessage)
        } else {
            sendMessage(message)
        }
    }

    fun sendPartMessage(model: FileTransferBean, fileWorker: FileWorker, part: FileWorkerPart) {
        Logger.info(TAG, "send Part message -> " + model.msgId + " part number -> " + part.number)
        val map = HashMap<String, Any>()
        map["msgId"] = model.msgId as Any
        // For groups convId is the uid; for one-to-one chats it is the local username, while to is
        // the uid in both cases.
        if (model.isGroup) {
            map["convId"] = model.uid as Any
        } else {
            map["convId"] = UserProfileHelper.getUsername() as Any
        }
        map["to"] = model.uid as Any
        // fileSize is sent as a string, while partCount and partNumber keep their own types.
        map["fileSize"] = (fileWorker.length).toString() as Any
        map["partCount"] = fileWorker.count
        map["partNumber"] = part.number
        map["type"] = model.messageType.value
        SignalingMessageHandler.sendPartMessage(map)
    }

    private fun createMessageForSend(message: ZangiMessage, worker: FileWorker) = ZangiMessage().apply {
        // The !! throws when the worker's user number is null, so no message is built in that
        // case.
        to = worker.user.number!!
        // The id is the text msgId followed by the current time in milliseconds.
        msgId = (("msgId" + System.currentTimeMillis()))
        fileRemotePath = worker.user.remotePath
        email = UserProfileHelper.getDisplayNickName()
        messageType = message.messageType
        // Status comes from the worker state, so a cancelled or failed worker produces a cancel or
        // failed notice.
        changeTransferStatus(getTransferStatusForLastMessage(worker))
        rel = message.msgId
        fileSize = worker.length.toLong()
        partCount = worker.count
        chat = worker.user.number.orEmpty()
        msg = ""
    }

    private fun createLastPartMessage(message: ZangiMessage, worker: FileWorker): ZangiMessage {
        return createMessageForSend(message, worker)
    }

    private fun createPartFaildMessage(message: ZangiMessage, worker: FileWorker): ZangiMessage {
        return createMessageForSend(message, worker).apply {
            msg = worker.notFoundPart.toString()
        }
    }

    /**
     * Worker state cancel maps to transferCancel, faild to transferFailed, and any other state to
     * transferNone.
     */
    private fun getTransferStatusForLastMessage(worker: FileWorker): MessageTransferStatus {
        return if (worker.state == FileWorkerState.cancel) {
            MessageTransferStatus.transferCancel
        } else if (worker.state == FileWorkerState.faild) {
            MessageTransferStatus.transferFailed
        } else {
            MessageTransferStatus.transferNone
        }
    }

    private fun ressetMessageCalculation(fileWorkerID: String) {
        MessageCache.evict("${fileWorkerID}1")
        MessageCache.evict("${fileWorkerID}0")
    }

    private fun getPartCountForStartMessage(worker: FileWorker) = if (worker.option.isPartsEnable) worker.count else null

    /**
     * Queues the message map under its msgId and time, the same way the private sendMessage does.
     */
    fun sendTransferMessage(message: ZangiMessage) {
        val map = message.toMap()
        SignalingMessageHandler.addPendingMessage(map, message.msgId, message.time, true)
    }

    private fun sendMessage(message: ZangiMessage) {
        val map = message.toMap()
        SignalingMessageHandler.addPendingMessage(map, message.msgId, message.time, true)
    }


    private const val TAG = "FileTransferSignaling"

}
