/*
 * Draws a chat message that carries a link preview as one custom-drawn view: the linkified message
 * text, then an optional preview image, with the page URL, title and description below it or
 * beside a small thumbnail. updateItem resets the recycled state, linkifies the text and starts an
 * asynchronous thumbnail load. bitmapResult scales the image that arrives and calls requestLayout.
 * onMeasure must run before onLayout and drawText, because it builds the StaticLayouts they read,
 * including the lateinit textLayout. onLayout turns those heights into the absolute tops that
 * drawText paints at, and onTouchEvent splits presses by duration into link taps and long clicks.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.bottomPanel.FileThumbnailLoader
import com.zalrebex.zangi.callbacks.ViewActionListener
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.managers.PaintManager
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.ClickableLinkMovementMethod
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.TextLayoutHelper
import java.lang.ref.WeakReference

/**
 * Passing withoutLoader as true leaves loader null, so setLinkInfo never requests a thumbnail and
 * bitmap stays null, which gives the text-only layout.
 */
class LinkItem(context: Context, withoutLoader: Boolean) : BaseItem(context), FileThumbnailLoader.BitmapResultListener {

    /**
     * Copied from the message in updateItem; when true, drawText paints a play icon centred on the
     * image, using bounds computed in onLayout.
     */
    var isVideoUrl = false

    /**
     * Height of the message text block plus its top and bottom padding, set in onMeasure; drawText
     * puts the separator line here whenever there is no large image.
     */
    private var heightForWhiteBackground = 0

    private val leftPadding = dpToPx(8)
    private val topPadding = dpToPx(6)
    private val titleTopPadding = dpToPx(4)
    private val descriptionTopPadding = dpToPx(3)
    private val rightPadding = dpToPx(8)
    private val bottomPadding = dpToPx(6)
    private val linkImageTopPadding = dpToPx(4)
    private val simpleImageTopPadding = dpToPx(8)
    private val linkImageBottomPadding = dpToPx(4)
    private val allLinkTopPadding = dpToPx(9)
    private val baseItemBottomPadding = dpToPx(12)

    /**
     * Image size after the width cap in bitmapResult but before thumbnail scaling; 0 means no
     * image, and onMeasure picks its width branch from these values.
     */
    private var linkImageWidth = 0
    private var linkImageHeight = 0
    /**
     * Play icon size and bounds, filled in by onLayout and zeroed there when the link is not a
     * video.
     */
    private var playDrawableSize = 0
    private var playDrawableLeft = 0
    private var playDrawableTop = 0
    private var playDrawableRight = 0
    private var playDrawableBottom = 0
    /**
     * True when the image is drawn as a small right-aligned thumbnail beside the preview texts
     * rather than as a full-width picture.
     */
    private var isSimpleImage = false

    private val intActivitySizes = AppUtils.getActivityDisplaySize()
    /**
     * Width cap for preview images and the item width when there is no large image; for example, a
     * smaller screen side of 1080 px gives 810 px.
     */
    private val horizontalImageWidth = Math.min(intActivitySizes[0], intActivitySizes[1]) * 75 / 100
    private val horizontalImageHeight = horizontalImageWidth / 16 * 11
    private val verticalImageWidth = Math.min(intActivitySizes[0], intActivitySizes[1]) * 56 / 100
    private val verticalImageHeight = verticalImageWidth / 12 * 16

    /**
     * Null until bitmapResult delivers an image, and reset to null by updateItem; whether it is
     * null selects the layout branch in onMeasure and onLayout.
     */
    private var bitmap: Bitmap? = null

    private var loader: FileThumbnailLoader? = null

    private lateinit var text: Spannable
    private lateinit var textLayout: StaticLayout
    private var dateWidth = 0
    private var dateHeight = 0
    private var textHeight = 0
    private var paint: TextPaint = PaintManager.getLinkPaint16()
    private var urlPaint: TextPaint = PaintManager.getUrlTextPaint()
    private var titlePaint: TextPaint = PaintManager.getBoldTextPaint()
    private var descriptionPaint: TextPaint = PaintManager.getTextPaint14()
    private var linePaint: Paint = PaintManager.getLinkLinePaint()
    /**
     * Absolute tops within the parent for the URL, title and description layouts, computed by
     * onLayout and read by drawText.
     */
    private var cannonicalUrlTop = 0
    private var titleTop = 0
    private var descriptionTop = 0
    private var imageTop = 0
    private var imageLeft = 0

