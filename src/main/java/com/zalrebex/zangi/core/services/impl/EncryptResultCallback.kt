/*
 * Acts as a five-argument function that receives the result of an end-to-end encryption attempt
 * for one message and updates that message to match. On success it copies the encrypted text,
 * info, file path and thumbnail from the field map, consumes the per-jid reset flag, writes the
 * file bytes and sends the message. If the peer lacks end-to-end support, or its info could not be
 * fetched, or the crypt was bad, it adjusts the crypt state and updates the stored message without
 * sending. The optional callback then receives the same message.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.endtoend.SendKeysJson
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.endtoend.enums.MessageField
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.contactcache.DisplayUtils
import java.util.TreeMap
import kotlin.jvm.functions.Function5

internal class EncryptResultCallback(
        private val message: ZangiMessage?,
        private val callback: ((ZangiMessage?) -> Unit)?
) : Function5<String?, UserE2EInfo, String?, TreeMap<MessageField, Any?>?, SendKeysJson?, Unit> {

    /**
     * The map holds the encrypted parts keyed by MessageField, and key names the stored file
     * bytes; any UserE2EInfo not listed below leaves the message untouched.
     */
    override fun invoke(key: String?, infoEnum: UserE2EInfo, jid: String?, map: TreeMap<MessageField, Any?>?, json: SendKeysJson?) {
        when (infoEnum) {
            UserE2EInfo.USER_SUPPORT_E2E -> {
                message!!.isExistKey = 1
                message.cryptInfo = CryptType.ENCRYPTED_OK
                message.encryptMessage = map?.get(MessageField.A_MSG_TEXT) as String?
                message.encryptMessageInfo = map?.get(MessageField.C_MSG_INFO) as String?
                if (CryptManager.getResset(jid!!)) {
                    message.isReset = true
                    CryptManager.setReset(false, jid)
                }

                if (message.isFileMessage)
                    message.encryptFileRemotePath = map?.get(MessageField.D_FILE_MSG_REMOTE_PATH) as String?

                if (message.isGif) {
                    if (message.getGifThumb() != null) {
                        message.encryptThumbnailData = map?.get(MessageField.B_MSG_THUMB) as ByteArray?
                    }
                } else {
                    if (message.byteData != null)
                        message.encryptThumbnailData = map?.get(MessageField.B_MSG_THUMB) as ByteArray?
                }

                if (message.isFileMessage)
                    // File messages also persist their encrypted bytes under a key built from the
                    // key argument before the send.
                    DisplayUtils.writeFileBytes(SignalingMessageHandler.buildKey(key.toString()), map?.get(MessageField.E_FILE) as ByteArray?)

                SignalingMessageHandler.sendMessage(message)
            }

            UserE2EInfo.USER_NOT_SUPPORT_E2E, UserE2EInfo.CAN_NOT_GET_USER_INFO_REQ_NOK -> {
                message!!.isExistKey = 0
                // Maps the current crypt state: NEED_TO_ENCRYPT becomes ENCRYPTED_OK,
                // NEED_TO_ENCRYPT_TWICE is kept, MANY_ATTEMPTS_TO_ENCRYPT is logged and kept, and
                // any other value or null becomes ENCRYPTED_OK.
                message.cryptInfo = message.cryptInfo?.let {
                    when (it) {
                        CryptType.NEED_TO_ENCRYPT -> CryptType.ENCRYPTED_OK
                        CryptType.NEED_TO_ENCRYPT_TWICE -> CryptType.NEED_TO_ENCRYPT_TWICE
                        CryptType.MANY_ATTEMPTS_TO_ENCRYPT -> {
                            Logger.error(MessagingServiceTag.tag, " __Encrypt__ setCryptInfo MAN_IN_THE_MIDDLE")
                            // the crypt state is left as it is
                            it
                        }
                        else -> CryptType.ENCRYPTED_OK
                    }
                } ?: let { CryptType.ENCRYPTED_OK }

                // In this branch the message is only updated through the transport service;
                // sendMessage is not called.
                ZangiEngine.getInstance().transportService.updateMessage(message)
                Logger.info(MessagingServiceTag.tag, " __Encrypt__ !!!!!Send msg ${message.msg}")
            }

            UserE2EInfo.USER_SUPPORT_E2E_BAD_CRYPT -> {
                // Uses the same crypt-state mapping as above, but isExistKey is left unchanged
                // here.
                message!!.cryptInfo = message.cryptInfo?.let {
                    when (it) {
                        CryptType.NEED_TO_ENCRYPT -> CryptType.ENCRYPTED_OK
                        CryptType.NEED_TO_ENCRYPT_TWICE -> CryptType.NEED_TO_ENCRYPT_TWICE
                        CryptType.MANY_ATTEMPTS_TO_ENCRYPT -> {
                            Logger.error(MessagingServiceTag.tag, " __Encrypt__ setCryptInfo MAN_IN_THE_MIDDLE")
                            // the crypt state is left as it is
                            it
                        }
                        else -> CryptType.ENCRYPTED_OK
                    }
                } ?: let { CryptType.ENCRYPTED_OK }

                 // The status is reset to pending before the update is stored.
                 message.status = MessageStatus.pending
                 ZangiEngine.getInstance().transportService.updateMessage(message)
            }
            else -> {

            }
        }

        // Runs after every branch; in the unmatched branch the message is passed on unchanged and
        // may be null.
        callback?.invoke(message)
    }
}
