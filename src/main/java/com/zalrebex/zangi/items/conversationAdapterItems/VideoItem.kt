/*
 * Draws a chat bubble that holds one or more media thumbnails of a grouped message, with an
 * optional linkified caption and a time stamp. updateItem rebinds the view: it drops the old
 * children, creates one GroupMessageItem per media under keys 0..n-1 in itemsMap, and asks a
 * ZangiBitmapLoader to fetch each bitmap, whose results come back through bitmapResult. onMeasure
 * and onLayout arrange those children, sized from the activity's shorter side, either as a single
 * image or as a lead image followed by a two-column grid of squares. Touches are routed to caption
 * links, to long press, or to per-thumbnail actions (open, cancel, upload, download). Transfer
 * progress arrives through FileTransferProgress callbacks, which are registered while the view is
 * attached and the message is transferring.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.FileWorker.FileTransferManagerProgressModel
import com.zalrebex.zangi.core.FileWorker.FileTransferProgress
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.PaintManager
import com.zalrebex.zangi.mediabrowser.AnimatorView
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.utils.ZangiBitmapLoader
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.TextLayoutHelper
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

/**
 * Serves as both the bitmap loader's result listener and the progress model registered with
 * FileTransferProgress, so one instance receives both thumbnails and transfer progress.
 */
