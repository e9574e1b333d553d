/*
 * Runs an optional callback on a java.util.Timer every period milliseconds while in the resumed
 * state. The object starts suspended. resume() starts a timer whose first run is immediate.
 * suspend() cancels the timer and drops it. Repeated calls in the same state do nothing.
 */
package com.zalrebex.zangi.core.utils

import java.util.Timer
import java.util.TimerTask

class SuspendableTimer(private val period: Long) {
    var callback: (() -> Unit)? = null

    private var timer: Timer? = null
    private var state: ResumeState

    /**
     * Creates the timer only once per resumed spell. The task reads callback on each tick, so a
     * callback set later is still picked up.
     */
    private fun ensureTimer(): Timer? {
        if (timer == null) {
            timer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        callback?.invoke()
                    }
                }, 0L, period)
            }
        }
        return timer
    }



    fun resume() {
        if (state == ResumeState.resumed) return
        state = ResumeState.resumed
        ensureTimer()
    }

    fun suspend() {
        if (state == ResumeState.suspended) return
        state = ResumeState.suspended
        timer?.cancel()
        // a cancelled Timer cannot be rescheduled, so a new one is created on the next resume
        timer = null
    }

    init {
        state = ResumeState.suspended
    }
}
