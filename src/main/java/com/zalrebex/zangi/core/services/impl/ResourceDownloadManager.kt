/*
 * Downloads background resources from remote storage and processes each file once it arrives. Each
 * of the three sync callbacks builds a StickerDownloadingItem with a remote key, a local file path
 * and an unzip directory, then queues it on a TransferFetcher. The fetcher prepares the local file
 * on a pool thread and hands back one FileTransferInfo. When a transfer completes,
 * handleDownloadComplete either unzips an archive or reads the plain settings file as text, then
 * reports to the VersionCheckListener registered through onSyncCompleted. That listener must be
 * registered, and kept alive elsewhere, before completions arrive, or its notifications are
 * dropped.
 */
package com.zalrebex.zangi.core.services.impl

import android.os.AsyncTask
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.api2.Startable
import com.zalrebex.zangi.core.api2.SyncListener
import com.zalrebex.zangi.core.api2.VersionCheckListener
import com.zalrebex.zangi.core.model.sticker.StickerDownloadingItem
import com.zalrebex.zangi.core.transfer.BaseTransferManager
import com.zalrebex.zangi.core.transfer.FileTransferInfo
import com.zalrebex.zangi.core.transfer.callback.TransferCallback
import com.zalrebex.zangi.core.transfer.callback.TransferController
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.lang.ref.WeakReference

class ResourceDownloadManager : Startable, SyncListener {

    private val logTag = SyncListener::class.java.canonicalName
    private val fetcher: BaseTransferManager<StickerDownloadingItem,String> = TransferFetcher()
    /**
     * Held weakly, so this singleton does not keep the listener alive. It is null until
     * onSyncCompleted runs, and both null and a cleared reference turn every notification into a
     * no-op.
     */
    private var delegate: WeakReference<VersionCheckListener>? = null

    override fun onSyncStarted() {
        // The settings file has no .zip extension, so handleDownloadComplete reads it as text
        // instead of unzipping it. It is saved directly in the thumb backgrounds directory.
        val filePath = StoragePaths.getThumbBackgroundsDir() + "settings"
        val outputPath = StoragePaths.getThumbBackgroundsDir()

        val item = StickerDownloadingItem()
        item.bucket = "sociosbackgrounds"
        item.key = "android/settings"
        item.zipFilePath = filePath
        item.outputUnzipFile = outputPath
        item.fileName = "settings"

        // Only completion is handled; stop, cancel, progress and start are ignored, so a download
        // that never completes produces no notification at all.
        fetcher.enqueueTask(item, object : TransferCallback {
            override fun onComplete(id: Int, _filePath: String) {
                handleDownloadComplete(item)
            }

            override fun onStop() {}

            override fun onCancel(id: Int) {}

            override fun onProgress(id: Int, progressSize: Long) {}

            override fun onStart(id: Int) {}

        })

    }

    override fun onSyncError(screenDestination: String) {
        // Example: screenDestination "chat" gives remote key android/chat/chat.zip, local archive
        // <backgrounds>chat/chat.zip and unzip target <backgrounds>chat/, so each destination gets
        // its own folder.
        val filePath = StoragePaths.getBackgroundsDir() + screenDestination + "/" + screenDestination + ".zip"
        val outputPath = StoragePaths.getBackgroundsDir() + screenDestination + "/"

        val item = StickerDownloadingItem()
        item.bucket = "sociosbackgrounds"
        item.key = "android/" + screenDestination + "/" + screenDestination + ".zip"
        item.zipFilePath = filePath
        item.outputUnzipFile = outputPath
        item.fileName = screenDestination + ".zip"

        fetcher.enqueueTask(item, object : TransferCallback {
            override fun onComplete(id: Int, _filePath: String) {
                handleDownloadComplete(item)
            }

            override fun onStop() {}

            override fun onCancel(id: Int) {}

            override fun onProgress(id: Int, progressSize: Long) {}

            override fun onStart(id: Int) {}
        })
    }

    override fun onSyncStopped() {
        // thumbnails.zip is the only archive whose successful unzip calls downloadCompeted on the
        // listener.
        val filePath = StoragePaths.getThumbBackgroundsDir() + "thumbnails.zip"
        val outputPath = StoragePaths.getThumbBackgroundsDir()

        val item = StickerDownloadingItem()
        item.bucket = "sociosbackgrounds"
        item.key = "android/thumbnails/thumbnails.zip"
        item.zipFilePath = filePath
        item.outputUnzipFile = outputPath
        item.fileName = "thumbnails.zip"

        fetcher.enqueueTask(item, object : TransferCallback {
            override fun onComplete(id: Int, _filePath: String) {
                handleDownloadComplete(item)
            }

            override fun onStop() {}

            override fun onCancel(id: Int) {}

            override fun onProgress(id: Int, progressSize: Long) {}

            override fun onStart(id: Int) {}
        })
    }

