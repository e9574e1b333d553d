/*
 * Keeps progress from going down, storing each higher value, and notifies the model only when more
 * than 1000 ms have passed since construction or since the last notification.
 */
package com.zalrebex.zangi.core.FileWorker

class FileTransferManagerProgress {

    var model: FileTransferManagerProgressModel? = null
    var _progress = 0.0
    private var progressTime: Long = java.lang.System.currentTimeMillis()

    var progress: Double
        get() = _progress
        set(progress) {
            // Values not above the current one are ignored. For example, 0.5 then 0.4 keeps 0.5.
            if (_progress < progress) {
                _progress = progress

                if (canSendProgress()) {
                    model?.onProgressChanged(_progress)
                    progressTime = java.lang.System.currentTimeMillis()
                }
            }
        }

    fun canSendProgress(): Boolean {
        return java.lang.System.currentTimeMillis() - progressTime > 1000
    }
}