    /**
     * Built in onMeasure only for non-empty texts and not cleared between messages; onLayout and
     * drawText decide whether to use them from the matching text, not from nullness.
     */
    private var linkDescLayout: StaticLayout? = null
    private var linkTitleLayout: StaticLayout? = null
    private var cannonicalUrlLayout: StaticLayout? = null

    /**
     * The left and top passed to onLayout; every position that drawText uses is offset by them.
     */
    private var parentTop = 0
    private var parentLeft = 0

    /**
     * Adapter position passed to the long-click delegate.
     */
    private var position = 0

    private var whiteDrawable: Drawable? = IconCache.linkShape
    private var playVideoDrawable: Drawable? = IconCache.playButtonDrawable

    /**
     * Marker values for a missing preview field; setLinkInfo and drawText treat them like an empty
     * string.
     */
    private val none = "NONE"
    private val faild = "faild"

    /**
     * The thumbnail's longer side in pixels. It is also the minimum preview height and the
     * vertical budget used to wrap the title and description beside the thumbnail.
     */
    private var simpleImageSize = dpToPx(80)
    /**
     * Raw pixel threshold, not converted from dp: an image counts as simple only when both sides
     * are under 400 px.
     */
    private val simpleLinkCheckedSize = 400

    /**
     * Preview texts filled by setLinkInfo; an empty value means that block is neither measured nor
     * drawn.
     */
    var linkDescriptionText = ""
    var linkTitleText = ""
    var cannonicalUrlText = ""

    var contactNameWith: Int = 0

    /**
     * Hands the touch to the link movement method, offset by the text padding and limited to rect;
     * returns false for a null event or when there is no movement method.
     */
    private fun checkLinkPreviewMotionEvent(event: MotionEvent?, rect: Rect): Boolean {
        if (event == null) return false
        val movementMethod = movementMethod
        val res: Boolean
        if (movementMethod != null) {
            res = movementMethod.handleTouchInLayout(leftPadding, topPadding, textLayout, text, event, rect)
        } else {
            res = false
        }
        return res
    }


    /**
     * The loader keeps this item only through a weak reference, and the view id is set only on
     * items that load thumbnails.
     */
    init {
        if (!withoutLoader) {
            loader = FileThumbnailLoader()
            loader?.setCallback(WeakReference(this))
            id = R.id.text_item_view_group
        }
    }

    /**
     * Counts the non-empty preview texts, from 0 to 3; onMeasure uses the count to size the gaps
     * between blocks.
     */
    private fun getLayoutsCount(): Int {
        var count = 0
        if (!TextUtils.isEmpty(linkDescriptionText)) {
            count++
        }
        if (!TextUtils.isEmpty(linkTitleText)) {
            count++
        }
        if (!TextUtils.isEmpty(cannonicalUrlText)) {
            count++
        }
        return count
    }

    /**
     * Normalises the three preview fields, then starts the thumbnail load whose result later
     * reaches bitmapResult.
     */
    private fun setLinkInfo(message: ZangiMessage) {
        val cannonicalUrl = message.cannonicalUrl
        val title = message.title!!
        val description = message.description!!

        // The canonical URL is shown upper-cased; the markers "NONE" and "faild" become empty so
        // the block is skipped.
        cannonicalUrlText = if (TextUtils.isEmpty(cannonicalUrl) || cannonicalUrl == none || cannonicalUrl == faild) "" else cannonicalUrl!!.toUpperCase()

        linkTitleText = if (TextUtils.isEmpty(title) || title == none || title == faild) "" else title
        linkDescriptionText = if (TextUtils.isEmpty(description) || description == none || description == faild) "" else description

        // A load starts only when the message has an image URL and this item was built with a
        // loader; otherwise bitmap stays null from updateItem.
        if (!TextUtils.isEmpty(message.imageUrl)) {
            val loader = this.loader
            if (loader != null) {
                loader.loadThumbnail(message.imageUrl ?: "", message.msg!!, context)
            }
        }
    }

    /**
     * Receives the loaded image; a null result returns early and leaves the current text-only
     * state unchanged.
     */
    override fun bitmapResult(bmp: Bitmap?) {
        var bitmap = bmp ?: return

        val width = bitmap.width
        val height = bitmap.height

        val imageWidth = horizontalImageWidth

        if (width > imageWidth) {
            // Fractional ratio. For example, width 2000 into 810 gives ratio 2.47, so a 1500 px
            // height becomes 607 px, keeping the aspect ratio. Because width > imageWidth here,
            // the ratio is never 0.
            val ratio = width.toFloat() / imageWidth
            bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, (height / ratio).toInt(), false)
        }


