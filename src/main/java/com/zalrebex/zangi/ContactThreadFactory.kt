/*
 * Builds each thread for the contact executor with the default name and minimum scheduling
 * priority.
 */
package com.zalrebex.zangi

import java.util.concurrent.ThreadFactory

object ContactThreadFactory : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        val thread = Thread(runnable)
        thread.priority = Thread.MIN_PRIORITY
        return thread
    }
}
