package com.zalrebex.zangi.core.giphy

import android.graphics.BitmapFactory
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.Giphy
import java.io.File
import java.net.URL

/**
 * Downloads GIFs and their thumbnails into the app's giphy storage, once per id: a file already
 * on disk is handed back without a download. Listeners are called on the worker thread.
 */
object ImageCache {

    interface Listener {
        fun onImageReady(file: File, width: Int, height: Int)

        fun onError(message: String)
    }

    fun downloadGif(id: String, url: String, listener: Listener) {
        load(File(Giphy.gifPath(id)), url, listener)
    }

    fun getGifThumb(id: String, url: String, listener: Listener) {
        load(File(Giphy.gifThumbPath(id)), url, listener)
    }

    private fun load(file: File, url: String, listener: Listener) {
        MainApplication.globalExecutor.execute {
            try {
                // An empty file counts as missing, so a download that stopped at zero bytes is
                // fetched again.
                if (!file.exists() || file.length() == 0L) {
                    file.parentFile?.mkdirs()
                    // The download goes to a side file that is renamed in, so a copy that throws
                    // leaves nothing under the real name.
                    val tmp = File(file.path + ".part")
                    URL(url).openStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
                    tmp.renameTo(file)
                }
                // Only the bounds are decoded, so no bitmap is allocated. A file that is not an
                // image reports -1 for both sizes.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, bounds)
                listener.onImageReady(file, bounds.outWidth, bounds.outHeight)
            } catch (e: Exception) {
                // The target is deleted on failure, so the next call downloads it again.
                file.delete()
                listener.onError(e.message ?: e.toString())
            }
        }
    }
}