        bitmap?.let {
            linkImageWidth = it.width
            linkImageHeight = it.height
            // small images are drawn as a thumbnail beside the link texts, scaled to fit its box
            isSimpleImage = linkImageWidth < simpleLinkCheckedSize && linkImageHeight < simpleLinkCheckedSize
            // Scales so the longer side equals simpleImageSize. For example, 200x100 with
            // simpleImageSize 240 gives 240x120, and the Math.max calls keep each side at least 1
            // px.
            val side = Math.max(it.width, it.height)
            this.bitmap = if (isSimpleImage) Bitmap.createScaledBitmap(it, Math.max(1, it.width * simpleImageSize / side), Math.max(1, it.height * simpleImageSize / side), true) else it
            // The item's size depends on the image, so measure and layout must run again before
            // the image is drawn.
            requestLayout()
        }
    }

    /**
     * Paints in this order: message text, white preview background and separator, image and play
     * icon, then URL, title and description, each at the tops set in onLayout.
     */
    override fun drawText(canvas: Canvas) {
        if (canvas == null) return
        var currentTop = parentTop + topPadding
        val currentLeft = leftPadding + parentLeft
        canvas.save()
        canvas.translate(currentLeft.toFloat(), currentTop.toFloat())
        textLayout.draw(canvas)
        canvas.restore()
        var linePosition = parentTop

        // With a large image the separator sits at the image's bottom edge; otherwise it sits just
        // under the message text block.
        if (linkImageHeight > 0 && !isSimpleImage) {
            linePosition = imageTop + linkImageHeight
        } else {
            linePosition += heightForWhiteBackground
        }

        // The white shape fills from the separator to the bottom of the item, behind the image and
        // preview texts drawn after it.
        whiteDrawable?.setBounds(parentLeft, linePosition, parentLeft + baseItemWidth, parentTop + baseItemHeight)
        whiteDrawable?.draw(canvas)
        canvas.drawLine(parentLeft.toFloat(), linePosition.toFloat(), (parentLeft + baseItemWidth).toFloat(), (linePosition + 0.2).toFloat(), linePaint)

        bitmap?.apply {
            canvas.drawBitmap(this, imageLeft.toFloat(), imageTop.toFloat(), paint)
            if (isVideoUrl) {
                playVideoDrawable?.setBounds(playDrawableLeft, playDrawableTop, playDrawableRight, playDrawableBottom)
                playVideoDrawable?.draw(canvas)
            }
        }

        // Each preview block is drawn only when its text is present, even if a layout from an
        // earlier message is still held.
        if (!TextUtils.isEmpty(cannonicalUrlText) && cannonicalUrlText != none && cannonicalUrlText != faild) {
            canvas.save()
            canvas.translate(currentLeft.toFloat(), cannonicalUrlTop.toFloat())
            cannonicalUrlLayout?.draw(canvas)
            canvas.restore()
        }


        if (!TextUtils.isEmpty(linkTitleText) && linkTitleText != none && linkTitleText != faild) {
            canvas.save()
            canvas.translate(currentLeft.toFloat(), titleTop.toFloat())
            linkTitleLayout?.draw(canvas)
            canvas.restore()
        }


        if (!TextUtils.isEmpty(linkDescriptionText) && linkDescriptionText != none && linkDescriptionText != faild) {
            canvas.save()
            canvas.translate(currentLeft.toFloat(), descriptionTop.toFloat())
            linkDescLayout?.draw(canvas)
            canvas.restore()
        }

    }

    /**
     * Places the date at the bottom-right corner and computes the image, play icon and
     * preview-text tops from the heights that onMeasure produced.
     */
    override fun onLayout(changed: Boolean, parentLeft: Int, parentTop: Int, right: Int, bottom: Int) {

        this.parentTop = parentTop
        this.parentLeft = parentLeft

        imageTop = 0
        imageLeft = parentLeft

        // The date sits timeBottomPadding above the bottom and timeRightPadding from the right
        // edge, shifted 2 dp lower.
        val datey = measuredHeight - messageDate!!.measuredHeight - timeBottomPadding + dpToPx(2)
        val datex = measuredWidth - messageDate!!.measuredWidth - timeRightPadding
        messageDate!!.layout(datex, datey, datex + messageDate!!.measuredWidth, datey + messageDate!!.measuredHeight)

        var currentLayoutTop: Int

        if (bitmap != null) {
            // The thumbnail starts below the text block and is right-aligned, leaving the left
            // column for the preview texts.
            if (isSimpleImage) {
                playDrawableSize = dpToPx(20)
                imageTop = this.parentTop + textLayout.height + topPadding + bottomPadding + simpleImageTopPadding
                currentLayoutTop = imageTop + simpleImageSize
                imageLeft = right - rightPadding - simpleImageSize
            } else {
                // The large image spans from the item's left edge and starts below the text block;
                // the texts follow under it.
                playDrawableSize = dpToPx(60)
                imageTop = this.parentTop + textLayout.height + topPadding + bottomPadding + linkImageTopPadding
                currentLayoutTop = imageTop + linkImageHeight
                imageLeft = this.parentLeft
            }

            if (isVideoUrl) {
                // Centres the icon on the bitmap; for example, a 240 px wide image with a 60 px
                // icon puts the icon's left edge 90 px from imageLeft.
                playDrawableLeft = imageLeft + ((bitmap?.width ?: 0) / 2 - playDrawableSize / 2)
                playDrawableTop = imageTop + ((bitmap?.height ?: 0) / 2 - playDrawableSize / 2)
                playDrawableRight = playDrawableLeft + playDrawableSize
                playDrawableBottom = playDrawableTop + playDrawableSize
            } else {
                playDrawableLeft = 0
                playDrawableTop = 0
                playDrawableRight = 0
                playDrawableBottom = 0
            }
        } else {
            imageTop = 0
            imageLeft = 0
            currentLayoutTop = this.parentTop + textLayout.height + topPadding + bottomPadding + allLinkTopPadding
        }

        // For a thumbnail, the texts restart just below the message text rather than below the
        // image, so they line up beside the thumbnail.
        if (bitmap != null && isSimpleImage) {
            currentLayoutTop = this.parentTop + textLayout.height + topPadding + bottomPadding
            currentLayoutTop += allLinkTopPadding
        } else if (bitmap != null) {
            currentLayoutTop += allLinkTopPadding
        }


        if (!TextUtils.isEmpty(cannonicalUrlText)) {
            cannonicalUrlTop = currentLayoutTop
            currentLayoutTop += (cannonicalUrlLayout?.height ?: 0) + topPadding
        }

        if (!TextUtils.isEmpty(linkTitleText)) {
            // The gap above the title is titleTopPadding, not topPadding. For example, a URL
            // ending at 140 with topPadding 6 gives currentLayoutTop 146 and a title top of 144, 4
            // px below the URL.
            titleTop = currentLayoutTop - topPadding + titleTopPadding
            currentLayoutTop = titleTop + (linkTitleLayout?.height ?: 0) + topPadding
        }

        if (!TextUtils.isEmpty(linkDescriptionText)) {
            // Same adjustment as for the title, leaving a gap of descriptionTopPadding.
            descriptionTop = currentLayoutTop - topPadding + descriptionTopPadding
        }
    }


    /**
     * Width comes from the image mode. Height is the message text plus the date, plus the preview
     * blocks with their gaps, less one date height when the date fits on the last preview line,
     * plus fixed padding.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        baseItemHeight = 0
        baseItemWidth = 0

        var myMeasuredHeight = 0
        val layoutsCount = getLayoutsCount()

        // A large image sets the width to its own scaled width; a thumbnail or no image uses the
        // cap plus 4 dp.
        if (bitmap != null) {
            if (linkImageHeight != 0) {
                if (isSimpleImage) {
                    baseItemWidth = horizontalImageWidth + dpToPx(4)
                    myMeasuredHeight = topPadding * 2
                } else {
                    baseItemWidth = linkImageWidth
                    myMeasuredHeight = linkImageHeight + linkImageTopPadding + linkImageBottomPadding
                }
            }
        } else {
            baseItemWidth = horizontalImageWidth + dpToPx(4)
        }

        val textWidth = baseItemWidth - rightPadding - leftPadding
        // Width left for text beside a thumbnail: the item width minus the thumbnail and 20 dp.
        val textWidthSimpleImage = baseItemWidth - simpleImageSize - dpToPx(20)

        var width = if (isSimpleImage && linkImageHeight != 0) textWidthSimpleImage else textWidth
        // A negative width can occur for a very narrow item, so the full item width is used
        // instead.
        if (width < 0) {
            width = baseItemWidth
        }

        textLayout = TextLayoutHelper.instance.createDirectionalLayout(width, text, paint)
        messageDate!!.measure(View.MeasureSpec.makeMeasureSpec(messageDate!!.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate!!.textHeightPaint, View.MeasureSpec.EXACTLY))
        dateWidth = messageDate!!.measuredWidth
        dateHeight = messageDate!!.measuredHeight

        textHeight = textLayout.height
        baseItemHeight = textHeight + dateHeight

        // Stored for drawText, which places the separator at this height when there is no large
        // image.
        heightForWhiteBackground = textLayout.height + topPadding + bottomPadding

        if (myMeasuredHeight == 0) {
            // Starting height for the gaps between blocks. For example, with no image and all
            // three texts present, topPadding 6 gives (3 + 1) * 6 = 24.
            myMeasuredHeight = if (linkImageHeight < 1 && !isSimpleImage) layoutsCount * topPadding + topPadding else topPadding * layoutsCount
        }

        if (!TextUtils.isEmpty(cannonicalUrlText)) {
            cannonicalUrlLayout = TextLayoutHelper.instance.createDirectionalLayout(width, cannonicalUrlText, urlPaint)

            myMeasuredHeight += if (isSimpleImage) cannonicalUrlLayout!!.height + topPadding else if (linkImageHeight <= 0) cannonicalUrlLayout!!.height else cannonicalUrlLayout!!.height + topPadding
        }

        if (!TextUtils.isEmpty(linkTitleText)) {
            linkTitleLayout = TextLayoutHelper.instance.createDirectionalLayout(width, linkTitleText, titlePaint)
            val cannonicalUrlLayoutHeight = (cannonicalUrlLayout?.height ?: 0) + topPadding

            // When the thumbnail is taller than the URL block, the title is re-wrapped so that
            // only its first lines are narrowed. For example, a 240 px thumbnail, a 60 px URL
            // block and 50 px lines give 180 / 50 + 1 = 4 lines.
            if (isSimpleImage && bitmap != null && simpleImageSize > cannonicalUrlLayoutHeight) {
                val lineHeight = linkTitleLayout!!.height / linkTitleLayout!!.lineCount
                val lineCount = (simpleImageSize - cannonicalUrlLayoutHeight) / lineHeight + 1
                linkTitleLayout = TextLayoutHelper.instance.wrapText(linkTitleText, titlePaint, textWidth, textWidthSimpleImage, lineCount, 100)
            }

            myMeasuredHeight += if (isSimpleImage) linkTitleLayout!!.height + titleTopPadding else if (linkImageHeight <= 0) linkTitleLayout!!.height else linkTitleLayout!!.height + titleTopPadding * 2

            // When the title ends the preview and its last line leaves room for the date, the date
            // shares that line and one date height is removed. Because this needs an empty
            // description, at most one of the two checks subtracts.
            if (TextUtils.isEmpty(linkDescriptionText) && (!isSimpleImage || cannonicalUrlLayoutHeight > simpleImageSize)) {
                val currentLineCount = linkTitleLayout!!.lineCount
                if (currentLineCount > 0) {
                    val lastLineWidth = linkTitleLayout!!.getLineWidth(currentLineCount - 1)
                    if (lastLineWidth < baseItemWidth - leftPadding - rightPadding - dateWidth) {
                        myMeasuredHeight -= dateHeight
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(linkDescriptionText)) {
            // The description starts at full text width and is narrowed beside the thumbnail only
            // through wrapText below.
            linkDescLayout = TextLayoutHelper.instance.createDirectionalLayout(textWidth, linkDescriptionText, descriptionPaint)

            // The space already used beside the thumbnail is the URL and title heights plus one
            // gap.
            val cannonicalUrlLayoutHeight = (cannonicalUrlLayout?.height ?: 0) + (linkTitleLayout?.height ?: 0) + topPadding
            if (isSimpleImage && bitmap != null && simpleImageSize > cannonicalUrlLayoutHeight) {
                val lineHeight = linkDescLayout!!.height / linkDescLayout!!.lineCount
                val lineCount = (simpleImageSize - cannonicalUrlLayoutHeight) / lineHeight + 1
                linkDescLayout = TextLayoutHelper.instance.wrapText(linkDescriptionText, descriptionPaint, textWidth, textWidthSimpleImage, lineCount, 100)
            }
            myMeasuredHeight += if (isSimpleImage) linkDescLayout!!.height + descriptionTopPadding else if (linkImageHeight <= 0) linkDescLayout!!.height else linkDescLayout!!.height + descriptionTopPadding * 2

            val currentLineCount = linkDescLayout!!.lineCount
            if (currentLineCount > 0) {
                val lastLineWidth = linkDescLayout!!.getLineWidth(currentLineCount - 1)
                if (lastLineWidth < baseItemWidth - leftPadding - rightPadding - dateWidth) {
                    myMeasuredHeight -= dateHeight
                }
            }
        }

        // A thumbnail preview is never shorter than the thumbnail itself.
        if (isSimpleImage && linkImageHeight > 0) {
            if (myMeasuredHeight < simpleImageSize) {
                myMeasuredHeight = simpleImageSize
            }
        }

        // Adds the fixed space above the preview (allLinkTopPadding) and below the item
        // (baseItemBottomPadding).
        baseItemHeight += myMeasuredHeight + allLinkTopPadding + baseItemBottomPadding
        setMeasuredDimension(baseItemWidth, baseItemHeight)

    }


    /**
     * Classifies a finished press by its duration from down time: a short press inside the item
     * goes to the link movement method, and a press of at least the long-press timeout goes to the
     * delegate as a long click.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP)) {

            val borderLeft = leftPadding
            val borderTop = topPadding
            val borderRight = baseItemWidth + leftPadding
            val borderBottom = topPadding + baseItemHeight

            val borderRect = Rect(borderLeft, borderTop, borderRight, borderBottom)
            val timeDifferent = event.eventTime - event.downTime
            // The touch point is shifted 5 dp right and down before the bounds test.
            val isInside = borderRect.contains(event.x.toInt() + dpToPx(5), event.y.toInt() + dpToPx(5))

            // Minimum press time: 100 ms when the gesture was cancelled, 50 ms for a normal
            // release.
            val selectedTime: Int = if (event.action == MotionEvent.ACTION_CANCEL) {
                100
            } else {
                50
            }


            if (timeDifferent > selectedTime && timeDifferent < ViewConfiguration.getLongPressTimeout() && isInside) {
                // Only the message-text area is passed on, so links inside the preview blocks are
                // not hit-tested here; the returned result is not used.
                val rect = Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + textLayout.height)
                checkLinkPreviewMotionEvent(event, rect)
                return true
            }

            if (timeDifferent >= ViewConfiguration.getLongPressTimeout() && isInside) {
                if (baseView?.get() != null) {
                    // Fires only while the weakly held base view is still alive.
                    delegate?.itemsOnLongClickFunctionality(position, baseView!!.get()!!)
                }
            }
        }
        // Claiming ACTION_DOWN makes the later UP or CANCEL of the same gesture come to this view.
        return if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            return true
        } else super.onTouchEvent(event)
    }

    /**
     * Binds a recycled item to a message. It must run before measuring, because it sets the
     * lateinit text, and it clears all image state so a previous message's image is not measured
     * or drawn.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, baseView: ConversationItemView, actionListener: ViewActionListener?) {
        this.position = position
        this.baseView = WeakReference<ConversationItemView>(baseView)
        this.message = message
        bitmap = null
        mConversationAdapterHelper = conversationAdapterHelper
        text = SpannableString(message.msg)

        isVideoUrl = message.isVideoUrl


        linkImageWidth = 0
        linkImageHeight = 0
        isSimpleImage = false
        heightForWhiteBackground = 0

        // Adds clickable spans for web URLs, then for phone numbers as tel: links and email
        // addresses as mailto: links, using the helper's patterns.
        Linkify.addLinks(text, Linkify.WEB_URLS)

        Linkify.addLinks(text, mConversationAdapterHelper?.getPhonePattern()!!, "tel:")
        Linkify.addLinks(text, mConversationAdapterHelper?.getEmailPattern()!!, "mailto:")

        // A new movement method is created for each bind, carrying the current position and
        // listener for link clicks.
        val link = ClickableLinkMovementMethod.create(baseView, position, actionListener)
        movementMethod = link

        // Called after bitmap and the image sizes are reset, so any thumbnail delivered later
        // starts from a clean state.
        setLinkInfo(message)

        mConversationAdapterHelper?.applyItemAlpha(message, baseView)

        // Outgoing messages get 3 dp before the date's trailing drawable and a 7 dp right margin;
        // incoming ones get no drawable padding and 9 dp.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = dpToPx(3)
            timeRightPadding = dpToPx(7)
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = dpToPx(9)
        }


    }

}
