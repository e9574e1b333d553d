/*
 * Routes blocks to the handler and executors that MainApplication exposes. Two methods may run the
 * block inline: runOffMainThread does so when the caller is not on the main thread, and
 * runOnUiThread does so when the caller is on it. Every other method always hands the block to a
 * handler or executor.
 */
package com.zalrebex.zangi.core.utils

import android.os.Looper
import com.zalrebex.zangi.MainApplication

object ThreadUtils {
    fun postDelayedSeconds(block: () -> Unit, seconds: Long) {
        // The delay is given in seconds and converted to milliseconds, so 3 becomes 3000.
        MainApplication.getMainHandler().postDelayed({ block() }, seconds*1000)
    }

    fun postDelayedOnMain(block: () -> Unit, millis: Long) {
        // After the delay, the block is posted once more, so it runs on a later turn of the
        // handler's queue rather than directly from the delayed callback.
        MainApplication.getMainHandler().postDelayed({
            MainApplication.getMainHandler().post { block() }
        }, millis)
    }

    fun runInBackground(block: () -> Unit) {
        MainApplication.getBackgroundExecutor().execute{ block() }
    }

    fun runOnMainThread(block: () -> Unit) {
        MainApplication.getMainHandler().post{ block() }
    }

    fun runOffMainThread(block: () -> Unit) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            MainApplication.getWorkerExecutor().execute{block()}
        } else {
            block()
        }
    }

    fun runOnWorkerThread(block: () -> Unit) {
        MainApplication.getWorkerExecutor().execute{ block() }
    }

    fun runOnWorkerThreadTask(block: () -> Unit) {
        MainApplication.getWorkerExecutor().execute{ block() }
    }

    fun runOnUiThread(block: () -> Unit) {
        // Runs at once when already on the main thread, otherwise posts to it.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else runOnMainThread(block)
    }
}
