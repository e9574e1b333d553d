/*
 * Keeps a map from message id to FileTransferManagerProgress, guarded by the object's lock, so
 * callers can attach a progress model and set, reset or read progress for each transfer.
 * setProgress and ressetProgress create an entry on first use, while getProgress reports 1.0 for a
 * null or unknown id.
 */
package com.zalrebex.zangi.core.FileWorker

private val TAG = "FileTransferManagerProgress"

internal object FileTransferProgress {

    private val progresses = HashMap<String, FileTransferManagerProgress>()

    /**
     * A null msgId is ignored; an existing entry keeps its progress and only its model is
     * replaced.
     */
    fun addProgressModel(msgId: String?, model: FileTransferManagerProgressModel?) {
        msgId?.let {
            synchronized(this) {
                var progress: FileTransferManagerProgress? = progresses[msgId]
                if (progress == null) {
                    progress = FileTransferManagerProgress()
                }
                progress?.model = model
                progresses[msgId] = progress!!
            }
        }
    }

    /**
     * Returns 1.0 both for a null id and for an id with no entry.
     */
    fun getProgress(msgId: String?): Double {
        msgId?.let {
            synchronized(this) {
                progresses[msgId]?.let {
                    return it.progress
                }
                return 1.0
            }
        }
        return 1.0
    }

    fun removeAllProgresses() {
        synchronized(this) {
            progresses.clear()
        }
    }

    fun removeProgress(msgId: String?) {
        msgId?.let {
            synchronized(this) {
                progresses.remove(msgId)
            }
        }
    }

    /**
     * Clears only the model; unlike removeProgress, the entry and its progress value stay.
     */
    fun removeProgressModel(msgId: String?) {
        msgId?.let {
            synchronized(this) {
                progresses[msgId]?.let {
                    it.model = null
                }
            }
        }
    }

    fun ressetProgress(id: String) {
        var progress: FileTransferManagerProgress?
        synchronized(this) {
            progress = progresses[id]
            if (progress == null) {
                progress = FileTransferManagerProgress()
                progresses[id] = progress!!
            }
        }
        // The write happens outside the lock, on the object fetched inside it, and sets _progress
        // directly rather than through progress.
        progress?._progress = 0.0
    }

    fun setProgress(id: String, progressValue: Double) {
        var progress: FileTransferManagerProgress?
        synchronized(this) {
            progress = progresses[id]
            if (progress == null) {
                progress = FileTransferManagerProgress()
                progresses[id] = progress!!
            }
        }
        // Assigned through the progress property outside the lock, after the entry is found or
        // created.
        progress?.progress = progressValue
    }
}
