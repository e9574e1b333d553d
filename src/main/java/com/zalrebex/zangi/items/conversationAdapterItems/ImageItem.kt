/*
 * Renders one image or GIF message of a conversation list as a custom view group: a rounded media
 * image, overlay buttons for transfer state, a caption with clickable links, and the message time.
 * updateItem binds a message: it stores the message and its context in fields, loads the picture
 * through Glide, sets the caption text and registers a transfer listener for in-flight transfers.
 * onMeasure then sizes the item from those fields, and onLayout places each visible child. The
 * click listeners read the fields that updateItem stores, so it must run before any click does
 * anything. The reload and GIF buttons start a transfer and then call updateItem again to redraw
 * the new state.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.text.Layout
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextUtils
import android.text.util.Linkify
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.callbacks.ViewActionListener
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.utils.ClickableLinkMovementMethod
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.AppUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
class ImageItem(context: Context, skipInit: Boolean) : BaseMediaView(context) {
    /**
     * Set by updateItem from the emoji parse of the caption and read by onLayout, which then gives
     * the caption 13dp of extra height.
     */
    private var isEmojy: Boolean = false
    /**
     * Pixel sizes are converted from dp once, when the view is built, so measuring and laying out
     * do no conversions.
     */
    private val descriptionLeftPadding = dpToPx(11)
    private val descriptionTopPadding = dpToPx(6)
    private val descriptionRightPadding = dpToPx(11)
    private var descriptionBottomPadding = dpToPx(4)
    private val textSizeTopMargin = dpToPx(8)

    /**
     * One of these two values is copied into timeRightPadding by updateItem, depending on the
     * message direction.
     */
    private val timeRightPaddingDimens = dpToPx(9)
    private val timeRightPaddingDimensForOutgoing = dpToPx(7)

    /**
     * Used for outgoing messages only; for incoming messages updateItem sets
     * timeRightDrawableLeftPadding to 0.
     */
    private val timeRightDrawableLeftPaddingForOutgoing = dpToPx(3)

    private var isIncomingMessage: Boolean = false

    /**
     * These lateinit fields are first assigned in updateItem, so any listener that reads them
     * before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var conversationAdapterHelper: ConversationAdapterHelper
    private lateinit var descriptionLayout: StaticLayout
    private lateinit var mLinkMovementMethodClickListener: ViewActionListener
    private var mLinkDescription: TextView? = null

    /**
     * Caches the Glide options that the option getter builds; updateItem replaces it with a copy
     * resized to the current image size.
     */
    private var optionField: RequestOptions? = null

    /**
     * searchKey and position are kept so that the reload and GIF buttons can call updateItem again
     * with the same arguments.
     */
    private var searchKey: String? = null
    private var position: Int = 0

    /**
     * Wraps the caption's current text at the given width with 1.0 line spacing and no font
     * padding; onMeasure reads its width and height. It always returns true.
     */
    private fun createDescriptionLayout(width: Int): Boolean {
        descriptionLayout = StaticLayout(linkDescription.text, 0, linkDescription.text.length,
                linkDescription.paint, width, Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, false)
        return true
    }

    /**
     * When skipInit is true, no media image or listeners are created, so every later call through
     * mediaImage?. does nothing.
     */
    init {
        if (!skipInit) {
            // GIF autoplay defaults to true when the preference has never been written.
            isAutoPlayTurnedOn = MainApplication.getMainContext().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true)
            iconsWidthHeight = dpToPx(60)
            cancelButtonId = R.drawable.cancel_media_button
            createMediaImage()
            makeClickListeners()
        }
    }

    /**
     * Runs only through the linkDescription getter, so items without captions never create this
     * TextView.
     */
    private fun createLinkDescription() {

        mLinkDescription = TextView(context)
        mLinkDescription?.id = R.id.link_description

        // If the context or its resources are null, the max width falls back to 0.
        mLinkDescription?.maxWidth = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0
        // The dimension is applied in raw pixels; COMPLEX_UNIT_PX stops the value from being
        // scaled again as sp.
        mLinkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.incoming_outgoing_text_size)?.toFloat() ?: 0f)

        mLinkDescription?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
        mLinkDescription?.ellipsize = TextUtils.TruncateAt.END
        addView(linkDescription)
    }

    private fun createMediaImage() {
        val imageView = ConversationItemImageView(context)
        imageView.cornerRadius = BaseItem.cornerRadius.toFloat()
        mediaImage = imageView
        mediaImage?.id = R.id.image_row_image_view
        mediaImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(mediaImage)
    }

    /**
     * Creates the caption on first access and returns it; code that must not create it uses
     * mLinkDescription?. instead.
     */
    private val linkDescription: TextView
        get() {
            if (mLinkDescription == null) {
                createLinkDescription()
            }
            return mLinkDescription!!
        }

    /**
     * On first access, builds options for the horizontal image size with a center crop and rounded
     * corners, then returns the cached instance after that.
     */
    @get:SuppressLint("CheckResult")
    private val option: RequestOptions
        get() {
            if (optionField == null) {
                optionField = RequestOptions().override(horizontalImageWidth, horizontalImageHeight)
                // By now optionField is non-null, so this reentrant getter call returns the cached
                // object; the result is ignored, so the transforms take effect only because Glide
                // changes the options object in place.
                option.transform(CenterCrop(), RoundedCorners(BaseItem.cornerRadius))
            }
            return optionField!!
        }

    private fun makeClickListeners() {

        // A tap on the bubble outside the image reaches the delegate only when a message, a live
        // container view and a delegate are all present.
        setOnClickListener {
            if (message == null || baseView?.get() == null || delegate == null) return@setOnClickListener
            delegate?.bubbleClick(position, baseView!!.get()!!, message!!)
        }

        setOnLongClickListener {
            if (baseView?.get() == null || delegate == null) return@setOnLongClickListener true
            delegate?.itemsOnLongClickFunctionality(position, baseView!!.get()!!)

            return@setOnLongClickListener true
        }

        // In selection mode a tap on the image goes to itemsOnClickFunctionality rather than
        // opening the media.
        mediaImage?.setOnClickListener {
            if (baseView != null && baseView!!.get() != null && baseView!!.get()!!.isInSelectedMode && delegate != null) {
                delegate?.itemsOnClickFunctionality(position, baseView!!.get()!!)
                return@setOnClickListener
            }
            if (message == null || baseView?.get() == null || delegate == null) return@setOnClickListener
            // Throws if the bound message has no msgId.
            delegate?.mediaImageClick(position, baseView!!.get()!!, message!!, it, message!!.msgId!!)
        }

        mediaImage?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (baseView != null && baseView!!.get() != null && baseView!!.get()!!.isInSelectedMode && delegate != null) {
                    delegate?.itemsOnLongClickFunctionality(position, baseView!!.get()!!)
                    return true
                }
                if (baseView?.get() == null || delegate == null) return true
                delegate?.itemsOnLongClickFunctionality(position, baseView!!.get()!!)
                return true
            }
        })
        // Incoming messages are downloaded and outgoing ones uploaded.
        mGifMediaButton?.setOnClickListener {
            if (message == null || baseView?.get() == null) return@setOnClickListener
            if (isIncomingMessage) {
                downloadMessage(message!!)
            } else {
                uploadMessage(message!!)
            }
            // The status is set to the in-flight state after starting the transfer, and the item is
            // rebound so that its buttons reflect the new state.
            message!!.transferStatus = if (isIncomingMessage) MessageTransferStatus.transferDownloading else MessageTransferStatus.transferSending
            updateItem(message!!, position, conversationAdapterHelper, isLastMessage, baseView!!.get()!!, searchKey, mLinkMovementMethodClickListener)
        }
    }

    /**
     * Cancelling in selection mode only forwards the tap to the delegate; otherwise the status
     * changes only when FileTransferManager reports that it cancelled the transfer.
     */
    override fun createCancelMediaContainer() {
        super.createCancelMediaContainer()
        mCancelMediaButton?.setOnClickListener {
            if (baseView != null && baseView!!.get() != null && baseView!!.get()!!.isInSelectedMode && delegate != null) {
                delegate?.itemsOnClickFunctionality(position, baseView!!.get()!!)
                return@setOnClickListener
            }
            if (FileTransferManager.cancelTransfer(message)) {
                message?.transferStatus = MessageTransferStatus.transferFailed
                // The failed status is saved through the transport service before the failure
                // buttons are shown.
                Engine.getInstance().transportService.updateMessage(message)
                if (message != null) {
                    BaseMediaView.showTransferFailed(message!!, this@ImageItem)
                }
            }
        }
    }

    /**
     * The background is chosen from the direction of the message bound when the button is created;
     * updateItem applies it again when it rebinds to a message with the other direction.
     */
    override fun createReloadMediaButton() {
        super.createReloadMediaButton()

        if (isIncomingMessage) {
            mReloadMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.download_media_button)
        } else {
            mReloadMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.uploadl_media_button)
        }


        mReloadMediaButton?.setOnClickListener {
            if (baseView != null && baseView!!.get() != null && baseView!!.get()!!.isInSelectedMode && delegate != null) {
                delegate?.itemsOnClickFunctionality(position, baseView!!.get()!!)
                return@setOnClickListener
            }
            if (message == null || baseView?.get() == null) return@setOnClickListener

            // Unlike the GIF button, this sets the in-flight status after starting the transfer in
            // each branch and then rebinds to show it.
            if (isIncomingMessage) {
                downloadMessage(message!!)
                message!!.transferStatus = MessageTransferStatus.transferDownloading
            } else {
                uploadMessage(message!!)
                message!!.transferStatus = MessageTransferStatus.transferSending
            }

            updateItem(message!!, position, conversationAdapterHelper, isLastMessage, baseView!!.get()!!, searchKey, mLinkMovementMethodClickListener)
        }
    }

    /**
     * Every position is derived from fields set in onMeasure and updateItem; the bounds passed in
     * are not used.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        mediaImage?.layout(imageLeftPadding, imageTopPadding, baseItemWidth - imageRightPadding, imageHeight)

        // The overlay icons share one square centered at half of (baseItemWidth -
        // imageRightPadding). For example, width 300 and right padding 10 give rightPart 145; with
        // 120px icons l is 85 and r is 205, and with imageHeight 400 t is 140 and b is 260.
        val rightPart = (baseItemWidth - imageRightPadding) / 2

        val l = rightPart - iconsWidthHeight / 2

        val t = imageHeight / 2 - iconsWidthHeight / 2
        val r = l + iconsWidthHeight
        val b = t + iconsWidthHeight

        if (mReloadMediaButton?.visibility == View.VISIBLE) {
            reloadMediaButton.layout(l, t, r, b)
        }
        if (mCancelMediaButton?.visibility == View.VISIBLE) {
            cancelMediaButton.layout(l, t, r, b)
        }
        if (mMediaProgressBar?.visibility == View.VISIBLE) {
            mediaProgressBar.layout(l, t, r, b)
        }
        if (mGifMediaButton?.visibility == View.VISIBLE) {
            gifMediaButton.layout(l, t, r, b)
        }

        if (mUploadDownloadTextSize?.visibility == View.VISIBLE) {
            // The size label is centered under the icons, drawn 4dp wider than its measured width
            // (2dp per side) and placed textSizeTopMargin below the icon square.
            uploadDownloadTextSize.layout(rightPart - uploadDownloadTextSize.measuredWidth / 2 - dpToPx(2), b + textSizeTopMargin, rightPart - uploadDownloadTextSize.measuredWidth / 2 - dpToPx(2) + uploadDownloadTextSize.measuredWidth + dpToPx(4), b + uploadDownloadTextSize.measuredHeight + textSizeTopMargin)

        }
        if (mTextSize?.visibility == View.VISIBLE) {
            textSize.layout(rightPart - textSize.measuredWidth / 2 - dpToPx(2), b + textSizeTopMargin, rightPart - textSize.measuredWidth / 2 - dpToPx(2) + textSize.measuredWidth + dpToPx(4), b + textSize.measuredHeight + textSizeTopMargin)
        }

        // Without a caption, the time sits over the image 5dp from the bottom-right corner with
        // its background; with a caption it uses the time paddings below the text.
        if (messageDate.canShowBackground) {
            val layoutTop = measuredHeight - messageDate.measuredHeight - dpToPx(5)
            val layoutLeft = measuredWidth - messageDate.measuredWidth - dpToPx(5)
            val layoutRight = layoutLeft + messageDate.measuredWidth
            val layoutBottom = layoutTop + messageDate.measuredHeight
            messageDate.layout(layoutLeft, layoutTop, layoutRight, layoutBottom)
        } else {
            val layoutTop = measuredHeight - messageDate.measuredHeight - timeBottomPadding
            val layoutLeft = measuredWidth - messageDate.measuredWidth - timeRightPadding
            val layoutRight = layoutLeft + messageDate.measuredWidth
            val layoutBottom = layoutTop + messageDate.measuredHeight
            messageDate.layout(layoutLeft, layoutTop, layoutRight, layoutBottom)
        }

        // The caption starts descriptionTopPadding below the image and spans the item width minus
        // the side paddings.
        if (mLinkDescription?.visibility == View.VISIBLE) {
            val lTop = imageHeight + descriptionTopPadding
            val lRight = baseItemWidth - descriptionRightPadding
            val lBottom = lTop + linkDescription.measuredHeight + descriptionBottomPadding
            if (isEmojy) {
                linkDescription.layout(descriptionLeftPadding, lTop, lRight, lBottom + dpToPx(13))
            } else {
                linkDescription.layout(descriptionLeftPadding, lTop, lRight, lBottom)
            }
        }

        // Moves the time to the top of the drawing order so that the image never covers it.
        messageDate.bringToFront()
    }

    /**
     * Both measure specs are ignored; the size comes only from the image size fields and the
     * visible children.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, with a top padding of 4, an image 400 high and a two-line caption 80 high
        // at density 2, the height is 4 + 400 + 20 + 12 + 80 + 8 = 524.
        baseItemHeight = imageTopPadding

        // When trashDrawable is set, the image takes the vertical size and the item width follows
        // the measured image; updateItem always clears it before binding.
        if (trashDrawable != null) {
            mediaImage?.measure(MeasureSpec.makeMeasureSpec(verticalImageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(verticalImageHeight, MeasureSpec.EXACTLY));
            baseItemWidth = imageLeftPadding + (mediaImage?.measuredWidth ?: 0) + imageRightPadding
        } else {
            mediaImage?.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
            baseItemWidth = imageLeftPadding + imageWidth + imageRightPadding
        }

        // Throws if the media image was never created, which is the case when skipInit was true.
        baseItemHeight += mediaImage!!.measuredHeight



        if (mReloadMediaButton?.visibility == View.VISIBLE) {
            reloadMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mCancelMediaButton?.visibility == View.VISIBLE) {
            cancelMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mMediaProgressBar?.visibility == View.VISIBLE) {
            mediaProgressBar.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mGifMediaButton?.visibility == View.VISIBLE) {
            gifMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        // Spec value 1 has UNSPECIFIED in its mode bits, so these labels measure to their natural
        // text size.
        if (mUploadDownloadTextSize?.visibility == View.VISIBLE) {
            uploadDownloadTextSize.measure(1, 1)
        }
        if (mTextSize?.visibility == View.VISIBLE) {
            textSize.measure(1, 1)
        }
        // The extra 10dp is added only when a caption is shown.
        if (mLinkDescription?.visibility == View.VISIBLE) {
            baseItemHeight += dpToPx(10)
            val text = linkDescription.text.toString()
            val textPaint = linkDescription.paint
            // The single-line text width is used only in the comparison below, which adds the same
            // height in both branches.
            val width = getTextWidth(text, textPaint)

            // The caption wraps at the item width minus its side paddings, and the TextView is
            // then forced exactly to the StaticLayout's size.
            createDescriptionLayout(baseItemWidth - descriptionLeftPadding - descriptionRightPadding)

            val wprams1 = MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.EXACTLY)
            val wprams2 = MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY)

            linkDescription.measure(wprams1, wprams2)
            if (width + messageDate.measuredWidth + descriptionLeftPadding + timeLeftPadding + timeRightPadding < baseItemWidth) {
                baseItemHeight += descriptionTopPadding + linkDescription.measuredHeight + descriptionBottomPadding
            } else {
                baseItemHeight += descriptionTopPadding + linkDescription.measuredHeight + descriptionBottomPadding
            }
            // The caption takes the space below the image, so the time is measured without its
            // background padding, and onLayout keys off this flag.
            messageDate.canShowBackground = false
            messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint+timeRightDrawableLeftPadding, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        } else {
            // Without a caption, the time bubble gets horizontal padding and twice the vertical
            // padding for its background.
            messageDate.canShowBackground = true
            messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint+timeRightDrawableLeftPadding+dateBackgroundLeftRightPadding, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint+dateBackgroundTopBottomPadding*2, MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * Stores the binding arguments first, because the listeners and the later steps read them
     * through fields rather than through parameters.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, lastMessage: Boolean, baseView: ConversationItemView, searchKey: String?, mLinkMovementMethodClickListener: ViewActionListener) {
        // A recycled view bound to a different message hides the play button left over from the
        // previous message.
        if (getStringId() != message.msgId) {
            mPlayMediaButton?.visibility = View.GONE
        }
        setId(message.msgId)
        isIncomingMessage = message.isIncoming
        this.mLinkMovementMethodClickListener = mLinkMovementMethodClickListener
        this@ImageItem.searchKey = searchKey
        // Held weakly, so click handlers check that get() is non-null before calling the delegate.
        this@ImageItem.baseView = WeakReference(baseView)
        this@ImageItem.conversationAdapterHelper = conversationAdapterHelper
        this@ImageItem.position = position
        this@ImageItem.message = message
        isLastMessage = lastMessage

        conversationAdapterHelper.applyItemAlpha(message, baseView)

        // Clearing this makes onMeasure use the aspect-ratio size set by setImageAspectRatio.
        trashDrawable = null

        // GIF autoplay decides both the overlay button and whether Glide loads an animated GIF or
        // only its first frame as a bitmap; gifAutoplay!! throws if it is null.
        if (message.isGif()) {
            setImageAspectRatio(message)
            if (conversationAdapterHelper.gifAutoplay!!) {
                mGifMediaButton?.visibility = View.GONE
            } else {
                gifMediaButton.visibility = View.VISIBLE
            }
            mediaImage?.invalidate()
            // getGifFile is called again inside, and its null branch shows the reload button
            // instead of loading.
            if (message.isValidGif && ImageFileUtils.getGifFile(message.fileRemotePath) != null) {
                // Skip reloading when the same gif is already bound to the image
                if (mediaImage?.tag == null || mediaImage?.tag != message.fileRemotePath) {
                    val gifFile = ImageFileUtils.getGifFile(message.fileRemotePath)
                    if (gifFile != null) {
                        setImageAspectRatio(message)
                        // The cached options are resized to the image size just computed, so Glide
                        // decodes at the size the view draws.
                        optionField = option.override(imageWidth, imageHeight)
                        if (conversationAdapterHelper.gifAutoplay!!) {
                            Glide.with(context).asGif().load(gifFile).apply(option).into(mediaImage!!)
                        } else {
                            Glide.with(context).asBitmap().load(gifFile).apply(option).into(mediaImage!!)
                        }
                    } else {
                        reloadMediaButton.visibility = View.VISIBLE
                        this.reloadThumbnail(message)
                        setImageAspectRatio(message)
                    }
                }
            } else {
                // For an invalid or missing GIF, the shared thumbnail bitmap from IconCache is
                // shown.
                setImageAspectRatio(message)
                optionField = option.override(imageWidth, imageHeight)
                Glide.with(context).asBitmap().load(IconCache.thumbnailBitmap).apply(option).into(mediaImage!!)
            }
        } else {
            // Non-GIF messages load through reloadThumbnail and are then sized from the message's
            // aspect ratio.
            reloadThumbnail(message)
            setImageAspectRatio(message)
        }

        // A null or empty message text hides the caption without creating it.
        if (message.msg.isNullOrEmpty()) {
            mLinkDescription?.visibility = View.GONE
        } else {
            linkDescription.visibility = View.VISIBLE
            var spannable: Spannable
            // The cached spanned text is trimmed; when the helper has none, the caption text
            // becomes empty.
            val cachedSpanned = if (conversationAdapterHelper.getCachedSpannedText(message.msgId!!, message.msg!!) != null) conversationAdapterHelper.getCachedSpannedText(message.msgId!!, message.msg!!)?.trim() else ""
            spannable = AppUtils.createHighlightedSpannable(cachedSpanned, searchKey)
            // Web links, phone numbers and emails become spans in that order, matching pattern and
            // emailPattern to the tel: and mailto: schemes.
            Linkify.addLinks(spannable, Linkify.WEB_URLS)
            Linkify.addLinks(spannable, pattern, "tel:")
            Linkify.addLinks(spannable, emailPattern, "mailto:")
            linkDescription.text = spannable
            // The movement method sends link taps to the given listener together with the
            // container view and position.
            linkDescription.movementMethod =
                    ClickableLinkMovementMethod.create(baseView, position, mLinkMovementMethodClickListener)
            linkDescription.setLinksClickable(true)

            // A long press on the caption reaches the delegate directly, without the null checks
            // of the item's own listener.
            linkDescription.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    delegate?.itemsOnLongClickFunctionality(position, baseView)
                    return true
                }
            })
        }

        // Transfers that are in progress register a fresh listener keyed by the item id. Both branches
        // do the same thing, so every in-flight message gets a callback.
        if (message.transferStatus == MessageTransferStatus.transferSending || message.transferStatus == MessageTransferStatus.transferDownloading) {
            BaseMediaView.showTransferStarted(message, this@ImageItem)
            if (isIncomingMessage && !message.isGif) {
                awsEventCallback = BaseMediaView.createTransferListener(message, this@ImageItem, getStringId())
                ZangiEngine.getInstance().socketService.attachMessage(message, awsEventCallback)
            } else {
                awsEventCallback = BaseMediaView.createTransferListener(message, this@ImageItem, getStringId())
                ZangiEngine.getInstance().socketService.attachMessage(message, awsEventCallback)
            }
        } else {
            // A message that is not in flight keeps no listener and shows either the failed state
            // or no progress.
            awsEventCallback = null
            if (message.isMessageTransferStatusFaild) {
                BaseMediaView.showTransferFailed(message, this@ImageItem)
            } else {
                hideMediaProgress(message, this@ImageItem)
            }
        }

        // A failed message shows the reload button, and non-GIF failures also show the size label;
        // otherwise both are hidden.
        if (message.isMessageTransferStatusFaild) {
            reloadMediaButton.visibility = View.VISIBLE
            if (!message.isGif) {
                textSize.visibility = View.VISIBLE
            }
        } else {
            mReloadMediaButton?.visibility = View.GONE
            mTextSize?.visibility = View.GONE
        }
        // Outgoing times get a left drawable gap and a smaller right padding; incoming ones get no
        // gap.
        if (!isIncomingMessage) {
            timeRightDrawableLeftPadding = timeRightDrawableLeftPaddingForOutgoing
            timeRightPadding = timeRightPaddingDimensForOutgoing
        }else{
            timeRightDrawableLeftPadding = 0
            timeRightPadding = timeRightPaddingDimens
        }

        // Caption text that the emoji parser accepts scrolls as a marquee and gets extra height in
        // onLayout; other captions end in an ellipsis.
        if (mLinkDescription?.visibility == View.VISIBLE) {
            isEmojy = SmileGetterItem.parseEmojisResult(message.msg, StringBuilder())
            if (isEmojy) {
                mLinkDescription?.ellipsize = TextUtils.TruncateAt.MARQUEE
            } else {
                mLinkDescription?.ellipsize = TextUtils.TruncateAt.END
            }
        }

        // The reload icon is set again here because the same view can be rebound from an incoming
        // message to an outgoing one.
        if (mReloadMediaButton?.visibility == View.VISIBLE) {
            if (isIncomingMessage) {
                reloadMediaButton.background = ContextCompat.getDrawable(context, R.drawable.download_media_button)
            } else {
                reloadMediaButton.background = ContextCompat.getDrawable(context, R.drawable.uploadl_media_button)
            }
        }
    }
}