class VideoItem(context: Context, isIncoming: Boolean) :
    BaseItem(context), ZangiBitmapLoader.BitmapResultListener, FileTransferManagerProgressModel {
    private var loader: ZangiBitmapLoader? = null
    /**
     * Left and top passed to the last onLayout; drawText and onTouchEvent add them to the caption
     * offsets.
     */
    private var parentLeft = 0
    private var parentTop = 0
    /**
     * Position of the last grid cell placed in onLayout, carried from one child to the next to
     * decide whether the next square goes to the right column or starts a new row.
     */
    private var previousImageLeft = 0
    private var previousImageTop = 0
    /**
     * Caption origin relative to this view, computed in onLayout.
     */
    private var descriptionLeft = 0f
    private var descriptionTop = 0f
    /**
     * Animator built from the last tapped thumbnail; getCurrentAnimationView reuses it when its id
     * matches.
     */
    private var currentAnimatorView: AnimatorView? = null
    private var clickedBitmap: Bitmap? = null
    /**
     * Child most recently positioned by onLayout; onMeasure measures it again with the whole
     * bubble size.
     */
    private var itemView: GroupMessageItem? = null
    private val intActivitySizes: IntArray
    /**
     * Sizes in pixels, derived in init from the activity display size; the vertical sizes are the
     * horizontal ones swapped.
     */
    var horizontalImageWidth = 0
    var horizontalImageHeight = 0
    val verticalImageWidth: Int
    val verticalImageHeight: Int
    /**
     * Orientation of the first media and of the first entry of aspectRatioList; together they
     * choose the two-item arrangement and the shape of the lead image.
     */
    private var firstIsHorizontal = false
    private var secondIsHorizontal = false
    private var descriptionPaint: TextPaint
    private var linkDescriptionText: Spannable? = null

    private var descriptionLayout: StaticLayout? = null

    private var bitmapMinWidthHeight = 0

    /**
     * One child per media: key 0 for the message itself and keys 1..n for the messagesIdsList
     * entries, inserted in key order, which onLayout iterates.
     */
    private val itemsMap = LinkedHashMap<Int, GroupMessageItem>()
    /**
     * Number of media in the group, the extra ids plus one; the parity of this count decides
     * whether the lead image is full size or a grid square.
     */
    private var messagesCount = 0

    /**
     * Rectangle reused for each child's bounds in onLayout; grid cells adjust the top left by the
     * previous child instead of resetting it.
     */
    private var imageRect = Rect()

    private var descRect = Rect()

    /**
     * Adapter position of the bound row, passed to the delegate callbacks; -1 until updateItem
     * runs.
     */
    private var position = -1

    init {
        // Example: a 1080x1920 activity gives a minimum of 1080, so the horizontal width is
        // 75*1080/100 = 810 and the height is 810/16*11 = 50*11 = 550 with integer division; the
        // vertical size is 550x810, and bitmapMinWidthHeight is 405 minus one dp in pixels, so two
        // squares plus padding fit in one row.
        intActivitySizes = AppUtils.getActivityDisplaySize()
        horizontalImageWidth = 75 * Math.min(
            intActivitySizes[0],
            intActivitySizes[1]
        ) / 100
        horizontalImageHeight = horizontalImageWidth / 16 * 11
        verticalImageWidth = horizontalImageHeight
        verticalImageHeight = horizontalImageWidth
        descriptionPaint = PaintManager.getBodyPaint16()
        bitmapMinWidthHeight = horizontalImageWidth / 2 - dpToPx(1)
        messagesCount = 1
    }

    /**
     * Matches a loader result to the bound message. A result whose parentId is below 1 is compared
     * by its own id: parentId 0 with id 42 matches only if the bound id is 42. A null input or no
     * bound message gives false.
     */
    private fun checkMsgId(message: ZangiMessage?): Boolean {
        if (message == null) {
            return false
        }
        var msgId = message.parentId
        if (msgId < 1) {
            msgId = message.id
        }
        return this.message != null && this.message!!.id == msgId
    }

    /**
     * Rebinds the view for a recycled row. Old children and the pending loader task go first, so
     * results for the previous message find no child. Orientation and messagesCount are set before
     * createViews because loadBitmap receives them, and the compressing state and the progress
     * model need the new children to exist.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, isLast: Boolean, baseView: ConversationItemView, searchKey: String?) {
        this.message = message
        this.baseView = WeakReference(baseView)
        isLastMessage = isLast
        this.position = position
        for (value in itemsMap.values) {
            removeView(value)
        }
        itemsMap.clear()
        if (this.loader != null) {
            this.loader!!.cancelTask()
        }
        val aspectRatioList = message.aspectRatioList
        // secondIsHorizontal changes only when aspectRatioList has at least one entry.
        if (aspectRatioList != null && !aspectRatioList!!.isEmpty()) {
            secondIsHorizontal = isHorizontal(aspectRatioList!![0])
        }
        firstIsHorizontal = isHorizontal(message.aspectRatio)
        // Example: three extra ids give a messagesCount of 4.
        messagesCount = (message.messagesIdsList?.size ?: 0) + 1
        createViews(conversationAdapterHelper, message, baseView)
        setCompressingState(message.msgId!!)
        configureLinkInfo(message, conversationAdapterHelper, searchKey)
        addProgressModelIfNeeded()
    }

    /**
     * Builds the caption from the helper's cached spanned text, trimmed, highlights searchKey,
     * then adds web links, plus phone (tel:) and email (mailto:) links using the helper's
     * patterns. A null or empty msg clears the caption, which makes onMeasure, onLayout and
     * drawText skip it.
     */
    private fun configureLinkInfo(message: ZangiMessage, adapterHelper: ConversationAdapterHelper, searchKey: String?) {
        if (message.msg != null && message.msg!!.length > 0) {
            // Stays empty when nothing is cached, so a non-empty msg can still yield an empty
            // caption.
            var str: CharSequence? = ""
            if (adapterHelper.getCachedSpannedText(message.msgId!!, message.msg!!) != null) {
                str = adapterHelper.getCachedSpannedText(
                    message.msgId!!,
                    message.msg!!
                )?.trim()
            }
            val spannable: Spannable = AppUtils.createHighlightedSpannable(str, searchKey)
            Linkify.addLinks(spannable, Linkify.WEB_URLS)
            Linkify.addLinks(spannable, adapterHelper.getPhonePattern()!!, "tel:")
            Linkify.addLinks(spannable, adapterHelper.getEmailPattern()!!, "mailto:")
            this.linkDescriptionText = spannable
        } else {
            this.linkDescriptionText = null
        }
    }

    /**
     * Only HORIZONTAL and SQUARE count as horizontal; anything else, VERTICAL included, is laid
     * out as vertical. -1 is mapped to 0 first, so it is classified exactly as 0 is.
     */
    private fun isHorizontal(aspectRatio: Int): Boolean {
        var aspectRatio = aspectRatio

        if (aspectRatio == -1) {
            aspectRatio = 0
        }

        return aspectRatio != ZangiMessage.VERTICAL && (aspectRatio == ZangiMessage.HORIZONTAL || aspectRatio == ZangiMessage.SQUARE)
    }

    /**
     * A result for the bound message updates the child at result.key. A result for any other
     * message removes that key, decrements messagesCount and requests a new layout.
     */
    override fun bitmapResult(result: MessageResult?) {
        if (checkMsgId(result?.message)) {
            val item = itemsMap[result?.key]
            item?.updateGroupMessage(result)
        } else {
            itemsMap.remove(result?.key)
            messagesCount--
            this.requestLayout()
        }
    }

    /**
     * Creates the loader once and hands it only a weak reference to this view. Child 0 is the
     * message itself, and each id in messagesIdsList gets key i+1. Each child gets its own load
     * request, carrying its index, the group count and both orientation flags.
     */
    private fun createViews(adapterHelper: ConversationAdapterHelper, message: ZangiMessage, baseView: ConversationItemView) {
        if (this.loader == null) {
            this.loader = ZangiBitmapLoader()
            loader!!.listenerRef = WeakReference<ZangiBitmapLoader.BitmapResultListener>(this)
        }
        adapterHelper.applyItemAlpha(message, baseView)
        itemsMap[0] = GroupMessageItem(context, 0)
        addView(itemsMap[0])
        loader!!.loadBitmap(message.id, firstIsHorizontal, 0, messagesCount, message, secondIsHorizontal)
        val messagesIdsList = message.messagesIdsList
        if (messagesIdsList != null && !messagesIdsList!!.isEmpty())
            for (i in messagesIdsList!!.indices) {
                itemsMap[i + 1] = GroupMessageItem(context, i + 1)
                addView(itemsMap[i + 1])
                loader!!.loadBitmap(messagesIdsList!![i], firstIsHorizontal, i + 1, messagesCount, message, secondIsHorizontal)
            }
    }

    /**
     * In a group the width is always horizontalImageWidth plus padding, and measureViews sums the
     * height. A single item is forced to exactly the horizontal or the vertical size. A caption
     * adds 10dp plus its layout height and paddings, and the date is then measured without its
     * background; with no caption it is measured with the background padding.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (this.message != null) {
            if (!this.message!!.isIncoming) {
                timeRightDrawableLeftPadding = dpToPx(3)
                timeRightPadding = dpToPx(7)
            } else {
                timeRightDrawableLeftPadding = 0
                timeRightPadding = dpToPx(9)
            }
        }
        // Starts at the top and bottom padding, and measureViews adds row heights to it for
        // groups. With an empty itemsMap the bubble keeps this height and the previous
        // baseItemWidth.
        baseItemHeight = imagesPadding * 2
        if (itemsMap.size > 0) {
            if (itemsMap.size == 1) {
                if (firstIsHorizontal) {
                    baseItemHeight = horizontalImageHeight
                    baseItemWidth = horizontalImageWidth
                } else {
                    baseItemHeight = verticalImageHeight
                    baseItemWidth = verticalImageWidth
                }
                val item = this.itemsMap[0]
                item!!.measure(View.MeasureSpec.makeMeasureSpec(baseItemWidth, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(baseItemHeight, MeasureSpec.EXACTLY))
                baseItemWidth = baseItemWidth + imagesPadding * 2
                baseItemHeight = baseItemHeight + imagesPadding * 2
            } else {
                measureViews()
                baseItemWidth = this.horizontalImageWidth + imagesPadding * 2
            }
        }
        // Measured once before the caption, so the date's width is known when the caption height
        // is computed.
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        if (!TextUtils.isEmpty(this.linkDescriptionText)) {
            baseItemHeight = baseItemHeight + dpToPx(10)
            // The caption width is the bubble width minus the left and right caption paddings.
            this.descriptionLayout = TextLayoutHelper.instance.createDirectionalLayout(baseItemWidth - descriptionLeftPadding - descriptionRightPadding, this.linkDescriptionText!!, this.descriptionPaint)
            baseItemHeight = baseItemHeight + if (messageDate.measuredWidth + (this.descriptionLayout?.width ?: 0) + descriptionLeftPadding + timeLeftPadding + timeRightPadding < baseItemWidth) (this.descriptionLayout?.height ?: 0) + descriptionTopPadding + descriptionBottomPadding else (this.descriptionLayout?.height ?: 0) + descriptionTopPadding + descriptionBottomPadding
            messageDate.canShowBackground = false
            messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        } else {
            messageDate.canShowBackground = true
            messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding + dateBackgroundLeftRightPadding, MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint + dateBackgroundTopBottomPadding * 2, MeasureSpec.EXACTLY))
        }
        if (itemView != null) {
            itemView!!.measure(baseItemWidth, baseItemHeight)
        }
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * Measures keys below 9 only, adding each new row's height to baseItemHeight. Example, with a
     * horizontal lead and messagesCount 3: key 0 adds horizontalImageHeight, key 1 adds nothing
     * because it shares a row with key 2, and key 2 adds bitmapMinWidthHeight + imagesPadding - 1.
     */
    private fun measureViews() {
        val size = itemsMap.size
        for (i in 0 until size) {
            if (i < 9) {
                val item = itemsMap[i]
                if (i == 0) {
                    // Two items: two horizontal ones are stacked at full width, two vertical ones
                    // sit side by side at full vertical height, and a mixed pair becomes two
                    // squares in one row.
                    if (messagesCount == 2) {
                        if (firstIsHorizontal && secondIsHorizontal) {
                            baseItemHeight = baseItemHeight + verticalImageHeight
                            item?.measure(horizontalImageWidth, bitmapMinWidthHeight)
                        } else if (!firstIsHorizontal && !secondIsHorizontal) {
                            baseItemHeight = baseItemHeight + verticalImageHeight
                            item?.measure(bitmapMinWidthHeight, verticalImageHeight)
                        } else {
                            baseItemHeight = baseItemHeight + bitmapMinWidthHeight
                            item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
                        }
                    } else {
                        // Odd counts keep a full-size lead image and pair the rest; even counts
                        // make the lead a square so that every cell has a partner.
                        if (firstIsHorizontal) {
                            if (messagesCount % 2 == 0) {
                                baseItemHeight = baseItemHeight + bitmapMinWidthHeight
                                item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
                            } else {
                                baseItemHeight = baseItemHeight + horizontalImageHeight
                                item?.measure(horizontalImageWidth, horizontalImageHeight)
                            }
                        } else {
                            if (messagesCount % 2 == 0) {
                                baseItemHeight = baseItemHeight + bitmapMinWidthHeight
                                item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
                            } else {
                                baseItemHeight = baseItemHeight + verticalImageHeight
                                item?.measure(bitmapMinWidthHeight, verticalImageHeight)
                            }
                        }
                    }
                } else if (i == 1) {
                    if (messagesCount == 2) {
                        if (firstIsHorizontal && secondIsHorizontal) {
                            item?.measure(horizontalImageWidth, verticalImageHeight / 2 - imagesPadding )
                        } else if (!firstIsHorizontal && !secondIsHorizontal) {
                            item?.measure(bitmapMinWidthHeight, verticalImageHeight)
                        } else {
                            item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
                        }
                    } else {
                        item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
                    }
                } else {
                    // Counts one extra row per pair of grid cells: even keys after a horizontal
                    // lead, odd keys after a vertical one.
                    if (firstIsHorizontal && i % 2 == 0 || !firstIsHorizontal && i % 2 != 0) {
                        baseItemHeight = baseItemHeight + bitmapMinWidthHeight + imagesPadding - 1
                    }
                    item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
                }
            }
        }
    }

    /**
     * Places each child in imageRect, mirroring the sizes from measureViews, then positions the
     * caption and the date. A neighbouring cell is offset by imagesPadding*2 +
     * bitmapMinWidthHeight - 1, one padding gap after the previous cell, and key 1's position
     * seeds previousImageLeft and previousImageTop for the grid.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Saved for drawText and the touch hit tests, which work in the parent's coordinates.
        parentTop = top
        parentLeft = left
        for (i in itemsMap.keys) {
            itemView = itemsMap[i]!!
            if (itemsMap.size == 1) {
                imageRect.set(imagesPadding, imagesPadding, if (firstIsHorizontal) horizontalImageWidth + imagesPadding else verticalImageWidth + imagesPadding, if (firstIsHorizontal) horizontalImageHeight + imagesPadding else verticalImageHeight + imagesPadding)
            } else {
                if (i == 0) {
                    if (messagesCount == 2) {
                        if (firstIsHorizontal && secondIsHorizontal) {
                            imageRect.set(imagesPadding, imagesPadding, imagesPadding + horizontalImageWidth, imagesPadding + bitmapMinWidthHeight)
                        } else if (!firstIsHorizontal && !secondIsHorizontal) {
                            imageRect.set(imagesPadding, imagesPadding, imagesPadding + bitmapMinWidthHeight, imagesPadding + verticalImageHeight)
                        } else {
                            imageRect.set(imagesPadding, imagesPadding, imagesPadding + bitmapMinWidthHeight, imagesPadding + bitmapMinWidthHeight)
                        }
                    } else if (firstIsHorizontal) {
                        if (messagesCount % 2 != 0) {
                            imageRect.set(imagesPadding, imagesPadding, imagesPadding + horizontalImageWidth, imagesPadding + horizontalImageHeight)
                        } else {
                            imageRect.set(imagesPadding, imagesPadding, imagesPadding + bitmapMinWidthHeight, imagesPadding + bitmapMinWidthHeight)
                        }
                    } else {
                        if (messagesCount % 2 != 0) {
                            imageRect.set(imagesPadding, imagesPadding, imagesPadding + bitmapMinWidthHeight, imagesPadding + verticalImageHeight)
                        } else {
                            imageRect.set(imagesPadding, imagesPadding, imagesPadding + bitmapMinWidthHeight, imagesPadding + bitmapMinWidthHeight)
                        }
                    }
                } else {
                    if (i == 1) {
                        if (messagesCount == 2) {
                            if (firstIsHorizontal && secondIsHorizontal) {
                                // The second horizontal item goes below the first, one square
                                // height plus padding further down.
                                val rectTop = imagesPadding * 2 + bitmapMinWidthHeight - 1
                                imageRect.set(imagesPadding, rectTop, imagesPadding + horizontalImageWidth, rectTop + bitmapMinWidthHeight)
                            } else if (!firstIsHorizontal && !secondIsHorizontal) {
                                val rectLeft = imagesPadding * 2 + bitmapMinWidthHeight - 1
                                imageRect.set(rectLeft, imagesPadding, rectLeft + bitmapMinWidthHeight, imagesPadding + verticalImageHeight)
                            } else {
                                val rectLeft = imagesPadding * 2 + bitmapMinWidthHeight
                                imageRect.set(rectLeft, imagesPadding, rectLeft + bitmapMinWidthHeight, imagesPadding + bitmapMinWidthHeight)
                            }
                        } else {
                            if (firstIsHorizontal) {
                                if (messagesCount % 2 != 0) {
                                    // With an odd count, key 1 starts the grid's first row
                                    // directly under the full-size lead image.
                                    val rectTop = horizontalImageHeight + imagesPadding * 2 - 1
                                    imageRect.set(imagesPadding, rectTop, imagesPadding + bitmapMinWidthHeight, rectTop + bitmapMinWidthHeight)
                                } else {
                                    val rectLeft = imagesPadding * 2 + bitmapMinWidthHeight - 1
                                    imageRect.set(rectLeft, imagesPadding, rectLeft + bitmapMinWidthHeight, imagesPadding + bitmapMinWidthHeight)
                                }
                            } else {
                                val rectLeft = imagesPadding * 2 + bitmapMinWidthHeight - 1
                                imageRect.set(rectLeft, imagesPadding, rectLeft + bitmapMinWidthHeight, imagesPadding + bitmapMinWidthHeight)
                            }
                        }
                        // Seeds the grid walk for keys 2 and up.
                        previousImageLeft = imageRect.left
                        previousImageTop = imageRect.top
                    } else {
                        // remaining items fill a two-column grid
                        if (firstIsHorizontal) {
                            // A cell that follows a left-column cell goes to the right at the same
                            // top; otherwise it wraps to the left column one row lower, adding to
                            // the imageRect.top kept from the previous child.
                            if (previousImageLeft == imagesPadding) {
                                imageRect.left = imagesPadding * 2 + bitmapMinWidthHeight - 1
                                imageRect.top = previousImageTop
                            } else {
                                imageRect.left = imagesPadding
                                imageRect.top += bitmapMinWidthHeight + imagesPadding - 1
                            }
                        } else if (i == 2) {
                            if (messagesCount % 2 != 0) {
                                imageRect.left = imagesPadding * 2 + bitmapMinWidthHeight - 1
                                imageRect.top = previousImageTop + bitmapMinWidthHeight + imagesPadding - 1
                            } else {
                                imageRect.left = imagesPadding
                                imageRect.top = previousImageTop + bitmapMinWidthHeight + imagesPadding - 1
                            }
                        } else {
                            if (previousImageLeft == imagesPadding) {
                                imageRect.left = imagesPadding * 2 + bitmapMinWidthHeight - 1
                                imageRect.top = previousImageTop
                            } else {
                                imageRect.left = imagesPadding
                                imageRect.top += bitmapMinWidthHeight + imagesPadding - 1
                            }
                        }
                        // Every grid cell is a bitmapMinWidthHeight square.
                        imageRect.right = imageRect.left + bitmapMinWidthHeight
                        imageRect.bottom = imageRect.top + bitmapMinWidthHeight
                        previousImageLeft = imageRect.left
                        previousImageTop = imageRect.top
                    }
                }
            }
            itemView!!.layout(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom)
        }
        var imageHeight = 0
        // The caption sits directly above the date: bubble height minus the bottom padding, the
        // text height and the date height.
        if (!TextUtils.isEmpty(linkDescriptionText) && descriptionLayout != null) {
            descriptionLeft = descriptionLeftPadding.toFloat()
            descriptionTop = (baseItemHeight - descriptionBottomPadding - descriptionLayout!!.height - messageDate.measuredHeight).toFloat()
        }
        // With a background, the date overlays the image 5dp from the bottom-right corner; without
        // one, it uses the time paddings set in onMeasure.
        if (messageDate.canShowBackground) {
            imageHeight = measuredHeight - messageDate.measuredHeight - dpToPx(5)
            val imageWidth = measuredWidth - messageDate.measuredWidth - dpToPx(5)
            messageDate.layout(imageWidth, imageHeight, imageWidth + messageDate.measuredWidth, imageHeight + messageDate.measuredHeight)
        } else {
            imageHeight = measuredHeight - messageDate.measuredHeight - timeBottomPadding
            val imageWidth = measuredWidth - messageDate.measuredWidth - timeRightPadding
            messageDate.layout(imageWidth, imageHeight, imageWidth + messageDate.measuredWidth, imageHeight + messageDate.measuredHeight)
        }
        // Keeps the date above the image children added in createViews.
        messageDate.bringToFront()
    }

    /**
     * Draws the caption in the parent's coordinate space, hence the parentLeft and parentTop
     * offsets; save and restore keep the translation from affecting later drawing.
     */
    override fun drawText(canvas: Canvas) {
        if (canvas == null) {
            return
        }
        val top = descriptionTop + parentTop
        val left = descriptionLeft + parentLeft
        if (!TextUtils.isEmpty(linkDescriptionText)) {
            canvas.save()
            canvas.translate(left, top)
            if (descriptionLayout != null) {
                descriptionLayout!!.draw(canvas)
            }
            canvas.restore()
        }
    }

    /**
     * A tap on the item's framePositionInParent acts on its status: GIF does nothing, CANCEL marks
     * it failed, UPDOWN downloads incoming media or uploads outgoing media, and any other status
     * opens it through the delegate. A tap elsewhere in the frame always opens the media. Returns
     * false when there is no bitmap, when the tap misses both areas, or when isShowFaildIcon is
     * true.
     */
    private fun itemClick(event: MotionEvent, item: GroupMessageItem): Boolean {
        if (isShowFaildIcon) {
            return false
        }
        clickedBitmap = item.bitmap
        if (clickedBitmap != null) {
            if (item.framePositionInParent.contains(event.x.toInt(), event.y.toInt())) {
                val status = item.status
                when(status) {
                    ConversationItemAction.GIF -> {}
                    ConversationItemAction.CANCEL -> faildMediaWithDb(item.message)
                    ConversationItemAction.UPDOWN -> {
                        if (item.message!!.isIncoming) {
                            downloadMessage(item.message!!)
                        } else {
                            // The bound message's chat is passed as the phone for SendMessageTask.
                            uploadMessage(item.message!!, this.message!!.chat!!)
                        }
                    }
                    else -> {
                        // Kept so the media viewer can animate from this thumbnail's frame; see
                        // getCurrentAnimationView.
                        currentAnimatorView = AnimatorView(clickedBitmap, this, item.frame, item.message!!.id)
                        var delegate = delegate
                        if (delegate != null) {
                            delegate.mediaImageClick(position, baseView!!.get()!!, this.message!!, this, item.message!!.msgId!!)
                        }
                    }
                }
                return true
            } else if (item.frame.contains(event.x.toInt(), event.y.toInt())) {
                // Unlike the status-area branch, this animator is keyed by the bound message's id
                // rather than by the item's id.
                currentAnimatorView = AnimatorView(clickedBitmap, this, item.frame, this.message!!.id)
                var delegate = delegate
                if (delegate != null) {
                    delegate.mediaImageClick(position, baseView!!.get()!!, message!!, this, item.message!!.msgId!!)
                }
                return true
            }
        }
        return false
    }

    /**
     * Acts only on messages whose transfer counts as failed. When connected, the status is set to
     * sending and addProgressModelIfNeeded re-evaluates the bound message before SendMessageTask
     * is queued on a worker thread. When offline, a toast is shown and nothing changes.
     */
    private fun uploadMessage(message: ZangiMessage, phone: String) {
        if (message.isMessageTransferStatusFaild) {
            if (NotificationHelper.getInstance().getPresenceService().isConnected) {
                message.changeTransferStatus(MessageTransferStatus.transferSending)
                addProgressModelIfNeeded()
                ThreadUtils.runOnWorkerThread(SendMessageTask(message, phone))
            } else {
                BaseCallScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected_system_error)
            }
        }
    }

    /**
     * Uses the same guards as uploadMessage. For a video, when the network service's count is 0
     * and fileSize exceeds 20971520, a confirmation dialog is shown and the retry waits for
     * DownloadConfirmListener. Otherwise the retry starts at once and the status becomes
     * downloading.
     */
    private fun downloadMessage(message: ZangiMessage) {
        if (message.isMessageTransferStatusFaild) {
            if (NotificationHelper.getInstance().getPresenceService().isConnected) {
                if (message.messageType == MessageType.video) {
                    val accountInfo = NotificationHelper.getInstance().getNetworkService()
                    if (accountInfo.count == 0 && message.fileSize > 20971520) {
                        downloadLargeFile(R.string.large_file_texxt, R.string.titel_zangi, message)
                        return
                    }
                }
                NotificationHelper.getInstance().getSocketService().retryMessage(message)
                message.changeTransferStatus(MessageTransferStatus.transferDownloading)
                addProgressModelIfNeeded()
            } else {
                BaseCallScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected_system_error)
            }
        }
    }

    /**
     * Shows a two-button dialog whose download button runs DownloadConfirmListener; the later
     * button gets no listener here.
     */
    private fun downloadLargeFile(messageRes: Int, titleRes: Int, message: ZangiMessage) {
        val callListener = DownloadConfirmListener(message)
        DialogUtils.showTwoButtonDialog(MainApplication.getMainContext(), titleRes, messageRes, R.string.later_txt, R.string.download_button_txt, null, callListener, true)
    }

    /**
     * For normal gestures: caption hits go to the base class's link handling, and down and move
     * events are consumed. A release after the long-press timeout triggers the long-click
     * delegate; otherwise a release inside a thumbnail frame goes to itemClick. Cancels and
     * releases in selection mode fall through to the branch at the bottom.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return true
        }
        // a cancel, or a release while the conversation is in selection mode, is handled as a click below
        if (event.action != MotionEvent.ACTION_CANCEL && !(event.action == MotionEvent.ACTION_UP && baseView!!.get()!!.isInSelectedMode)) {
            // The hit test uses parent coordinates, but the descRect passed on is in view-local
            // coordinates.
            if (!TextUtils.isEmpty(linkDescriptionText) && descriptionLayout != null) {
                val cl = (this.descriptionLeft + parentLeft).toInt()
                val ct = (this.descriptionTop + parentTop).toInt()
                val cr = baseItemWidth + cl
                val cb = ct + (this.descriptionLayout!!.height)
                bounds.set(cl, ct, cr, cb)
                if (bounds.contains(event.x.toInt(), event.y.toInt())) {
                    descRect = Rect(descriptionLeft.toInt(), descriptionTop.toInt(), (descriptionLeft + baseItemWidth).toInt(), (descriptionTop + (descriptionLayout?.height ?: 0)).toInt())
                    return super.onTouchEvent(event, position, descRect, descriptionLayout, linkDescriptionText)
                }
            }
            // Returning true for down keeps this view receiving the rest of the gesture.
            if (event.action != MotionEvent.ACTION_CANCEL && event.action != MotionEvent.ACTION_UP) {
                return true
            }
            // Example: if the timeout were 500 ms, a release 600 ms after down would count as a
            // long click.
            if (event.eventTime - event.downTime > ViewConfiguration.getLongPressTimeout()) {
                delegate?.itemsOnLongClickFunctionality(position, baseView?.get()!!)
                return true
            }
            // Walks keys 0 until size. The first frame containing the point wins, and the event is
            // consumed even if itemClick declines it.
            if (itemsMap.size > 0) {
                for (i in 0 until itemsMap.size) {
                    val item = itemsMap[i]
                    if (item != null) {
                        val frame = item.frame
                        if (frame != null) {
                            if (frame.contains(event.x.toInt(), event.y.toInt())) {
                                itemClick(event, itemsMap[i]!!)
                                return true
                            }
                        }
                    }
                }
                return false
            }
            // With no children, handling is left to the base class.
            return super.onTouchEvent(event)
        }
        // Times are in milliseconds: a cancel must come more than 100 ms after down, and a release
        // more than 50 ms. For example, a release in selection mode after 80 ms is reported to
        // itemsOnClickFunctionality; shorter gestures return false.
        if (event.eventTime - event.downTime > (if (event.action == MotionEvent.ACTION_CANCEL) 100 else 50)) {
            var delegate = delegate
            if (delegate != null) {
                delegate.itemsOnClickFunctionality(position, baseView!!.get()!!)
            }
            return true
        }
        return false
    }

    /**
     * True only for incoming messages whose transfer counts as failed yet is neither
     * transferFailed nor transferFaildByLowDataUsage; while it is true, itemClick ignores taps.
     */
    val isShowFaildIcon: Boolean
        get() {
            if (this.message == null) return false
            val b = message!!.isMessageTransferStatusFaild && message!!.isIncoming
                    && message!!.transferStatus != MessageTransferStatus.transferFailed
                    && message!!.transferStatus != MessageTransferStatus.transferFaildByLowDataUsage
            return b
        }

    /**
     * Marks only the first child whose message msgId matches, and ignores empty ids. The lookup
     * walks keys 0 until size, which matches the contiguous keys created by createViews.
     */
    fun failedMediaOnlyView(messageId: String?) {
        if (TextUtils.isEmpty(messageId)) {
            return
        }
        val size = itemsMap.size
        for (i in 0 until size) {
            if (itemsMap[i]?.message != null && itemsMap[i]!!.message?.msgId == messageId) {
                itemsMap[i]!!.failedMedia(itemsMap[i]!!.message!!)
                return
            }
        }
    }

    /**
     * The given message is cancelled and marked failed. Without one, the bound message is used.
     */
    fun faildMediaWithDb(message: ZangiMessage?) {
        // Does nothing until a message is bound, even when one is passed. Otherwise it cancels the
        // running transfer first, then persists the failed status through the transport service,
        // then refreshes the progress display.
        if (this.message == null) {
            return
        }
        val target = message ?: this.message!!
        cancelTransfer(target)
        target.transferStatus = MessageTransferStatus.transferFailed
        NotificationHelper.getInstance().getTransportService().updateMessageTransferState(target)
        addProgressModelIfNeeded()
    }

    /**
     * Registration here is paired with removal in onDetachedFromWindow, so progress callbacks stop
     * for detached rows.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addProgressModelIfNeeded()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeProgressModel()
    }

    /**
     * Unregisters by the bound message's msgId; with nothing bound there is nothing to remove.
     */
    fun removeProgressModel() {
        if (this.message == null) {
            return
        }
        FileTransferProgress.removeProgressModel(message!!.msgId)
    }

    /**
     * The view update is posted to the main handler, so it runs on the UI thread whatever thread
     * reports progress. It is ignored without a navigation manager, without a bound message, or
     * when the transfer failed. A progress of 1 or more marks the message done and hides the
     * indicator; 0.4 sets the indicator to 0.4.
     */
    override fun onProgressChanged(progress: Double) {
        if (BaseCallScreenFragment.getNavigationManager() == null || message == null || message!!.isMessageTransferStatusFaild) return
        Logger.info("BaseMediaView", "MEDIA_PROGRESS = $id, progress = $progress")
        MainApplication.getMainHandler().post {
            if (progress >= 1) {
                message!!.transferStatus = MessageTransferStatus.transferDone
                hideMediaProgress(message!!.msgId!!)
            } else {
                setMediaProgress(progress, message!!.msgId!!)
            }
        }
    }

    /**
     * Updates only the first child for msgId; during compression, that child's label switches to
     * the compression text.
     */
    fun setMediaProgress(d1: Double, msgId: String) {
        val size = itemsMap.size
        for (i in 0 until size) {
            if (itemsMap[i]?.message != null && itemsMap[i]!!.message?.msgId == msgId) {
                if (itemsMap[i]?.message?.transferStatus == MessageTransferStatus.transferCompress) {
                    itemsMap[i]!!.infoMediaText = resources.getString(R.string.video_message_compression_status)
                }
                itemsMap[i]!!.setMediaProgress(itemsMap[i]!!.message!!, d1)
                return
            }
        }
    }

    /**
     * While the bound message compresses, the date is hidden and a compression label is shown; any
     * other status clears the label and shows the date. updateItem calls this with the bound
     * msgId.
     */
    fun setCompressingState(msgId: String) {
        val size = itemsMap.size
        for (i in 0 until size) {
            if (itemsMap[i]?.message != null && itemsMap[i]!!.message?.msgId == msgId) {
                if (itemsMap[i]?.message?.transferStatus == MessageTransferStatus.transferCompress) {
                    if (message?.msgId == msgId) {
                        messageDate.visibility = View.GONE
                    }
                    itemsMap[i]!!.infoMediaText = resources.getString(R.string.video_message_compression_status)
                } else {
                    itemsMap[i]!!.infoMediaText = ""
                    messageDate.visibility = View.VISIBLE
                }
                return
            }
        }
    }

    /**
     * Hides the indicator on the first child that matches msgId.
     */
    fun hideMediaProgress(msgId: String) {
        val size = itemsMap.size
        for (i in 0 until size) {
            if (itemsMap[i]?.message != null && itemsMap[i]!!.message?.msgId == msgId) {
                itemsMap[i]!!.hideMediaProgress(itemsMap[i]!!.message!!, false)
                return
            }
        }
    }

    /**
     * Returns the cached animator when its id matches; otherwise builds one from the child whose
     * dbId matches. If no child matches, the previously stored animator, possibly null, is
     * returned.
     */
    fun getCurrentAnimationView(dbId: Long): AnimatorView? {
        if (currentAnimatorView != null && currentAnimatorView!!.dpId == dbId) {
            return currentAnimatorView
        }
        for (position in itemsMap.keys) {
            if (itemsMap[position]?.dbId == dbId) {
                currentAnimatorView = AnimatorView(itemsMap[position]?.bitmap, this, itemsMap[position]?.frame, dbId)
                break
            }
        }
        return currentAnimatorView
    }

    /**
     * Syncs the progress display with the bound message's status. Compressing, sending, cloud and
     * downloading register this view with FileTransferProgress and show the current progress; a
     * failed transfer shows the failed state; any other status hides the indicator.
     */
    fun addProgressModelIfNeeded() {
        if (this.message == null) {
            return
        }

        val status = this.message!!.transferStatus

        if (status == MessageTransferStatus.transferCompress ||
            status == MessageTransferStatus.transferSending ||
            status == MessageTransferStatus.transferCloud ||
            status == MessageTransferStatus.transferDownloading) {
            // Without a navigation manager no model is registered and no progress is shown.
            if (BaseCallScreenFragment.getNavigationManager() == null) {
                return
            }
            FileTransferProgress.addProgressModel(this.message!!.msgId, this)
            setMediaProgress(
                FileTransferProgress.getProgress(this.message!!.msgId),
                this.message!!.msgId!!
            )
        } else if (message!!.isMessageTransferStatusFaild) {
            failedMediaOnlyView(this.message!!.msgId)
        } else {
            hideMediaProgress(this.message!!.msgId!!)
        }
    }

    companion object {
        /**
         * Pixel values converted from dp once and shared by all instances.
         */
        private val imagesPadding = dpToPx(2)
        private val descriptionLeftPadding = dpToPx(11)
        private val descriptionRightPadding = dpToPx(11)
        private val descriptionTopPadding = dpToPx(6)
        private var descriptionBottomPadding = dpToPx(4)
    }
}
