/*
 * Entry point for file uploads and downloads. Each call builds a FileWorker through
 * FileWorkerCreationHelper and attaches FileWorkerEvent blocks for events, file paths, progress
 * and part completion. It then hands the worker to ZFileWorkerManager, whose callbacks drive
 * message status, progress and signaling from here. Incoming part signals are validated and turned
 * into download workers. The shared map faildWorkers keeps failed workers, so later cancels and
 * part reloads can reach them and incoming parts for them are only saved.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.Signaling.SignalingPartMessage
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.Logger

import java.util.HashMap

private const val TAG = "FileTransferManager"

object FileTransferManager {

    /**
     * Keyed by worker.user.id, and looked up with message ids. Entries are added on failure unless
     * the worker was cancelled, and removed on transfer start and in ressetFileWorker.
     */
    var faildWorkers = HashMap<String, FileWorker>()

    /**
     * Assigns a fresh FileWorkerEvent first, so any blocks from an earlier setup are replaced.
     */
    private fun addDonwloadEvent(worker:FileWorker, bean:FileTransferBean) {
        worker.event = FileWorkerEvent()
        addDownloadEventBlock(worker, bean)
        addDownloadPathBlock(worker, bean)
        addProgressBlock(worker, bean)
    }

    private fun addDownloadEventBlock(worker:FileWorker, bean:FileTransferBean) {
        // When bean.completition is set it takes over finish and failure. Then transferFaild and
        // downloadTransferComplete are skipped, but faildPart still reaches partFaild.
        worker.event?.eventBlock = { _, type ->
            if (type == FileWorkerEventType.start) {
                downloadTransferStart(worker)
            }else if (bean.completition != null && (type == FileWorkerEventType.finish || type == FileWorkerEventType.faild)) {
                bean.completition?.let {
                    // The handler is cleared before it is called, so it runs once, on the first
                    // finish or failure event for this worker.
                    handler -> bean.completition = null
                    handler(type == FileWorkerEventType.finish, worker)
                    ZFileWorkerManager.fileWorkerCompleted(worker.user.id)
                }
            }else if (type == FileWorkerEventType.faild) {
                transferFaild(worker)
            }else if (type == FileWorkerEventType.faildPart) {
                partFaild(worker)
            }else if (type == FileWorkerEventType.finish){
                downloadTransferComplete(worker)
            }
        }
    }

    internal fun downloadTransferStart(worker:FileWorker) {
        FileTransferMessageHelper.changeMessageTransferStatusToDownloading(worker.user.id)
        faildWorkers.remove(worker.user.id)
        // The ratio is lowered by 0.001 so a resumed transfer never starts at full. For example,
        // 500 of 1000 bytes gives 0.499.
        FileTransferProgress.setProgress(worker.user.id, (worker.treatmentBytes.toDouble() / worker.length.toDouble()) - 0.001)
    }
    
    /**
     * Marks the message done and forces progress to 1.0, which the progress block never reports
     * itself.
     */
    internal fun downloadTransferComplete(worker:FileWorker) {
        Logger.info(TAG, "downloadTransferComplete -> " + worker.id)
        FileTransferMessageHelper.changeDownloadMessageToDone(worker)
        FileTransferProgress.setProgress(worker.user.id, 1.0)
        ZFileWorkerManager.fileWorkerCompleted(worker.user.id)
    }

    private fun addDownloadPathBlock(worker:FileWorker, bean:FileTransferBean) {
        // Conversation downloads are written to a storage path named from worker.user.id. Others
        // go to bean.fileUrl.
        worker.event?.filePathBlock = { _, completion ->
            if (bean.isConverstionTransfer) {
                val path = StoragePaths.getPathByFileName(worker.user.id)
                completion(path)
            }else {
                completion(bean.fileUrl)
            }
        }
    }

    /**
     * Only the video, image, file and voice types get a path block. Other message types get none.
     */
    private fun addFileWorkerUploadEvents(worker:FileWorker, bean:FileTransferBean) {
        worker.event = FileWorkerEvent()
        addUploadEventBlock(worker, bean)
        addUploadPartCompleteBlock(worker, bean)
        addProgressBlock(worker, bean)
        if (bean.messageType == MessageType.video) {
            addVideoUploadEvent(worker, bean)
        }else if (bean.messageType == MessageType.image){
            addImageUploadEvent(worker, bean)
        }else if (bean.messageType == MessageType.file) {
            addFileUploadEvent(worker, bean)
        }else if (bean.messageType == MessageType.voice) {
            addVoiceUploadEvent(worker, bean)
        }
    }

    private fun addProgressBlock(worker:FileWorker, bean:FileTransferBean) {
        // Reports are ignored when total is 0. A bean progressCompletition replaces the shared
        // progress store and gets raw byte counts. Shared progress below 1 is stored, so 1000 of
        // 1000 is left to the completion paths.
        worker.event?.addProgress { id, total, done ->
            if (total > 0) {
                bean.progressCompletition?.let {
                    it.invoke(done, total)
                } ?: run {
                    val progress:Double = done.toDouble() / total.toDouble()
                    if (progress < 1) {
                        FileTransferProgress.setProgress(id, progress)
                    }
                }
            }
        }
    }

    private fun addUploadEventBlock(worker:FileWorker, bean:FileTransferBean) {
        // Unlike downloads, every event other than start and firstPart goes to completition when
        // it is set. After finish, failure or completition the blocks are reset and detached, so
        // the worker reports nothing more.
        worker.event?.eventBlock = { _, type ->
            if (type == FileWorkerEventType.start) {
                uploadTransferStart(worker)
            }else if (type == FileWorkerEventType.firstPart) {
                // Sends the start signal on the first part for conversation beans.
                // uploadTransferStart sends it too when the worker option marks a conversation
                // transfer.
                if (bean.isConverstionTransfer) {
                    FileTransferSignaling.sendStartMessage(worker)
                }
            }else if (bean.completition != null) {
                bean.completition?.let {
                    handler -> bean.completition = null
                    handler(type == FileWorkerEventType.finish, worker)
                    ZFileWorkerManager.fileWorkerCompleted(worker.user.id)
                    worker.event?.resset()
                    worker.event = null
                }
            }else if (type == FileWorkerEventType.faild) {
                transferFaild(worker)
                worker.event?.resset()
                worker.event = null
            }else if (type == FileWorkerEventType.finish) {
                uploadTransferComplete(worker)
                worker.event?.resset()
                worker.event = null
            }
        }
    }

    internal fun uploadTransferStart(worker:FileWorker) {
        if (worker.option.isConversationTransfer) {
            FileTransferSignaling.sendStartMessage(worker)
        }
        faildWorkers.remove(worker.user.id)
        // Same 0.001 offset as for downloads.
        FileTransferProgress.setProgress(worker.user.id, (worker.treatmentBytes.toDouble() / worker.length.toDouble()) - 0.001)
    }

    /**
     * When no message is found, the worker completes without a completion signal or a final
     * progress value.
     */
    internal fun uploadTransferComplete(worker:FileWorker) {
        if (worker.option.isConversationTransfer) {
            val message = FileTransferMessageHelper.changeUploadMessageToDone(worker)
            if (message == null) {
                ZFileWorkerManager.fileWorkerCompleted(worker.user.id)
                return
            }
            // The state is set to finish before the completion signal is sent.
            worker.state = FileWorkerState.finish
            FileTransferSignaling.sendTransferCompleteMessage(worker, message)
        }
        FileTransferProgress.setProgress(worker.user.id, 1.0)
        ZFileWorkerManager.fileWorkerCompleted(worker.user.id)
    }

    private fun addFileUploadEvent(worker:FileWorker, bean:FileTransferBean) {
        worker.event?.filePathBlock = { _, completion:(file:String?)->Unit ->
            val url = FileTransferGalleryHelper.getFileUrlForSend(bean, worker)
            completion(url)
        }
    }

    private fun addVideoUploadEvent(worker:FileWorker, bean:FileTransferBean) {
        // The path block waits while video compression runs, because the gallery helper blocks
        // there.
        worker.event?.filePathBlock = { _, completion ->
                FileTransferGalleryHelper.getVideoUrlForSendAndCreatMessageThumbnail(bean, worker) { url ->
                    completion(url)
                }
        }
    }

    private fun addImageUploadEvent(worker:FileWorker, bean:FileTransferBean) {
        worker.event?.filePathBlock = { _, completion:(file:String?)->Unit ->
            val data = FileTransferGalleryHelper.getImageDataForSendAndCreatMessageThumbnail(bean, worker)
            completion(data)
        }
    }

    private fun addVoiceUploadEvent(worker:FileWorker, bean:FileTransferBean) {
        worker.event?.filePathBlock = { _, completion:(file:String?)->Unit ->
            val url = FileTransferGalleryHelper.getFileUrlForSend(bean, worker)
            completion(url)
        }
    }

    /**
     * Part messages are sent only when parts and part messages are both enabled. reUploadFile
     * turns the latter off.
     */
    private fun addUploadPartCompleteBlock(worker:FileWorker, bean:FileTransferBean) {
        worker.event?.partCompletitionBlock = { _, part ->
            if (worker.option.isPartsEnable && worker.option.isSendPartMessages) {
                FileTransferSignaling.sendPartMessage(bean, worker, part)
            }
        }
    }

    /**
     * *****
     * signaling transfers
     * *****
     */

    private fun checkEventConvertToPart(event: SignalingPartMessage?, message: ZangiMessage?) {
        // Throws the first failing PartError, checked in this order. Empty strings, partNumber -1
        // and partCount 0 are rejected, and the key checks come last.
        if (event == null) {
            throw PartError.invalidEvent
        }else if (event.convId == "") {
            throw PartError.invalidConvId
        }else if (event.from == "") {
            throw PartError.invalidFrom
        }else if (event.msgId == "") {
            throw PartError.invalidMsgId
        }else if (event.type == "") {
            throw PartError.invalidType
        }else if (event.partNumber == -1) {
            throw PartError.invalidPartNumber
        }else if (event.partCount == 0) {
            throw PartError.invalidCount
        }else if (event.fileSize == "") {
            throw PartError.invalidFileSize
        }else if (!letPartToContinue(event)) {
            throw PartError.badDecryptKey
        }else if (message?.transferStatus == MessageTransferStatus.transferFaildByEncryption) {
            throw PartError.invalidDecryptKey
        }
    }

    /**
     * True when convId differs from from, when the part is the last one (partNumber == partCount),
     * or when a key exists for convId. For convId "a", from "a", part 3 of 5 and no key, the
     * result is false.
     */
    private fun letPartToContinue(event: SignalingPartMessage):Boolean {
        if (event.convId != event.from) {
            return true
        }else if (event.partCount == event.partNumber) {
            return true
        }else if (CryptManager.isEncryptionKeyExist(event.convId)) {
            return true
        }
        return false
    }

    /**
     * Only save the part, without downloading it as active, when there is no local message, the
     * message failed or failed by low data usage, or a failed worker is held for its id.
     */
    private fun isOnlySavePartMessage(event: SignalingPartMessage, message: ZangiMessage?):Boolean {
        return if (message == null) {
            true
        }else if (message.transferStatus == MessageTransferStatus.transferFailed) {
            true
        }else if (message.transferStatus == MessageTransferStatus.transferFaildByLowDataUsage) {
            true
        }else if (faildWorkers[event.msgId] != null) {
            true
        }else false
    }

    /**
     * Signals the failed part only if the message still exists.
     */
    internal fun partFaild(worker:FileWorker) {
        val message = ZangiEngine.getInstance().transportService.getMessageById(worker.id)
        message?.let {
            FileTransferSignaling.sendPartFaildMessage(it, worker)
        }
    }

    /**
     * A decrypt failure on a conversation always sends a bad-message signal. The message is
     * deleted and the worker dropped only when parts are off or the spoiled part number is 0.
     * Other failures mark the message failed, and signal it when parts are on and the failure is
     * not premium-related.
     */
    internal fun transferFaild(worker:FileWorker) {
        if (worker.error == FileWorkerError.decrypt && worker.option.isConversationTransfer) {
            Logger.error(TAG, "transferStatus -> faild in decrypt send bad message")
            if (!worker.option.isPartsEnable || worker.spoildPartNumber == 0) {
                FileTransferMessageHelper.deleteMessage(worker.id)
                // Runs before removeFileWorker because it fetches the worker through
                // ZFileWorkerManager.getWorker.
                putWorkerInFaildWorkersIfNeeded(worker.state, worker.user.id)
                ZFileWorkerManager.removeFileWorker(worker.user.id)
            }
            FileTransferSignaling.sendBadMessage(worker)
        }else {
            val message = FileTransferMessageHelper.setMessageFaildAndSaveToDb(worker, worker.user.id)
            if (message != null && message.transferStatus != MessageTransferStatus.transferFaildByPremium && worker.option.isPartsEnable) {
                FileTransferSignaling.sendFaildMessage(message, worker)
            }
            putWorkerInFaildWorkersIfNeeded(worker.state, worker.user.id)
            ZFileWorkerManager.removeFileWorker(worker.user.id)
        }
    }

    /**
     * transferCancel maps to cancel and transferFaildByEncryption to encrypted. Every other status
     * maps to faild.
     */
    private fun getFileWorkerState(status:MessageTransferStatus):FileWorkerState {
        return when(status) {
            MessageTransferStatus.transferCancel -> FileWorkerState.cancel
            MessageTransferStatus.transferFaildByEncryption -> FileWorkerState.encrypted
            else -> FileWorkerState.faild
        }
    }

    /**
     * Cancelled workers are not kept for retry.
     */
    private fun putWorkerInFaildWorkersIfNeeded(state:FileWorkerState, id:String) {
        if (state != FileWorkerState.cancel) {
            putWorkerInFaildWorkers(id)
        }
    }

    private fun putWorkerInFaildWorkers(id:String) {
        val worker = ZFileWorkerManager.getWorker(id)
        worker?.let {
            faildWorkers[id] = it
        }
    }

    /**
     * Fails the registered worker with no error, drops its parts, and removes it from both the
     * manager and faildWorkers, so a resend starts fresh.
     */
    private fun ressetFileWorker(id:String) {
        val worker = ZFileWorkerManager.getWorker(id)
        worker?.faild(FileWorkerError.none)
        worker?.removeAllParts()
        ZFileWorkerManager.removeFileWorker(id)
        faildWorkers.remove(id)
    }

    /**
     * *****
     * calls
     * *****
     */

    fun uploadFile(model: FileTransferBean) {
        // A resend first clears any worker already registered or failed under the same id, then
        // starts the new one.
        val worker:FileWorker = FileWorkerCreationHelper.createUploadFileWorker(model)
        addFileWorkerUploadEvents(worker, model)
        if (model.isResendMessage) {
            ressetFileWorker(worker.user.id)
        }
        ZFileWorkerManager.startFileWorker(worker)
    }

    /**
     * Same as uploadFile without the resend reset.
     */
    fun prepareFile(model: FileTransferBean) {
        val worker = FileWorkerCreationHelper.createUploadFileWorker(model)
        addFileWorkerUploadEvents(worker, model)
        ZFileWorkerManager.startFileWorker(worker)
    }

    fun downloadFile(model: FileTransferBean) {
        // Part count, length and part number are copied from the bean before events are attached
        // and the worker starts.
        val worker = FileWorkerCreationHelper.createDownloadFileWorker(model)
        worker.count = model.partCount
        worker.length = model.lenght
        worker.partNumberForDownload = model.partNumber
        addDonwloadEvent(worker, model)
        ZFileWorkerManager.startFileWorker(worker)
    }

    fun downloadFile(message:ZangiMessage) {
        val model = FileTransferBean()
        model.configure(message)
        downloadFile(model)
    }

    fun addPart(event:SignalingPartMessage?) {
        // A null event is ignored. Validation errors and any other exception are logged with the
        // message id and not rethrown.
        event?.let {e ->
            try {
                Logger.info(TAG, "part -> add part ${e.msgId} - number -> ${e.partNumber}")
                val message: ZangiMessage? = ZangiEngine.getInstance().transportService.getMessageById(e.msgId)
                checkEventConvertToPart(e, message)
                val bean = FileTransferBean().apply { configure(e) }
                bean.onlySave = isOnlySavePartMessage(e, message)
                downloadFile(bean)
            }catch (ex:Exception) {
                Logger.error(TAG, ""+ex.message+" id = "+ e.msgId)
            }
        }
    }

    /**
     * Stops any compression first. An active worker is cancelled through the manager. Otherwise a
     * held failed worker, or a new one built from a message that has a conversation, is failed
     * with close, using the state mapped from the status. Progress is dropped in every case.
     */
    fun cancelTransfer(id:String, state:MessageTransferStatus) {
        FileTransferCompress.cancelVideoCompress(id)
        var worker = ZFileWorkerManager.getWorker(id)
        if (worker != null) {
            ZFileWorkerManager.cancelTransfer(id, state)
        }else {
            worker = faildWorkers[id]
            worker?.removeAllParts()
            val message = ZangiEngine.getInstance().transportService.getMessageById(id)
            if (message?.conversation != null && worker == null) {
                worker = FileWorkerCreationHelper.createUploadFileWorker(FileTransferBean().apply { configure(message) })
                worker.state = getFileWorkerState(state)
            }
            Logger.info(TAG, "transfer closed")
            worker?.faild(FileWorkerError.close)
        }
        FileTransferProgress.removeProgress(id)
    }

    /**
     * Cancels the transfer of this message as cancelTransfer(id, state) does, with the failed
     * state. False when there is no message id to cancel.
     */
    fun cancelTransfer(message: ZangiMessage?): Boolean {
        val id = message?.msgId ?: return false
        cancelTransfer(id, MessageTransferStatus.transferFailed)
        return true
    }

    /**
     * An active or held failed worker reloads just that part. Otherwise a new upload worker is
     * built from a message that has a conversation, limited to that part through
     * partsNumbersForReTransfer.
     */
    fun reUploadPart(event:SignalingPartMessage) {
        var worker = ZFileWorkerManager.getWorker(event.msgId)
        if (worker != null) {
            worker.reloadPart(event.partNumber)
        }else {
            worker = faildWorkers[event.msgId]
            if (worker != null) {
                worker.reloadPart(event.partNumber)
                return
            }
            val message = ZangiEngine.getInstance().transportService.getMessageById(event.msgId)
            if(message?.conversation != null) {
                val model = FileTransferBean().apply { configure(message) }
                worker = FileWorkerCreationHelper.createUploadFileWorker(model)
                worker.option.partsNumbersForReTransfer.add(event.partNumber)
                addFileWorkerUploadEvents(worker, model)
                ZFileWorkerManager.startFileWorker(worker)
            }
        }
    }

    /**
     * Marks the bean as a resend and turns off part messages before uploading.
     */
    fun reUploadFile(message: FileTransferBean) {
        message.isResendMessage = true
        message.isSendPartMessages = false
        uploadFile(message)
    }

    /**
     * Completes the worker, cancels any compression and clears progress for the id.
     */
    fun removeTransfer(id:String) {
        ZFileWorkerManager.fileWorkerCompleted(id)
        FileTransferCompress.cancelVideoCompress(id)
        FileTransferProgress.removeProgress(id)
    }

    /**
     * Stops the worker manager and clears all stored progress.
     */
    fun stopFileTransfer() {
        ZFileWorkerManager.stopFileManager()
        FileTransferProgress.removeAllProgresses()
    }

}
