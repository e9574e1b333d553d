/*
 * Runs a chunked file transfer in which the worker owns its parts list, options, user, state and
 * error, and subclasses supply the actual part requests through sendRequest, startTransferParts,
 * getRequest and getHttpRequest, which are empty here. start() checks the preparation state, the
 * file source, the part count and the length, then fires the event's start callback. getSignUrls
 * sends the keys of the unfinished parts to the server, falls back once to an HTTP request when
 * the result is malformed, writes the returned paths into the parts in order and hands off to
 * startTransferParts. faild() records the error, cancels every open request, removes the worker
 * from FileWorkerTransactionController and notifies the event, while scans in getNotFinishParts
 * lock on FileWorkerStatic.getSyncObj(id).
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.zangi.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.zangi.core.extensions.count
import com.zalrebex.zangi.core.extensions.localizedDescription
import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.ThreadUtils

/**
 * Log tag for this file.
 */
private val TAG = "FileWorker"

open class FileWorker : IFileWorkerTransaction {

    /**
     * In-memory payload that start() accepts in place of filePath; finish() drops it.
     */
    var data: ByteArray? = null
    lateinit var option: FileWorkerOption
    var filePath: String? = null
    /**
     * Total byte length, where zero fails start() only for conversation transfers.
     */
    open var length: Int = 0
    /**
     * Number of parts, where zero fails start() and a value at or below zero fails getSignUrls().
     */
    open var count: Int = 0
    lateinit var user: FileWorkerUser
    /**
     * The faild and cancel values make later faild() calls return without doing anything.
     */
    var state: FileWorkerState = FileWorkerState.none
    var error: FileWorkerError = FileWorkerError.none
    var event: FileWorkerEvent? = null
    /**
     * Open request for signed part paths, which both callbacks clear and onCancel() cancels.
     */
    var pathsRequest: RequestService? = null

    var spoildPartNumber = -1
    var notFoundPart = -1
    var partNumberForDownload = -1
    var firstTransferPartUploaded = false
    var onePartNumber = -1

    internal var parts: ArrayList<FileWorkerPart> = ArrayList()

    var prepareBooleanSync: Any = Any()

    /**
     * Empty when the user has no id, and equality and the part lock are keyed on it.
     */
    override val id: String
        get() = user.id ?: ""

    /**
     * The getter ignores the backing field and recomputes the value from the parts on every read.
     */
    var treatmentBytes: Int = 0
        get() = calculateTotalTransferBytes()

    override val transactionsCount: Int
        get() {
            val parts = getNotFinishParts()
            return parts.size
        }

    override val maxTransactionsCount: Int
        get() {
            return option.fileTransferConnectionsCount
        }

    var isPrepared = false
    internal open fun sendRequest(part: FileWorkerPart) {}

    /**
     * Sets the event id before the user check, so a failure is reported under this worker's id.
     */
    open fun prepare() {
        event?.id = user.id
        if (!user.isNormalUser) {
            faild(FileWorkerError.unnormalUser)
            isPreparedInProgress = false
            return
        }


    }

    var isPreparedInProgress = false

    var isStartAfterPrepare: Boolean = false

    /**
     * Clearing the error first means the check at the end of this method sees only failures raised
     * during this call.
     */
    open fun start() {

        error = FileWorkerError.none

        if (!isPrepared) {
            // A start during preparation is only flagged in isStartAfterPrepare and is not run
            // now.
            if (isPreparedInProgress) {
                isStartAfterPrepare = true
                Logger.info(TAG, "prepare in progress return")
                return
            }

            // Because faild() returns early when the state is already faild, the state is reset to
            // none first so that this new failure is recorded and reported.
            if (state == FileWorkerState.faild) {
                state = FileWorkerState.none
                faild(FileWorkerError.request)
                return
            }
            prepare()
        }

        // Either a file path or in-memory data is required.
        if (filePath == null) {
            if (data == null) {
                faild(FileWorkerError.filePath)
                return
            }
        }

        if (count == 0) {
            faild(FileWorkerError.cunt)
            return
        }

        if (length == 0) {
            if (option.isConversationTransfer) {
                faild(FileWorkerError.lngth)
                return
            }
        }

        // Catches a failure that prepare() raised through faild().
        if (error != FileWorkerError.none) {
            return
        }

        event?.start()
    }

