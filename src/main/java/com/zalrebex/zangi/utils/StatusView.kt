/*
 * Draws a chat message's time and status icons straight onto the canvas, with an optional Lottie
 * clock animation as its only child view. Setting `message` formats the time into `text`,
 * registers this view as a weak status listener on the `calculationObj` view state, and calls
 * `updateStatus`. `updateStatus` then picks the clock, the left and right bitmaps and the text
 * color from that state. A change to `text` rebuilds a StaticLayout right away once the view has
 * been laid out, and otherwise requests layout, so that onMeasure builds it for the measured
 * width. dispatchDraw paints the background, the bitmaps and the layout before the child.
 * `calculationObj` must be set before `message`, because `updateStatus` does nothing while it is
 * null.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.cache.MessageCache
import com.zalrebex.zangi.core.cache.MessageStatusListener
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.CallSettings
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.IconCache
import java.lang.ref.WeakReference
import java.text.Bidi

/**
 * A ViewGroup so that the Lottie clock can be added, measured and placed as a child.
 * MessageStatusListener lets the cached view state call updateStatus when the status changes.
 */
class StatusView : ViewGroup, Drawable.Callback, MessageStatusListener {

    /**
     * Pixel size used both when measuring the clock child and when placing it in onLayout; falls
     * back to 0 if resources are null.
     */
    val loadingViewSize = MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0
    /**
     * Non-null only while a clock child is attached; created through loadingView and cleared by
     * hideLoadingView.
     */
    var mLoadingView: LottieAnimationView? = null

    /**
     * When true, dispatchDraw paints statusViewBackground and applies nonzero background paddings;
     * when false, those paddings are zeroed.
     */
    var canShowBackground: Boolean = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    var text: CharSequence? = null
        get() = field
        set(text) {
            // Skipping equal text avoids a layout rebuild or relayout when a rebind sets the same
            // time again.
            if (field == text) return
            field = text
            recreateLayoutMaybe()
        }
    private var offsetX: Int = 0

    private var _message: ZangiMessage? = null
    private var layout: Layout? = null
    /**
     * Set in onLayout and cleared on detach; recreateLayoutMaybe uses it to choose between
     * rebuilding directly and requesting layout.
     */
    private var wasLayout: Boolean = false
    private var leftBitmap: Bitmap? = null
    private var rightBitmap: Bitmap? = null
    private val dateWhiteColor = ContextCompat.getColor(MainApplication.getContext(), R.color.color_white)
    private val dateIncomingColor = ContextCompat.getColor(MainApplication.getContext(), R.color.conversation_messages_incoming_date_color)
    private val dateOutGoingColor = ContextCompat.getColor(MainApplication.getContext(), R.color.conversation_messages_incoming_date_color)

    var isRTL: Boolean = false
    var calculationObj: MessageCache? = null
    var textHeight: Int = 0
    var textWidth: Int = 0
    var gravity: Int = Gravity.END or Gravity.TOP
    var isElipSizeEnd = true

    var typeface: Typeface
        get() = textPaint.typeface
        set(typeface) {
            textPaint.typeface = typeface
        }

    /**
     * Bounds are set to the full view size both in onMeasure and again in dispatchDraw before
     * painting.
     */
    private var statusViewBackground: Drawable? = IconCache.instance.messageDateBackground
    /**
     * dispatchDraw reassigns these three paddings on every frame according to canShowBackground,
     * so onLayout reads whatever the last draw left.
     */
    private var backgroundDrawableLeftPadding = dpToPx(6)
    private var backgroundDrawableRightPadding = dpToPx(4)
    private var backgroundDrawableTopBottomPadding = dpToPx(2)
    private val rightBitmapPadding = dpToPx(2)
    private val leftBitmapPadding = dpToPx(4)
    private val padding = dpToPx(10)
    private val onePadding = dpToPx(1)

