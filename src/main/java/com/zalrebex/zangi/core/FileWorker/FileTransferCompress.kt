/*
 * Compresses images and videos before upload. Each video method builds a VideoCompressTask and
 * registers it with VideoCompressManager by enqueuing, scheduling and starting it. It then blocks
 * the calling thread on a monitor local to that call until the task's callback notifies it. Those
 * callbacks run on another thread and write the shared local path, which the caller reads after it
 * wakes. A worker whose state is failed or cancel by then gets null, whatever the task produced.
 * The message variant also marks the message as compressing and signals it before starting, and
 * records the resulting file size on the message.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.videocompress.VideoCompressManager
import com.zalrebex.zangi.core.utils.videocompress.VideoCompressTask
import com.zalrebex.zangi.core.utils.videocompress.VideoCompressTask.VideoCompressCallback
import java.io.File

private const val TAG = "FileTransferCompress"


object FileTransferCompress {
    /**
     * Not used by the video methods. Each call waits on its own monitor, so a callback wakes
     * only the thread that started its task.
     */
    private var lock = Object()

    /**
     * Cancels the compress task that VideoCompressManager holds under this id. The video methods
     * below register their tasks under their source path m.
     */
    fun cancelVideoCompress(id: String) {
        VideoCompressManager.getInstance().cancel(id)
    }

    /**
     * Compresses the message's image at model.fileUrl and returns whatever output path
     * ImageFileUtils reports.
     */
    fun compressImage(message: ZangiMessage, model: FileTransferBean, fileName: String): String {
        return ImageFileUtils.compressMessageImageToPath(MainApplication.context, message, fileName, model.fileUrl)
    }

    /**
     * Returns the compressed temp path on finish and the source path m on failure. It returns null
     * on cancel, when no callback arrives before the timeout, or when the worker ended failed or
     * cancelled.
     */
    fun compressVideoAndChangeMessageStatusToCompress(worker: FileWorker, m: String?, message: ZangiMessage): String? {
        // Written by the callbacks and read after the wait. It stays null unless onFail or
        // onFinish ran.
        var path: String? = null
        val lock = Object()
        // The status change and signal happen before compression starts, so peers and the UI see
        // the compressing state for the whole wait.
        message.changeTransferStatus(MessageTransferStatus.transferCompress)
        SignalingMessageHandler.sendMessage(message)

        val task = VideoCompressTask()
        // The same temp path is returned by onFinish.
        task.outputPath = message.getTmpCompressFilePath()
        task.id = m
        task.message = message
        task.setCallback(object : VideoCompressCallback {
            // Leaves path null, so a cancelled compression returns null.
            override fun onCancel() {
                synchronized(lock) {
                    lock.notify()
                }
            }

            override fun onFail() {
                // Falls back to the uncompressed source, so the upload goes on with the original
                // file and its size.
                path = m
                message.fileSize = File(path).length()
                synchronized(lock) {
                    lock.notify()
                }
            }

            override fun onFinish() {
                path = message.getTmpCompressFilePath()
                message.fileSize = File(path).length()
                synchronized(lock) {
                    lock.notify()
                }
            }
        })
        // The task is registered under m, which is the key cancelVideoCompress must receive.
        VideoCompressManager.getInstance().enqueue(task, m)
        task.future = VideoCompressManager.getInstance().schedule(task)
        // Blocks until one of the callbacks notifies or the timeout elapses. The task starts with
        // the lock held, so a quick task's notify can't come before the wait.
        synchronized(lock) {
            VideoCompressManager.getInstance().start(task)
            // If the timeout elapses with no callback, path is still null when this returns.
            lock.wait(45000000)
        }

        // Checked after waking. A worker failed or cancelled meanwhile discards even a finished
        // compression.
        if (worker.state == FileWorkerState.faild || worker.state == FileWorkerState.cancel) {
            Logger.error(TAG, "faild from compress put path to null " + worker.id)
            path = null
        }
        return path
    }

    fun compressImage(model: FileTransferBean, fileName: String): String {
        return ImageFileUtils.compressImageToPath(MainApplication.context, fileName, model.fileUrl)
    }

    /**
     * Same blocking flow without a message. On finish it stores the output size in worker.length,
     * and no status is signalled.
     */
    fun compressVideoAndChangeMessageStatusToCompress(worker: FileWorker, m: String?): String? {
        var path: String? = null
        val lock = Object()
        // For worker.id "abc" the output is getTempDir() + "compressabc.mp4". A worker therefore
        // reuses its own file name on each call.
        val compressPath = StoragePaths.getTempDir() + "compress" + worker.id + ".mp4"
        val task = VideoCompressTask()
        task.outputPath = compressPath
        task.id = m

        task.setCallback(object : VideoCompressCallback {
            override fun onCancel() {
                synchronized(lock) {
                    lock.notify()
                }
            }

            override fun onFail() {
                // On failure the source path is returned and worker.length is left unchanged.
                path = m

                synchronized(lock) {
                    lock.notify()
                }
            }

            override fun onFinish() {
                path = compressPath
                // The file length is narrowed to Int.
                worker.length = File(path).length().toInt()
                synchronized(lock) {
                    lock.notify()
                }
            }
        })

        VideoCompressManager.getInstance().enqueue(task, m)
        task.future = VideoCompressManager.getInstance().schedule(task)

        // Blocks until one of the callbacks notifies or the timeout elapses. The task starts with
        // the lock held, so a quick task's notify can't come before the wait.
        synchronized(lock) {
            VideoCompressManager.getInstance().start(task)
            lock.wait(45000000)
        }

        if (worker.state == FileWorkerState.faild || worker.state == FileWorkerState.cancel) {
            Logger.error(TAG, "faild from compress put path to null " + worker.id)
            path = null
        }
        return path
    }

}
