/*
 * Draws one media cell of a group conversation: a prepared bitmap, an overlay icon picked by
 * status, a circular transfer progress ring, a size badge, a canceled label, and a caption for
 * video. updateGroupMessage takes a MessageResult, stores its bitmap and message, and derives
 * status and badge visibility from the message's transfer status. setMediaProgress,
 * finishMediaProgress, failedMedia and hideMediaProgress then move status as a transfer advances.
 * onMeasure builds the text layouts and measures the ring, onLayout centers the icon square and
 * places the badges, and onDraw paints from those bounds. While attached, the view listens for
 * UPDATE_GROUP_MESSAGE_ITEM and replays updateGroupMessage when the broadcast message has the same
 * msgId.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar
import com.zalrebex.zangi.extended.circularprogressbar.ProgressAnimationListenerAdapter
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.managers.PaintManager
import com.zalrebex.zangi.utils.TextLayoutHelper
import com.zalrebex.zangi.voice.VoiceMessageController

/**
 * A ViewGroup whose only child can be the lazily created progress ring; init calls
 * setWillNotDraw(false) so that onDraw runs at all.
 */
class GroupMessageItem(context: Context, var position: Int) : ViewGroup(context) {
    /**
     * Base image drawn at the origin; while it is null onDraw paints nothing, not even the badges
     * or the caption.
     */
    var bitmap: Bitmap? = null
    var message: ZangiMessage? = null
    var mMediaProgressBar: CircularProgressBar? = null
    /**
     * Kept so the notification observer can swap in a fresh message and replay updateGroupMessage;
     * until it is set, notifications are ignored.
     */
    private var messageResult: MessageResult? = null
    /**
     * Selects the overlay icon in onDraw; reset to NONE by updateGroupMessage and then changed by
     * the transfer callbacks.
     */
    var status: ConversationItemAction =
        ConversationItemAction.NONE
    private var canceledBadge: MessageBadge? = null
    private val sizeTextView = MessageBadge()
    private var infoTextLayout: StaticLayout? = null
    private var isAutoPlayTurnedOn: Boolean? = false
    private val textPaint: TextPaint
    /**
     * Side of the square, 60dp, shared by the overlay icon and the progress ring.
     */
    private val iconsWidthHeight: Int
    private val textSizeTopMargin: Int
    private val iconFrame: Rect = Rect()
    /**
     * Same square as iconFrame but shifted by the view's left and top, so it is in parent
     * coordinates while iconFrame is in the view's own.
     */
    var framePositionInParent: Rect = Rect()
    /**
     * Caption drawn at the bottom left for video messages; updateGroupMessage clears it only for
     * states that are not mid-transfer.
     */
    var infoMediaText: String = ""
    var frame: Rect = Rect()
    /**
     * Copied from message.id in updateGroupMessage; stays -1 until the first update.
     */
    var dbId: Long = -1
    /**
     * Registering on attach and removing every observer on detach means a detached view gets no
     * UPDATE_GROUP_MESSAGE_ITEM callbacks.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserverFromAll(this)
    }

    protected override fun onDraw(canvas: Canvas) {
        if (bitmap == null) {
            return
        }
        val auxBitmap = bitmap
        canvas.drawBitmap(auxBitmap!!, 0f, 0f, null)
        when (status) {
            ConversationItemAction.CANCEL -> {
                IconCache.instance.cancelMediaButtonDrawable?.setBounds(iconFrame)
                IconCache.instance.cancelMediaButtonDrawable?.draw(canvas)
            }
            ConversationItemAction.UPDOWN -> {
                // A failed incoming transfer shows only the canceled label and returns early, so
                // the size badge and the caption are not drawn.
                if (this.isShowFaildIcon) {
                    canceledTextView.draw(canvas)
                    return
                }
                // Incoming messages get the download icon and outgoing ones the upload icon.
                if (message!!.isIncoming) {
                    IconCache.instance.downloadMediaButtonDrawable?.setBounds(iconFrame)
                    IconCache.instance.downloadMediaButtonDrawable?.draw(canvas)
                } else {
                    IconCache.instance.uploadMediaButtonDrawable?.setBounds(iconFrame)
                    IconCache.instance.uploadMediaButtonDrawable?.draw(canvas)
                }
            }
            // PLAY draws the play icon only for video and thumb_video; for other types nothing is
            // overlaid.
            ConversationItemAction.PLAY -> if (message!!.messageType == MessageType.video || message!!.messageType == MessageType.thumb_video) {
                IconCache.instance.playButtonBitmapDrawable?.setBounds(iconFrame)
                IconCache.instance.playButtonBitmapDrawable?.draw(canvas)
            }
            ConversationItemAction.GIF -> {
                // The GIF background and the GIF icon share iconFrame, so the icon is painted on
                // top of its background.
                IconCache.instance.gifBackground?.setBounds(iconFrame)
                IconCache.instance.gifBackground?.draw(canvas)
                IconCache.instance.gifIconDrawable?.setBounds(iconFrame)
                IconCache.instance.gifIconDrawable?.draw(canvas)
            }
            else -> {}
        }
        sizeTextView.draw(canvas)
        if (!TextUtils.isEmpty(infoMediaText) && (message!!.messageType == MessageType.video || message!!.messageType == MessageType.thumb_video)) {
            if (IconCache.instance.mediaMbBackground != null) {
                // The background spans from the left edge to the layout width plus 4dp and rises
                // from the bottom by the layout height plus 4dp; with a 50x20 px layout, 4dp of 8
                // px and a 300 px item, the bounds are 0, 272, 58, 300.
                IconCache.instance.mediaMbBackground!!.setBounds(
                    0,
                    itemHeight - (infoTextLayout?.height
                        ?: 0) - dpToPx(4), (infoTextLayout?.width ?: 0) + dpToPx(4),
                    itemHeight
                )
            }
            IconCache.instance.mediaMbBackground?.draw(canvas)
            // Translating inside save and restore insets the caption by 2dp without shifting
            // anything drawn later.
            canvas.save()
            canvas.translate(
                dpToPx(2).toFloat(),
                (itemHeight - (infoTextLayout?.height ?: 0) - dpToPx(2)).toFloat()
            )
            if (infoTextLayout != null) infoTextLayout!!.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Both sizes come from frame, which is only filled in onLayout, so they are zero before the
     * first layout.
     */
    private val itemHeight: Int
        get() = frame.bottom - frame.top
    private val itemWidth: Int
        get() = frame.right - frame.left

