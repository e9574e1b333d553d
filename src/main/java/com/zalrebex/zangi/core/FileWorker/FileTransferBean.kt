/*
 * Holds the state of one file transfer and fills it from one of several sources: a chat message, a
 * signaling part message, a media dictionary, a media model or an ImageAndVideo record. Each
 * configure overload sets the identity, direction, part settings and remote path, so a bean should
 * be configured before its bucket, fileRemotePath or part fields are read. Remote paths take the
 * form sender/msgId, with the conversation id in front for group transfers. Completion and
 * progress callbacks and the raw bytes are only held here for whoever runs the transfer.
 */
package com.zalrebex.zangi.core.FileWorker

import android.graphics.Bitmap

import com.zalrebex.zangi.core.Signaling.SignalingPartMessage
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideo
import com.zalrebex.zangi.core.giphy.FloatSize
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.model.contact.ContactsManagerVersionHelper
import com.zalrebex.zangi.core.model.http.MediaModel
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.UserProfileHelper

class FileTransferBean {
    var uid: String = ""
    var to: String = ""
    var fileName: String? = null
    var fileExtension: String? = null
    /**
     * Time-based placeholder id that is kept only until a configure overload copies in a real
     * message id.
     */
    var msgId: String = "msgId" + System.currentTimeMillis()
    var messageType: MessageType = MessageType.text
    var fileRemotePath: String = ""
    var fileSize: String = ""
    var status: MessageStatus = MessageStatus.pending
    var transferStatus: MessageTransferStatus = MessageTransferStatus.transferNone
    var imageResolution: FloatSize = FloatSize()
    var postDescription: String? = null
    var postDate: Long = 0
    var authorName: String? = null
    var isGroup = false
    var isSecurityOn = false
    var image: Bitmap? = null
    var forwardId: String? = null
    var replyId: String? = null
    var msgInfo: String? = null
    var isIncoming = false
    var isPrepare = false
    var isPartEnabled = false
    var lenght = 0
    var partForDownload: Int = -1
    var fileUrl: String? = null
    var email: String? = null
    var maxSizeForTransfer: Long = -1
    var isExistKey = false
    var isConverstionTransfer = true
    var isResendMessage = false
    var msg: String? = null
    var isCompress = false
    var isSendPartMessages = true
    // A transfer is personal when its conversation is the current user's own
    var isPersonal: Boolean = false
        get() = uid != "" && uid == UserProfileHelper.getUsername()

    var byteData: ByteArray? = null
    var completition: ((isSuccess: Boolean, fileWorker: FileWorker?) -> Unit)? = null
    var progressCompletition : ((currentProgress : Int, max : Int) -> Unit)? = null
    var onlySave : Boolean = false
    var spoildPartNumber = -1
    var partCount = -1
    var partNumber = -1
    /**
     * Conversation transfers default to the group or one-to-one bucket unless a non-empty bucket
     * was assigned; any other transfer always reads "sociosprofile", whatever was stored.
     */
    var bucket = ""
        get() {
           return if (this.isConverstionTransfer) {
                if (field == "") {
                    if (this.isGroup) "sociosgroupfiletransfer" else "sociosfiletransfer"
                } else {
                    field
                }
            } else "sociosprofile"
        }

    /**
     * A part message counts as a group message when its conversation differs from its sender, e.g.
     * convId "g1", from "u2", msgId "m3" gives "g1/u2/m3", while convId "u2" gives "u2/m3".
     */
    private fun getEventFileRemotePath(message: SignalingPartMessage): String {
        val isGroupMessage = (message.convId != message.from)
        val realFileRemotePath = "${message.from}/${message.msgId}"
        return if (isGroupMessage) "${message.convId}/${realFileRemotePath}" else realFileRemotePath
    }

    /**
     * A null or empty bucketPath gives plain "uid/msgId"; otherwise the bucketPath becomes the
     * first segment.
     */
    private fun makeFileRemotePath(bucketPath: String?, uid: String, msgId: String) : String{
        val fileRemotePath = "$uid/$msgId"
        return if (bucketPath.isNullOrEmpty()) {
            fileRemotePath
        } else{
            "$bucketPath/$fileRemotePath"
        }
    }

    fun changeTransferStatus(tStatus: MessageTransferStatus) {
        transferStatus = tStatus
    }