    val textSize: Int
        get() = textPaint.textSize.toInt()
    var textColor: Int
        get() = textPaint.color
        set(color) {
            textPaint.color = color
        }
    /**
     * Sums the left bitmap plus its padding, the right bitmap plus its padding, the measured text
     * and the View background's horizontal padding. Example with no background or right bitmap:
     * left bitmap 20px, leftBitmapPadding 8px, text 60px gives 88. Null or empty text gives 0.
     */
    val textWidthPaint: Int
        get() {
            val text = text
            if (text != null && text != "") {
                val paint = textPaint
                var resultWidth = 0
                val leftBitmap = leftBitmap
                if (leftBitmap != null) {
                    resultWidth = resultWidth + leftBitmapPadding + leftBitmap.width
                }
                val rightBitmap = rightBitmap
                if (rightBitmap != null) {
                    resultWidth = resultWidth + rightBitmap.width + rightBitmapPadding
                }
                // `background` is the View's own background, not statusViewBackground, so its
                // padding only counts when one is set on the view.
                val bg = background
                if (bg != null) {
                    val padding = Rect()
                    bg.getPadding(padding)
                    resultWidth = resultWidth + paint.measureText(text.toString()).toInt() + padding.left + padding.right
                } else {
                    resultWidth = resultWidth + paint.measureText(text.toString()).toInt()
                }
                return resultWidth
            } else {
                return 0
            }
        }

    val textHeightPaint: Int
        get() {
            val text = text
            if (text != null && text != "") {
                val paint = textPaint
                val bounds = Rect()
                paint.getTextBounds(text.toString(), 0, text.length, bounds)
                val result: Int
                val bg = background
                if (bg != null) {
                    val padding = Rect()
                    bg.getPadding(padding)
                    // Height is taken from the advance width of the sample "Aa" rather than from
                    // the bounds measured above.
                    result = paint.measureText("Aa").toInt() + padding.top + padding.bottom
                } else {
                    result = paint.measureText("Aa").toInt()
                }
                return result
            } else {
                return 0
            }
        }

    /**
     * Order matters: text is set first, the listener is registered next, and updateStatus runs
     * last, because it reads `message` for color and bitmaps. A null message sets text to ""
     * rather than null, so createLayout still builds an empty layout.
     */
    var message: ZangiMessage?
        get() = _message
        set(message) {
            _message = message
            if (message != null) {
                this.text = getDate(message)
            } else {
                this.text = ""
            }
            if (calculationObj != null && calculationObj!!.viewState != null) {
                // A weak reference means the cached view state does not keep this view from being
                // garbage collected.
                calculationObj!!.viewState.listener = WeakReference<MessageStatusListener>(this)
            }
            updateStatus()
        }

    /**
     * The first access creates and attaches the clock, so showLoadingView adds the child on its
     * first call.
     */
    val loadingView: LottieAnimationView
        get() {
            if (mLoadingView == null) {
                createLottie()
            }
            return mLoadingView!!
        }

    var isBold: Boolean
        get() = textPaint.isFakeBoldText
        set(bold) {
            textPaint.isFakeBoldText = bold
        }

    constructor(context: Context) : super(context) {}

    /**
     * Starts at half speed, GONE, with the white asset; showLoadingView chooses the asset actually
     * played.
     */
    private fun createLottie() {
        mLoadingView = LottieAnimationView(context)
        mLoadingView?.id = R.id.lottie_animation
        mLoadingView?.setAnimation("data_white.json")
        mLoadingView?.speed = 0.5f
        mLoadingView?.visibility = View.GONE
        addView(mLoadingView)
    }

