/*
 * A ViewGroup base for conversation bubbles that owns a time label, keeps it current while
 * attached, measures text and routes touches on a text region to link handling, bubble clicks or
 * long clicks. The label is built in the constructor and added as a child. Attaching subscribes to
 * a time-update notification that rewrites the label from the current message, and detaching drops
 * the subscription. Touches come through the five-argument onTouchEvent, which sorts the gesture
 * by duration and position before calling the private link check.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.cache.MessageCalculationStatus
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.utils.ClickableLinkMovementMethod
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.AppFormats
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.StatusView
import java.lang.ref.WeakReference
import kotlin.math.min

open class BaseItem(context: Context) : ViewGroup(context) {

    /**
     * Scratch rect that each measuring call overwrites, so read a result before measuring again.
     */
    val bounds: Rect = Rect()
    /**
     * Click callbacks dereference this with !!, passing its referent to the delegate.
     */
    var baseView: WeakReference<ConversationItemView>? = null
    var baseItemHeight: Int = 0
    var baseItemWidth: Int = 0
    var isLastMessage: Boolean = false
    var delegate: ConversationItemListener? = null

    /**
     * Read once at construction; the time format chosen in getDate follows it.
     */
    var isRTL: Boolean = false

    var timeBottomPadding: Int = 0
    var timeLeftPadding: Int = 0

    var dateBackgroundLeftRightPadding = dpToPx(10)
    var dateBackgroundTopBottomPadding = dpToPx(2)
    var mActivity: Activity? = null
    var timeRightPadding: Int = 0
    var timeRightDrawableLeftPadding: Int = 0

    lateinit var messageDate: StatusView

    var mConversationAdapterHelper: ConversationAdapterHelper? = null
    var trashDrawable: Drawable? = null
    var message: ZangiMessage? = null
    public var movementMethod: ClickableLinkMovementMethod? = null


    /**
     * The dimension falls back to 0 when resources are null; the label must exist before attach,
     * since the observer writes to it.
     */
    init {
        timeBottomPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_link_messages_date_bottom_padding) ?: 0
        timeLeftPadding = dpToPx(12)
        isRTL = LayoutDirectionManager.isRtl()
        createMessageDate()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

    }

    open fun drawText(canvas: Canvas) {
    }

    /**
     * In RTL the conversation formatter is used; otherwise the pattern follows the 12-hour
     * setting, e.g. 14:05 gives "2:05 PM" or "14:05".
     */
    fun getDate(message: ZangiMessage): String {
        return if (isRTL) DateTimeUtils.getTimeForConversation(message.time, context)
        else {
            if (DateTimeUtils.is12HourFormat()) AppFormats.formatTimeWithPattern(message.time, "h:mm a")
            else AppFormats.formatTimeWithPattern(message.time, "HH:mm")
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_TIME_IN_CONVERSATION) {
            message?.let {
                messageDate.text = (getDate(message!!))
                // Relayout is requested because the new text can change width, e.g. "9:59" to
                // "10:00".
                messageDate.requestLayout()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes this view from every notification, not just the time update.
        NotificationCenter.removeObserverFromAll(this)
    }


    private fun createMessageDate() {
        messageDate = StatusView(context)
        with(messageDate) {
            id = R.id.message_date
            gravity = Gravity.TOP
            setTextSize(MessageCalculationStatus.textSize)
            isElipSizeEnd = false
            typeface = MessageCalculationStatus.typeface
        }
        addView(messageDate)
    }

    fun cancelTransfer(message: ZangiMessage?) {
        message?.let {
            var message: ZangiMessage = it
            // Outgoing transfers become cancelled and incoming ones failed; the status is stored
            // on the message and persisted before the transfer manager gets the same status, and
            // msgId must be non-null.
            var transferStatus: MessageTransferStatus = MessageTransferStatus.transferCancel
            if (message.isIncoming) {
                transferStatus = MessageTransferStatus.transferFailed
            }

            message.transferStatus = transferStatus
            ZangiEngine.getInstance().transportService.updateMessage(message)
            FileTransferManager.cancelTransfer(message.msgId!!, transferStatus)
        }
    }

    fun getTextHeight(text: String, textPaint: TextPaint): Int {
        textPaint.getTextBounds(text, 0, text.length, bounds)
        // Adds 4dp to the glyph bounds height; getTextWidth adds 2dp to the width.
        return bounds.height() + dpToPx(4)
    }

    fun getTextWidth(text: String, textPaint: TextPaint): Int {
        textPaint.getTextBounds(text, 0, text.length, bounds)
        return bounds.width() + dpToPx(2)
    }

    /**
     * With no message, no info or hasLink other than 1, and a base view set, the touch counts as a
     * bubble click and returns true. Otherwise the movement method handles it with the frame's
     * top-left as the layout origin; without one the result is false.
     */
    private fun checkLinkPreviewMotionEvent(ev: MotionEvent?, frame: Rect, l: StaticLayout?, spannable: Spannable?, type: Int): Boolean {
        var result: Boolean = false
        if (ev == null) {
            return false
        }
        val info = message?.zangiMessageInfo
        if (message == null || info == null || info.hasLink != 1) {
            if (baseView != null) {
                delegate?.bubbleClick(type, baseView!!.get()!!, message!!)
                return true
            }
        }

        if (movementMethod != null) {
            result = movementMethod!!.handleTouchInLayout(frame.left, frame.top, l, spannable, ev, frame)
        }

        return result
    }

    fun onTouchEvent(event: MotionEvent?, type: Int, descFrame: Rect, l: StaticLayout?, spannable: Spannable?): Boolean {
        // Missing layout or text consumes the event without handling it.
        if (l == null || spannable == null) {
            return true
        }
        if (event != null && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
            val eventDuration: Long = event.getEventTime() - event.getDownTime()
            // A tap must last over 50ms for UP or over 100ms for CANCEL and under the long-press
            // timeout, with the point shifted 5dp inside descFrame; e.g. UP after 120ms is a tap.
            if (eventDuration > (if (event.getAction() == MotionEvent.ACTION_CANCEL) 100 else 50) && eventDuration < ViewConfiguration.getLongPressTimeout() && descFrame.contains(event.getX().toInt() + dpToPx(5), event.getY().toInt() + dpToPx(5))) {
                checkLinkPreviewMotionEvent(event, descFrame, l, spannable, type)
                return true
            } else if (eventDuration >= ViewConfiguration.getLongPressTimeout() && descFrame.contains(event.getX().toInt() + dpToPx(5), event.getY().toInt() + dpToPx(5))) {
                if (baseView != null) {
                    delegate?.itemsOnLongClickFunctionality(type, baseView!!.get()!!)
                }
            }
        }
        // DOWN is consumed so later events of the gesture reach this view.
        return if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) true else super.onTouchEvent(event)
    }

    companion object {
        private val sizes = AppUtils.getCachedScreenSize(MainApplication.getMainContext())

        /**
         * 72% of the shorter screen side in integer math, e.g. 1080 wide gives 777.
         */
        val bubbleMaxWith = min(sizes[0], sizes[1]) * 72 / 100

        /**
         * The corner dimension minus 1dp, computed once when the class loads.
         */
        var cornerRadius = (MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.corner_radius) ?: 0) - dpToPx(1)
    }
}
