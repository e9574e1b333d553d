/*
 * Builds upload or download workers from a FileTransferBean by copying the bean's fields into a
 * new FileWorkerUser and FileWorkerOption, which are assigned to the worker before it is returned.
 */
package com.zalrebex.zangi.core.FileWorker

private val TAG = "FileWorkerCreationHelper"

internal object FileWorkerCreationHelper {

    fun createDownloadFileWorker(model: FileTransferBean): FileWorker {
        val worker = FileDownloadWorker()
        createFileWorkerParametrs(model, worker)
        return worker
    }

    fun createUploadFileWorker(model: FileTransferBean): FileWorker {
        val worker = FileUploadWorker()
        createFileWorkerParametrs(model, worker)
        return worker
    }

    private fun createFileWorkerOption(bean: FileTransferBean): FileWorkerOption {
        val option = FileWorkerOption()
        option.isCompress = bean.isCompress
        option.isPartsEnable = bean.isPartEnabled
        option.isSendPartMessages = bean.isSendPartMessages
        option.onlySave = bean.onlySave
        // spoildPartNumber becomes startPart, and the upload worker marks parts numbered below it
        // as finished.
        option.startPart = bean.spoildPartNumber
        option.onlyForPrepare = bean.isPrepare
        option.securityOn = bean.isSecurityOn
        option.maxSizeForTransfer = bean.maxSizeForTransfer
        // Deletion from the server is enabled only for conversation transfers that are not group
        // transfers.
        option.isDeleteFileFromServer = !bean.isGroup && bean.isConverstionTransfer
        option.isConversationTransfer = bean.isConverstionTransfer
        return option
    }

    private fun createFileWorkerParametrs(bean: FileTransferBean, worker: FileWorker) {
        worker.user = createFileWorkerUser(bean)
        worker.option = createFileWorkerOption(bean)
    }

    private fun createFileWorkerUser(bean: FileTransferBean): FileWorkerUser {
        val user = FileWorkerUser()
        user.bucket = bean.bucket
        user.remotePath = bean.fileRemotePath
        user.number = bean.uid
        user.email = bean.email
        // The message id becomes the worker user's id, which the upload progress log prints.
        user.id = bean.msgId
        return user
    }
}