    /**
     * Before the first onLayout, measuredWidth is not known for this text, so the build is
     * deferred to the next measure. After that, the layout is rebuilt at the current measured
     * width without a new measure pass.
     */
    private fun recreateLayoutMaybe(): Boolean {
        if (wasLayout) {
            return createLayout(measuredWidth)
        } else {
            requestLayout()
            return true
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Reset so that a text change while detached goes through requestLayout and is rebuilt on
        // the next measure.
        wasLayout = false
    }

    /**
     * Only the clock child is positioned: right-aligned inside the background paddings and
     * vertically centered. Example with measuredWidth 200, loadingViewSize 24 and paddings 12 and
     * 8: left 156, right 192.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        wasLayout = true
        if (mLoadingView != null) {
            val cLeft = measuredWidth - loadingViewSize - backgroundDrawableLeftPadding - backgroundDrawableRightPadding
            val cTop = measuredHeight / 2 - loadingViewSize / 2
            val cRight = measuredWidth - backgroundDrawableRightPadding
            val cBottom = measuredHeight / 2 + loadingViewSize / 2
            mLoadingView!!.layout(cLeft, cTop, cRight, cBottom)
        }
    }

    /**
     * Width always takes the spec size whatever its mode. Height takes the spec size only for
     * EXACTLY, and textHeight otherwise.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        var height = View.MeasureSpec.getSize(heightMeasureSpec)

        createLayout(width)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        if (heightMode != View.MeasureSpec.EXACTLY) {
            height = textHeight
        }

        if (statusViewBackground != null) {
            statusViewBackground!!.setBounds(0, 0, width, height)
        }
        if (mLoadingView != null) {
            mLoadingView!!.measure(loadingViewSize, loadingViewSize)
        }
        setMeasuredDimension(width, height)
    }

    /**
     * Ellipsizes to `width` when isElipSizeEnd is set, then builds the layout 8dp wider than
     * `width`. Alignment comes from the base direction of the unellipsized text. If an exception
     * is thrown, the previous layout stays in place. The method always invalidates and returns
     * true.
     */
    private fun createLayout(width: Int): Boolean {
        if (text != null) {
            val paint = textPaint
            try {
                var text: CharSequence = text!!
                if (isElipSizeEnd) {
                    text = TextUtils.ellipsize(text, paint, width.toFloat(), TextUtils.TruncateAt.END)
                }
                // With DIRECTION_DEFAULT_LEFT_TO_RIGHT, text with no strong directional characters
                // gets base level 0. "10:30 AM" is also LTR because of its Latin letters, so it
                // uses ALIGN_NORMAL; a paragraph starting in an RTL script uses ALIGN_OPPOSITE.
                val bid = Bidi(this.text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
                layout = if (bid.baseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT.toInt()) {
                    StaticLayout(text, 0, text.length, paint, width + dpToPx(8), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
                } else {
                    StaticLayout(text, 0, text.length, paint, width + dpToPx(8), Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false)
                }

            } catch (e: Exception) {

            }

        } else {
            // No text means no layout, and both cached text dimensions drop to 0.
            layout = null
            textWidth = 0
            textHeight = 0
        }
        invalidate()
        return true
    }

    /**
     * Without a layout, only the children are drawn. Otherwise the order is background, then
     * padding and offset choice, translation, bitmaps, text, restore, and finally the children, so
     * the clock sits on top.
     */
    override fun dispatchDraw(canvas: Canvas) {
        if (layout == null || canvas == null) {
            super.dispatchDraw(canvas)
            return
        }
        val layout = layout

        if (canShowBackground) {
            if (statusViewBackground != null) {
                statusViewBackground!!.setBounds(0, 0, width, height)
                statusViewBackground!!.draw(canvas)
            }
            // Paddings are restored here each frame because the no-bitmap branch below may lower
            // the left padding to 5dp.
            backgroundDrawableLeftPadding = dpToPx(6)
            backgroundDrawableRightPadding = dpToPx(4)
            backgroundDrawableTopBottomPadding = dpToPx(2)
        } else {
            backgroundDrawableLeftPadding = 0
            backgroundDrawableRightPadding = 0
            backgroundDrawableTopBottomPadding = 0
        }

        var right = 0f
        val rightBitmap = rightBitmap
        val leftBitmap = leftBitmap
        // The four branches choose the horizontal shift and the right bitmap's x, in translated
        // coordinates. Example with only a right bitmap: measuredWidth 120, bitmap 30, paddings 12
        // and 8 give right 70, which lands at 82 on the view after the 12px shift.
        if (rightBitmap != null && leftBitmap == null) {

            offsetX = backgroundDrawableLeftPadding
            right = (measuredWidth - rightBitmap.width - backgroundDrawableLeftPadding - backgroundDrawableRightPadding).toFloat()
        } else if (rightBitmap != null && leftBitmap != null) {
            offsetX = leftBitmapPadding + padding
            right = (measuredWidth - rightBitmap.width
                    - leftBitmap.width
                    - leftBitmapPadding).toFloat()
        } else if (rightBitmap == null && leftBitmap != null) {
            offsetX = leftBitmapPadding + padding
            right = (measuredWidth - leftBitmap.width - leftBitmapPadding).toFloat()
        } else {
            if (canShowBackground) {
                // With no bitmaps and a visible background, the text starts 5dp in instead of 6dp.
                backgroundDrawableLeftPadding = dpToPx(5)
            }
            offsetX = backgroundDrawableLeftPadding
        }
        // When offsetX is 0 no translation is applied, so the vertical background padding is also
        // not applied.
        if (offsetX != 0) {
            canvas.save()
            canvas.translate(offsetX.toFloat(), backgroundDrawableTopBottomPadding.toFloat())
        }
        if (leftBitmap != null) {
            // A left bitmap always comes with offsetX = leftBitmapPadding + padding, so drawing it
            // at minus that amount puts it at the view's left edge, 1dp down.
            canvas.drawBitmap(leftBitmap, (-(leftBitmapPadding + padding)).toFloat(), onePadding.toFloat(), paint)
        }
        if (rightBitmap != null) {
            canvas.drawBitmap(rightBitmap, right, rightBitmapPadding.toFloat(), paint)
        }
        layout!!.draw(canvas)
        if (offsetX != 0) {
            canvas.restore()
        }
        super.dispatchDraw(canvas)
    }

    /**
     * RTL uses DateTimeUtils with the context; otherwise the time is formatted with the fixed
     * pattern "h:mm a".
     */
    fun getDate(zangiMessage: ZangiMessage): String {
        if (isRTL) {
            return DateTimeUtils.formatTimeWithSuffix(zangiMessage.time, context)
        }
        return AppFormats.formatTimeWithPattern(zangiMessage.time, "h:mm a")
    }

    /**
     * Takes dp and converts it to pixels; an unchanged size returns early. Setting the size does
     * not rebuild the layout, so the new size applies at the next createLayout.
     */
    fun setTextSize(size: Int) {
        val newSize = dpToPx(size)
        if (newSize.toFloat() == textPaint.textSize) {
            return
        }
        textPaint.textSize = newSize.toFloat()
    }

    /**
     * Returning false lets the framework draw with alpha without an offscreen buffer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * Null clears either side. Only invalidate is called, with no relayout, although
     * textWidthPaint reads these bitmaps.
     */
    fun setCompoundDrawablesWithIntrinsicBounds(leftBitmap: Bitmap?,
                                                rightBitmap: Bitmap?) {
        this.leftBitmap = leftBitmap
        this.rightBitmap = rightBitmap

        invalidate()
    }

    /**
     * Acts only when the clock is not already visible, so repeated calls do not restart the
     * animation. The asset is chosen by isWhiteColor.
     */
    fun showLoadingView() {
        if (loadingView.visibility != View.VISIBLE) {
            loadingView.visibility = View.VISIBLE
            if (isWhiteColor()) {
                loadingView.setAnimation("data_white.json")
            } else {
                loadingView.setAnimation("clock_animation.json")
            }
            loadingView.playAnimation()
            loadingView.loop(true)
        }
    }

    fun hideLoadingView() {
        // Returns early only if a clock exists and is already GONE. Otherwise it stops the
        // animation, detaches the clock and drops it, so the next show creates a new one.
        if (mLoadingView != null && mLoadingView!!.visibility == View.GONE) {
            return
        }
        mLoadingView?.visibility = View.GONE
        mLoadingView?.cancelAnimation()
        mLoadingView?.loop(false)
        removeView(mLoadingView)
        mLoadingView = null
    }

    /**
     * True only for image or video messages whose msg is null or empty; false when there is no
     * message.
     */
    fun isWhiteColor(): Boolean {
        val message = message ?: return false
        if (message.messageType != MessageType.image && message.messageType != MessageType.video) {
            return false
        } else {
            message.msg ?: return true
            return message.msg == ""
        }
    }

    /**
     * Entry point for both the listener and the message setter. The clock is handled first, then
     * the bitmaps and color, and setting the bitmaps triggers the redraw.
     */
    override fun updateStatus() {
        if (calculationObj == null)
            return
        showOrHideLoadingView()
        val leftDrawable = getStatusLeftBitmap()
        val rightDrawable = getStatusRightBitmap()
        updateTextColor()
        setCompoundDrawablesWithIntrinsicBounds(leftDrawable, rightDrawable)
    }

    fun updateTextColor() {
        if (isWhiteColor()) {
            textColor = dateWhiteColor
        } else {
            val message = message
            if (message != null && message.isIncoming) {
                textColor = dateIncomingColor
            } else {
                textColor = dateOutGoingColor
            }
        }
    }

    /**
     * Hides the clock while highlighted or expanded, and for seen, serverRecived, preAckServer and
     * delivery. Other statuses show it, except within 500ms of viewState.timestamp when the
     * message or conversation is null or the conversation isGroupCreated; in that case a recheck
     * is posted instead. Example: timestamp 200ms old in a group-created conversation gives no
     * clock now; if the status is still pending 500ms later, updateStatus runs again and the clock
     * shows.
     */
    private fun showOrHideLoadingView() {
        if (calculationObj!!.viewState.isHighlighted || calculationObj!!.viewState.isExpanded) {
            hideLoadingView()
            return
        }
        if (calculationObj!!.viewState.status === MessageStatus.seen) {
            hideLoadingView()
            return
        }
        if (calculationObj!!.viewState.status === MessageStatus.serverRecived || calculationObj!!.viewState.status === MessageStatus.preAckServer) {
            hideLoadingView()
            return
        }
        if (calculationObj!!.viewState.status === MessageStatus.delivery) {
            hideLoadingView()
            return
        }

        val nowMillis = System.currentTimeMillis()
        // Math.abs means a timestamp up to 500ms in the future also counts as recent.
        val diff = Math.abs(nowMillis - calculationObj!!.viewState.timestamp)
        if (diff < 500) {
            val conversation = message?.conversation
            if (message == null || conversation == null || conversation.isGroupCreated) {
                // re-check shortly before showing the loading clock for a freshly sent message
                ThreadUtils.postDelayedOnMain({
                    if (context != null) {
                        // Only pending triggers a recheck; other statuses have no clock to show
                        // after the delay.
                        if (calculationObj!!.viewState.status === MessageStatus.pending) {
                            updateStatus()
                        }
                    }

                }, 500)

                return
            }
        }
        showLoadingView()

    }

    /**
     * Uses the same status groups as showOrHideLoadingView, so the chosen icon matches whether the
     * clock is shown. Each icon comes from IconCache and is loaded from resources when the cache
     * slot is null. Highlighted or expanded views get no icon.
     */
    private fun getStatusRightBitmap(): Bitmap? {
        if (calculationObj!!.viewState.isHighlighted || calculationObj!!.viewState.isExpanded)

            return null
        if (calculationObj!!.viewState.status === MessageStatus.seen) {
            // CACHE IMG
            var bmp = IconCache.instance.statusSeenBitmap
            if (bmp == null) {
                bmp = IconCache.instance.loadBitmap(MainApplication.getContext(), R.drawable.status_seen)
            }
            return bmp
        }
        if (calculationObj!!.viewState.status === MessageStatus.serverRecived || calculationObj!!.viewState.status === MessageStatus.preAckServer) {
            var bmp: Bitmap?
            if (isWhiteColor()) {
                bmp = IconCache.instance.whiteStatusSentBitmap
                if (bmp == null) {
                    bmp = IconCache.instance.loadBitmap(MainApplication.getContext(), R.drawable.white_status_sent)
                }
            } else {
                // CACHE IMG
                bmp = IconCache.instance.statusSentBitmap
                if (bmp == null) {
                    bmp = IconCache.instance.loadBitmap(MainApplication.getContext(), R.drawable.status_sent)
                }
            }
            return bmp
        }
        if (calculationObj!!.viewState.status === MessageStatus.delivery) {
            // CACHE IMG
            var bmp = IconCache.instance.statusDeliveredBitmap
            if (bmp != null)
                return bmp
            bmp = IconCache.instance.loadBitmap(MainApplication.getContext(), R.drawable.status_delivered)
            return bmp
        }
        // While connected, a message less than 500 ms old in a null or group-created conversation
        // shows the sent tick instead of the empty icon. This covers the same short window in
        // which the clock is held back.
        if (CallSettings.isConnected()) {
            val nowMillis = System.currentTimeMillis()

            val diff = Math.abs(nowMillis - calculationObj!!.viewState.timestamp)
            if (diff < 500) {
                val conversation = message?.conversation
                if (message == null || conversation == null || conversation.isGroupCreated) {
                    // CACHE IMG
                    var bmp = IconCache.instance.statusSentBitmap
                    if (bmp != null)
                        return bmp

                    bmp = IconCache.instance.loadBitmap(MainApplication.getContext(), R.drawable.status_sent)
                    return bmp
                }
            }
            Logger.info("bbb", "lll")
        }

        // CACHE IMG
        var bmp = IconCache.instance.statusEmptyBitmap
        if (bmp != null)
            return bmp
        bmp = IconCache.instance.loadBitmap(MainApplication.getContext(), R.drawable.status_empty)
        return bmp
    }

    /**
     * The left icon appears only for edited messages and is the cached bitmap as is, which may be
     * null.
     */
    private fun getStatusLeftBitmap(): Bitmap? {
        val message = message
        return if (message != null && message.isEdited)
            IconCache.instance.editedMessageBitmap
        else
            null
    }
}