    open fun restart() {

    }

    /**
     * The state is set before onCancel so that a faild() triggered by cancelled requests is
     * ignored, and the event still gets its faild callback.
     */
    open fun cancel() {
        state = FileWorkerState.cancel
        onCancel()
        event?.faild()
    }

    /**
     * Each part loses both requests and its progress, so its share of calculateTotalTransferBytes
     * drops to 0. The option's connection and retry counts go back to the FileWorkerOption
     * defaults.
     */
    open fun onCancel() {
        //parts Cancel

        for (p in parts) {
            p.uploadRequest?.cancelRequest()
            p.downloadRequest?.cancelRequest()
            p.uploadRequest = null
            p.downloadRequest = null
            p.progess = 0
        }

        pathsRequest?.cancelRequest()
        option.fileTransferConnectionsCount = FileWorkerOption.fileTransferConnectionsCount
        option.retryCount = FileWorkerOption.retryCount
        FileWorkerTransactionController.removeWorker(this)
    }

    /**
     * Saved parts are left out. Finished parts are still returned while they lack a serverPath, so
     * that they receive a signed path.
     */
    fun getNotFinishParts(): ArrayList<FileWorkerPart> {
        val result = ArrayList<FileWorkerPart>()
        synchronized(FileWorkerStatic.getSyncObj(id)) {
            for (p in parts) {
                if (p.state != FileWorkerState.finish && p.state != FileWorkerState.saved) {
                    result.add(p)
                } else if (p.state == FileWorkerState.finish && p.serverPath == null) {
                    result.add(p)
                }
            }
        }
        return result
    }

    private fun printFaild() {
        val s: String = id ?: ""
        when (error) {
            FileWorkerError.lngth -> Logger.error(TAG, "file lenght is unnormal err -> length id = $s")
            FileWorkerError.filePath -> Logger.error(TAG, "Can't find file err -> filePath id = $s")
            FileWorkerError.unnormalUser -> Logger.error(TAG, "user information is incorrenct err -> unnormalUser id = $s")
            FileWorkerError.cunt -> Logger.error(TAG, "parts count is incorrect err -> count id = $s")
            FileWorkerError.request -> Logger.error(TAG, "transfer part request faild err -> request id = $s")
            FileWorkerError.notFound -> Logger.error(TAG, "not found file err -> notFound id = $s")
            FileWorkerError.encrypt -> Logger.error(TAG, "encrypt faild err -> encrypt id = $s")
            FileWorkerError.decrypt -> Logger.error(TAG, "decrypt faild err -> decrypt id = $s")
            else -> {}
        }
    }

    /**
     * Only the first error is kept, except that decrypt can be replaced, so decrypt followed by
     * request leaves request.
     */
    fun faild(_error: FileWorkerError) {
        if (this.state == FileWorkerState.cancel || this.state == FileWorkerState.faild) {
            return
        }

        if (error == FileWorkerError.none || error == FileWorkerError.decrypt) {
            error = _error
        }
        printFaild()

        onCancel()

        this.isPrepared = false
        state = FileWorkerState.faild
        // The event is not notified when both the old and new error are none. An encrypt failure
        // also deletes the stored part rows for this remote path.
        if (error != FileWorkerError.none) {

            if (error == FileWorkerError.encrypt) {
                removeAllParts()

            }
            event?.faild()
        }
    }

    internal open fun finish() {
        data = null
        event?.finish()
    }