    /**
     * The extension check lowercases fileName first, so ".ZIP" also counts as an archive.
     */
    private fun handleDownloadComplete(item: StickerDownloadingItem?) {
        if (item == null) {
            return
        }
        val fileName = item.fileName.toLowerCase()
        if (fileName.endsWith(".zip")) {
            val unzipResult =
                    ImageFileUtils.unzipFile(item.zipFilePath, item.outputUnzipFile)
            if (unzipResult) {
                // outputUnzipFile + fileName rebuilds the same path as zipFilePath for both
                // archive items built above (for example <thumbs>thumbnails.zip), so this deletes
                // the downloaded archive after extraction.
                val thumbnailPath = item.outputUnzipFile+ item.fileName
                val f = File(thumbnailPath)
                if (f.exists()) {
                    val deleteZip = f.delete()
                    Logger.debug(logTag, "onDownloadComplete isdeleted = " + deleteZip)
                }
                // This is an exact, case-sensitive comparison, so the per-destination archives
                // never notify the listener.
                if (item.fileName == "thumbnails.zip") {
                    delegate?.get()?.downloadCompeted()
                }
            } else {
                // FetchTransferTask sets downloadingFile to the zipFilePath file, so a failed
                // extraction discards the archive.
                val deleteZip = item.downloadingFile.delete()
                Logger.debug(logTag, "onDownloadComplete isdeleted = " + deleteZip)
            }
        } else {
            try {
                // Lines are appended without separators, so the listener receives the file's
                // content with its line breaks removed. Any read error is logged and no callback
                // is made.
                val json = StringBuilder()
                val instream = FileInputStream(item.downloadingFile.absolutePath)
                val inputreader = InputStreamReader(instream)
                val buffreader = BufferedReader(inputreader)
                var line: String? = ""
                while (line != null) {
                    line = buffreader.readLine()
                    if (line != null)
                        json.append(line)
                }
                buffreader.close()
                delegate?.get()?.versionCheckFinished(json.toString())
            } catch (ex: Exception) {
                Logger.error(logTag, ex.message)
            }
        }
    }

    override fun onSyncCompleted(delegate: VersionCheckListener) {
        this.delegate = WeakReference(delegate)
    }

    /**
     * The key for each item is its local zip path, so two items with the same zipFilePath get
     * equal keys.
     */
    class TransferFetcher : BaseTransferManager<StickerDownloadingItem,String>() {
        override fun keyOf(item: StickerDownloadingItem?): String? {
            return item?.zipFilePath
        }

        /**
         * A null item returns without ever calling fetchTransferListener. Otherwise file
         * preparation runs on the AsyncTask pool, and the result is delivered later through the
         * application handler.
         */
        override fun buildTransferInfos(item: StickerDownloadingItem?, resumable: Boolean, fetchTransferListener: TransferController.ListCallback) {
            if ( item ==null ){
                return
            }
            AsyncTask.THREAD_POOL_EXECUTOR.execute(FetchTransferTask(fetchTransferListener, item))
        }

        private class FetchTransferTask constructor(private val listener: TransferController.ListCallback, private val item: StickerDownloadingItem) : Runnable {
            override fun run() {
                val transfer = ArrayList<FileTransferInfo>()
                // If storage cannot be prepared, the listener is still called, but with an empty
                // list, so nothing is transferred.
                if (!ImageFileUtils.prepareStorage()) {
                    Logger.error(TransferController.TAG, "CAN NOT ACCESS STORAGE")
                    MainApplication.getHandler().post {
                        listener.onSuccess(transfer)
                    }
                    return
                }
                val f = File(item.zipFilePath)
                // This directory is the unzip target and, for the archives, also the parent of
                // zipFilePath, so it must exist before createNewFile below.
                val dir = File(item.outputUnzipFile)
                if (!dir.exists()) {
                    val isdirectorycreated = dir.mkdirs()
                    Logger.debug(TransferController.TAG, "fetchTransferInfo isdirectorycreated = " + isdirectorycreated)
                }
                try {
                    // createNewFile returns false when the file already exists. Opening a
                    // FileOutputStream without append then truncates that file to zero bytes, so
                    // any earlier content is gone before the new download.
                    if (!f.createNewFile()) {
                        // a failed open is only logged; the transfer is still registered below
                        run {
                            val fos: OutputStream
                            try {
                                fos = BufferedOutputStream(FileOutputStream(f))
                            } catch (e: Exception) {
                                Logger.error(TransferController.TAG, "Exception = $e")
                                return@run
                            }
                            fos.close()
                        }
                    }
                } catch (e: IOException) {
                    Logger.error(TransferController.TAG, "IOException = $e")
                }
                item.downloadingFile = f
                val transferObj = FileTransferInfo()
                transferObj.bucketName = item.bucket
                transferObj.bucket = item.bucket
                transferObj.remotePath = item.key
                transferObj.localFile = item.downloadingFile
                transferObj.objectKey = item.key
                // Each transfer is marked non-resumable.
                transferObj.setResumable(false)
                transfer.add(transferObj)
                // The one-element list is posted through the application handler, so onSuccess
                // runs on that handler's thread rather than the pool thread.
                MainApplication.getHandler().post {
                    listener.onSuccess(transfer)
                }
            }
        }
    }

    companion object {
        /**
         * Created eagerly with the companion. getInstance always returns this one object, so all
         * sync callbacks share one fetcher and one listener reference.
         */
        private val instance: ResourceDownloadManager = ResourceDownloadManager()
        fun getInstance(): ResourceDownloadManager {
            return instance
        }
    }

    /**
     * start and stop do nothing and report false.
     */
    override fun start(): Boolean {
        return false
    }

    override fun stop(): Boolean {
        return false
    }


}
