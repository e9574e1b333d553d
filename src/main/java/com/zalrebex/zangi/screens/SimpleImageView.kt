/*
 * Provides an image view built on AvatarImageView, together with a background loader in its
 * companion. A LoadParams describes one request: a source (path, resourceName or url, tried in
 * that order), a target size, cache, circle and crop flags, and weak references to the view and a
 * context. LoadTask decodes or builds the bitmap off the main thread, optionally scales, crops and
 * caches it, then posts it to the view through MainApplication.mainHandler. A cancelled flag is
 * checked before work, after caching and again on the main thread, so a cancelled task never
 * reaches the view.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.utils.FileIconGenerator
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

open class SimpleImageView(context: Context) : AvatarImageView(context) {

    /**
     * Slot for a LoadTask tied to this view; calling cancel on it keeps that task's result off the
     * view.
     */
    var simpleTask: SimpleImageHelper.LoadTask? = null

    companion object SimpleImageHelper {
        enum class ScaleType { NONE, CENTER_CROP, SCALE_TO_FIT }

        class LoadTask(private val workerItem: LoadParams) : Runnable {
            private var runnerThread: Thread? = null
            private val cancelled = AtomicBoolean(false)
            override fun run() {
                // The thread is recorded so cancel can interrupt it; Thread.interrupted clears any
                // interrupt flag left over from an earlier use of that thread.
                runnerThread = Thread.currentThread()
                Thread.interrupted()

                if (cancelled.get()) return

                var bitmapCache:Bitmap? = null
                var key:String? = null
                if (cancelled.get()) return

                // These options are used only by the asset-stream decode below; inSampleSize 1
                // decodes at full resolution.
                val decodingOpt = BitmapFactory.Options()
                decodingOpt.outWidth = workerItem.width
                decodingOpt.outHeight = workerItem.height
                decodingOpt.inSampleSize = 1
                // The purgeable flags are set only below Lollipop (API 21).
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    decodingOpt.inPurgeable = true
                    decodingOpt.inInputShareable = true
                }
                val path = workerItem.path
                val resourceName = workerItem.resourceName
                val url = workerItem.url
                // Sources are tried in order: path, then resourceName, then url; if all are null,
                // bitmapCache and key stay null, so nothing is cached or posted.
                when {
                    path != null -> {
                        bitmapCache = BitmapFactory.decodeFile(path, null)
                        // The circle flag applies only to bitmaps decoded from a path.
                        if (workerItem.circle) {
                            bitmapCache?.let { bitmapCache = ImageFileUtils.cropToRoundedSquare(it) }
                        }
                        key = path
                    }
                    resourceName != null -> {
                        key = resourceName
                        val fileName = "${ImageFileUtils.getStickersFolder(workerItem.contextRef?.get())}/$resourceName.png"
                        var inputStream: InputStream? = null
                        try {
                            // If the asset cannot be opened, the error is printed and inputStream
                            // stays null; decoding a null stream gives no bitmap, so the storage
                            // lookup below runs.
                            inputStream = MainApplication.context.assets.open(fileName)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        try {
                            // BitmapFactory treats the Rect argument as outPadding, an output, not
                            // as a region to crop.
                            bitmapCache = BitmapFactory.decodeStream(inputStream, Rect(0, 0, workerItem.width, workerItem.height), decodingOpt)
                        } finally {
                            try {
                                inputStream?.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }

                        // Falls back to the sticker file from storageService when the asset is
                        // missing or cannot be decoded.
                        if (bitmapCache == null) {
                            val file = ZangiEngine.getInstance().storageService.getStickerFile(resourceName, workerItem.contextRef?.get() ?: null)
                            file?.let {
                                bitmapCache = BitmapFactory.decodeFile(it.absolutePath)
                            }
                        }

                        bitmapCache?.let {
                            // Scales so the longer side matches its target; a 200x100 sticker with
                            // width 80 gets scale 0.4 and becomes 80x40.
                            val scale = (if (it.width >= it.height)workerItem.width.toFloat() / it.width else workerItem.height.toFloat() / it.height)
                            bitmapCache = Bitmap.createScaledBitmap(it, (it.width * scale).toInt(), (it.height * scale).toInt(), false)
                        }
                    }

                    url != null -> {
                        key = url
                        val extension = ImageFileUtils.getFileExtensionType(url)
                        // The url itself is never loaded; an icon is generated from its file
                        // extension, scaled the same way, then masked to a circle.
                        val faviconFile = FileIconGenerator(workerItem.contextRef?.get())
                                .generateIcon(extension, workerItem.contextRef?.get())

                        val scale = if (faviconFile.width >= faviconFile.height) workerItem.width.toFloat() / faviconFile.width
                                    else workerItem.height.toFloat() / faviconFile.height

                        bitmapCache = toCircle(Bitmap.createScaledBitmap(faviconFile, (faviconFile.width * scale).toInt(), (faviconFile.height * scale).toInt(), false))
                    }
                }

                // Only CENTER_CROP changes the bitmap; NONE and SCALE_TO_FIT leave it as decoded.
                when (workerItem.scaleType) {
                    SimpleImageView.SimpleImageHelper.ScaleType.CENTER_CROP -> {
                        bitmapCache = cropToSquare(bitmapCache)
                    }
                    else -> {
                    }
                }

                // The cache write comes before the final cancel check, so a task cancelled at this
                // point still fills the cache.
                if (workerItem.saveToCache) {
                    bitmapCache?.let { b ->
                        key?.let { k -> BitmapCache.putBitmap(k, b) }
                    }
                }

                if (cancelled.get()) {
                    return
                }

                MainApplication.mainHandler.post(object : Runnable {
                    override fun run() {
                        // Checked again on the main thread because cancel may happen after the
                        // post; the view is skipped too if its weak reference was cleared.
                        if (cancelled.get()) {
                            return
                        }
                        var view:SimpleImageView?
                        bitmapCache?.let { bitmap ->
                            view = workerItem.viewRef?.get()
                            view?.setBitmapToView(bitmap)
                        }
                    }
                })
            }

            fun cropToSquare(bitmap: Bitmap?): Bitmap? {
                bitmap?.let {
                    // Scales so the shorter side matches its target; a 100x200 bitmap with width
                    // 80 gets scale 0.8 and becomes 80x160.
                    val scale = if (it.width < it.height) workerItem.width.toFloat() / it.width else workerItem.height.toFloat() / it.height
                    val bm = Bitmap.createScaledBitmap(it, (it.width * scale).toInt(), (it.height * scale).toInt(), false)
                    // Cuts a centered square from the longer axis; for the 80x160 case, that is
                    // 80x80 starting at y=40.
                    return if (bm.width >= bm.height) Bitmap.createBitmap(bm, bm.width / 2 - bm.height / 2,0,bm.height, bm.height)
                    else Bitmap.createBitmap(bm,0,bm.height / 2 - bm.width / 2,bm.width,bm.width)
                }
                return null
            }

            fun toCircle(bitmap: Bitmap): Bitmap {
                // Draws a circle centered on the bitmap with radius half its width; SRC_IN then
                // keeps bitmap pixels only where the circle was drawn and leaves the rest
                // transparent.
                val output = Bitmap.createBitmap(bitmap.width,
                        bitmap.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(output)
                val paint = Paint()
                val rect = Rect(0, 0, bitmap.width,
                        bitmap.height)
                paint.isAntiAlias = true
                canvas.drawARGB(0, 0, 0, 0)
                paint.color = -12434878
                canvas.drawCircle((bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(),
                        (bitmap.width / 2).toFloat(), paint)
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                canvas.drawBitmap(bitmap, rect, rect, paint)
                return output
            }

            /**
             * Before run has started, runnerThread is null and only the flag is set; run then
             * returns at its first check. Any exception here is ignored.
             */
            fun cancel() {
                try {
                    cancelled.set(true)
                    runnerThread?.interrupt()
                } catch (e: Exception) {
                }
            }
        }

        /**
         * A new LoadParams defaults to a 40dp square with no source, no caching, no circle mask
         * and ScaleType NONE.
         */
        class LoadParams {
            var viewRef: WeakReference<SimpleImageView>? = null
            var contextRef: WeakReference<Context>? = null
            var path: String? = null
            var width: Int = dpToPx(40)
            var height: Int = dpToPx(40)
            var resourceName:String? = null
            var url: String? = null
            var saveToCache = false
            var circle = false
            var scaleType: ScaleType = ScaleType.NONE
        }
    }
}