    /**
     * An error fails the worker with request. A null response with no error returns silently and
     * leaves the state at inProgress. A size mismatch fails with cunt.
     */
    fun getRequestResponse(response: ArrayList<String>?, error: Error?, currentParts: ArrayList<FileWorkerPart>) {
        pathsRequest = null
        val id: String = this.id ?: ""
        if (error != null) {
            Logger.error(TAG, "uploadRequest, error: " + error.localizedDescription + " id = " + id)
            faild(FileWorkerError.request)
            return
        }
        response?.let {
            if (it.size != currentParts.size) {
                Logger.error(TAG, "faild server array count != parts count id = $id")
                faild(FileWorkerError.cunt)
                return
            }
        } ?: return

        // Paths are matched by position, so with 3 parts the third path goes to the third part.
        for (i in currentParts.indices) {
            val p: FileWorkerPart = currentParts[i]
            p.serverPath = response!![i]
        }

        startTransferParts()
        // startTransferParts may fail or cancel the worker during the call, and the state then
        // stays as it set it.
        if (state == FileWorkerState.faild || state == FileWorkerState.cancel) {
            return
        }
        state = FileWorkerState.finish
    }

    internal open fun startTransferParts() {

    }

    override fun startTransaction() {
        startTransferParts()
    }

    /**
     * Relies on the ordering of FileWorkerState.value, and it is true when there are no parts.
     */
    val isAllPartReadyForDownload: Boolean
        get() {
            for (p in parts) {
                if (p.state.value < FileWorkerState.readyForDownload.value) {
                    return false
                }
            }
            return true
        }

    internal open fun getRequest(paths: ArrayList<String>): RequestService? {
        return null
    }

    internal open fun getHttpRequest(paths: ArrayList<String>): RequestService? {
        return null
    }

    /**
     * Deletes the part's local file and stores it back with state none. A second reload of the
     * same number while it is still queued fails the worker with notFound. Accessing parts[i]
     * throws when i is out of range.
     */
    open fun reloadPart(i: Int) {
        Logger.info(TAG, "reloadPart number = $i id = $id")
        val p = parts[i]

        removePartFile(p)

        p.state = FileWorkerState.none
        FileWorkerDao.update(p)
        if (isPartNumberExistInReTransferArray(i)) {
            Logger.error(TAG, "reloadPart faild already exist $i id = $id")
            faild(FileWorkerError.notFound)
        } else {
            option.partsNumbersForReTransfer.add(i)
        }
    }

    internal fun removePartFile(p: FileWorkerPart) {
        FileManager.deleteFile(p.filePath)
    }

    /**
     * Shrinks the number of connections first. For example, 4 connections with a minimum of 1 and
     * 2 active requests drop to 3, then are clamped to 2. Only at the minimum does it spend a
     * retry and restart the part transfer.
     */
    internal fun decrementMaxCountOrRetryCount() {
        val _id: String = id ?: ""
        if (option.fileTransferConnectionsCount > FileWorkerOption.minConnections) {
            option.fileTransferConnectionsCount--
            correctConnectionsCountWithCompletedParts()
            Logger.info(TAG, "option file transfer connections count is " + option.fileTransferConnectionsCount + " id = " + _id)
        } else {
            option.retryCount--
            Logger.info(TAG, "option recount is " + option.retryCount + " id = " + _id)
            startTransferParts()
        }

    }

    private fun correctConnectionsCountWithCompletedParts() {
        val allreadyInTransactionCount: Int = allreadyInTransactionsCount()
        if (option.fileTransferConnectionsCount > allreadyInTransactionCount) {
            option.fileTransferConnectionsCount = allreadyInTransactionCount
        }
    }

    /**
     * Stops only at the minimum connection count with retryCount exactly 0.
     */
    internal fun isStopTransfer(): Boolean {
        if (option.fileTransferConnectionsCount <= FileWorkerOption.minConnections) {
            if (option.retryCount == 0) {
                return true
            }
        }

        return false
    }

