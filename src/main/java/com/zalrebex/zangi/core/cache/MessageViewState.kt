/*
 * Per-message UI state: highlight and expand flags, a timestamp, and a status that only moves
 * forward. Raising the status schedules a main-thread task that notifies a weakly held listener.
 * The companion supplies shared formatters, a typeface, and a font size scaled from the profile
 * setting.
 */
package com.zalrebex.zangi.core.cache

import android.graphics.Typeface
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.utils.ThreadUtils
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale

class MessageViewState {
    var isHighlighted: Boolean = false
    var isExpanded: Boolean = false

    /**
     * A weak reference, so this state does not keep the listener alive.
     */
    var listener: WeakReference<MessageStatusListener>? = null
    var timestamp: Long = 0
    var status: MessageStatus = MessageStatus.pending

    fun applyStatus(newStatus: MessageStatus) {
        // Status moves only upward by numeric value: once status.value is 3, applying a status of
        // value 2 or 3 changes nothing and notifies no one.
        if (newStatus.value > status.value) {
            status = newStatus
            // This checks only for a null reference; if the listener has already been collected,
            // the task does nothing.
            if (listener != null) {
                ThreadUtils.runOnMainThread(UpdateStatusTask())
            }
        }
    }

    // intentionally does nothing
    fun setNoOp(value: Boolean) {
    }

    private inner class UpdateStatusTask : Function0<Unit> {
        override fun invoke() {
            notifyListener()
        }

        private fun notifyListener() {
            listener?.get()?.updateStatus()
        }
    }

    companion object {
        private val dateFormat24: SimpleDateFormat = SimpleDateFormat("HH")
        private val dateFormat12: SimpleDateFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
        private val dateFormat: SimpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        private val boldTypeface: Typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)

        fun getBoldTypeface(): Typeface {
            return boldTypeface
        }

        fun getFontSize(): Int {
            val scale = ZangiEngine.getInstance().profileService.getFloat("FONT_SCALE_SIZE", 1f)
            // Base size 11 times the stored scale, truncated: scale 1.5 gives 16, and the default
            // 1 gives 11.
            return (11 * scale).toInt()
        }
    }
}
