/*
 * Loads a GIF or a still image from a URL through Glide, saves it to a local file and reports the
 * outcome to a Listener. The companion entry points check the id, then post a load task to the
 * main handler. Each task starts a Glide request fixed at 300 by 300 and sends it into a target.
 * GifTarget writes the GIF's encoded bytes to Giphy.gifPath(id), while ImageTarget compresses a
 * bitmap into the temp directory. Both targets reuse a file that already exists for the id.
 */
package com.zalrebex.zangi.core.giphy

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.request.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

class BusinessDelegate {
    companion object {
        /**
         * The saved GIF arrives through listener.onImageReady with width and height 0, or the
         * request ends in onError.
         */
        fun downloadGif(id: String?, url: String?, listener: Listener) {
            // A null id leaves no file name to save under, so the request ends with onError before
            // any load starts.
            if (id == null) {
                listener.onError("Can not copy file")
                return
            }
            val target = GifTarget(listener, id)
            // Glide's into must be called on the main thread, so the load is posted there; the
            // listener is called back later, not inside this call.
            MainApplication.getMainHandler().post(GifLoadTask(url, target))
        }

        fun getGifThumb(id: String?, url: String?, listener: Listener) {
            if (id == null) {
                listener.onError("Can not copy file")
                return
            }
            // A thumbnail already stored for this id is returned at once without Glide; if it
            // can't be decoded, its size reads as 0 by 0.
            if (Giphy.isGifThumbExist(id)) {
                val file = File(Giphy.gifThumbPath(id))
                val bm = BitmapFactory.decodeFile(file.absolutePath)
                val width = bm?.getWidth() ?: 0
                val height = bm?.getHeight() ?: 0
                listener.onImageReady(file, width, height)
                return
            }
            val target = ImageTarget(id, listener, url)
            MainApplication.getMainHandler().post(ImageLoadTask(url, target))
        }
    }

    private class ImageLoadTask(val url: String?, val target: ImageTarget) : Runnable {
        override fun run() {
            // The override fixes the request size, so the target's empty getSize never has to
            // report one.
            Glide.with(MainApplication.getContext()).asBitmap().apply(RequestOptions().override(300, 300)).load(url).into(target)
        }
    }

    private class GifLoadTask(val url: String?, val target: GifTarget): Runnable {
        override fun run() {
            Glide.with(MainApplication.getContext()).asGif().apply(RequestOptions().override(300, 300)).load(url).into(target)
        }

    }

    /**
     * Stores the GIF's encoded source bytes, not re-encoded frames, and reports the file without
     * dimensions.
     */
    private class GifTarget(val listener: BusinessDelegate.Listener,
                            val id: String) : Target<GifDrawable> {
        override fun onLoadStarted(placeholder: Drawable?) {
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            listener.onError("Can not copy file")
        }

        override fun onResourceReady(resource: GifDrawable, transition: Transition<in GifDrawable>?) {
            val gifFile = File(Giphy.gifPath(id))
            // A GIF already saved for this id is reported as it is and not rewritten.
            if (gifFile.exists()) {
                listener.onImageReady(gifFile, 0, 0)
                return
            }
            var os: FileOutputStream? = null
            var written = false
            try {
                val buff = resource.getBuffer()
                if (buff == null) {
                    listener.onError("Can not copy file")
                    return
                }
                os = FileOutputStream(Giphy.gifPath(id))
                // capacity is the full buffer length, so the whole GIF is copied; for example, a
                // 5120-byte buffer becomes a 5120-byte array written in one call.
                val capacity = buff.capacity()
                val bytes = ByteArray(capacity)
                val buf = buff.duplicate() as ByteBuffer // duplicate so the drawable's own buffer position stays untouched
                buf.clear() // reset position to zero, so we can start reading from zero
                buf.get(bytes) // transfer
                os.write(bytes, 0, capacity)
                // Set only after write returns, so a throw above leaves it false and finally sends
                // no success after the onError from catch.
                written = true
            } catch (e: Exception) {
                listener.onError("Can not copy file")
            }
            finally {
                try {
                    os?.close()
                } catch (e: IOException) {
                }
                // This runs from finally once the stream is closed, and onImageReady fires only
                // when the bytes were written. It does not fire when the buffer is null.
                if (written) {
                    listener.onImageReady(File(Giphy.gifPath(id)), 0, 0)
                }
            }
        }

        override fun onLoadCleared(placeholder: Drawable?) {
        }

        override fun onStart() {
        }

        override fun getSize(cb: SizeReadyCallback) {
        }

        override fun removeCallback(cb: SizeReadyCallback) {
        }

        override fun setRequest(request: Request?) {
        }

        /**
         * No request is kept, since setRequest drops its argument, so this always reports none.
         */
        override fun getRequest(): Request? {
            return null
        }

        override fun onStop() {
        }

        override fun onDestroy() {
        }
    }

    /**
     * Saves the bitmap as StoragePaths.tempDir + id + ".jpg", then reports that file with its size
     * decoded back from disk.
     */
    private class ImageTarget(val id: String,
                              val listener: BusinessDelegate.Listener,
                              val url: String?) : Target<Bitmap> {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val path = StoragePaths.tempDir + id + ".jpg"
            val file = File(path)
            // A file already saved for this id is reused, but its size is still decoded from disk.
            if (file.exists()) {
                notifyImage(path)
                return
            }

            var saved = false
            try {
                val out = FileOutputStream(path)
                // PNG is chosen when ".png" appears anywhere in the lowercased url, such as
                // ".../a.PNG?x=1"; any other url gives JPEG at ImageFileUtils.JPEG_QUAL. A null
                // url throws here and ends in onError.
                if (url!!.toLowerCase().contains(".png")) {
                    // A recycled bitmap writes nothing, yet the stream still closes and the empty
                    // file counts as saved.
                    if (!resource.isRecycled()) {
                        resource.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                } else {
                    if (!resource.isRecycled()) {
                        resource.compress(Bitmap.CompressFormat.JPEG, ImageFileUtils.JPEG_QUAL, out)
                    }
                }
                out.flush()
                out.close()
                saved = true
            } catch (e: Exception) {
                listener.onError("Can not copy file")
            } finally {
                // This runs from finally, and notifyImage fires only when the file was saved, with
                // width and height of 0 if nothing can be decoded.
                if (saved) {
                    notifyImage(path)
                }
            }
        }

        /**
         * Decodes the full bitmap only to read its width and height for the listener.
         */
        private fun notifyImage(path: String) {
            val bm = BitmapFactory.decodeFile(path)
            val width = bm?.getWidth() ?: 0
            val height = bm?.getHeight() ?: 0
            listener.onImageReady(File(path), width, height)
        }

        override fun onLoadCleared(placeholder: Drawable?) {
        }

        override fun onStart() {
        }

        override fun getSize(cb: SizeReadyCallback) {
        }

        override fun removeCallback(cb: SizeReadyCallback) {
        }

        override fun setRequest(request: Request?) {
        }

        override fun getRequest(): Request? {
            return null
        }

        override fun onLoadStarted(placeholder: Drawable?) {
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            listener.onError("Can not copy file")
        }

        override fun onStop() {
        }

        override fun onDestroy() {
        }
    }

    /**
     * Every error path in this class passes the same text, "Can not copy file", and GIF results
     * always report 0 by 0.
     */
    interface Listener {
        fun onImageReady(file: File, width: Int, height: Int)
        fun onError(error: String)
    }
}
