/*
 * Loads a file's thumbnail bitmap either straight from BitmapCache or through a background task,
 * then hands it to a weakly held BitmapResultListener. loadThumbnail checks the cache, cancels
 * this loader's previous task and, on a miss, creates a FileThumbnailTask that runs on a shared
 * worker: a MessageThread below Jelly Bean, a thread pool otherwise. The task decodes the file,
 * caches a copy and posts the result to the main handler, where the loader's bitmapCallBack
 * forwards it to the listener. The queue and pool live in the companion, so every loader instance
 * shares them.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.utils.MessageThread
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class FileThumbnailLoader {

    /**
     * Held weakly, so a listener that has been garbage collected silently receives nothing.
     */
    private var callback: WeakReference<BitmapResultListener>? = null
    private val bitmapCallBack: BitmapCallBack
    private var currentTask: FileThumbnailHelper.FileThumbnailTask? = null

    init {
        // Looks up the listener at delivery time, so a listener set with setCallback after the
        // load began still receives the result.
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
     * Load thumbnail of the file at path from the cache or in background
     *
     * @param path
     */
    fun loadThumbnail(path: String, text: String, context: Context) {
        // The cache key joins path and text with no separator, e.g. "/img/a.png" plus "small"
        // gives "/img/a.pngsmall"; the task stores its result under the same key.
        val bitmap = BitmapCache.getBitmap(path + text)
        // The previous task is cancelled on every level, so it never delivers an older file's
        // thumbnail; on the pool this only sets its flag.
        if (currentTask != null) {
            currentTask!!.cancel()
        }
        if (bitmap != null) {
            // A cache hit is delivered synchronously on the caller's thread, while a miss arrives
            // later on the main thread.
            callback?.get()?.let {it.bitmapResult(bitmap)  }
        } else {
            currentTask = FileThumbnailHelper.FileThumbnailTask(context, path, text, bitmapCallBack)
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

    companion object FileThumbnailHelper {
        private lateinit var queue: MessageThread
        private lateinit var executorService: ThreadPoolExecutor

        init {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                queue = MessageThread("ContactImageView")
            } else {
                // Core size is 10 and the maximum is the larger of 10 and twice the processor
                // count minus one: 4 cores gives 10, 8 cores gives 15; threads beyond the core
                // exit after 500 ms idle.
                executorService = ThreadPoolExecutor(10, Math.max(
                        10, Runtime.getRuntime().availableProcessors() * 2 - 1),
                        500, TimeUnit.MILLISECONDS, LinkedBlockingQueue(),
                        PriorityThreadFactory)
            }
        }

        private class FileThumbnailTask internal constructor(context: Context, private var path: String, private val text: String, val bitmapCallBack: BitmapCallBack) : Runnable {
            private var workerThread: Thread? = null
            private val cancelled = AtomicBoolean(false)

            override fun run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Recorded so that cancel can interrupt this thread on pre-Jelly Bean devices.
                    this.workerThread = Thread.currentThread()
                    // Clears any interrupt left on the shared thread by an earlier cancelled task
                    // before this task's work starts.
                    Thread.interrupted()
                }
                // Cancellation is checked before decoding, after decoding and again on the main
                // thread, so a superseded task stops at the first check it reaches.
                if (cancelled.get()) return
                val options = BitmapFactory.Options()
                options.inSampleSize = 1
                options.inPreferredConfig = Bitmap.Config.RGB_565
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    options.inPurgeable = true
                    options.inInputShareable = true
                }
                options.inDither = false
                var mainBitmap = BitmapFactory.decodeFile(path)
                if (mainBitmap != null) {
                    // Only images whose longer side is at most 400 px are passed to roundCorners
                    // with 10; larger ones are cached as decoded.
                    if (Math.max(mainBitmap.width,mainBitmap.height)<=400) {
                        mainBitmap = ChatScreenManager.roundCorners(mainBitmap, 10)
                    }
                    // Cached even if the task has been cancelled meanwhile, so a later request for
                    // the same key becomes a cache hit.
                    BitmapCache.putBitmap(path + text, ThumbnailUtils.extractThumbnail(mainBitmap, mainBitmap.width, mainBitmap.height))
                }
                if (cancelled.get()) return
                val finalBitmap = mainBitmap
                // The listener is called on the main thread; a failed decode still posts and
                // delivers null.
                MainApplication.getMainHandler().post(Runnable {
                    if (cancelled.get()) return@Runnable
                bitmapCallBack.onBitmapLoaded(finalBitmap)
            })
            }

            @Throws(IOException::class)
            fun cancel() {
                try {
                    cancelled.set(true)
                    // From Jelly Bean on, or when the task has not started running yet, cancelling
                    // only sets the flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN || workerThread == null) return
                    if (workerThread != null) workerThread!!.interrupt()
                } catch (e: Exception) {

                }

            }
        }

    }

    internal object PriorityThreadFactory : ThreadFactory {

        /**
         * Sets normal priority explicitly, since a new Thread otherwise inherits the priority of
         * the thread that creates it.
         */
        override fun newThread(runnable: Runnable): Thread {
            val thread = Thread(runnable)
            thread.priority = Thread.NORM_PRIORITY // 5;
            return thread
        }
    }
}