    protected override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        frame.left = left
        frame.top = top
        frame.right = right
        frame.bottom = bottom
        // With a 300x200 px item and a 180 px icon square, iconFrame becomes 60, 10, 240, 190, and
        // framePositionInParent is the same square offset by left and top.
        framePositionInParent.left = left + (itemWidth - iconsWidthHeight) / 2
        framePositionInParent.top = frame.top + (itemHeight - iconsWidthHeight) / 2
        framePositionInParent.right = framePositionInParent.left + iconsWidthHeight
        framePositionInParent.bottom = framePositionInParent.top + iconsWidthHeight
        iconFrame.left = (itemWidth - iconsWidthHeight) / 2
        iconFrame.top = (itemHeight - iconsWidthHeight) / 2
        iconFrame.right = iconFrame.left + iconsWidthHeight
        iconFrame.bottom = iconFrame.top + iconsWidthHeight
        // The ring is laid out only while visible, so a GONE ring keeps its old bounds.
        if (mMediaProgressBar != null && mMediaProgressBar!!.getVisibility() == View.VISIBLE) {
            mMediaProgressBar!!.layout(
                iconFrame.left,
                iconFrame.top,
                iconFrame.right,
                iconFrame.bottom
            )
        }
        // The size badge sits textSizeTopMargin below the icon square and is centered on the
        // view's width.
        val textTop = iconFrame.bottom + textSizeTopMargin
        val textBottom = textTop + sizeTextView.height
        val textLeft = (width - sizeTextView.width) / 2
        val textRight = textLeft + sizeTextView.width
        sizeTextView.setBounds(textLeft, textTop, textRight, textBottom)
        // The canceled label is centered in the whole view, over where the icon would be.
        if (this.isShowFaildIcon) {
            val textLeftCanceled = (width - canceledTextView.width) / 2.toFloat()
            val textTopCanceled = (height - canceledTextView.height) / 2.toFloat()
            val textRightCanceled = textLeftCanceled + canceledTextView.width
            val textBottomCanceled = textTopCanceled + canceledTextView.height
            canceledTextView.setBounds(
                textLeftCanceled.toInt(),
                textTopCanceled.toInt(),
                textRightCanceled.toInt(),
                textBottomCanceled.toInt()
            )
        }
    }

    /**
     * Should we show the canceled label for current message:
     * incoming with failed transfer status, except transferFailed
     * and transferFaildByLowDataUsage
     *
     * @return canceled label TRUE or FALSE
     */
    val isShowFaildIcon: Boolean
        get() {
            if (message == null) {
                return false
            }
            // Both conditions are needed: outgoing failures return false here and keep the upload
            // icon under UPDOWN.
            if (message!!.isMessageTransferStatusFaild && message!!.isIncoming) {
                return message!!.transferStatus != MessageTransferStatus.transferFailed && message!!.transferStatus != MessageTransferStatus.transferFaildByLowDataUsage
            }
            return false
        }

    /**
     * Must run before onLayout, because layout reads the badge sizes measured here; when
     * infoMediaText is empty the previous infoTextLayout is left in place, and onDraw skips it.
     */
    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        sizeTextView.measure()
        if (!TextUtils.isEmpty(infoMediaText)) {
            infoTextLayout = TextLayoutHelper.instance.createDirectionalLayout(
                widthMeasureSpec,
                infoMediaText, textPaint
            )
        }
        if (mMediaProgressBar != null && mMediaProgressBar!!.getVisibility() == View.VISIBLE) {
            // Measuring the ring exactly to the icon square makes it match iconFrame in onLayout.
            mMediaProgressBar!!.measure(
                MeasureSpec.makeMeasureSpec(
                    iconsWidthHeight,
                    MeasureSpec.EXACTLY
                ), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY)
            )
        }
        if (this.isShowFaildIcon) {
            val textStyle =
                context.resources?.getString(R.string.chat_media_cell_canceled)
            canceledTextView.text = textStyle ?: ""
            canceledTextView.measure()
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    val recordService: VoiceMessageController
        get() = Engine.getInstance().recorder
    private val canceledTextView: MessageBadge
        /**
         * Created on first access, so cells that never show the canceled label allocate no badge.
         */
        private get() {
            if (canceledBadge == null) {
                canceledBadge = MessageBadge()
            }
            return canceledBadge!!
        }

    private fun addObservers() {
        NotificationCenter
            .addObserver(this, NotificationId.UPDATE_GROUP_MESSAGE_ITEM) { obj ->
                if (obj != null) {
                    // Matching is by msgId, and the stored messageResult is reused with the new
                    // message, so its bitmap carries over.
                    val zm = obj as ZangiMessage
                    if (zm.msgId == message?.msgId && messageResult != null) {
                        messageResult!!.message = zm
                        updateGroupMessage(messageResult)
                    }
                }
            }
    }

    fun finishMediaProgress(zm: ZangiMessage) {
        // The empty-listener check means a call made while the finishing animation is still
        // running adds no second listener; when getListeners() returns null nothing happens.
        if (mediaProgressBar.getListeners() != null && mediaProgressBar.getListeners().size == 0) {
            mediaProgressBar.setProgress(100.0f)
            mediaProgressBar.addListener(object : ProgressAnimationListenerAdapter() {
                override fun onProgressAnimationEnd(progress: Float) {
                    super.onProgressAnimationEnd(progress)
                    // At the end of the animation, video moves to PLAY and anything else to NONE;
                    // the listener then removes itself and hides the ring and the badge.
                    status =
                        if (zm.isVideoMessage) ConversationItemAction.PLAY else ConversationItemAction.NONE
                    mediaProgressBar.removeListener(this)
                    mediaProgressBar.setVisibility(View.GONE)
                    sizeTextView.hidden = true
                }
            })
        }
    }

    fun failedMedia(message: ZangiMessage) {
        // Only a failed status changes status: a GIF gets the GIF overlay, anything else the
        // up/down icon; otherwise status stays as it was.
        if (message.isMessageTransferStatusFaild) {
            status = if (message.isGif) ConversationItemAction.GIF else ConversationItemAction.UPDOWN
        }
        if (mMediaProgressBar != null) {
            mMediaProgressBar!!.setVisibility(View.GONE)
            mMediaProgressBar!!.stopAnimation()
        }
        sizeTextView.hidden = true
        // Only a non-GIF UPDOWN cell shows the badge again, now holding the full file size.
        if (status === ConversationItemAction.UPDOWN && !message.isGif) {
            sizeTextView.hidden = false
            sizeTextView.text =
                PhoneUtils.formatFileSizeLong(message.fileSize)
        }
    }

    /**
     * Created once, white with a 2dp stroke, and added as a child so onMeasure and onLayout size
     * it.
     */
    private fun createCircularProgressBar() {
        val bar = CircularProgressBar(getContext())
        mMediaProgressBar = bar
        bar.setId(R.id.circular_progress_bar)
        bar.setColor(
            ContextCompat.getColor(
                getContext(),
                R.color.color_white
            )
        )
        bar.setThickness(dpToPx(2))
        this.addView(bar as View)
    }

    fun prepareMediaAnimation(zm: ZangiMessage) {
        // For a GIF the ring and the badge are hidden without touching status; other types switch
        // to CANCEL and show the ring at 5 percent, so a sliver shows before the first real
        // progress.
        if (zm.isGif) {
            if (mMediaProgressBar != null) {
                mMediaProgressBar!!.setVisibility(View.GONE)
            }
            sizeTextView.hidden = true
        } else {
            status = ConversationItemAction.CANCEL
            mediaProgressBar.setVisibility(View.VISIBLE)
            mediaProgressBar.setProgress(5f)
        }
    }

    /**
     * Hide progress bar , recalculate Action type
     *
     * @param message ZangiMessage
     * @param isError when set, a message still compressing restarts the progress animation
     */
    fun hideMediaProgress(message: ZangiMessage, isError: Boolean) {
        // From updateGroupMessage this branch is never taken, because compressing messages return
        // earlier there.
        if (message.transferStatus == MessageTransferStatus.transferCompress && isError) {
            prepareMediaAnimation(message)
            return
        }
        if (message.isGif) {
            if (!isAutoPlayTurnedOn!!) {
                status = ConversationItemAction.GIF
            }
        }
        // The final status is PLAY only for a video whose transfer is done, and NONE for
        // everything else.
        status =
            if (message.isVideoMessage && message.transferStatus == MessageTransferStatus.transferDone) ConversationItemAction.PLAY else ConversationItemAction.NONE
        sizeTextView.hidden = true
        if (mMediaProgressBar != null) {
            mMediaProgressBar!!.setVisibility(View.GONE)
            mMediaProgressBar!!.stopAnimation()
        }
    }

    /**
     * Creates the ring on first use; code that only hides the ring checks mMediaProgressBar
     * instead, so no ring is created just to be hidden.
     */
    val mediaProgressBar: CircularProgressBar
        get() {
            if (mMediaProgressBar == null) {
                createCircularProgressBar()
            }
            return mMediaProgressBar!!
        }

    fun setMediaProgress(zm: ZangiMessage, pr: Double) {
        Logger.info(TAG, "pr -> = $pr")
        // For a GIF the ring is hidden and only status changes; no size text is written.
        if (!zm.isGif) {
            mediaProgressBar.setVisibility(View.VISIBLE)
        } else {
            if (mMediaProgressBar != null) {
                mMediaProgressBar!!.setVisibility(View.GONE)
            }
        }
        status = ConversationItemAction.CANCEL
        if (!zm.isGif) {
            val progress: Float = (100 * pr).toFloat()
            mediaProgressBar.setProgress(progress)
            // With a file size of 2,000,000 and pr of 0.25, the badge reads the formatted 500,000
            // over the formatted 2,000,000.
            setSizeText(zm, pr)
            // The badge text changes width, so layout must run again to re-center it.
            requestLayout()
            // Progress arrives as a fraction, so 0.42 draws 42 percent; finishing only starts once
            // pr reaches 1, and never while the stored message is still compressing.
            if (pr >= 1 && message?.transferStatus != MessageTransferStatus.transferCompress) {
                finishMediaProgress(zm)
            }
        }
    }

    private fun setSizeText(message: ZangiMessage, completed: Double) {
        val currentSize = getCurrentSize(message, completed)
        val allSize: String = getFullSize(message)
        sizeTextView.text = "$currentSize / $allSize"
        sizeTextView.hidden = false
    }

    private fun getFullSize(message: ZangiMessage): String {
        // Progress text uses formatFileSize on a Double, while the failed and low-data paths use
        // formatFileSizeLong on the raw size.
        return PhoneUtils.formatFileSize(message.fileSize.toDouble())
    }

    private fun getCurrentSize(message: ZangiMessage, completed: Double): String {
        val sizeInBytes: String =
            PhoneUtils.formatFileSize(message.fileSize.toDouble() * completed)
        return sizeInBytes
    }

    /**
     * The checks run in a fixed order: sending or downloading, then compressing, then low data
     * usage, then any other failure, then a finished transfer; each branch ends with requestLayout
     * and returns.
     */
    fun updateGroupMessage(messageResult: MessageResult?) {
        if (messageResult == null) {
            return
        }
        // Hiding the badge and resetting status first keeps state left over from the previous
        // message out of the new one.
        sizeTextView.hidden = true
        this.messageResult = messageResult
        this.bitmap = messageResult.bitmap
        message = messageResult.message
        // Requires messageResult.message to be non-null, or this line throws.
        dbId = message!!.id
        status = ConversationItemAction.NONE
        if (message!!.transferStatus === MessageTransferStatus.transferSending || message!!.transferStatus === MessageTransferStatus.transferDownloading) {
            prepareMediaAnimation(message!!)
            // Starts the badge at zero progress, so it reads a zero size over the full size.
            setSizeText(message!!, 0.0)
            sizeTextView.hidden = false
            requestLayout()
            return
        } else if (message!!.transferStatus === MessageTransferStatus.transferCompress) {
            prepareMediaAnimation(message!!)
            requestLayout()
            return
        } else if (message!!.transferStatus === MessageTransferStatus.transferFaildByLowDataUsage) {
            // Low data usage shows the up/down icon with the full size, offering a manual retry
            // without a progress ring.
            status = ConversationItemAction.UPDOWN
            sizeTextView.text =
                PhoneUtils.formatFileSizeLong(message!!.fileSize)
            sizeTextView.hidden = false
            requestLayout()
            return
        }
        infoMediaText = ""
        if (message!!.isMessageTransferStatusFaild) {
            failedMedia(message!!)
            requestLayout()
            return
        }
        // Passing true would restart the animation for a compressing message, but that case has
        // already returned above.
        hideMediaProgress(message!!, true)
        requestLayout()
    }

    init {
        textPaint = PaintManager.getSmallBoldPaint()
        iconsWidthHeight = dpToPx(60)
        textSizeTopMargin = dpToPx(8)
        // Without this, a ViewGroup skips onDraw and the cell would stay blank.
        setWillNotDraw(false)
        // Autoplay comes from app preferences and defaults to true when the key is absent.
        this.isAutoPlayTurnedOn = MainApplication.getMainContext()
            .getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
            .getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true)
    }

    companion object {
        private const val TAG = "GroupMessageItem"
    }
}
