/*
 * Loads square thumbnails for gallery photos and videos, taking them from BitmapCache or from the
 * MediaStore thumbnail store in the background, and delivers them to a weakly held
 * BitmapResultListener. loadThumbnail looks up the item's id in the cache, cancels this loader's
 * previous ThumbnailTask and, on a miss, queues a new task on the companion's shared worker: a
 * MessageThread below Jelly Bean, a thread pool otherwise. The task fetches the MediaStore mini
 * thumbnail, rotates photos by their EXIF orientation, caches a center-cropped square and posts
 * another square crop to the main handler. bitmapCallBack then forwards it to whichever listener
 * is set at that moment.
 */
package com.zalrebex.zangi.bottomPanel

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.util.DisplayMetrics
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.Typed
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.utils.MessageThread
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor's context is not stored; each loadThumbnail call passes the context that its
 * task uses.
 */
class GalleryThumbnailLoader
/**
 * Create new GalleryThumbnailLoader
 *
 * @param context
 */
(context: Context) {
    private val bitmapCallBack: BitmapCallBack
    // Held weakly, so a collected listener silently receives nothing.
    private var callback: WeakReference<BitmapResultListener>? = null

    // Only the most recent task is tracked, and the next loadThumbnail call cancels it.
    private var currentTask: ThumbnailHelper.ThumbnailTask? = null

    init {
        // Resolves the listener when the result arrives, so setCallback may change it while a load
        // is running.
        this.bitmapCallBack = object : BitmapCallBack {
            override fun onBitmapLoaded(bitmap: Bitmap?) {
                getCallback()?.let { callback -> callback.get()?.let {callback ->
                    callback.bitmapResult(bitmap)
                }
                }
            }
        }
    }


    fun getCallback(): WeakReference<BitmapResultListener>? {
        return callback
    }

    /**
     * Set callback for place where bitmap will be set
     *
     * @param callback WeakReference<BitmapResultListener>
     */
    fun setCallback(callback: WeakReference<BitmapResultListener>?) {
        this.callback = callback
    }

    /**
     * Load thumbnail of a gallery item from the cache or in background
     *
     * @param galleryItem
     */
    fun loadThumbnail(galleryItem: Typed, context: Context) {
        // Any item that is not a VideoEntry is cast to PhotoEntry, so other Typed items throw
        // ClassCastException here. The key is the bare id as text, e.g. 42 becomes "42", matching
        // what the task stores.
        val bitmap = if (galleryItem is VideoEntry) {
            BitmapCache.getBitmap(galleryItem.videoId.toString())
        } else {
            BitmapCache.getBitmap((galleryItem as PhotoEntry).imageId.toString())
        }

        // The previous task is cancelled on every level, so it never delivers an older item's
        // thumbnail; on the pool this only sets its flag.
        if (currentTask != null) {
            currentTask!!.cancel()
        }
        if (bitmap != null) {
            // A cache hit is delivered synchronously on the caller's thread; a miss arrives later
            // on the main thread.
            callback?.get()?.let {it.bitmapResult(bitmap)  }
        } else {
            // The context must be an Activity, because getColumnCount casts it to reach the window
            // manager.
            currentTask = ThumbnailHelper.ThumbnailTask(context, galleryItem, bitmapCallBack)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                queue.post(currentTask!!)
            } else {
                executorService.execute(currentTask)
            }
        }
    }

    /**
     * Callback which should be used down in Async task
     */
    interface BitmapCallBack {
        /**
         * Must be inplemented where bitmap will bee loaded
         *
         * @param bitmap
         */
        fun onBitmapLoaded(bitmap: Bitmap?)
    }

    /**
     * Callback which should be implemented by user
     */
    interface BitmapResultListener {
        /**
         * Method should be implemented where bitmap result will be ganerated
         *
         * @param bitmap
         */
        fun bitmapResult(bitmap: Bitmap?)
    }

    companion object ThumbnailHelper {
        private lateinit var queue: MessageThread
        private lateinit var executorService: ThreadPoolExecutor

        init {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                queue = MessageThread("ContactImageView")
            } else {
                // Core size 10, maximum the larger of 10 and twice the processors minus one, e.g.
                // 8 cores gives 15; extra threads exit after 500 ms idle.
                executorService = ThreadPoolExecutor(10, Math.max(
                        10, Runtime.getRuntime().availableProcessors() * 2 - 1),
                        500, TimeUnit.MILLISECONDS, LinkedBlockingQueue(),
                        PriorityThreadFactory)
            }
        }

        private class ThumbnailTask internal constructor(private val context: Context,
                                                 private val galleryItem: Typed,
                                                 val bitmapCallBack: BitmapCallBack) : Runnable {
            private var workerThread: Thread? = null
            private val cancelled = AtomicBoolean(false)

            override fun run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    this.workerThread = Thread.currentThread()
                    // Clears an interrupt left on the shared thread by an earlier cancelled task.
                    Thread.interrupted()
                }
                // Checked here, after the fetch, and on the main thread, so a superseded task
                // stops at the first check it reaches.
                if (cancelled.get()) return
                // Edge of the square result: 105 dp in pixels, e.g. 315 px at a density of 3.
                val mSize = ChatScreenManager.scaleDpToPx(105)
                var options: BitmapFactory.Options? = BitmapFactory.Options()
                // Fills outHeight and outWidth with getColumnCount's value, e.g. 360 on a 1080
                // px-wide screen at density 3.
                options!!.outHeight = ThumbnailHelper.getColumnCount(context)
                options.outWidth = options.outHeight
                options.inSampleSize = 1
                options.inPreferredConfig = Bitmap.Config.RGB_565
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    options.inPurgeable = true
                    options.inInputShareable = true
                }
                options.inDither = false
                var bitmap: Bitmap? = null

                if (galleryItem is VideoEntry) {
                    val contentResolver = context.contentResolver
                    // Videos use MINI_KIND with default options; only photos get the options built
                    // above.
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
                            galleryItem.videoId.toLong(), MediaStore.Images.Thumbnails.MINI_KIND, null)
                    if (bitmap != null) {
                        // Cached as a center crop scaled to mSize by mSize, e.g. a 512x384 frame
                        // becomes a 315x315 square.
                        BitmapCache.putBitmap(galleryItem.videoId.toString(), ThumbnailUtils.extractThumbnail(bitmap, mSize, mSize))
                    }
                } else {
                    val photoEntry = galleryItem as PhotoEntry
                    val contentResolver = context.contentResolver
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, photoEntry.imageId.toLong(), MediaStore.Images.Thumbnails.MINI_KIND, options)
                    if (bitmap != null) {
                        // The entry's orientation only decides whether to rotate; the angle itself
                        // comes from the file's EXIF data in rotateBitmap.
                        if (photoEntry.orientation != 0) {
                            try {
                                bitmap = rotateBitmap(context, bitmap, photoEntry.imageId)
                            } catch (e: IOException) {
                                // If reading EXIF fails, the unrotated thumbnail is kept and
                                // cached.
                                Logger.error("AlbumsThumbnailsLoader", "Ex = " + e.toString())

                            }

                        }
                    }
                    if (bitmap != null) {
                        BitmapCache.putBitmap(photoEntry.imageId.toString(), ThumbnailUtils.extractThumbnail(bitmap, mSize, mSize))
                    }
                }

                // Runs after caching, so even a cancelled task fills the cache for the next
                // request.
                if (cancelled.get()) return
                var newBitmap: Bitmap? = null
                // The listener gets its own crop of the same source rather than the cached bitmap;
                // a missing thumbnail delivers null.
                if (bitmap != null) newBitmap = ThumbnailUtils.extractThumbnail(bitmap, mSize, mSize)


                val finalBitmap = newBitmap
                MainApplication.getMainHandler().post(Runnable {
                    if (cancelled.get()) return@Runnable
                bitmapCallBack.onBitmapLoaded(finalBitmap)
            })
            }

            /**
             * Finds the image's file path in MediaStore by id, reads its EXIF orientation and
             * returns a rotated copy. Orientation stays 1 when no row is found or the tag is
             * absent, and only the three rotation values set an angle, so any other value yields
             * an unrotated copy. Example: a 512x384 thumbnail with ORIENTATION_ROTATE_90 comes
             * back as 384x512.
             */
            @Throws(IOException::class)
            fun rotateBitmap(context: Context, bitmap: Bitmap, imageId: Int): Bitmap {
                val contentResolver = context.contentResolver
                val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val orientationColumn = arrayOf(MediaStore.Images.Media.DATA)

                // The id is bound to the "_id=?" placeholder as a selection argument, not joined
                // into the query text.
                val cur: Cursor? = contentResolver.query(uri, orientationColumn, "_id=?", arrayOf("" + imageId), null)

                var orientation = 0
                if (cur != null && cur.count > 0) {
                    cur.moveToFirst()
                    val path = cur.getString(0)
                    cur.close()
                    val exif = ExifInterface(path)
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
                }

                val matrix = Matrix()
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                }
                // Filtering is on, so the rotated pixels are smoothed rather than nearest-sampled.
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }

            fun cancel() {
                try {
                    cancelled.set(true)
                    // From Jelly Bean on, or before the task has started, cancelling only sets the
                    // flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN || workerThread == null) return
                    if (workerThread != null) workerThread!!.interrupt()
                } catch (e: Exception) {

                }

            }
        }

        // Number of 105dp columns that fit into the screen width
        private fun getItemSize(context: Context?): Int {
            // Example: 1080 px wide and 105 dp = 315 px gives 1080 / 315 = 3; a screen narrower
            // than one column gives 0.
            val metrics = DisplayMetrics()
            val windowManager = (context as Activity).windowManager
            windowManager.defaultDisplay.getMetrics(metrics)
            return metrics.widthPixels / ChatScreenManager.scaleDpToPx(105)
        }

        // Screen width divided by the column count
        fun getColumnCount(context: Context): Int {
            // Example: 1080 / 3 = 360; if getItemSize returns 0 this division throws
            // ArithmeticException.
            val metrics = DisplayMetrics()
            val windowManager = (context as Activity).windowManager
            windowManager.defaultDisplay.getMetrics(metrics)
            return metrics.widthPixels / getItemSize(context)
        }
    }

    internal object PriorityThreadFactory : ThreadFactory {
        override fun newThread(runnable: Runnable): Thread {
            // Sets normal priority explicitly, since a new Thread otherwise inherits its creator's
            // priority.
            val thread = Thread(runnable)
            thread.priority = Thread.NORM_PRIORITY // 5;
            return thread
        }
    }
}