    fun isPartNumberExistInReTransferArray(i: Int): Boolean {
        for (i2 in option.partsNumbersForReTransfer) {
            if (i2 !== null) {
                if (i2 == i) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Removes only the first matching entry, scanning from index 0.
     */
    fun removeFromReTransferArray(i: Int) {
        val count = option.partsNumbersForReTransfer.size
        if (count > 0) {
            var i2 = 0
            while (true) {
                val i3: Int? = option.partsNumbersForReTransfer[i2]
                if (i3 == i) {
                    option.partsNumbersForReTransfer.removeAt(i2)
                    return
                } else if (i2 == count - 1) {
                    return
                } else {
                    i2++
                }
            }
        }
    }

    /**
     * Counts each part once if it has an open upload or download request.
     */
    override fun allreadyInTransactionsCount(): Int {
        var allTransactionsCount: Int = 0
        for (i in 0.until(parts.size)) {
            val p = parts[i]
            if (p.uploadRequest != null) {
                allTransactionsCount++
            } else if (p.downloadRequest != null) {
                allTransactionsCount++
            }
        }
        return allTransactionsCount
    }

    /**
     * The controller's free slots for this id must be non-zero and greater than the requests
     * already open.
     */
    internal fun canSendRequest(): Boolean {
        val transactionCount = FileWorkerTransactionController.getFreeTransactionsCountForWorker(id)
        val allTransactionsCount = allreadyInTransactionsCount()
        return allTransactionsCount < transactionCount && transactionCount != 0
    }

    /**
     * Spends one of the part's own retries, resets its progress and resends after one second,
     * unless an error was set in the meantime. Returns false when no retries are left, so that the
     * caller can handle the failure.
     */
    internal fun resendServerRequestIfNeeded(part: FileWorkerPart): Boolean {
        if (error != FileWorkerError.none) {
            return false
        }
        if (part.retryCountOfTransfer > 0) {
            part.retryCountOfTransfer = part.retryCountOfTransfer - 1
            part.progess = 0
            ThreadUtils.postDelayedSeconds({
                if (error == FileWorkerError.none) {
                    this@FileWorker.sendRequest(part)
                }
            }, 1)
            return true
        }
        return false
    }

    open fun makePartsToReadyForDownload() {
        for (i in 0.until(parts.size)) {
            makePartToReadyForDownload(i)
        }
    }

    /**
     * Promotes a part only when the index is in range, the part's number equals its index and its
     * state is none, and persists the change.
     */
    fun makePartToReadyForDownload(i: Int) {
        if (!(i < 0 || parts.size <= i)) {
            val p = parts[i]
            val number = p.number
            if (number == i && p.state == FileWorkerState.none) {
                Logger.info(TAG, "make parts to ready id = " + id + " -> number = " + p.number)
                p.state = FileWorkerState.readyForDownload
                FileWorkerDao.update(p)
            }
        }
    }

    /**
     * Deletes each in-memory part's database row by key and leaves the list itself untouched.
     */
    internal fun deleteParts() {
        for (p in parts) {
            FileWorkerDao.delete(p.key)
        }
    }

    /**
     * Deletes each in-memory part's database row by key and leaves the list itself untouched.
     */
    fun removeAllPartsFromDB() {
        for (p in parts) {
            FileWorkerDao.delete(p.key)
        }
    }

    /**
     * Removes the chunk and encryption overhead from each part's progress and clamps at zero. For
     * example, 100 bytes of progress with a delta of 16 count as 84, and 10 with a delta of 16
     * count as 0.
     */
    internal open fun calculateTotalTransferBytes(): Int {
        var totalTransferPartBytes = 0
        for (p in parts) {
            var result = p.progess - p.getChunkAndEncryptSizeDelta()
            if (result < 0) {
                result = 0
            }
            totalTransferPartBytes += result
        }

        Logger.info(TAG, "test -> $totalTransferPartBytes, $length")
        return totalTransferPartBytes
    }

    /**
     * Rows are deleted before parts.clear() because the deletion iterates over parts.
     */
    fun reset() {
        state = FileWorkerState.none
        removeAllPartsFromDB()
        isPrepared = false
        parts.clear()
    }

    /**
     * Limits connections to the part count, comparing against the FileWorkerOption default rather
     * than the current option value.
     */
    internal fun setConnectionsMaxCount() {
        if (parts.size < FileWorkerOption.fileTransferConnectionsCount) {
            option.fileTransferConnectionsCount = parts.size
        }
    }

    /**
     * Workers are equal when their ids match.
     */
    override fun equals(other: Any?): Boolean {
        return if (other == null) {
            false
        } else if (other is FileWorker) {
            other.id == this.id
        } else {
            false
        }
    }

    /**
     * With no unfinished parts it skips the request and calls startTransferParts directly. The
     * list of unfinished parts is captured once, so the response is matched against that same
     * list.
     */
    fun getSignUrls() {
        if (count <= 0) {
            faild(FileWorkerError.cunt)
            return
        }
        state = FileWorkerState.inProgress

        val paths = ArrayList<String>()
        val currentParts_local = getNotFinishParts()
        val _id = id ?: ""
        for (p in currentParts_local) {
            paths.add(p.key);
            Logger.info(TAG, "paths path = " + p.key + " id = " + _id);
        }

        if (paths.size == 0) {
            Logger.error(TAG, "paths count = 0 id = $_id");
            startTransferParts()
            return
        }
        pathsRequest = getRequest(paths);
        pathsRequest?.sendRequestAsync { result: Any?, error: Error?, _ ->
            val response = result as? ArrayList<String>
            pathsRequest = null
            // Neither an error nor a list means the result had an unexpected shape, so the request
            // is retried once over HTTP two seconds later.
            if (error == null && response == null) {
                // retry once over http after a short delay
                ThreadUtils.postDelayedSeconds({
                    this@FileWorker.getSignUrlHttp(paths, currentParts_local)
                }, 2L)
            } else {
                getRequestResponse(response, error, currentParts_local);
            }
        }
    }

    /**
     * A malformed result here is final and fails the worker with request.
     */
    private fun getSignUrlHttp(paths: ArrayList<String>, currentParts: ArrayList<FileWorkerPart>) {
        pathsRequest = getHttpRequest(paths);
        pathsRequest?.sendRequestAsync { result: Any?, error: Error?, _ ->
            val response = result as? ArrayList<String>
            pathsRequest = null

            if (error == null && response == null) {
                val _id = id ?: ""
                Logger.error(TAG, "RESPONSE OBJECT IS INCORRECT FORMAT id = $_id");
                faild(FileWorkerError.request)
                return@sendRequestAsync
            }

            getRequestResponse(response, error, currentParts);
        }

    }

    /**
     * Works from the database rather than the parts list. It deletes the key for part numbers 0,
     * 1, 2 and so on, stopping at the first number with no stored row.
     */
    fun removeAllParts() {
        var i = 0
        while (true) {
            val p = FileWorkerPart()
            p.number = i
            p.key = getPartKey(user.remotePath, p.name)
            val result = FileWorkerDao.getByKey(p.key)
            if (result.size > 0) {
                FileWorkerDao.delete(p.key)
                i++
            } else {
                return
            }
        }
    }

    /**
     * For example, remotePath "a" and name "b" give "a/b" when parts are enabled, and "a"
     * otherwise.
     */
    internal fun getPartKey(remotePath: String, name: String): String {
        return if (!option.isPartsEnable) remotePath else "$remotePath/$name"
    }

    companion object {

        /**
         * Sums fileSizeForTransfer over the stored parts that getByLikeId returns for this id,
         * counting only parts in the finish state, so saved parts add nothing.
         */
        fun getCompletedPartsSize(id: String): Int {
            var completedBytes = 0
            val dbParts = FileWorkerDao.getByLikeId(id)
            for (p in dbParts) {
                if (p.state == FileWorkerState.finish) {
                    completedBytes += p.fileSizeForTransfer
                }
            }
            return completedBytes
        }
    }


}
