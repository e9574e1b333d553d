/*
 * Runs an Android Looper on a dedicated thread that starts itself when constructed, and lets any
 * thread queue Runnables on it, at once or after a delay. Posting waits until the thread has
 * created its Handler.
 */
package com.zalrebex.zangi.utils

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.concurrent.CountDownLatch

class MessageThread(private val name: String) : Thread() {

    @Volatile private var handler: Handler? = null
    /**
     * Counted down once in run after the Handler exists, so posts made right after construction
     * block instead of finding a null handler.
     */
    private val ready = CountDownLatch(1)

    init {
        this.start()
    }

    fun post(runnable: Runnable) {
        postDelayed(runnable, 0)
    }

    override fun run() {
        Looper.prepare()
        // The no-argument Handler binds to this thread's Looper, so Looper.prepare must come
        // first.
        handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                handleMessage2(msg)
            }
        }
        ready.countDown()
        Looper.loop()
    }

    /**
     * Any exception, including an interrupted wait, is swallowed and the Runnable is then dropped
     * without notice.
     */
    fun postDelayed(runnable: Runnable, delayMillis: Long) {
        try {
            ready.await()
            if (delayMillis <= 0) {
                handler!!.post(runnable)
            } else {
                handler!!.postDelayed(runnable, delayMillis)
            }
        } catch (ex: Exception) {
        }
    }

    fun handleMessage2(inputMessage: Message) {

    }
}
