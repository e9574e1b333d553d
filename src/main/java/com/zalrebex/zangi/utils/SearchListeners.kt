package com.zalrebex.zangi.utils

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.Logger

/**
 * Watches the device's SMS store for a text sent to one number from the system SMS app, and tells
 * the listener once: true when it was sent, false when the wait ran out. The wait begins at start
 * and begins again at each restart (the first return to the screen, after the SMS app opened).
 */
class SearchListeners {

    interface SearchListener {
        fun onSmsSendEvent(sendEvent: Boolean)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: SearchListener? = null
    private var number: String? = null
    private var timeoutMillis = 0L
    private var startedAt = 0L
    private var started = false
    private var sent = false
    private var observer: ContentObserver? = null
    private val timeoutTask = Runnable {
        if (!sent) finish(false)
    }

    fun start(listener: SearchListener, number: String, timeoutMillis: Long) {
        // Any earlier watch is dropped first, and its listener never hears an answer.
        stop()
        this.listener = listener
        this.number = number
        this.timeoutMillis = timeoutMillis
        // Only sent texts dated from here on count, so an older text to the same number is
        // ignored.
        startedAt = System.currentTimeMillis()
        sent = false
        val o = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                // sent stops a second answer when several change events arrive before the observer
                // is removed.
                if (!sent && wasSent()) {
                    sent = true
                    finish(true)
                }
            }
        }
        observer = o
        try {
            // With notifyForDescendants true, changes anywhere under the sms store trigger
            // onChange, not only at its root.
            MainApplication.getContext().contentResolver.registerContentObserver(SMS_URI, true, o)
        } catch (e: SecurityException) {
            // Without access no change is ever seen, so only the timeout answers, with false.
            Logger.error(TAG, "SMS store not readable: ${e.message}")
        }
        // Posted even when registration failed, so the listener always hears an answer.
        handler.postDelayed(timeoutTask, timeoutMillis)
    }

    /** Starts the wait again from now. */
    fun restart() {
        started = true
        // The pending timeout is removed before a new one is posted, so only one can ever fire.
        handler.removeCallbacks(timeoutTask)
        // After finish or stop the observer is null, so a restart posts no timeout and nothing is
        // told.
        if (observer != null) handler.postDelayed(timeoutTask, timeoutMillis)
    }

    fun isStarted(): Boolean = started

    fun isSent(): Boolean = sent

    private fun wasSent(): Boolean {
        // Without a number nothing can match.
        val target = number ?: return false
        return try {
            MainApplication.getContext().contentResolver.query(
                Telephony.Sms.Sent.CONTENT_URI, arrayOf(Telephony.Sms.ADDRESS),
                Telephony.Sms.DATE + " >= ?", arrayOf(startedAt.toString()), null
            )?.use { c ->
                var found = false
                // compare matches numbers loosely, so "077-123-456" and "077123456" can count as
                // the same number.
                while (!found && c.moveToNext()) found = PhoneNumberUtils.compare(c.getString(0), target)
                found
            } ?: false
        } catch (e: RuntimeException) {
            Logger.error(TAG, "SMS store not readable: ${e.message}")
            false
        }
    }

    private fun finish(wasSent: Boolean) {
        // The listener is taken before stop() clears it. It is called after cleanup, so it may
        // start a new watch.
        val l = listener
        stop()
        l?.onSmsSendEvent(wasSent)
    }

    private fun stop() {
        handler.removeCallbacks(timeoutTask)
        observer?.let {
            try {
                // A failure to unregister is ignored; the observer is forgotten either way.
                MainApplication.getContext().contentResolver.unregisterContentObserver(it)
            } catch (ignored: RuntimeException) {
            }
        }
        observer = null
        listener = null
    }

    companion object {
        private const val TAG = "SearchListeners"
        private val SMS_URI: Uri = Uri.parse("content://sms")
    }
}
