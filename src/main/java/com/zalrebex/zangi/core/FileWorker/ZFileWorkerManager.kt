/*
 * Schedules file workers keyed by their user id: startFileWorker either reuses a worker already
 * held for that id, handing it the new request's part state and start part, or starts, queues or
 * only prepares the new one. Started workers live in workers, and queued, prepare-only or
 * save-only ones live in pendingWorkers. A completion, or the removal of an active worker, tries
 * to start one eligible pending worker. Starts and progress events stamp activityTime, and a
 * one-second timer cancels or fails prepared transfers once that stamp is older than
 * FileWorkerOption.timerTimeOut.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.extensions.count
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.ThreadUtils
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

private val TAG = "ZFileWorkerManager"

object ZFileWorkerManager {
    /**
     * Started workers; once count() reaches FileWorkerOption.maxWorkersCount, new plain requests
     * are queued instead.
     */
    private var workers: HashMap<String, FileWorker> = HashMap()
    /**
     * Queued, prepare-only and save-only workers; lookups check this map before workers.
     */
    private var pendingWorkers = HashMap<String, FileWorker>()
    /**
     * Time in ms of the last refreashTimer call, which isTimeOut compares against the clock.
     */
    private var activityTime: Long = 0L
    /**
     * Non-null while the periodic check is scheduled; it is created and cleared under
     * timerSyncObj.
     */
    private var timer: Timer? = null
    private var timerSyncObj = Object()

    /**
     * transferCancel cancels the worker, transferFaildByEncryption fails it with encrypt, and
     * every other status, transferFailed included, fails it with close.
     */
    private fun cancelWorker(fileWorker: FileWorker, state: MessageTransferStatus) {
        when (state) {
            MessageTransferStatus.transferCancel -> fileWorker.cancel()
            MessageTransferStatus.transferFaildByEncryption -> fileWorker.faild(FileWorkerError.encrypt)
            else -> {
                fileWorker.faild(FileWorkerError.close)
            }
        }
    }

    /**
     * On timeout, download workers are cancelled and all other worker types end with a close
     * error.
     */
    private fun cancelWorkerFromTimer(fileWorker: FileWorker) {
        if (fileWorker is FileDownloadWorker) {
            cancelWorker(fileWorker, MessageTransferStatus.transferCancel)
        } else {
            cancelWorker(fileWorker, MessageTransferStatus.transferFailed)
        }
    }

    private fun cancelWorkersFromTimer(workers: HashMap<String, FileWorker>) {
        try {
            workers.keys.forEach {
                val worker = workers[it]
                // Only prepared workers that are neither prepare-only nor save-only are ended;
                // other entries stay as they are.
                if (worker != null && !worker.option.onlyForPrepare && !worker.option.onlySave && worker.isPrepared) {
                    cancelWorkerFromTimer(worker)
                }
            }
        } catch (e: java.lang.Exception) {
            // On any exception the whole pass starts again from the first key, so workers handled
            // before it are visited again.
            cancelWorkersFromTimer(workers)
        }
    }


    private fun invalidateTimer() {
        synchronized(timerSyncObj) {
            timer?.cancel()
            timer?.purge()
            timer = null
        }
    }

    private fun isTimeOut() : Boolean {
        val now = System.currentTimeMillis()
        // True only when strictly more than timerTimeOut ms have passed; with a timeout of 30000,
        // a gap of exactly 30000 still counts as active.
        return now - activityTime > FileWorkerOption.timerTimeOut
    }

    /**
     * Applies deletedWorker's download position to newWorker: on the last part (count - 1) every
     * part is readied, otherwise only that part. Example: with count 5, position 4 readies all
     * parts and position 2 readies part 2 only; with count 0, position -1 equals count - 1 and is
     * skipped.
     */
    private fun makePartsReadyForWork(newWorker: FileWorker, deletedWorker: FileWorker) {
        if (deletedWorker.partNumberForDownload == deletedWorker.count - 1) {
            if (deletedWorker.partNumberForDownload != -1) {
                Logger.info(TAG, "make all parts ready id = ${newWorker.id}")
                newWorker.makePartsToReadyForDownload()
            }
        } else {
            newWorker.makePartToReadyForDownload(deletedWorker.partNumberForDownload)
        }
    }

    /**
     * Runs on the Timer thread every second and returns until the timeout passes; the timer is
     * stopped first, so later ticks cannot start a second cancel pass.
     */
    internal fun onTimerFired() {
        if (!isTimeOut()) {
            return
        }
        Logger.error(TAG, "on timer fired")
        invalidateTimer()
        if (pendingWorkers.count() == 0 && workers.count() == 0) {
            Logger.error(TAG, "on timer fired don't have workers")
            return
        }
        // The cancel pass takes the manager's lock and runs in the background, not on the timer
        // thread.
        ThreadUtils.runInBackground { stopTransferFromTimer() }
    }

    /**
     * The worker is always queued first, then prepared only while both maps are under
     * maxWorkersCount; the pending check already counts this worker, so with a limit of 3 and two
     * others pending it stays unprepared. If isPrepared is still false after prepare(), it is
     * dropped again.
     */
    private fun prepareNewWorker(worker: FileWorker) {
        pendingWorkers[worker.user.id] = worker
        if (workers.count() >= FileWorkerOption.maxWorkersCount) {
            return
        }
        if (pendingWorkers.count() >= FileWorkerOption.maxWorkersCount) {
            return
        }
        worker.prepare()
        if (!worker.isPrepared) {
            pendingWorkers.remove(worker.user.id)
        }
    }

    /**
     * Queued and prepared with no capacity check, then its own download position is applied to
     * itself.
     */
    private fun prepareSpoildWorker(worker: FileWorker) {
        pendingWorkers[worker.user.id] = worker
        worker.prepare()
        makePartsReadyForWork(worker, worker)
    }

    /**
     * worker is the entry already queued for this user id and restaredWorker the new request,
     * which only supplies part state and startPart. Unless the request is save-only, the queued
     * worker's flags are cleared and startFromPendingWorkers starts one eligible pending entry,
     * not necessarily this one.
     */
    private fun restartPendingWorker(worker: FileWorker, restaredWorker: FileWorker) {
        Logger.info(TAG, "restartPendingWorker -> id = ${restaredWorker.id}")
        makePartsReadyForWork(worker, restaredWorker)
        worker.option.startPart = restaredWorker.option.startPart
        if (!restaredWorker.option.onlySave) {
            Logger.info(TAG, "startFromPendingWorkers -> id = ${restaredWorker.id}")
            worker.option.onlySave = false
            worker.option.onlyForPrepare = false
            startFromPendingWorkers()
        }
    }

    /**
     * The active worker is reused, prepared first if needed; the request object itself is never
     * stored.
     */
    private fun restartWorker(worker: FileWorker, restaredWorker: FileWorker) {
        Logger.info(TAG, "restartWorker -> id = ${restaredWorker.id}")
        makePartsReadyForWork(worker, restaredWorker)
        worker.option.startPart = restaredWorker.option.startPart
        if (!worker.isPrepared) {
            worker.prepare()
        }
        worker.restart()
    }

    /**
     * Starts at most one pending worker, skipping prepare-only and save-only entries; the break
     * right after remove stops iterating the changed map.
     */
    private fun startFromPendingWorkers() {
        if (workers.count() >= FileWorkerOption.maxWorkersCount) {
            return
        }
        for ((key, value) in pendingWorkers) {
            if (value.option.onlySave || value.option.onlyForPrepare) {
                continue
            }
            startWorker(value)
            pendingWorkers.remove(key)
            break
        }
    }

    /**
     * onlyForPrepare is checked before onlySave; only a worker with neither flag is started, or
     * queued unprepared when workers is full.
     */
    private fun startNewWorker(worker: FileWorker) {
        if (worker.option.onlyForPrepare) {
            Logger.info(TAG, "prepareNewWorker -> id = ${worker.id}")
            prepareNewWorker(worker)
            return
        }

        if (worker.option.onlySave) {
            Logger.info(TAG, "prepareSpoildWorker -> id = ${worker.id}")
            prepareSpoildWorker(worker)
            return
        }

        if (workers.count() >= FileWorkerOption.maxWorkersCount) {
            Logger.info(TAG, "add to pendings worker -> id = ${worker.id}")
            pendingWorkers[worker.user.id] = worker
            return
        }

        Logger.info(TAG, "startWorker -> id = ${worker.id}")
        worker.prepare()
        startWorker(worker)
    }

    private fun startWorker(worker: FileWorker) {
        workers[worker.user.id] = worker
        // Each progress report stamps activityTime, so a transfer that is still moving is not
        // ended by the timer.
        worker.event?.addProgress { _, _, _ -> refreashTimer() }
        worker.start()
    }

    internal fun stopTransferFromTimer() {
        synchronized(this) {
            // Pending workers are handled before active ones, both under the manager's lock.
            cancelWorkersFromTimer(pendingWorkers)
            cancelWorkersFromTimer(workers)
        }
    }

    @Synchronized
    fun cancelTransfer(id: String, state: MessageTransferStatus) {
        // Pending entries are searched before active ones; the matched worker stays in its map,
        // since nothing here removes it.
        for ((k, v) in pendingWorkers) {
            if (k == id) {
                cancelWorker(v, state)
                return
            }
        }
        for ((k, v) in workers) {
            if (k == id) {
                cancelWorker(v, state)
                return
            }
        }
    }

    fun fileWorkerCompleted(id: String) {
        Logger.info(TAG, "fileWorkerCompleted -> $id")
        // The maps are read and changed under the lock; the worker itself is cancelled outside it.
        val worker = synchronized(this) { getWorker(id) }
        worker?.onCancel()
        worker?.removeAllParts()
        synchronized(this){
            workers.remove(id)
            pendingWorkers.remove(id)
            startFromPendingWorkers()
        }
        refreashTimer()
    }


    fun getWorker(id: String): FileWorker? {
        // A pending entry wins over an active one with the same id; this read takes no lock
        // itself.
        return pendingWorkers[id] ?: workers[id]
    }

    fun refreashTimer() {
        activityTime = System.currentTimeMillis()
        // activityTime is updated on every call; the null check is repeated under timerSyncObj, so
        // two quick calls create only one Timer.
        if (timer != null) {
            return
        }
        // The timer checks every second whether transfers have been inactive for too long
        ThreadUtils.runOnMainThread {
            synchronized(timerSyncObj) {
                if (timer == null) {
                    timer = Timer()
                    timer?.schedule(object : TimerTask() {
                        override fun run() {
                            onTimerFired()
                        }
                    }, 0, 1000)
                }
            }
        }
    }

    /**
     * Either way the worker is first failed with FileWorkerError.none; only removing an active
     * worker starts a pending one.
     */
    fun removeFileWorker(id: String) {
        synchronized(this) {
            var worker = workers[id]
            if (worker != null) {
                worker.faild(FileWorkerError.none)
                workers.remove(id)
                pendingWorkers.remove(id)
                startFromPendingWorkers()
            } else {
                worker = pendingWorkers[id]
                if (worker != null) {
                    worker.faild(FileWorkerError.none)
                    pendingWorkers.remove(id)
                }
            }
        }
    }

    /**
     * A worker already held for the same user id, active or pending, takes over this request's
     * part state; only when none exists is the given worker passed to startNewWorker.
     */
    fun startFileWorker(worker: FileWorker) {
        synchronized(this) {
            refreashTimer()
            var spoildWorker: FileWorker? = workers[worker.user.id]
            if (spoildWorker != null) {
                restartWorker(spoildWorker, worker)
            } else {
                spoildWorker = pendingWorkers[worker.user.id]
                if (spoildWorker != null) {
                    restartPendingWorker(spoildWorker, worker)
                }
            }
            if (spoildWorker == null) {
                startNewWorker(worker)
            }
        }
    }

    /**
     * Ends every held worker with a close error regardless of flags or prepare state; the maps and
     * the timer are left as they are.
     */
    fun stopFileManager() {
        synchronized(this) {
            pendingWorkers.forEach {
                cancelWorker(it.value, MessageTransferStatus.transferFailed)
            }
            workers.forEach {
                cancelWorker(it.value, MessageTransferStatus.transferFailed)
            }
        }
    }
}
