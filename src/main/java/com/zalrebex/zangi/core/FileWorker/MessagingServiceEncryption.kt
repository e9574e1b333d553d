/*
 * Handles messages a peer reports it could not decrypt, and encrypts outgoing one-to-one messages.
 * encryptMessage fills the encrypted copies of text, info and remote path and flags the worker's
 * security option. isCryptMessage inspects incoming crypt messages marked BAD_MESSAGE and either
 * resets the peer's crypt state, fails the original transfer, or resends the original through
 * resendMessage, which re-uploads media and files or re-sends text. Bad-message maps given to
 * addBadMessage are held in badMessages between lockBadMessages and unlockBadMessages until
 * sendAllBadMessages queues them; the lock flag is guarded by syncObj and the resend record by the
 * object's own monitor.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.extensions.CollectionExtensions
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.pending.PendingMessage
import com.zalrebex.zangi.core.pending.PendingMessageType
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils


object MessagingServiceEncryption {
    private val TAG = MessagingServiceEncryption::class.java.simpleName
    /**
     * Monitor for lockBadMessagesForSend and, inside addBadMessage, for badMessages.
     */
    private val syncObj = Any()
    /**
     * While true, addBadMessage keeps bad messages in badMessages instead of handing them to
     * SignalingMessageHandler.
     */
    private var lockBadMessagesForSend = false
    private val badMessages = ArrayList<PendingMessage>()
    /**
     * Message ids already acted on by isCryptMessage; entries are only ever added, so each id is
     * handled once for the object's lifetime.
     */
    private val alreadyResendBadMessages = ArrayList<String>()
    /**
     * Adds value if absent under the object's own monitor, not syncObj, and returns true only on
     * first sight; a repeat returns false.
     */
    private fun addAllreadyResendBadMessages(value: String): Boolean {
        synchronized(this@MessagingServiceEncryption) {
            return if (alreadyResendBadMessages.contains(value)) {
                false
            } else {
                alreadyResendBadMessages.add(value)
                true
            }
        }
    }

    private fun isTransferFaildByFirstPartOfDecrypt(status: MessageTransferStatus): Boolean {
        return status == MessageTransferStatus.transferFaildByEncryption
    }

    /**
     * Returns null for null or empty text, so an empty field stays unencrypted; otherwise encrypts
     * with key and returns the resulting data string.
     */
    private fun encryptText(text: String?, key: String): String? {
        return if (text != null && text != "") CryptManager.encryptString(text, text.length, key).dataString else null
    }

    /**
     * Until unlockBadMessages, addBadMessage holds reports back locally; sendAllBadMessages
     * releases what was held.
     */
    fun lockBadMessages() {
        synchronized(syncObj) {
            lockBadMessagesForSend = true
        }
    }

    fun unlockBadMessages() {
        synchronized(syncObj) {
            lockBadMessagesForSend = false
        }
    }

    fun sendCryptMessage(model: BadMessageBean) {
        addBadMessage(model.badMap)
    }

    fun addBadMessage(dict: HashMap<String, Any>) {
        synchronized(syncObj) {
            val time = dict["time"] as? String
            // A "time" string must hold digits, since toLong throws otherwise; a missing or
            // non-string value uses the current time.
            val timestamp = if (time != null) time.toLong() else System.currentTimeMillis()
            if (lockBadMessagesForSend) {
                // This path requires "msgId" to be a String, while the unlocked path below accepts
                // a missing one as null.
                val pendingMessage = PendingMessage(dict, timestamp, dict["msgId"] as String, true, PendingMessageType.message)
                badMessages.add(pendingMessage)
            } else {
                SignalingMessageHandler.addPendingMessage(dict, dict["msgId"] as? String, timestamp, true)
            }
        }
    }

    /**
     * Queues all held messages in one call and empties the list; with none held it does nothing.
     */
    fun sendAllBadMessages() {
        if (CollectionExtensions.safeSize(badMessages) > 0) {
            SignalingMessageHandler.queuePendingList(badMessages)
            badMessages.clear()
        }
    }


    /**
     * Fills each missing encrypted field from its plain counterpart, using the recipient as key,
     * and sets the worker's securityOn flag when a worker is given.
     */
    fun encryptMessage(message: ZangiMessage, worker: FileWorker?) {
        val conversation = message.conversation
        // Group conversations and disabled contact sync skip encryption entirely; a null
        // conversation counts as non-group.
        if (conversation != null && conversation.isGroup || !AppConstants.contactsSyncEnabled) {
            return
        }

        // Existing encrypted values are kept, so repeat calls do not re-encrypt; message.to must
        // be non-null whenever a field still needs filling.
        if (message.encryptMessage == null) {
            message.encryptMessage = encryptText(message.msg, message.to!!)
        }
        if (message.encryptMessageInfo == null) {
            message.encryptMessageInfo = encryptText(message.msgInfo, message.to!!)
        }
        if (message.encryptFileRemotePath == null) {
            message.encryptFileRemotePath = encryptText(message.fileRemotePath, message.to!!)
        }
        if (worker != null) {
            // True when at least one encrypted field is set, e.g. text only; false when none is,
            // e.g. text, info and remote path all empty.
            worker.option.securityOn = message.encryptMessage != null || message.encryptMessageInfo != null || message.encryptFileRemotePath != null
        }
    }

    /**
     * Encrypts without a worker, then passes the message to SignalingMessageHandler.deleteMessage.
     */
    fun encryptMessageAndCommit(message: ZangiMessage) {
        encryptMessage(message, null)
        SignalingMessageHandler.deleteMessage(message)
    }

    /**
     * Returns true for a crypt message whose msgInfo equals BAD_MESSAGE and false otherwise,
     * including when msgInfo is null.
     */
    fun isCryptMessage(message: ZangiMessage): Boolean {
        val msgInfo = message.msgInfo ?: return false
        if (message.messageType == MessageType.crypt && msgInfo == BAD_MESSAGE) {
            // A repeated msgId is consumed without action; a null msgId is tracked as an empty
            // string, so only the first such message is acted on.
            if (!addAllreadyResendBadMessages(message.msgId ?: "")) return true
            // Reset reports switch the crypt manager into reset state for the recipient number
            // without its domain suffix.
            if (message.isReset) {
                val number = PhoneUtils.stripDomainSuffix(message.to)
                CryptManager.setReset(true, number)
            } else if (isTransferFaildByFirstPartOfDecrypt(message.transferStatus)) {
                FileTransferManager.cancelTransfer(message.msg ?: "", message.transferStatus)
                val resMessage = ZangiEngine.getInstance().getTransportService().getLatestMessage(message.msg)
                resMessage?.ressetEncryption()
                resMessage?.changeTransferStatus(MessageTransferStatus.transferFailed)
                SignalingMessageHandler.deleteMessage(resMessage)
                val number = message.from
                CryptManager.deleteSecurityKey(number)
            } else {
                // partCount 3 passes 3, while partCount 0 passes -1 as the spoiled part number for
                // the re-upload.
                val partNumber: Int = if (message.partCount != 0) message.partCount else -1
                resendMessage(message.msg ?: "", partNumber)
            }
            return true
        } else return false
    }

    /**
     * Reloads the latest stored copy of the message and resends it, giving up when it is missing,
     * lacks a sender or conversation, or has reached the resend limit.
     */
    private fun resendMessage(messageId: String, partNumber: Int) {
        Logger.info(TAG, "EC -> ressendMessage $messageId")
        val resMessage = ZangiEngine.getInstance().getTransportService().getLatestMessage(messageId)
        if (resMessage == null) {
            Logger.info(TAG, "EC -> ressendMessage resMessage is null $messageId")
            return
        }

        // The conversation is reloaded by convId because the check below needs it.
        resMessage.conversation = ZangiEngine.getInstance().getTransportService().getConversationById(resMessage.convId)

        if (resMessage.from == null || resMessage.conversation == null) {
            Logger.info(TAG, "EC -> ressendMessage resMessage fullNumber is null $messageId")
            return
        }
        // Allows at most 10 resends: a count of 9 resends and becomes 10, after which only an
        // error is logged.
        if (resMessage.resendCount < 10) {
            ZangiEngine.getInstance().getTransportService().deleteSecurityKey(resMessage.from!!)
            ConversationSize.recalculate(resMessage, false)
            // GIFs are resent as text messages, other media and files are re-uploaded
            if ((resMessage.isMedia() || resMessage.messageType == MessageType.file) && !resMessage.isGif) {
                // partCount 0 marks a transfer without parts, whose encryption is reset before the
                // re-upload.
                if (isOldTransfer(resMessage.partCount)) resMessage.ressetEncryption()
                CryptManager.deleteSecurityKey(resMessage.to)
                incrementResendCountAndCommit(resMessage)
                Logger.info(TAG, "EC -> ressendMessage reuploadFile message $messageId")
                SignalingMessageHandler.deleteMessage(resMessage)
                reUploadFileIfNeeded(resMessage, partNumber)
            } else {
                // Text path: the message is reset, flagged to be encrypted twice after the chat
                // peer's key is deleted, and re-sent through the event listener if one is set.
                resMessage.ressetMessage()
                incrementResendCountAndCommit(resMessage)
                val number = PhoneUtils.stripDomainSuffix(resMessage.chat)
                CryptManager.deleteSecurityKey(number)
                resMessage.cryptInfo = CryptType.NEED_TO_ENCRYPT_TWICE
                SignalingMessageHandler.deleteMessage(resMessage)
                val listener = SignalingMessageHandler.eventListener
                listener?.sendTextMessage(resMessage, resMessage.from)
                Logger.info(TAG, "EC -> ressendMessage ressendEncriptMessage message $messageId")
            }
        } else {
            Logger.error(TAG, "EC -> resend count limit reached $messageId")
        }
    }

    private fun isOldTransfer(partCount: Int): Boolean {
        return partCount == 0
    }

    /**
     * Bumps resendCount by one and passes the message to SignalingMessageHandler.deleteMessage.
     */
    private fun incrementResendCountAndCommit(msg: ZangiMessage) {
        msg.resendCount = msg.resendCount + 1
        SignalingMessageHandler.deleteMessage(msg)
    }

    private fun reUploadFileIfNeeded(msg: ZangiMessage, partNumber: Int) {
        // Cancelled transfers are not re-uploaded.
        if (msg.transferStatus == MessageTransferStatus.transferCancel) return
        val transferBean = FileTransferBean()
        transferBean.configure(msg)
        // Carries the spoiled part number, or -1, into the re-upload bean.
        transferBean.spoildPartNumber = partNumber
        FileTransferManager.reUploadFile(transferBean)
    }
}
