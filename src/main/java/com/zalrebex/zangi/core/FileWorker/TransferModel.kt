/*
 * Builds and drives the FileTransferBean that describes one outgoing file, then hands that bean to
 * FileTransferManager to prepare or upload it. The bean is created lazily under a lock on the
 * model, either ahead of time by prepare() or by createMessageToDBAndSendFile().
 * configureTransferBean() fills it from the conversation, the user profile and the premium state.
 * For conversation transfers, MessagingService turns the bean into a stored message that
 * sendFile() uploads, while other transfers report back through the caller's callbacks. resset()
 * clears the per-send state so the instance can be reused, and getTransferModel rebuilds the
 * matching subclass from an existing message.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.model.contact.ContactsManagerVersionHelper
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import java.io.File

open class TransferModel {
    var conversationId: String = ""
    var fileRemotePath = ""
    /**
     * The default id comes from the current time in milliseconds; it is copied into the bean and
     * also keys every deletion in _remove().
     */
    var msgId = "msgId" + System.currentTimeMillis()
    var messageType = MessageType.image
    /**
     * A non-null value is the caller's explicit choice. Null, which resset() sets, makes
     * isCompressAllowed() decide from the file path instead.
     */
    var isCompress: Boolean? = true
    var isConversationTransfer = true
    var email: String? = null
    var replyId: String? = null
    var transferBean: FileTransferBean? = null
    var forwardId: String? = null
    var completition: ((Boolean, FileWorker?) -> Unit)? = null
    var progressCompletition: ((Int, Int) -> Unit)? = null
    var bucket = ""
    var isSend = true
    var isReSendFile = false
    var removed = false
    var spoildPartNumber = -1

    open fun createMessageToDBAndSendFile() {
        // Creation is locked so that prepare() on a background thread and this call never
        // build two beans for the same model, and this call never sees a half-configured bean.
        synchronized(this) {
            if (transferBean == null) {
                createTransferBean()
            }

        }
        // This is copied on every call, outside the lock, so a bean built earlier by prepare()
        // still picks up the current reply id.
        transferBean?.replyId = replyId

        if (isConversationTransfer) {
            // The bean is non-null here because the locked block above guarantees it; the message
            // returned from this call is what sendFile() configures and uploads.
            val message = MessagingService.updateFromTransfer(transferBean!!)
            sendFile(message)
        } else {
            sendFile(null)
        }
    }

    private fun createTransferBean() {
        transferBean = FileTransferBean()
        transferBean!!.isPrepare = true
        configureTransferBean()

        isCompress?.let {
            transferBean!!.isCompress = isCompressAllowed()
        }
    }

    open fun configureTransferBean() {
        // The conversation is looked up by name and is only created for conversation transfers;
        // any id containing "gid" is created as a group.
        var conversation = ZangiEngine.getInstance().transportService.getConversationByName(conversationId)

        if (conversation == null && isConversationTransfer) {
            conversation = ZangiEngine.getInstance().transportService.createConversation(conversationId, email, conversationId.contains("gid"), false)
        }
        transferBean!!.msgId = msgId
        transferBean!!.messageType = messageType
        transferBean!!.isGroup = conversation?.isGroup ?: false
        // Security and key flags apply only to one-to-one chats while contact sync is enabled.
        transferBean!!.isSecurityOn = !transferBean!!.isGroup  && AppConstants.contactsSyncEnabled && isConversationTransfer

        val uid = conversation?.conversationId ?: conversationId
        transferBean!!.uid = uid
        transferBean!!.isExistKey = !transferBean!!.isGroup && AppConstants.contactsSyncEnabled
        transferBean!!.isIncoming = false
        transferBean!!.email = UserProfileHelper.getDisplayNickName()

        transferBean!!.bucket = bucket
        transferBean!!.spoildPartNumber = spoildPartNumber

        transferBean!!.isCompress = isCompressAllowed()

        if (transferBean!!.isGroup) {
            transferBean!!.to = uid
        } else {
            // A one-to-one recipient is the contact's full number, falling back to conversationId
            // when there is no conversation or no number.
            val number = conversation?.contactNumber?.fullNumber ?: conversationId
            transferBean!!.to = number
        }
        // A non-empty caller path is kept here. The later reassignment keeps it only for
        // non-conversation transfers, so conversation transfers end up with the derived path.
        transferBean!!.fileRemotePath = getFileRemotePathIfNeeded()

        setTransferStatus()
        // This reads the file at the bean's fileUrl, so fileUrl must already be set; java.io.File
        // reports 0 for a missing file.
        transferBean!!.lenght = fileSize
        transferBean!!.status = MessageStatus.pending

        transferBean!!.isConverstionTransfer = isConversationTransfer

        if (conversation != null) {
            // Part uploads are enabled only for premium one-to-one conversation transfers whose
            // contact version is higher than "4.5.4".
            transferBean!!.isPartEnabled = !transferBean!!.isGroup && ContactsManagerVersionHelper.isContactNumberVersionHigher(conversation.contactNumber, "4.5.4") && PremiumManager.isPremium && isConversationTransfer
        } else {
            transferBean!!.isPartEnabled = false
        }
        if (isConversationTransfer) {
            MessagingService.fromFileTransferBean(transferBean!!)
        }
        transferBean!!.fileRemotePath = getCorrectFileRemotePath()

        setTransferBeenNoPremiumUploadFileMaxSize()
    }

    private fun getCorrectFileRemotePath(): String {
        // This throws when no username is stored, even for non-conversation transfers, because it
        // runs before the early return.
        val userName = UserProfileHelper.getUsername()!!
        if (!isConversationTransfer) return fileRemotePath
        // With to "g1", username "u1" and msgId "m5", a group gets "g1/u1/m5" and a one-to-one
        // chat gets "u1/m5".
        val path = if (transferBean!!.isGroup) {
            "" + transferBean!!.to + "/" + userName + "/" + transferBean!!.msgId
        } else {
            "" + userName + "/" + transferBean!!.msgId
        }
        return path
    }

    private fun getFileRemotePathIfNeeded(): String {
        return if (fileRemotePath != "") fileRemotePath else getCorrectFileRemotePath()
    }

    private fun setTransferBeenNoPremiumUploadFileMaxSize() {
        if (!PremiumManager.isPremium) {
            // Non-premium users get the unsubscribed size cap; premium beans keep whatever limit
            // they already had.
            transferBean?.maxSizeForTransfer = PremiumManager.noSubscribedTransferMaxSize

        }
    }

    open fun sendFile(message: ZangiMessage?) {
        // A non-personal bean with a message uploads in the background. A non-conversation
        // transfer wires the callbacks and uploads on the caller's thread. Any other case marks
        // the message done at progress 1.0 without uploading.
        if (!transferBean!!.isPersonal && message != null) {
            transferBean!!.isPrepare = false
            transferBean!!.configure(message)
            transferBean!!.fileUrl = getFileUrl(message)
            if (isSend) {
                ThreadUtils.runInBackground {
                    FileTransferManager.uploadFile(transferBean!!)
                }
            }
        } else if (!isConversationTransfer) {
            transferBean!!.completition = completition
            transferBean!!.progressCompletition = progressCompletition
            transferBean!!.isPrepare = false
            val isCompress = isCompress
            // A non-null isCompress recomputes the flag here, while a null one keeps the value
            // configureTransferBean() chose.
            transferBean!!.isCompress = isCompress?.let { isCompressAllowed() } ?: transferBean!!.isCompress

            transferBean!!.fileUrl = getFileUrl(message)

            if (isSend) {
                FileTransferManager.uploadFile(transferBean!!)
            }
        } else {
            message?.let {
                FileTransferMessageHelper.changeUploadMessageToDone(it)
                FileTransferProgress.setProgress(it.msgId!!, 1.0)
            }
        }
    }

    open fun getFileUrl(message: ZangiMessage?): String? {
        return message?.filePath
    }

    val fileSize: Int
        get() {
            val file = File(transferBean!!.fileUrl)
            // toInt() keeps only the low 32 bits of the Long length.
            return file.length().toInt()
        }

    fun prepare() {
        synchronized(this) {
            // Only the first caller builds and prepares the bean; later calls return without doing
            // anything.
            if (transferBean != null) return
            else createTransferBean()

            // A conversation with the user's own name gets a bean but is never handed to
            // prepareFile().
            if (conversationId == UserProfileHelper.getUsername()) return

            // A model that was removed before it took this lock builds its bean but skips
            // preparation.
            if (!removed) FileTransferManager.prepareFile(transferBean!!)
        }
    }

    fun prepareAsync() {
        ThreadUtils.runInBackground {
            prepare()
        }
    }

    fun remove() {
        ThreadUtils.runInBackground { _remove() }
    }

    fun _remove() {
        synchronized(this) {
            // Setting this flag inside the same lock as prepare() means a prepare() that runs
            // later sees it and skips prepareFile().
            removed = true
            // prepare() stored the message of the picked file; a removed pick leaves none behind.
            FileTransferMessageHelper.deleteMessage(msgId)
            FileWorkerDao.deleteById(msgId)
            FileTransferManager.removeTransfer(msgId)
        }
    }

    open fun uploadFile(message: ZangiMessage?) {
        // When isReSendFile is set, the existing bean goes through the re-upload path instead of a
        // fresh upload.
        if (isReSendFile) {
            FileTransferManager.reUploadFile(transferBean!!)
        } else {
            FileTransferManager.uploadFile(transferBean!!)
        }
    }

    private fun setTransferStatus() {
        if (transferBean!!.isPersonal) {
            transferBean!!.changeTransferStatus(MessageTransferStatus.transferDone)
        } else {
            transferBean!!.changeTransferStatus(MessageTransferStatus.transferSending)
        }
    }

    open fun resset() {
        // msgId is not cleared, so the next bean that is built carries the same id.
        transferBean = null
        fileRemotePath = ""
        removed = false
        replyId = null
        isCompress = null
    }

    /**
     * The checks run in this order: premium always returns false, then the explicit isCompress,
     * then the path. For example, a non-premium user with null isCompress and a fileUrl containing
     * "Socios/" gets false.
     */
    private fun isCompressAllowed(): Boolean {
        if (PremiumManager.isPremium) {
            return false
        }
        isCompress?.let {
            return it
        }
        transferBean!!.fileUrl?.let {
            return !it.contains("Socios/")
        }
        return true
    }

    companion object {
        /**
         * Only image, video, voice and file messages map to a model; every other type yields null.
         * Null voice fields become empty strings.
         */
        fun getTransferModel(message: ZangiMessage): TransferModel? = when (message.messageType) {
            MessageType.image -> {
                val model = ImageTransferModel()
                model.imageUrl = message.filePath
                model
            }
            MessageType.video -> {
                val model = VideoTransferModel()
                model.videoUrl = message.filePath
                model
            }
            MessageType.voice -> {
                val parametrs = VoiceTransferModelParametrs().apply {
                    msgId = message.msgId ?: ""
                    path = message.filePath ?: ""
                    duration = message.msg ?: ""
                    msgInfo = message.msgInfo ?: ""
                }
                val model = VoiceTransferModel()
                model.voiceParametrs = parametrs
                model
            }
            MessageType.file -> {
                // File parameters are parsed from msgInfo, with an empty string used when msgInfo
                // is null.
                val parametrs = FileTransferModelParametrs.getFileTransferModelParametrs(message.msgInfo ?: "")
                val model = FileTransferModel()
                model.fileParametrs = parametrs
                model
            }
            else -> null
        }
    }
}
