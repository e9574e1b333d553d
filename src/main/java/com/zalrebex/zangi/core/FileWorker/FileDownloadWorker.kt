/*
 * Downloads a file as numbered parts, then decrypts each finished part and appends it in order to
 * one local file, storing part state through FileWorkerDao. prepare builds the part list, and
 * start requests signed URLs and waits for the event to supply the local path. startTransferParts
 * then sends a streaming request for each ready part, and each completion runs
 * decryptAndSaveDataToFile before sending more parts or finishing. A part moves from
 * readyForDownload to inProgress, finish and saved, and it is appended only after the part before
 * it is saved. Most access to the part list holds the lock that FileWorkerStatic keeps for each
 * worker id.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.zangi.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.zangi.core.extensions.count
import com.zalrebex.zangi.core.extensions.getString
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.utils.Logger


class FileDownloadWorker : FileWorker() {
    private val TAG = "FileDownloadWorker"
    private var spoildDecryption = true
    /**
     * Guards only the error handling at the end of decryptAndSaveDataToFile, which runs after the
     * per-id part lock is released.
     */
    private var syncObj: Any = Any()

    // a part can be decrypted once it is downloaded and the previous part is already saved
    private fun canDecryptData(i: Int): Boolean {
        // Rejects every part while the worker is failed or cancelled, and rejects any part whose
        // download has not reached finish.
        if (this.state == FileWorkerState.faild || this.state == FileWorkerState.cancel || this.parts[i].state != FileWorkerState.finish)
            return false

        // Part 0 has no predecessor; part 2, for example, waits until part 1 is saved, which keeps
        // the appended bytes in order.
        if (i != 0) {
            if (this.parts[i - 1].state != FileWorkerState.saved)
                return false
        }

        return true
    }

    private fun createFolderIfNeed() {
        // Does nothing when filePath is null, and conversation transfers never create directories.
        this.filePath?.let {
            if (option.isConversationTransfer) {
                return
            }
            FileManager.createDirs(it)
        }
    }

    private fun createParts() {
        val id = user.id ?: ""
        // A count of 0 only logs and leaves the list empty, while a negative count fails the
        // worker.
        if (this.count == 0) {
            Logger.error(TAG, "parts count = 0 id = $id")
            return
        }

        if (this.count < 0) {
            Logger.error(TAG, "parts count < 0 id = $id")
            faild(FileWorkerError.cunt)
            return
        }

        // A list that already matches count is kept, so repeated prepare calls never duplicate
        // parts.
        if (this.parts.count() > 0 && this.parts.count() == this.count) {
            return
        }

        // The check runs again under the lock because another thread with the same id may have
        // filled the list; any non-empty list returns here.
        synchronized(FileWorkerStatic.getSyncObj(this.id)) {
            if (this.parts.count() > 0)
                return

            for (i in 0 until this.count) {
                var part: FileWorkerPart = FileWorkerPart()
                // Numbers come from the list size, so they run 0 to count-1 in list order.
                part.number = this.parts.count()
                part.key = getPartKey(this.user.remotePath, part.name)

                // The part returned by the DAO insert replaces the new one, or the new one is kept
                // on null. A returned part still inProgress is reset, because startTransferParts
                // skips inProgress parts.
                part = FileWorkerDao.insert(part) ?: part
                if (part.state == FileWorkerState.inProgress)
                    part.state = FileWorkerState.readyForDownload

                setTreatmentBytes(part)
                this.parts.add(part)
            }
        }

        Logger.info(TAG, "parts count ${this.parts.count()} id = $id")
    }

    private fun decryptAndSaveDataToFile() {
        val id = user.id ?: ""
        // When the worker is already failed or cancelled, it reports faild with no error and
        // decrypts nothing.
        if (this.state == FileWorkerState.faild || this.state == FileWorkerState.cancel) {
            this.faild(FileWorkerError.none)
            return
        }

        var error: FileTransferDecryptError? = null

        synchronized(FileWorkerStatic.getSyncObj(this.id)) {
            // Saved parts are skipped, and the walk stops at the first part that cannot be
            // decrypted yet.
            for (i in this.parts.indices) {
                val part = this.parts[i]
                if (part.state == FileWorkerState.saved)
                    continue

                if (!canDecryptData(i))
                    break

                try {
                    Logger.info(TAG, "Start decrypt and save part ${part.number} id = $id")

                    val bytes = decryptData(part)

                    // At index 0 any existing local file is deleted first, so a restart from the
                    // first part does not append onto old content.
                    removeAlreadyDownloadedFileIfNeeded(i)
                    FileManager.appendToFile(bytes, this.filePath!!)

                    // chunkLength becomes the decrypted size; fileSizeForTransfer is filled from
                    // it only when not yet positive.
                    part.chunkLength = bytes.count()
                    if (part.fileSizeForTransfer <= 0)
                        part.fileSizeForTransfer = part.chunkLength
                    part.state = FileWorkerState.saved
                    FileWorkerDao.update(part)

                    Logger.info(TAG, "finish decrypt and save part ${part.number} id = $id")
                } catch (e: Exception) {
                    // Any other exception, such as a failed append, is treated as fileNotFound.
                    // For fileNotFoundInServer the part is reported, its file removed and its
                    // state reset, and the error is cleared. The next pass then breaks because
                    // this part is no longer saved.
                    error = e as? FileTransferDecryptError ?: FileTransferDecryptError.fileNotFound
                    if (error == FileTransferDecryptError.fileNotFoundInServer) {
                        fileNotFoundFaild(part)
                        removePartFile(part)
                        part.state = FileWorkerState.none
                        FileWorkerDao.update(part)

                        error = null
                    }
                }
                if (error != null)
                    break
            }
        }

        error?.let {
            synchronized(this.syncObj) {
                Logger.error(TAG, "${it.localizedDescription} id = $id")

                // For a decrypt failure the worker is reported failed and then set back to none,
                // so start and restart can run again. Parts are rewound from the first unsaved
                // one, progress is recomputed and URLs are requested again.
                if (it == FileTransferDecryptError.decryptFaild) {
                    if (this.state == FileWorkerState.faild || this.state == FileWorkerState.cancel)
                        return@synchronized
                    setLastSpoildPartNumber()
                    this.faild(FileWorkerError.decrypt)
                    this.state = FileWorkerState.none
                    ressetSpoildParts()
                    refreashTreatmentBytes()
                    getSignUrls()
                } else {
                    // Every other error fails the worker as notFound.
                    this.faild(FileWorkerError.notFound)
                }
            }
        }
    }

    private fun decryptData(part: FileWorkerPart): ByteArray {
        var bytes: ByteArray?

        try {
            // A read failure on the part file becomes fileNotFound.
            bytes = FileManager.readBytes(part.filePath)
        } catch (e: Exception) {
            Logger.error(TAG, "$e id = ${this.user.id ?: ""}")
            throw FileTransferDecryptError.fileNotFound
        }

        // Bytes come back unchanged unless security is on and the response reports encryption.
        if (option.securityOn) {
            val response = CryptManager.decryptData(bytes, user.number, false)
            if (response.isEncryption) {
                bytes = response.data ?: run {
                    // an XML body instead of file data is treated as a file missing on the server
                    if (bytes!!.getString()?.contains("xml version") == true) {
                        throw FileTransferDecryptError.fileNotFoundInServer
                    }
                    // The security key for this user number is deleted before the decrypt failure
                    // is thrown.
                    CryptManager.deleteSecurityKey(user.number)
                    throw FileTransferDecryptError.decryptFaild
                }
            }
        }

        return bytes!!
    }

    private fun downloadFinished() {
        Logger.info(TAG, "downloadRequest download completed id = ${this.user.id ?: ""}")
        // The stored rows are deleted by key once every part is saved.
        this.parts.forEach { FileWorkerDao.delete(it.key) }
        this.finish()
    }

    private fun fileNotFoundFaild(part: FileWorkerPart) {
        Logger.info(TAG, "finish fileNotFoundInServer save part ${part.number} id = ${this.user.id ?: ""}")
        // Records which part failed before telling the listener.
        this.notFoundPart = part.number
        this.event?.faildPart()
    }

    private fun hasDecryptPart(): Boolean {
        this.parts.forEach {
            // True as soon as any part is saved.
            if (it.state == FileWorkerState.saved)
                return true
        }

        return false
    }

    private fun onDownloadComplete(part: FileWorkerPart) {
        val id = user.id ?: ""
        Logger.info(TAG, "downloadRequest, COMPLETED ${part.name} id = $id")
        // The part is stored as finish with full progress, and its request is then dropped.
        part.state = FileWorkerState.finish
        part.progess = part.chunkLength
        FileWorkerDao.update(part)
        part.downloadRequest = null

        // Uses the size of the downloaded file on disk, falling back to chunkLength when
        // FileWorkerStatic returns null.
        part.fileSizeForTransfer = FileWorkerStatic.getFileLenght(part.filePath)?.toInt() ?: part.chunkLength
        FileWorkerDao.update(part)

        // Decryption runs at once, and it may also append later finished parts that were waiting
        // for this one.
        decryptAndSaveDataToFile()
        this.event?.partTransferComplete(part)

        if (this.isDownloadFinished()) {
            this.downloadFinished()
        } else {
            this.startTransferParts()
            Logger.info(TAG, "sendRequest download completed start next part id = $id")
        }

        FileWorkerTransactionController.removeTransaction(this.id)
    }

    private fun onDownloadProgress(part: FileWorkerPart, bytes: Int, remainingTime: Int) {
        // Progress that arrives after failure or cancel cancels the request instead.
        if (this.state == FileWorkerState.faild || this.state == FileWorkerState.cancel) {
            part.downloadRequest?.cancelRequest()
            return
        }

        // A value of -1 leaves the state unchanged, and only positive values replace the chunk and
        // transfer sizes.
        if (bytes != -1)
            part.state = FileWorkerState.inProgress

        if (bytes > 0) {
            part.chunkLength = bytes
            part.fileSizeForTransfer = bytes
        }

        part.progess += remainingTime
        Logger.info(TAG, "download transfer progress length = ${this.length}, treatmentBytes = ${this.treatmentBytes} id = ${this.user.id}")
        this.event?.progress(this.length, this.treatmentBytes)
    }

    private fun onDownloadRequestError(part: FileWorkerPart) {
        // Once isStopTransfer is true, the part and the worker fail. Otherwise the part goes back
        // to readyForDownload, so a later startTransferParts sends it again.
        if (this.isStopTransfer()) {
            part.state = FileWorkerState.faild
            removePartFile(part)
            faild(FileWorkerError.request)
        } else {
            part.state = FileWorkerState.readyForDownload
            part.downloadRequest = null
            decrementMaxCountOrRetryCount()
        }

        FileWorkerTransactionController.removeTransaction(id)
    }

    private fun refreashTreatmentBytes() {
        // Zeroes treatmentBytes and sets each saved or finished part's progress back to its full
        // size.
        this.treatmentBytes = 0
        this.parts.forEach { setTreatmentBytes(it) }
    }

    private fun removeAlreadyDownloadedFileIfNeeded(partNumber: Int) {
        if (partNumber == 0)
            FileManager.deleteFile(filePath)
    }

    private fun removeFileFromServer() {
        // Runs only when the option allows deletion; parts mode sends every part key, otherwise
        // the single remote path.
        if (!option.isDeleteFileFromServer)
            return

        val list: ArrayList<String> = ArrayList()
        if (option.isPartsEnable) {
            this.parts.forEach { list.add(it.key) }
        } else {
            list.add(user.remotePath)
        }

        val size = list.count()

        if (size == 0) {
            Logger.error(TAG, "dont have part")
            return
        }

        val deleteRequest = getDeleteRequest(list)
        // The response should list one URL per path; if the counts differ nothing is deleted,
        // otherwise each URL gets its own delete request whose result is ignored.
        deleteRequest?.sendRequestAsync { data, _, _ ->
            var urlList: ArrayList<*>? = data as? ArrayList<*>

            urlList?.let {
                if (it.count() != list.count())
                    return@sendRequestAsync
                val count = it.count()
                for (i in 0 until count) {
                    val element = it[i] as String
                    FileDeleteRequest(element).sendRequestAsync{_, _, _ ->}
                }
            }
        }
    }

    private fun ressetSpoildParts() {
        this.parts.forEach {
            // Parts from spoildPartNumber on are reset to none with no server path and stored.
            // startTransferParts skips them until they get a server path again.
            if (it.number >= spoildPartNumber) {
                it.state = FileWorkerState.none
                it.serverPath = null
                FileWorkerDao.update(it)
            }
        }
    }

    private fun setLastSpoildPartNumber() {
        // Walks the leading run of saved parts; with parts 0 and 1 saved and part 2 not,
        // spoildPartNumber ends as 1 + 1 = 2.
        for (i in this.parts.indices) {
            val part = this.parts[i]
            if (part.state == FileWorkerState.saved) {
                spoildPartNumber = part.number
            } else
                break
        }

        spoildPartNumber += 1
    }

    private fun setTreatmentBytes(part: FileWorkerPart) {
        // Saved or finished parts count their full transfer size as progress.
        if (part.state == FileWorkerState.saved || part.state == FileWorkerState.finish)
            part.progess = part.fileSizeForTransfer
    }

    override fun cancel() {
        // Every open part request is cancelled under the part lock before the worker is marked
        // cancelled.
        synchronized(FileWorkerStatic.getSyncObj(this.id)) {
            this.parts.forEach { it.downloadRequest?.cancelRequest() }
        }

        this.state = FileWorkerState.cancel
        this.error = FileWorkerError.none
        this.event?.faild()
    }

    override fun finish() {
        var length = 0
        synchronized(FileWorkerStatic.getSyncObj(this.id)) {
            // Any unsaved part restarts transfers and returns without reporting finish; otherwise
            // the chunk lengths are summed.
            this.parts.forEach {
                if (it.state != FileWorkerState.saved) {
                    startTransferParts()
                    return
                }
                length += it.chunkLength
            }
        }

        // Only conversation transfers check the total: for example, saved chunks of 400 and 400
        // against a length of 1000 fail as lngth.
        if (length < this.length && option.isConversationTransfer) {
            val id = this.user.id
            this.faild(FileWorkerError.lngth)
            Logger.error(TAG, "file size not the same id = $id")
        } else {
            this.event?.finish()
            removeFileFromServer()
        }
    }

    fun getDeleteRequest(paths: ArrayList<String>): RequestService {
        return GetFileTransferPaths(paths, user.bucket, method = FileTransferPathsMethod.delete)
    }

    override fun getHttpRequest(paths: ArrayList<String>): RequestService {
        return FileDownloadRequset(paths, user.bucket)
    }

    override fun getRequest(paths: ArrayList<String>): RequestService {
        return GetFileTransferPaths(paths, user.bucket, method = FileTransferPathsMethod.get)
    }

    fun isDownloadFinished(): Boolean {
        synchronized(FileWorkerStatic.getSyncObj(this.id)) {
            // An empty part list also counts as finished, because all is true on an empty list.
            return this.parts.all { it.state == FileWorkerState.saved }
        }
    }

    override fun makePartsToReadyForDownload() {
        // Before prepare, this only marks the last part as the one to download. prepare calls it
        // again after isPrepared is set.
        if (!this.isPrepared) {
            this.partNumberForDownload = this.count - 1
            return
        }

        super.makePartsToReadyForDownload()
    }

    override fun prepare() {
        this.isPreparedInProgress = true
        super.prepare()

        this.state = FileWorkerState.none
        // Parts are built when the worker is not prepared yet or has no parts.
        if (!this.isPrepared || this.parts.count() == 0) {
            this.createParts()
        }

        this.makePartToReadyForDownload(this.partNumberForDownload)
        this.isPreparedInProgress = false
        this.isPrepared = true

        if (this.partNumberForDownload == this.count - 1) {
            this.makePartsToReadyForDownload()
        }
    }

    override fun restart() {
        // A failed or cancelled worker is not restarted here.
        if (this.state == FileWorkerState.faild || this.state == FileWorkerState.cancel)
            return

        this.startTransferParts()
    }

    override fun sendRequest(part: FileWorkerPart) {
        val id = user.id ?: ""
        val downloadRequest = part.downloadRequest
        Logger.info(TAG, "sendRequest START for part ${part.name} id = $id")
        downloadRequest?.sendRequestWithStreameAsync(progress =  { bytes, _, remainingTime ->
             if (this.state != FileWorkerState.faild) {
                 if (!downloadRequest.isCancel)
                     onDownloadProgress(part, remainingTime.toInt(), bytes.toInt())
             }
        }, completion =  { _, error, _ ->
            if (this.state == FileWorkerState.faild) {
                return@sendRequestWithStreameAsync
            }
            if (downloadRequest.isCancel) {
                return@sendRequestWithStreameAsync
            }
            error?.let {
                // When resendServerRequestIfNeeded returns true, the retry is left to it;
                // otherwise the part goes through the request error path.
                Logger.error(TAG, "downloadRequest, error: ${part.name} $it!! id = $id")
                val shouldreTry = resendServerRequestIfNeeded(part)
                if (shouldreTry) {
                    return@sendRequestWithStreameAsync
                } else {
                    onDownloadRequestError(part)
                    return@sendRequestWithStreameAsync
                }
            }

            FileWorkerTransactionController.calculateTransferSpeed(downloadRequest.requestDuration, part.fileSizeForTransfer.toDouble())

            if (part.chunkLength > 0) {
                // Sends a final progress report for the whole chunk before completion.
                onDownloadProgress(part, part.chunkLength, part.chunkLength - part.progess)
            }

            synchronized(this) {
                // Completion runs while holding this worker's monitor, so parts that finish
                // together are completed one after another.
                onDownloadComplete(part)
            }
        })
    }

    override fun start() {
        // Workers marked onlySave never download.
        if (option.onlySave)
            return

        if (this.state == FileWorkerState.faild || this.state == FileWorkerState.cancel)
            return

        if (!this.isPrepared) {
            this.prepare()
        }

        this.setConnectionsMaxCount()

        // The base start runs only inside the file path callback, so no part is sent before the
        // local path is known.
        this.getSignUrls()
        this.event?.getFileUrl { i ->
            this.filePath = i
            this.createFolderIfNeed()
            super@FileDownloadWorker.start()
        }
    }

    override fun startTransferParts() {
        val id = user.id ?: ""
        Logger.info(TAG, "startTransferParts START id = $id")

        synchronized(FileWorkerStatic.getSyncObj(this.id)) {
            for (i in this.parts.indices) {
                val part = this.parts[i]
                // The loop stops at the first part with an empty file path or a failed state, and
                // at any part once the worker fails or is cancelled.
                if (this.state == FileWorkerState.faild || this.state == FileWorkerState.cancel || part.filePath == "" || part.state == FileWorkerState.faild) {
                    Logger.info(TAG, "startTransferParts START break part = ${part.number} id = $id")
                    break
                }
                // Skips parts that are running or done, parts reset to none, and parts still
                // waiting for a server path.
                if (part.state == FileWorkerState.finish || part.state == FileWorkerState.inProgress || part.state == FileWorkerState.saved || part.serverPath == null || part.state == FileWorkerState.none) {
                    continue
                }

                if (!option.onlySave && !option.onlyForPrepare)
                    FileWorkerTransactionController.addWorker(this)

                // Running out of connections before a send returns without the finished check;
                // after a send it only breaks the loop.
                if (!this.canSendRequest())
                    return

                // With parts disabled the request downloads the whole file, and a conversation
                // transfer is also given the expected length.
                part.downloadRequest = FileDownloadRequset(part.filePath, part.serverPath!!, !option.isPartsEnable)

                if (!option.isPartsEnable && option.isConversationTransfer)
                    part.downloadRequest?.length = this.length.toLong()

                // The part is marked inProgress before sending, so a later pass does not send it
                // twice.
                part.state = FileWorkerState.inProgress

                sendRequest(part)

                if (!this.canSendRequest())
                    break
            }

            if (isDownloadFinished())
                downloadFinished()
        }
    }
}
