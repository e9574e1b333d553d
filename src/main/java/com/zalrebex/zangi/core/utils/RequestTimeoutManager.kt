/*
 * Tracks pending Timestamped requests and reports each one to delegate once timeoutSeconds have
 * passed since it was added or last re-added. addRequest stamps createTime in whole seconds and
 * starts a java.util.Timer that checks the list every second. Expired requests are removed under
 * the instance lock and then passed to onFinish, which forwards them to delegate on the timer
 * thread. The timer stops when the list empties and starts again on the next addRequest.
 */
package com.zalrebex.zangi.core.utils

import java.util.Timer
import java.util.TimerTask

class RequestTimeoutManager(
    private val delegate: OnFinishListener
) : OnFinishListener {

    @JvmField var timeoutSeconds = 5L
    private val pendingRequests = ArrayList<Timestamped>()
    private var timer: Timer? = null
    private val tag = RequestTimeoutManager::class.java.canonicalName

    val pendingCount: Int
        get() = pendingRequests.size

    private fun removeExpired() {
        val now = System.currentTimeMillis() / 1000
        val removed = ArrayList<Timestamped>()
        synchronized(this) {
            val iterator = pendingRequests.iterator()
            while (iterator.hasNext()) {
                val request = iterator.next()
                // Worked case: a request stamped at 100 with timeoutSeconds 5 expires at the first
                // check where now is 105 or later.
                if (timeoutSeconds + request.createTime <= now) {
                    removed.add(request)
                    iterator.remove()
                }
            }
            if (pendingRequests.size == 0) {
                stopTimer()
            }
        }


        // Callbacks run after the synchronized block, so delegate code never runs while this
        // instance is locked.
        for (i in removed) {
            onFinish(i)
        }
    }

    private fun startTimer() {
        if (timer != null) {
            return
        }

        Logger.info(tag, "init timer")

        timer = Timer()
        val tt = object : TimerTask() {
            override fun run() {
                removeExpired()
            }
        }
        timer?.schedule(tt, 1000, 1000)
    }

    private fun stopTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    fun clearRequests() {
        stopTimer()
        pendingRequests.clear()
    }

    fun setTimeoutSeconds(timeoutSeconds: Long) {
        this.timeoutSeconds = timeoutSeconds
    }

    @Synchronized
    fun addRequest(obj: Timestamped) {
        startTimer()
        var add = true

        // If a request equal to obj is already pending, only its createTime is refreshed. This
        // restarts its timeout instead of adding a second copy.
        for (o in pendingRequests) {
            if (o == obj) {
                o.createTime = System.currentTimeMillis() / 1000
                add = false
            }
        }

        if (add) {
            obj.createTime = System.currentTimeMillis() / 1000
            pendingRequests.add(obj)
        }
    }

    fun getRequests() = pendingRequests

    override fun onFinish(obj: Timestamped) {
        delegate.onFinish(obj)
    }
}
