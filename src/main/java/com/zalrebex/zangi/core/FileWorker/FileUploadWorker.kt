/*
 * Uploads a file or in-memory data in numbered chunks and persists each chunk's state through
 * FileWorkerDao. When a part is built, the record returned by the insert replaces the new part.
 * prepare gets the data or a file URL from the event. preparationFinish then measures the length,
 * has the cutter prepare, builds the parts and fetches signed URLs, and starts the transfer if a
 * start was requested meanwhile. startTransferParts sends eligible parts while connection capacity
 * allows, and each request's callbacks feed onUploadProgress, onUploadComplete or onUploadError.
 * When every part is finished, the stored part records are deleted and the worker finishes; the
 * cutter is closed on finish and on cancel.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.zangi.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.zangi.core.extensions.count
import com.zalrebex.zangi.core.utils.Logger
import java.io.File
import java.net.URL
import java.util.ArrayList

private var TAG = "FileUploadWorker"

internal class FileUploadWorker : FileWorker() {
    private var cutCount = 0
    private val cutter: FileWorkerCuter

    /**
     * count always reflects the number of built parts, and any value assigned to it is discarded.
     */
    override var count: Int
        get() = this.parts.count()
        set(value) {}

    internal var _count: Int = 0

    /**
     * Reading length measures the source lazily through getFileLength, while writing stores the
     * value straight into option.length.
     */
    override var length: Int
        get() = getFileLength()
        set(value) {
            option.length = value
        }

    /**
     * The cutter gets its back-reference to this worker here, before any other method can use the
     * cutter.
     */
    init {
        this.cutter = FileWorkerCuter()
        cutter.worker = this
    }

    /**
     * Walks the parts in order and sends those ready for upload until connection capacity runs
     * out.
     */
    private fun _startTransferParts() {
        for (index in 0 until this.parts.count()) {
            val i = this.parts[index]
            // The loop stops at the first part that has an empty file path or a failed state, and
            // as soon as the whole worker is cancelled or failed.
            if (!(i.filePath == "" || i.state == FileWorkerState.faild || state == FileWorkerState.cancel || state == FileWorkerState.faild)) {
                // Only parts that have a server path and a state other than finish, inProgress or
                // none are sent. A part reset to encrypted after an error qualifies again, while
                // one still in flight is skipped.
                if (!((i.state != FileWorkerState.finish) && (i.state != FileWorkerState.inProgress) && (i.state != FileWorkerState.none) && (i.serverPath != null))) {
                    Logger.info(
                        TAG,
                        "startTransferParts part state = " + i.state + " part number = " + i.number + " continue id = " + this.id
                    )
                    continue
                }
                // Save-only and prepare-only workers are not registered with the transaction
                // controller.
                if (!option.onlySave && !option.onlyForPrepare) {
                    FileWorkerTransactionController.addWorker(this)
                }
                // With no free connection slot the method returns at once and skips the finished
                // check below. When the send uses up the last slot, break still lets that check
                // run.
                if (canSendRequest()) {
                    i.uploadRequest = FileUploadRequset(i.filePath, i.serverPath!!)
                    i.uploadRequest?.length = i.fileSizeForTransfer.toLong()
                    i.state = FileWorkerState.inProgress
                    this.sendRequest(i)
                    if (!canSendRequest()) {
                        break
                    }
                } else {
                    return
                }
            } else {
                break
            }
        }
        if (this.isUploadFinished()) {
            this.uploadFinished()
        }
    }

    private fun canShowProgress(part: FileWorkerPart): Boolean {
        return !this.isPartNumberExistInReTransferArray(part.number)
    }

    /**
     * Splits length into option's chunk count: every part but the last takes option.getChunk()
     * bytes and the last takes the remainder. For example, length 10 with chunk 4 and three parts
     * gives starts 0, 4 and 8 and sizes 4, 4 and 2.
     */
    private fun createParts() {
        val chunkPartCount = option.getGetChunkPartsCount()
        var startBinaryIndex = 0
        for (i in 0 until chunkPartCount) {
            var part = FileWorkerPart()
            val chunkStartBinaryIndex = startBinaryIndex
            part.startIndex = chunkStartBinaryIndex
            val partSize = if (i == chunkPartCount - 1) length - part.startIndex else option.getChunk()
            part.chunkLength = partSize
            part.fileSizeForTransfer = part.chunkLength
            part.number = i
            part.key = getPartKey(user.remotePath, part.name)
            // Clamps a chunk that would run past the end of the data, such as when the chunk count
            // times the chunk size exceeds length.
            if (part.startIndex + part.chunkLength > this.length) {
                part.chunkLength = this.length - part.startIndex
            }
            // range is taken from the freshly computed part, before insert may swap in the record
            // it returns.
            val range = part.range
            val newPart = FileWorkerDao.insert(part)
            if (newPart != null) {
                part = newPart
            }
            // Parts numbered below option.startPart are treated as already uploaded.
            if (option.startPart > part.number) {
                part.state = FileWorkerState.finish
            }
            // When parts or security are enabled, the cutter re-reads the range of any part whose
            // state is not none.
            if (part.state != FileWorkerState.none && (option.isPartsEnable || option.securityOn)) {
                this.cutter.read(range)
            }
            // An encrypted part with no recorded transfer size takes it from the length found at
            // its file path URL; if that is still zero, the part drops back to none.
            if (part.fileSizeForTransfer == 0 && (part.state == FileWorkerState.encrypted)) {
                val url = URL(part.filePath)
                val lenght = FileWorkerStatic.getFileLenght(url)
                part.fileSizeForTransfer = if (lenght != null) lenght.toInt() else 0
                if (part.fileSizeForTransfer == 0) {
                    part.state = FileWorkerState.none
                }
            }
            // Finished or re-transfer parts start at full progress, so the totals include them.
            if (this.isPartAlreadyFinished(part)) {
                part.progess = part.fileSizeForTransfer
            }
            this.parts.add(part)
            // The offset advances by the unclamped partSize, not by chunkLength.
            startBinaryIndex += partSize
        }
        Logger.info(
            TAG,
            "Created file parts count " + this.parts.count() + " id = " + this.id
        )
    }

    /**
     * Fires onFirstPartUploaded at most once per run and only while no error is set. onCancel
     * clears the flag.
     */
    private fun fireStartEvent() {
        if (!this.firstTransferPartUploaded) {
            if (this.error == FileWorkerError.none) {
                Logger.info(
                    TAG,
                    "first part finished fire part id = " + this.id
                )
                this.event?.onFirstPartUploaded()
                this.firstTransferPartUploaded = true
            }
        }
    }

    /**
     * A zero in option.length means the length has not been measured yet. The length of the file
     * at filePath, or else the byte count of data, is cached there. If both are absent or the file
     * length is unknown, the value stays zero and is measured again on the next read.
     */
    private fun getFileLength(): Int {
        if (option.length == 0) {
            if (filePath != null) {
                val fileLenght = FileWorkerStatic.getFileLenght(filePath as kotlin.String)
                option.length = fileLenght?.toInt() ?: 0
            } else if (this.data != null) {
                option.length = this.data!!.count()
            }
        }
        return option.length
    }

    /**
     * A part is last when its number equals the parts count minus one.
     */
    private fun isLastPart(part: FileWorkerPart): Boolean {
        return part.number == this.parts.count() - 1
    }

    private fun isPartAlreadyFinished(part: FileWorkerPart): Boolean {
        if (part.state == FileWorkerState.finish) {
            return true
        }
        if (this.isPartNumberExistInReTransferArray(part.number)) {
            return true
        }
        return false
    }

    /**
     * Marks the part finished with full progress and persists it before deciding what follows. If
     * the worker has failed or been cancelled, only the transaction is removed. Otherwise the
     * upload completes once all parts are finished; while others remain, the cutter is asked to
     * cut again, and partTransferComplete is reported only for parts other than the last.
     */
    private fun onUploadComplete(part: FileWorkerPart) {
        Logger.info(
            TAG,
            "uploadRequest, COMPLETED " + part.name + " id = " + this.id
        )
        part.state = FileWorkerState.finish
        part.progess = part.fileSizeForTransfer
        FileWorkerDao.update(part)
        part.uploadRequest = null
        if ((this.state == FileWorkerState.faild).not() && (this.state == FileWorkerState.cancel).not()) {
            if (this.isUploadFinished()) {
                this.fireStartEvent()
                this.removePartFile(part)
                this.uploadFinished()
            } else if (this.isLastPart(part).not()) {
                this.fireStartEvent()
                this.event?.partTransferComplete(part)
                this.removePartFile(part)
                this.cutter.cut()
                Logger.info(
                    TAG,
                    "sendRequest upload completed start next part id = " + this.id
                )
            } else {
                this.fireStartEvent()
                this.removePartFile(part)
                this.cutter.cut()
                Logger.info(
                    TAG,
                    "sendRequest last part upload completed start next part id = " + this.id
                )
            }

            // The transaction is removed in both branches.
            FileWorkerTransactionController.removeTransaction(this.id)
        } else {
            FileWorkerTransactionController.removeTransaction(this.id)
            return
        }
    }

    /**
     * If isStopTransfer holds, the whole worker fails with a request error. Otherwise the part is
     * reset to encrypted with zero progress, which makes _startTransferParts send it again, and
     * decrementMaxCountOrRetryCount spends a retry.
     */
    private fun onUploadError(part: FileWorkerPart) {
        if (this.isStopTransfer()) {
            this.faild(FileWorkerError.request)
        } else {
            part.state = FileWorkerState.encrypted
            part.uploadRequest = null
            FileWorkerDao.update(part)
            this.decrementMaxCountOrRetryCount()
            part.progess = 0
        }
        FileWorkerTransactionController.removeTransaction(this.id)
    }

    /**
     * length is a byte delta added to the part's progress, while the progress event carries the
     * total length and treatmentBytes.
     */
    private fun onUploadProgress(part: FileWorkerPart, length: Int) {
        part.state = FileWorkerState.inProgress
        part.progess += length
        this.cutter.cutNextPart()
        if (this.canShowProgress(part)) {
            Logger.info(
                TAG,
                "upload transfer progress length = " + this.length + ", treatmentBytes = " + this.treatmentBytes + " id = " + this.user.id
            )
            this.event?.progress(this.length, this.treatmentBytes)
        }
    }

    /**
     * A zero length fails the worker with a filePath error. isPreparedInProgress is cleared on
     * every path so prepare can run again. isPrepared is set only when the state is neither failed
     * nor cancelled after the URLs are signed, and a start deferred during preparation runs at the
     * end.
     */
    private fun preparationFinish() {
        if (this.length == 0) {
            this.faild(FileWorkerError.filePath)
            isPreparedInProgress = false
            return
        }
        this.cutter.prepare()
        this.createParts()
        this.getSignUrls()
        if (this.state == FileWorkerState.faild || this.state == FileWorkerState.cancel) {
        } else {
            this.isPrepared = true
        }
        isPreparedInProgress = false
        if (this.isStartAfterPrepare) {
            this.isStartAfterPrepare = false
            this.start()
        }
    }

    private fun uploadFinished() {
        Logger.info(
            TAG,
            "sendRequest upload completed id = " + this.id
        )
        for (i in this.parts) {
            FileWorkerDao.delete(i.key)
        }
        this.finish()
    }

    /**
     * Each part adds its progress minus getChunkAndEncryptSizeDelta, clamped at zero, so a
     * progress of 500 with a delta of 600 adds 0.
     */
    override fun calculateTotalTransferBytes(): Int {
        var r = 0
        for (i in this.parts) {
            var f = i.progess - i.getChunkAndEncryptSizeDelta()
            if (f < 0) {
                f = 0
            }
            // an unfinished part counts for at most animationProgressRatio of its chunk
            if (f > i.chunkLength * FileWorkerOption.animationProgressRatio && i.state != FileWorkerState.finish) {
                f = (i.chunkLength * FileWorkerOption.animationProgressRatio).toInt()
            }
            r += f
        }
        return r
    }

    override fun getHttpRequest(paths: ArrayList<String>): RequestService {
        return FileUploadRequset(paths, user.bucket)
    }

    override fun getRequest(paths: ArrayList<String>): RequestService {
        return GetFileTransferPaths(paths, this.user.bucket, FileTransferPathsMethod.put)
    }

    /**
     * isPreparedInProgress is checked inside the lock, so a second call made while preparing
     * returns at once. With data from the event, preparation finishes here; otherwise
     * preparationFinish runs from the getFileUrl callback once filePath is set.
     */
    override fun prepare() {
        synchronized(this) {
            if (isPreparedInProgress) {
                return
            }
            isPreparedInProgress = true
            super.prepare()
            this.data = this.event?.getData()
            if (this.data != null) {
                this.preparationFinish()
            } else {
                this.event?.getFileUrl { s ->
                    this.filePath = s
                    this.preparationFinish()
                }
            }
        }
    }

    override fun startTransferParts() {
        Logger.info(TAG, "startTransferParts START id = " + this.id)
        // Locks on the object FileWorkerStatic returns for this id, so part sending for the same
        // id runs one call at a time.
        synchronized(FileWorkerStatic.getSyncObj(this.id)) {
            this._startTransferParts()
        }
    }

    /**
     * Returns true when every part is finished, including when there are no parts.
     */
    fun isUploadFinished(): Boolean {
        for (i in this.parts) {
            if (i.state != FileWorkerState.finish) {
                return false
            }
        }
        return true
    }

    /**
     * In-flight parts are reset to encrypted and persisted, which makes them eligible to be sent
     * again by _startTransferParts.
     */
    override fun onCancel() {
        this.firstTransferPartUploaded = false
        this.cutter.close()
        for (i in this.parts) {
            if (i.state == FileWorkerState.inProgress) {
                i.state = FileWorkerState.encrypted
                FileWorkerDao.update(i)
            }
        }
        super.onCancel()
    }

    /**
     * After the base reload, the cutter is driven again unless the worker has failed or been
     * cancelled.
     */
    override fun reloadPart(partNumber: Int) {
        super.reloadPart(partNumber)
        if (state != FileWorkerState.faild && state != FileWorkerState.cancel) {
            cutter.cut()
        }
    }

    /**
     * The state is set to faild first, so the callbacks of requests still running are ignored by
     * sendRequest's checks. The parts are then cancelled, removed and rebuilt, and the transfer
     * restarts with state none and treatmentBytes at 0.
     */
    override fun restart() {
        this.state = FileWorkerState.faild
        this.error = FileWorkerError.none
        this.onCancel()
        this.removeAllParts()
        this.parts.clear()
        this.state = FileWorkerState.none
        this.treatmentBytes = 0
        this.createParts()
        this.start()
    }

    /**
     * A missing file with no in-memory data is only logged, and the request is still sent.
     */
    override fun sendRequest(part: FileWorkerPart) {
        Logger.info(TAG, "sendRequest START for part " + part.name + " id = " + this.id)
        val file = File(part.filePath)
        if (file.exists().not() && this.data == null) {
            Logger.info(TAG, "file not exist will be error")
        }
        val uploadRequest = part.uploadRequest
        // Both callbacks ignore results once the worker has failed or this request was cancelled.
        uploadRequest?.sendRequestWithStreameAsync({ l: Long, _, _ ->
            if ((this.state == FileWorkerState.faild).not() && !uploadRequest.isCancel) {
                onUploadProgress(part, l.toInt())
            }
        }, { _, e, _ ->
            if ((this.state == FileWorkerState.faild).not() && !uploadRequest.isCancel) {
                if (e != null) {
                    Logger.error(
                        TAG,
                        "uploadRequest, error: " + part.name + " " + e.toString() + " id = " + this.id
                    )
                    // When resendServerRequestIfNeeded returns true, the part is left to that path
                    // and no upload error is recorded.
                    if (this.resendServerRequestIfNeeded(part)) {
                        return@sendRequestWithStreameAsync
                    }
                    this.onUploadError(part)
                } else {
                    FileWorkerTransactionController.calculateTransferSpeed(
                        uploadRequest.requestDuration,
                        part.fileSizeForTransfer.toDouble()
                    )
                    // Tops progress up to the full transfer size, so bytes the stream did not
                    // report are still counted.
                    onUploadProgress(part, part.fileSizeForTransfer - part.progess)
                    // The lock on this worker and the state check keep a part that is already
                    // finished from being completed twice.
                    synchronized(this) {
                        if (part.state != FileWorkerState.finish) {
                            onUploadComplete(part)
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns while preparation is running or an error is set; otherwise it sets the connection
     * limits and asks the cutter to cut.
     */
    override fun start() {
        super.start()
        if (this.isPreparedInProgress) {
            return
        }
        if (this.error != FileWorkerError.none) {
            return
        }
        this.setConnectionsMaxCount()
        this.cutter.cut()
    }

    override fun finish() {
        // The cutter is closed before the base finish runs.
        this.cutter.close()
        super.finish()
    }
}
