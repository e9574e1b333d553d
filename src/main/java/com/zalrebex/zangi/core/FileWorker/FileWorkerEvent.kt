/*
 * Holds the callbacks registered for one worker id and forwards each event to them, always passing
 * id first. Unset blocks are skipped silently, except getFileUrl, which calls its completion with
 * null when no path block is set. Progress goes to every registered progress block in the order
 * they were added. resset drops the progress list and four of the blocks so later events reach
 * nobody, but keeps id and encryptionBlock.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.FileWorker.DataBase.FileWorkerPart

class FileWorkerEvent {
    var id: String = ""
    /**
     * Asked for the worker's raw bytes by getData. It may return null.
     */
    var dataBlock: ((String) -> ByteArray?)? = null
    var encryptionBlock: ((String, (String?) -> Unit) -> Unit)? = null
    var partCompletitionBlock: ((String, FileWorkerPart) -> Unit)? = null
    var eventBlock: ((String, FileWorkerEventType) -> Unit)? = null
    var filePathBlock: ((String, (String?) -> Unit) -> Unit)? = null
    /**
     * A list rather than one block, so several listeners can follow the same worker's progress.
     */
    var progressBlocks: ArrayList<(String, Int, Int) -> Unit> = arrayListOf()

    fun addProgress(block: (String, Int, Int) -> Unit) {
        progressBlocks.add(block)
    }

    fun faild() {
        eventBlock?.invoke(id, FileWorkerEventType.faild)
    }

    fun faildPart() {
        eventBlock?.invoke(id, FileWorkerEventType.faildPart)
    }

    fun finish() {
        eventBlock?.invoke(id, FileWorkerEventType.finish)
    }

    fun getData(): ByteArray? {
        return dataBlock?.invoke(id)
    }

    fun getFileUrl(completion: (String?) -> Unit) {
        // The elvis applies only when filePathBlock is null, since invoke returns Unit otherwise.
        // A caller always gets exactly one completion call from this method itself or from the
        // block.
        filePathBlock?.invoke(id, completion) ?: run {
            completion(null)
        }
    }

    fun onFirstPartUploaded() {
        eventBlock?.invoke(id, FileWorkerEventType.firstPart)
    }

    fun partTransferComplete(part: FileWorkerPart) {
        partCompletitionBlock?.invoke(id, part)
    }

    fun progress(done: Int, total: Int) {
        progressBlocks.forEach { block ->
            block(id, done, total)
        }
    }

    fun resset() {
        // Replaced with a new list, so a list held from before is not cleared.
        progressBlocks = arrayListOf()
        partCompletitionBlock = null
        eventBlock = null
        dataBlock = null
        filePathBlock = null
    }

    fun start() {
        eventBlock?.invoke(id, FileWorkerEventType.start)
    }
}
