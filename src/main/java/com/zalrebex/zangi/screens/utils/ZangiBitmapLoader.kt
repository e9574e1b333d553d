/*
 * Loads a message's thumbnail off the main thread and hands the finished bitmap back to a listener
 * held only weakly. loadBitmap picks the message, answers at once when BitmapCache already holds
 * its bitmap, or else queues a BitmapLoadTask on a shared pool. The task fetches the message if
 * needed, decodes or substitutes a thumbnail sized from cached screen-derived values, stores it in
 * BitmapCache and posts the result to the main handler. Only the most recently started task can be
 * cancelled, and the size cache in the companion is shared by every instance.
 */
package com.zalrebex.zangi.screens.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.text.TextUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ViewUtils as ViewUtilsKt
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.items.conversationAdapterItems.MessageResult
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.utils.AppUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ZangiBitmapLoader {

    /**
     * Child messages keyed by id, created on the first loadBitmap call and passed by reference to
     * each task, which adds the message it loaded; it stays null until then.
     */
    var messagesMap: HashMap<Long,ZangiMessage>? = null
        private set

    init {
        // Replaces an entry only when its id is positive and already in the map, so updates for
        // messages never loaded here are ignored.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_CHILDE_MESSAGE) { data: Any? ->
            if (data is ZangiMessage) {
                if (data.id > 0 && messagesMap != null && messagesMap!![data.id] != null) {
                    messagesMap!![data.id] = data
                }
            }
        }
    }

    interface BitmapResultListener {
        fun bitmapResult(messageResult: MessageResult?)
    }

    /**
     * Gives pool threads normal priority whatever the creating thread's priority was.
     */
    private object PriorityThreadFactory : ThreadFactory {
        override fun newThread(r: Runnable?): Thread {
            val thread = Thread(r)
            thread.priority = Thread.NORM_PRIORITY
            return thread
        }
    }

    /**
     * Results reach the listener only while it is still reachable; once it is collected, finished
     * bitmaps are dropped silently.
     */
    var listenerRef: WeakReference<BitmapResultListener>? = null


    private val callback = object : BitmapCallback {
        override fun onBitmapReady(messageResult: MessageResult?) {
            listenerRef?.get()?.bitmapResult(messageResult)
        }
    }


    /**
     * Holds only the latest task, so older queued or running tasks can no longer be cancelled
     * through cancelTask.
     */
    private var currentTask: BitmapLoadTask? = null

    /**
     * Nulls the companion's size fields so the next getter recomputes them from the current screen
     * size, affecting every loader instance.
     */
    fun clearCache() {
        screenSize = null
        maxImageSize = null
        cellWidth = null
        cellHeight = null
        sizeMedium = null
        largeSize = null
    }

    fun cancelTask() {
        currentTask?.cancel()
    }

    /**
     * Resolves the message, then either delivers a cached bitmap synchronously or starts a new
     * task; each new task replaces currentTask without cancelling the previous one.
     */
    fun loadBitmap(id: Long, isOut: Boolean, type: Int, messageType: Int, mainMessage: ZangiMessage, isGroupMessage: Boolean) {
        if (messagesMap == null) {
            messagesMap = hashMapOf()
        }
        var message: ZangiMessage? = mainMessage
        // When id is the main message's own id, the main message is used directly; otherwise only
        // ids already loaded into messagesMap are found.
        if (mainMessage.id != id) {
            message = messagesMap!![id]
        }
        if (message == null) {
            clearCache()
            val task = BitmapLoadTask(null, id, callback, isOut, isGroupMessage, type, messageType, mainMessage, messagesMap!!)
            currentTask = task
            executor.execute(task)
        } else {
            // A cache hit cancels the pending task so its later result cannot overwrite this one;
            // the thumb flag here comes from a file in the temp directory, not from getThumbPath.
            val bitmap = BitmapCache.getBitmap(message.msgId!!)
            if (bitmap != null) {
                cancelTask()
                listenerRef?.get()?.bitmapResult(MessageResult(bitmap, message, type, message.id, null, File(StoragePaths.getTempDir() + message.msgId + ".jpg").exists()))
            } else {
                clearCache()
                val task = BitmapLoadTask(message, id, callback, isOut, isGroupMessage, type, messageType, mainMessage, messagesMap!!)
                currentTask = task
                executor.execute(task)
            }
        }
    }

    companion object {
        var maxImageSize: Int? = null
        private var screenSize: IntArray? = null
        private var cellWidth: Int?= null
        private var cellHeight: Int?= null
        private var sizeMedium: Int?= null


        private var largeSize: Int? = null

        val spacing = ViewUtilsKt.dpToPx(7)
        private val margin = ViewUtilsKt.dpToPx(2)

        /**
         * Because the queue is unbounded, the pool stays at its 10 core threads and extra tasks
         * wait in the queue instead of adding threads.
         */
        private val executor = ThreadPoolExecutor(
            10,
            Math.max(10, Runtime.getRuntime().availableProcessors() * 2 - 1),
            500,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(),
            PriorityThreadFactory
        )

        // Half of the maximum size minus half of the margin, cached until clearCache()
        private fun getCenterSize(): Int {
            return largeSize ?: (getMaxSize() / 2 - margin / 2).also { largeSize = it }
        }

        // 75% of the smaller screen dimension
        fun getMaxSize(): Int {
            // Example: a 1080x1920 screen gives min 1080, and 1080 * 75 / 100 = 810.
            return maxImageSize ?: getDisplaySize().let { Math.min(it[0], it[1]) * 75 / 100 }.also { maxImageSize = it }
        }

        fun getDisplaySize(): IntArray {
            return screenSize ?: AppUtils.getCachedScreenSize(MainApplication.context).also { screenSize = it }
        }

        fun getMargin(): Int {
            // Returns the same value as getMaxSize, kept in its own cached field.
            return sizeMedium ?: getMaxSize().also { sizeMedium = it }
        }

        fun getCellHeight(): Int {
            return cellHeight ?: getSizeMedium().also { cellHeight = it }
        }

        fun getSizeMedium(): Int {
            // Integer division comes first: with a max size of 810, 810 / 16 = 50, and 50 * 11 =
            // 550.
            return cellWidth ?: (getMaxSize() / 16 * 11).also { cellWidth = it }
        }
    }

    /**
     * One load for one message id; message is null when loadBitmap could not find it and is filled
     * in by run.
     */
    private class BitmapLoadTask(
        private var message: ZangiMessage?,
        private val messageId: Long,
        private val bitmapCallBack: BitmapCallback,
        private val isOut: Boolean,
        private val isGroupMessage: Boolean,
        private val type: Int,
        private val messageType: Int,
        private val mainMessage: ZangiMessage,
        private val messagesMap: HashMap<Long, ZangiMessage>
    ) : Runnable {
        private var thread: Thread? = null
        private val cancelled = AtomicBoolean(false)
        private var thumbExists: Boolean = true

        override fun run() {
            if (cancelled.get()) return
            // Records the worker thread so cancel can interrupt it, and clears any interrupt left
            // on the pooled thread by an earlier cancelled task.
            if(Looper.myLooper()!= Looper.getMainLooper()) {
                thread = Thread.currentThread()
                Thread.interrupted()
            }
            var bitmap: Bitmap? = null
            if (message == null) {
                // A fetched message is added to the main message's group and given its chat before
                // any sizing uses it.
                message = Engine.getInstance().transportService.getMessage(messageId)
                if (message != null) {
                    mainMessage.addGroupMessageItem(message!!)
                    message?.chat = mainMessage.chat
                }
            }
            // When the message cannot be found, the group id string is rebuilt from the other ids
            // only if one remains, and the listener gets a null bitmap with id -1 and the thumb
            // flag false.
            if (message == null) {
                val result =  StringBuilder()
                mainMessage.messagesIdsList?.apply {
                    for (i in 0 until size) {
                        if (this[i] != messageId) {
                            result.append(this[i].toString())
                            result.append("/")
                            result.append(this[i])
                            result.append(",")
                        }
                    }
                }
                if(!TextUtils.isEmpty(result)){
                    mainMessage.groupMessagesIds = result.toString()
                }
                MainApplication.getMainHandler().post{
                    bitmapCallBack.onBitmapReady(MessageResult(bitmap, message, type, message?.id ?: -1L, null, false))
                }
                return
            }
             val localFile = File(message?.getThumbPath() ?: "")
             thumbExists = localFile.exists()
            if (bitmap == null) {
                val width: Int
                val height: Int
                with(ZangiBitmapLoader) {
                    // Chooses the target size from messageType, type, direction and group flag.
                    // Example: messageType 2, type 0, outgoing, not a group message falls to the
                    // last inner branch, giving the center size for both sides; an odd messageType
                    // other than 1 with type 0 and outgoing gives getMaxSize by getSizeMedium.
                    if (messageType == 1) {
                        if (isOut) {
                            width = getMaxSize()
                            height = getSizeMedium()
                        } else {
                            width = getCellHeight()
                            height = getMargin()
                        }
                    } else if (messageType == 2 && (type == 0 || type == 1)) {
                        if (isOut && isGroupMessage) {
                            width = getMaxSize()
                            height = getCenterSize()
                        } else if (!isOut && !isGroupMessage) {
                            width = getCenterSize()
                            height = getMargin()
                        } else {
                            width = getCenterSize()
                            height = getCenterSize()
                        }
                    } else if (type == 0) {
                        if (isOut) {
                            if (messageType % 2 != 0) {
                                width = getMaxSize()
                                height = getSizeMedium()
                            } else {
                                width = getCenterSize()
                                height = getCenterSize()
                            }
                        } else {
                            if (messageType % 2 != 0) {
                                width = getCenterSize()
                                height = getMargin()
                            } else {
                                width = getCenterSize()
                                height = getCenterSize()
                            }
                        }
                    } else {
                        width = getCenterSize()
                        height = getCenterSize()
                    }

                    // The existing thumbnail file is decoded at full size and then cropped to
                    // width by height with spacing passed as the rounding argument.
                    if (thumbExists) {
                        val options = BitmapFactory.decodeFile(localFile.absolutePath)
                        bitmap = ImageFileUtils.cropCenterRounded(options, width, height, spacing)

                    } else {
                        // With no thumbnail file, the shared placeholder is scaled to the exact
                        // target size without filtering before the same crop.
                        val iconCache = IconCache
                        val thumbnail = iconCache.thumbnailBitmapAlt
                        val scaledBitmap = Bitmap.createScaledBitmap(
                            /* src = */ thumbnail!!,
                        /* dstWidth = */ width,
                        /* dstHeight = */ height,
                        /* filter = */ false
                    )
                        bitmap = ImageFileUtils.cropCenterRounded(scaledBitmap, width, height, spacing)
                    }
                    // Even a placeholder is cached under msgId, so later loadBitmap calls for this
                    // message return it synchronously without rechecking the file.
                    bitmap?.apply {
                        val bitmapCache = BitmapCache
                        bitmapCache.putBitmap(message?.msgId!!, this)
                    }

                }
            }

            // Skips posting when cancel arrived during decoding.
            if (cancelled.get()) return

            MainApplication.getMainHandler().post {
                // Checked again on the main thread because cancel may run between post and
                // execution; only then is the message stored so later loads skip the fetch.
                if (cancelled.get()) return@post
                messagesMap[messageId] = message!!

                bitmapCallBack.onBitmapReady(
                    MessageResult( bitmap, message!!, type, message!!.id,null,thumbExists)
                )
            }
        }

        /**
         * Sets the flag first so every later check in run sees it, and interrupts the recorded
         * worker only when called from a thread other than the main one.
         */
        fun cancel() {
            try {
                cancelled.set(true)
                if (thread != null && Looper.myLooper() != Looper.getMainLooper()) {
                    thread!!.interrupt()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Receives results on the main thread, from either loadBitmap or a posted task.
     */
    interface BitmapCallback {
        fun onBitmapReady(messageResult: MessageResult?)
    }
}
