/*
 * Holds queued messages in a HashMap keyed by messageId, tracks a head entry, and runs a Timer
 * that calls the listener every 4 seconds while anything is stored. Adding an entry starts the
 * timer; removing the last entry or clearing stops it. Map changes in add, clear and removeById
 * are guarded by a private lock object, separate from the queue's own monitor.
 */
package com.zalrebex.zangi.core.pending

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class PendingStore {
    /**
     * Weak, so the store does not keep its listener alive.
     */
    var listener: WeakReference<PendingListener>? = null
    /**
     * At most one object per messageId; later adds with the same id are ignored.
     */
    val pendings = HashMap<String, PendingMessage>()
    /**
     * Set when an entry is added to an empty map and moved when that entry is removed.
     */
    var first: PendingMessage? = null
    private var timer: Timer? = null
    private val lock = Any()

    private fun notifyListener() {
        listener?.get()?.onTick()
        // Checked after the callback, so a tick that sends the last message also stops the timer.
        if (pendings.size == 0) {
            stopTimer()
        }
    }

    // Notifies the listener every 4 seconds while messages are queued
    private fun startTimer() {
        // Repeated adds reuse the running timer instead of stacking new ones.
        if (timer != null) return

        PendingTimerTag.tag
        timer = Timer()

        val timerTask = object : TimerTask() {
            override fun run() {
                notifyListener()
            }
        }

        // The first call comes 4000 ms after start, then every 4000 ms, on the Timer's own thread.
        timer?.schedule(timerTask, 4000L, 4000L)
    }

    private fun stopTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    fun remove(obj: PendingMessage) {
        removeById(obj.messageId)
    }

    fun size(): Int {
        return pendings.size
    }

    fun clear() {
        stopTimer()
        synchronized(lock) {
            pendings.clear()
        }
    }

    fun add(obj: PendingMessage) {
        // Entries without an id are not stored and do not start the timer.
        val messageId = obj.messageId ?: return

        startTimer()

        synchronized(lock) {
            if (pendings[messageId] == null) {
                if (size() == 0) {
                    first = obj
                }
                pendings[messageId] = obj
            }
        }
    }

    fun removeById(messageId: String?) {
        if (messageId == null) return

        synchronized(lock) {
            pendings.remove(messageId)
            val count = size()
            if (count == 0) {
                first = null
                stopTimer()
            } else {
                if (first?.messageId == messageId) {
                    // The new head is the first entry in HashMap order, not the next one added.
                    val it = pendings.entries.iterator()
                    if (it.hasNext()) {
                        first = it.next().value
                    }
                }
            }
        }
    }
}