    /**
     * The steps are ordered: isGroup must be set before the security flags, and fileRemotePath is
     * set first and may be replaced at the end once isPartEnabled is known. The msgId and
     * conversation of the message are dereferenced with !!, so either being null throws.
     */
    fun configure(message: ZangiMessage?) {
        var premiumEnabled = false
        message ?: return
        msgId = message.msgId!!
        messageType = message.messageType
        isGroup = message.conversation!!.isGroup
        // With isExistKey at -1 security depends only on being one-to-one with contact sync
        // enabled; any other value also needs isExistKey to equal 1.
        isSecurityOn = if (message.isExistKey == -1) {
            (!isGroup && AppConstants.contactsSyncEnabled)
        } else {
            (!isGroup && AppConstants.contactsSyncEnabled && message.isExistKey == 1)
        }
        uid = message.conversation!!.conversationId
        isExistKey = isSecurityOn
        isIncoming = message.isIncoming
        // The peer is picked in order: the sender, then the id of a non-group conversation, then
        // the contact's full number; if none is present, to keeps its earlier value.
        if (message.from != null) {
            to = message.from!!
        } else if (message.conversation != null && message.conversation?.isGroup != true &&
            message.conversation?.conversationId != null) {
            to = message.conversation!!.conversationId
        } else if (message.conversation?.contactNumber?.fullNumber != null) {
            to = message.conversation!!.contactNumber!!.fullNumber!!
        }

        // An outgoing message keeps its stored remote path when it is non-empty; incoming messages
        // always get a path derived from chat, sender and msgId.
        fileRemotePath =
            if (!message.isIncoming && message.fileRemotePath != "") message.fileRemotePath else getFileRemotePath(
                message)
        email = message.email
        status = message.status
        changeTransferStatus(message.transferStatus)
        lenght = message.fileSize.toInt()
        fileSize = message.fileSize.toString()
        fileUrl = message.filePath
        if (message.isIncoming) {
            partCount = message.partCount
            isPartEnabled = true

            // A part count of 0 turns an incoming transfer into a single part 0 with parts
            // disabled.
            if (this.isOldTransfer(partCount)) {
                partCount = 1
                partNumber = 0
                isPartEnabled = false
            }
        } else {
            // Outgoing parts need a one-to-one chat, a contact version above "4.5.4" and a premium
            // user, while compression is on for every non-premium sender, groups included.
            if (!isGroup) {
                premiumEnabled = ContactsManagerVersionHelper.isContactNumberVersionHigher(
                    message.conversation?.contactNumber, "4.5.4")
                premiumEnabled = premiumEnabled && PremiumManager.isPremium
            }
            isPartEnabled = premiumEnabled
            isCompress = !PremiumManager.isPremium
        }
        // With parts off, an outgoing path is rebuilt under the current username, e.g. group "g1",
        // user "me", msgId "m3" gives "g1/me/m3", one-to-one gives "me/m3"; this replaces the path
        // set earlier, and a null username throws.
        if (!isPartEnabled && !message.isIncoming) {
            val bucketPath = if (isGroup) uid else ""
           fileRemotePath = makeFileRemotePath(bucketPath, UserProfileHelper.getUsername()!!, msgId)
        }
    }

    /**
     * Returns an empty string for a null message.
     */
    fun getFileRemotePath(message: ZangiMessage?): String {
        if (message != null) {
            return if (message.isGroup) "${message.chat}/${message.from}/${message.msgId}" else "${message.from}/${message.msgId}"
        }else{
            return ""
        }
    }

    fun isImageOrVideoMessage(): Boolean {
        return when (messageType) {
            MessageType.image, MessageType.video, MessageType.thumb_image, MessageType.thumb_video -> true
            else -> false
        }
    }

    /**
     * Same set as isImageOrVideoMessage plus voice and file messages.
     */
    fun isMedia(): Boolean {
        return when (messageType) {
            MessageType.image, MessageType.video, MessageType.thumb_image, MessageType.thumb_video, MessageType.voice, MessageType.file -> true
            else -> false
        }
    }

    /**
     * Failure, cancellation and failure due to low data usage all count as failed.
     */
    fun isMessageTransferStatusFaild() : Boolean{
        return (transferStatus == MessageTransferStatus.transferFailed || transferStatus == MessageTransferStatus.transferCancel || transferStatus == MessageTransferStatus.transferFaildByLowDataUsage)
    }

    /**
     * Part messages are always treated as incoming with parts enabled. The numeric type goes
     * through MessageType.valueOf with !!, so a type that maps to null throws.
     */
    fun configure(message: SignalingPartMessage?) {
        message ?: return
        msgId = message.msgId
        messageType = MessageType.valueOf(message.type.toInt())!!
        isGroup = message.convId != message.from
        isSecurityOn = (!isGroup && AppConstants.contactsSyncEnabled)
        isExistKey = (!isGroup && AppConstants.contactsSyncEnabled)
        uid = message.convId
        to = message.from
        fileRemotePath = getEventFileRemotePath(message)
        partCount = message.partCount
        lenght = message.fileSize.toInt()
        partNumber = message.partNumber
        isPartEnabled = true
        isIncoming = true
    }

    fun configure(mediaDict: HashMap<String, Any?>) {
        fileName = mediaDict["name"] as? String
        postDescription = mediaDict["caption"] as? String
        // The Long is read from the "location" key; a missing or non-Long value leaves postDate at
        // 0.
        postDate = mediaDict["location"] as? Long ?: 0
        authorName = ""
        isIncoming = true
        uid = "123456789"
        partCount = 1
        partNumber = 0
        // Clearing this flag makes bucket return "sociosprofile".
        isConverstionTransfer = false

        // Only type 1 gives a video; a missing, non-Int or any other value gives an image.
        if ((mediaDict["type"] as? Int ?: 0) == 1) {
            messageType = MessageType.video
        } else {
            messageType = MessageType.image
        }
    }

    /**
     * Same fixed setup as the dictionary overload, but it also turns security off and reads its
     * fields from the model, with a null createdAt or type treated as 0.
     */
    fun configure(model: MediaModel) {
        fileName = model.name
        postDescription = model.caption
        postDate = model.createdAt ?: 0
        authorName = ""
        isIncoming = true
        uid = "123456789"
        partCount = 1
        partNumber = 0
        isConverstionTransfer = false
        isSecurityOn = false

        if (model.type ?: 0 == 1) {
            messageType = MessageType.video
        } else {
            messageType = MessageType.image
        }
    }

    /**
     * Same fixed single-part setup, with isVideo alone choosing between video and image.
     */
    fun configure(model: ImageAndVideo) {
        fileName = model.fileName
        postDescription = model.description
        postDate = model.date ?: 0
        authorName = ""
        isIncoming = true
        uid = "123456789"
        partCount = 1
        partNumber = 0
        isConverstionTransfer = false
        isSecurityOn = false

        if (model.isVideo) {
            messageType = MessageType.video
        } else {
            messageType = MessageType.image
        }
    }

    // Transfers without a part count come from clients that don't split files
    private fun isOldTransfer(i: Int): Boolean {
        return i == 0
    }

}
