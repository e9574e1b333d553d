/*
 * Shares one pool of fileTransferConnectionsCount transaction slots among file workers. A worker
 * added while slots are free becomes active with a share capped at its transaction count;
 * otherwise it waits. removeWorker and removeTransaction give slots back through startNextWorker,
 * which tops up active workers and then promotes waiting ones. The public methods except
 * calculateTransferSpeed lock on this object, and the private helpers rely on that lock.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.SizeConverter
import com.zalrebex.zangi.core.utils.ThreadUtils

private val TAG = "FileWorkerTransactionController"

object FileWorkerTransactionController {

    private val isLogEnabled = false

    /**
     * Zero means no speed has been sampled yet. calculateTransferSpeed only writes while it is
     * zero, and removeWorker sets it back to zero once nothing is active or waiting.
     */
    private var _transferSpeed: Long = 0L
    var fileTransferConnectionsCount: Int = 10
        private set

    /**
     * Keyed by worker id. HashMap iteration order is unspecified, so waiting workers are promoted
     * in no fixed order.
     */
    private val waitingWorkers: HashMap<String, FileWorkerTransactionModel> = HashMap()
    private val activeWorkers: ArrayList<FileWorkerTransactionModel> = arrayListOf()

    private var transferSpeed: Long
        get() = FileWorkerTransactionController._transferSpeed
        set(value) {
            FileWorkerTransactionController._transferSpeed = value
            Logger.info(TAG, "transfer speed = ${FileWorkerTransactionController.transferSpeed}")
        }

    /**
     * Pool size minus the used slots of every active worker. With 10 slots and two actives using 4
     * and 3, the result is 3.
     */
    private fun getFreeTransactionsCount(): Int {
        var result = FileWorkerTransactionController.fileTransferConnectionsCount

        for (model in activeWorkers) {
            result -= model?.usedTransactionsCount ?: 0
        }

        return result
    }

    /**
     * Grants the smaller of the offer and allTransactionsCount: an offer of 6 to a worker with 4
     * gives 4, and an offer of 3 gives 3. The grant replaces the earlier one; it is not added to
     * it.
     */
    private fun setUsedTransactionsCountForWorker(workerModel: FileWorkerTransactionModel?, freeTransactionCount: Int) {
        if (freeTransactionCount > workerModel?.allTransactionsCount ?: 0) {
            workerModel?.usedTransactionsCount = workerModel?.allTransactionsCount ?: 0
        } else {
            workerModel?.usedTransactionsCount = freeTransactionCount
        }

        if (FileWorkerTransactionController.isLogEnabled) {
            Logger.info(TAG, "usedTransactionsCount = ${workerModel?.usedTransactionsCount} id = ${workerModel?.worker?.id}")
        }
    }

    private fun getActiveWorkerModel(id: String): FileWorkerTransactionModel? {
        for (model in activeWorkers) {
            if (model?.worker?.id == id) {
                return model
            }
        }
        return null
    }

    /**
     * Only records the model as waiting or active. Starting the worker is left to the caller.
     */
    private fun addWorkerModel(model: FileWorkerTransactionModel) {
        val freeTransactionsCount = getFreeTransactionsCount()
        if (FileWorkerTransactionController.isLogEnabled) {
            Logger.info(TAG, "freeTransactionsCount = ${freeTransactionsCount}")
        }
        if (freeTransactionsCount == 0) {
            FileWorkerTransactionController.waitingWorkers[model.worker.id] = model
        } else {
            setUsedTransactionsCountForWorker(model, freeTransactionsCount)
            FileWorkerTransactionController.activeWorkers.add(model)
        }
    }

    private fun getTransactionModelById(id: String): FileWorkerTransactionModel? {
        val model = getActiveWorkerModel(id)
        if (model != null) {
            return model
        }
        return FileWorkerTransactionController.waitingWorkers[id]
    }

    private fun isActiveWorker(id: String): Boolean {
        return getActiveWorkerModel(id) != null
    }

    private fun isExistWorker(id: String): Boolean {
        val model = getTransactionModelById(id)
        return model != null
    }

    private fun startNextWorker() {

        val freeTransactionsCount = getFreeTransactionsCount()
        if (FileWorkerTransactionController.isLogEnabled) {
            Logger.info(TAG, "freeTransactionsCount = ${freeTransactionsCount}")
        }
        if (freeTransactionsCount == 0) {
            return
        }

        // Each active worker is offered the free slots plus its own grant, because the grant gets
        // replaced: 2 free slots and a worker holding 3 of 6 gives it 5. Every worker visited is
        // started again.
        for (model in FileWorkerTransactionController.activeWorkers) {
            val freeCount = getFreeTransactionsCount()
            val allFreeCount = freeCount + model.usedTransactionsCount
            setUsedTransactionsCountForWorker(model, allFreeCount)

            ThreadUtils.runInBackground {
                model?.worker?.startTransaction()
            }

            val oneMoreFreeCount: Int = getFreeTransactionsCount()
            if (oneMoreFreeCount == 0) {
                // Once the pool is used up, the waiting workers are not looked at.
                return
            }
        }

        // Promoted models are removed after the loop, because removing from waitingWorkers while
        // iterating it throws ConcurrentModificationException.
        val workerItems = arrayListOf<FileWorkerTransactionModel>()

        for ((_, value) in FileWorkerTransactionController.waitingWorkers) {
            // Free slots are above zero on every pass here, so addWorkerModel makes this model
            // active.
            addWorkerModel(value)

            ThreadUtils.runInBackground {
                value?.worker?.startTransaction()
            }
            workerItems.add(value)

            if (getFreeTransactionsCount() == 0) {
                break
            }
        }

        removeModelsFromWatingWorkers(workerItems)
    }

    private fun removeModelsFromWatingWorkers(workerItems: ArrayList<FileWorkerTransactionModel>) {
        for (model in workerItems) {
            FileWorkerTransactionController.waitingWorkers.remove(model.worker.id)
        }
    }

    private fun removeFromActiveWorkers(id: String) {
        val count = FileWorkerTransactionController.activeWorkers.size
        // Stops at the first match, so the indices shifted by removeAt are never read.
        for (i: Int in 0..count - 1) {
            val item = FileWorkerTransactionController.activeWorkers[i]
            if (item?.worker?.id == id) {
                FileWorkerTransactionController.activeWorkers.removeAt(i)
                break
            }
        }
    }

    /**
     * Records kilobytes per second once per busy period: 500 KB over 2000 ms gives 250. An
     * elapsedMS of 0 yields infinity, which toLong turns into Long.MAX_VALUE.
     */
    fun calculateTransferSpeed(elapsedMS: Long, length: Double) {
        if (transferSpeed == 0L) {
            val time: Double = elapsedMS.toDouble()
            val kbSize = SizeConverter.bytesToKilobytes(length)
            transferSpeed = (kbSize / (time / 1000)).toLong()
        }
    }

    fun addWorker(worker: IFileWorkerTransaction) {
        synchronized(FileWorkerTransactionController) {
            // An id that is already active or waiting is ignored, so the first model and its grant
            // stay.
            if (isExistWorker(worker.id)) {
                return
            }

            if (FileWorkerTransactionController.isLogEnabled) {
                Logger.info(TAG, "add worker ${worker.id}")
            }

            val workerModel = FileWorkerTransactionModel()
            workerModel.worker = worker
            workerModel.allTransactionsCount = worker.transactionsCount
            addWorkerModel(workerModel)
        }
    }

    fun removeWorker(worker: IFileWorkerTransaction) {
        synchronized(FileWorkerTransactionController) {

            // The worker is dropped from both collections, so its slots are freed before they are
            // handed out again.
            FileWorkerTransactionController.waitingWorkers.remove(worker.id)
            removeFromActiveWorkers(worker.id)

            startNextWorker()

            if (FileWorkerTransactionController.waitingWorkers.size == 0 && FileWorkerTransactionController.activeWorkers.size == 0) {
                transferSpeed = 0L
            }
        }
    }

    fun getFreeTransactionsCountForWorker(id: String): Int {
        synchronized(FileWorkerTransactionController) {
            val item = FileWorkerTransactionController.waitingWorkers[id]

            // A waiting worker gets 0. If nothing is active, startNextWorker promotes waiting
            // workers, yet this call still returns 0.
            if (item != null) {
                if (FileWorkerTransactionController.activeWorkers.size == 0) {
                    startNextWorker()
                }
                return 0
            }

            // Returns the smaller of the grant and maxTransactionsCount: a grant of 4 with a
            // maximum of 3 gives 3. Unknown ids get 0.
            val activeItem = getActiveWorkerModel(id)
            if (activeItem != null) {
                var count = activeItem!!.worker.maxTransactionsCount
                if (activeItem!!.usedTransactionsCount < count) {
                    count = activeItem!!.usedTransactionsCount
                }

                return count
            }

            return 0
        }
    }

    fun removeTransaction(id: String) {
        synchronized(FileWorkerTransactionController) {
            val item = getTransactionModelById(id)
            if (item != null) {
                // The last transaction takes the worker off the active list. Otherwise the grant
                // shrinks to match the count, so 3 of 3 becomes 2 of 2 and one slot is freed.
                if (item.allTransactionsCount == 1) {
                    removeFromActiveWorkers(id)
                } else {
                    item.allTransactionsCount = item.allTransactionsCount - 1
                    if (item.allTransactionsCount < item.usedTransactionsCount) {
                        item.usedTransactionsCount = item.allTransactionsCount
                    }
                }
            }
            // Runs even for an unknown id.
            startNextWorker()
        }
    }
}
