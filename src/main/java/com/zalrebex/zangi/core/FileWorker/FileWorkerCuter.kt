/*
 * Cuts an upload worker's source into parts. For each part it reads the byte range, encrypts it
 * when security is on, writes it to the part's own file, marks it encrypted and saves it, then
 * asks the worker to start transferring. A per-user lock guards the in-progress flag. A cut
 * requested while another is running is recorded and rerun when the running one finishes. The
 * number of parts cut ahead of transfer is capped at the worker's connection count, and
 * cutNextPart frees one slot at a time.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.zangi.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.extensions.count
import com.zalrebex.zangi.core.extensions.localizedDescription
import com.zalrebex.zangi.core.extensions.subdata
import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.file.IntPair
import com.zalrebex.zangi.core.utils.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

private const val TAG = "FileWorkerCuter"

class FileWorkerCuter {

    companion object {
        /**
         * Keyed by user id, so every cutter serving the same user shares one lock object.
         */
        private var syncronizationObjects = hashMapOf<String, Any>()

        // One lock object per user id, created on first request
        fun getSyncObj(id: String) = syncronizationObjects[id] ?: Any().also { syncronizationObjects[id] = it }
    }

    internal lateinit var worker: FileUploadWorker
    /**
     * Counts parts cut but not yet released by cutNextPart. Cutting stops once it reaches
     * fileTransferConnectionsCount.
     */
    private var workerCutingPartCount = 0
    private var inputStream: InputStream? = null
    private var isCutInProgress = false
    /**
     * Set when cut is called during a running cut, so that finishCut runs cut once more.
     */
    private var continueToCut = false

    fun prepare() {
        openStream()
    }

    fun close() {
        inputStream?.close()
    }

    fun cut() {
        worker?.let {
            // A worker that already failed or was cancelled gets no new parts. It is reported as
            // failed with no specific error.
            if (it.state == FileWorkerState.faild || it.state == FileWorkerState.cancel) {
                worker.faild(FileWorkerError.none)
                return
            }
        }

        // False means another cut is running. That cut will rerun this one through continueToCut.
        if (!setCutProcess()) {
            return
        }

        // For example, with 3 connections and 1 part already cut, up to 2 more parts are cut on
        // this pass.
        while (workerCutingPartCount < worker.option.fileTransferConnectionsCount) {
            val part = getNextPartForCut() ?: break
            // The slot is taken before the read, so a failed part still holds it.
            workerCutingPartCount++

            Logger.info(TAG, "cut, Start ${part.name} id = ${worker.id} range location = ${part.range.first}")
            // A missing source makes the !! in getDataForCut throw. This catch turns that, and any
            // read error, into null.
            val data = try {
                getDataForCut(part)
            } catch (ex: Exception) {
                Logger.error(TAG, "cut, read error -> ${ex.localizedDescription} id = ${worker.id}")
                null
            }
            if (data == null) {
                Logger.error(TAG, "data from getChunkData is null id = ${worker.id}")
                worker.faild(FileWorkerError.notFound)
                finishCut()
                return
            }
            // An empty read, such as a range past the end of the file, resets the worker rather
            // than only failing it.
            if (data.count() == 0) {
                finishCut()
                worker.faild(FileWorkerError.filePath)
                worker.reset()
                return
            }

            try {
                encryptData(data, part)
            } catch (ex: Exception) {
                Logger.error(TAG, "cut, error -> ${ex.localizedDescription} Faild ${part.name} id = ${worker.id}")
                cutFaild()
                return
            }
            Logger.info(TAG, "cut, End ${part.name} id = ${worker.id}")
        }

        // This is reached when no part is left in state none or all slots are taken. Transfer
        // starts even if this pass cut nothing.
        worker.startTransferParts()
        finishCut()
    }

    private fun cutFaild() {
        worker.faild(FileWorkerError.notFound)
        worker.deleteParts()
        finishCut()
    }

    private fun openStream() {
        worker.filePath?.let {
            inputStream = FileInputStream(File(it))
        }
    }

    private fun encryptData(data: ByteArray, part: FileWorkerPart) {
        // If encryption gives no data, an exception is thrown and nothing is written for the
        // part. fileSizeForTransfer changes only when encrypted data is
        // written.
        if (worker.option.securityOn) {
            Logger.info(TAG, "start encrypt part = ${part.number} id = ${worker.id}")
            val size = data.count()
            val response = CryptManager.encryptData(data, size, worker.user.number)
            if (response.isEncryption && response.data != null) {
                val data = response.data!!
                writeDataToPath(part.filePath, data)
                part.fileSizeForTransfer = data.count()
            } else {
                throw IllegalStateException("encrypt returned no data for part ${part.number}")
            }
        } else {
            writeDataToPath(part.filePath, data)
        }

        // Set even when nothing was encrypted. getNextPartForCut uses this state to skip parts
        // already written.
        part.state = FileWorkerState.encrypted
        FileWorkerDao.update(part)
    }

    private fun writeDataToPath(filePath: String, data: ByteArray) {
        // The file is saved under the per-user lock. The exception is rethrown so that cut's catch
        // fails the worker and deletes its parts.
        synchronized(getSyncObj(worker.user.id)) {
            try {
                FileManager.saveFile(filePath, data)
            } catch (ex: Exception) {
                Logger.error(TAG, "cut, write faild ${ex.localizedDescription} id = ${worker.id}")
                throw ex
            }
        }
    }

    private fun finishCut() {
        var needCut = false
        // Only the flag change is done under the lock. The rerun happens after the lock is
        // released, and cut takes the lock again through setCutProcess.
        synchronized(getSyncObj(worker.user.id)) {
            isCutInProgress = false
            if (continueToCut) {
                continueToCut = false
                needCut = true
            }
        }
        if (needCut) {
            cut()
        }
    }

    private fun setCutProcess(): Boolean {
        synchronized(getSyncObj(worker.user.id)) {
            if (isCutInProgress) {
                continueToCut = true
                return false
            }
            isCutInProgress = true
            return true
        }
    }

    private fun getChunkData(range: IntPair): ByteArray? {
        // In-memory data wins. The file path is read only when the worker holds no data, and null
        // means there is no source at all.
        return worker.data?.let {
            it.subdata(range)
        } ?: run {
            if (worker.filePath != null) {
                return getNextChunkDataFromInputStream(range)
            }
            null
        }
    }

    private fun getDataForCut(part: FileWorkerPart): ByteArray {
        // Both branches read the same range from the same source. A part marked for re-transfer is
        // simply read again.
        return if (worker.isPartNumberExistInReTransferArray(part.number)) {
            reGetChunkData(part.range)!!
        } else {
            getChunkData(part.range)!!
        }
    }

    private fun reGetChunkData(range: IntPair): ByteArray? {
        return worker.data?.let {
            it.subdata(range)
        } ?: run {
            if (worker.filePath != null) {
                return getNextChunkDataFromInputStream(range)
            }
            null
        }
    }

    private fun getNextChunkDataFromInputStream(range: IntPair): ByteArray? {
        // Opens a new stream for each chunk, so ranges can be read in any order without tracking a
        // position.
        val inputStream2 = FileInputStream(File(worker.filePath!!))
        val data = read(inputStream2, range)
        inputStream2.close()
        return data
    }

    private fun read(inputStream2: InputStream, range: IntPair): ByteArray? {
        val buffer = ByteArrayOutputStream()

        // For range (1000, 1500) this skips 1000 bytes and asks for up to 500.
        val bufferSize: Int = range.second - range.first

        val buffer_ = ByteArray(bufferSize)

        inputStream2.skip(range.first.toLong())

        // This is a single read, so the result holds at most bufferSize bytes and may be shorter.
        // At end of file, len is -1 and an empty array is returned.
        val len = inputStream2.read(buffer_, 0, bufferSize)
        if (len != -1) {
            buffer.write(buffer_, 0, len)
        }
        buffer.flush()

        return buffer.toByteArray()
    }

    fun read(range: IntPair) {
        getChunkData(range)
    }

    fun cutNextPart() {
        if (workerCutingPartCount > 0) {
            // Frees one cutting slot. The count never goes below zero.
            workerCutingPartCount -= 1
        }
        if (isCut()) {
            cut()
        }
    }

    private fun isCut(): Boolean {
        // True while any part is neither finished nor in progress. This includes parts already
        // encrypted, in which case cut finds nothing new and only restarts transfer.
        return worker.parts.firstOrNull { (it.state != FileWorkerState.finish && it.state != FileWorkerState.inProgress) } != null
    }

    private fun getNextPartForCut(): FileWorkerPart? {
        // Parts are taken in list order. Only a part in state none is chosen, and every other
        // state is passed over.
        for (part in worker.parts) {
            if (part.state == FileWorkerState.encrypted) {
                continue
            }
            if (part.state == FileWorkerState.none) {
                Logger.info(TAG, "part for cut ${part.number} id = ${worker.id}")
                return part
            }
        }
        return null
    }
}
