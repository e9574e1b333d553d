/*
 * Shows one chat message as a recycled list row: a bubble holding one child item chosen by message
 * type, with an optional date header, sender name, reply preview, avatar and tail around it. The
 * adapter calls updateItem, which sets the top spacing, sender name, reply preview, active child
 * item (baseItem) and bubble drawables. onMeasure and onLayout then compute the rectangles kept in
 * fields, and onDraw and onTouchEvent read them. Each kind of child item is built once, added as a
 * child and reused across binds, and only the active one stays visible. Taps on the avatar, sender
 * name and forward icon are handled here; every other child callback passes through this view to
 * the delegate.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spannable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.network.NetworkService
import com.zalrebex.zangi.core.cache.MessageCache
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.screens.MessageSelection
import com.zalrebex.zangi.screens.utils.NameTextView
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.callbacks.ViewActionListener
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.ContactAvatarDrawable
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.LinkPreviewManager
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.dpToPx

/**
 * The constructor flag z is the right-to-left flag stored in isRTL. The lint warning is suppressed
 * because this view has only a code-only constructor and no (Context, AttributeSet) one, so it
 * cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class ConversationItemView(context: Context, _activity: Activity, z: Boolean, private var mConversationAdapterHelper: ConversationAdapterHelper?, private val delegate: ConversationItemListener) :
        ViewGroup(context), ConversationItemListener {
    //region Variables
    var position: Int = 0


    /**
     * Fixed spacings in pixels, converted from dp once when the view is built. In a left-to-right
     * incoming bubble, the 7dp side padding plus the 7dp tail, minus a 2dp overlap, gives the
     * bubble's left offset after the avatar.
     */
    private val cloudViewLeftPadding = 7.dpToPx()
    private val cloudViewRightPadding = 7.dpToPx()
    private val groupTextTopPadding = 7.dpToPx()
    /**
     * The tail's top is the container bottom minus this value, so the 7dp tail overlaps the bubble
     * by 2dp and hangs 5dp below it.
     */
    private var smallBubbleBottomPadding = 2.dpToPx()
    private val contactNameLeftPadding = 8.dpToPx()
    private val contactNameTopPadding = 7.dpToPx()
    private val contactNameBottomPadding = 0.dpToPx()

    /**
     * One slot per kind of child item. Each is built on first use by its create function, added as
     * a child and kept for later binds.
     */
    private var voiceItem: VoiceItem? = null
    private var fileItem: FileItem? = null
    private var textItem: TextItem? = null
    private var linkItem: LinkItem? = null
    var imageItem: ImageItem? = null
    private var stickerItem: StickerItem? = null
    private var locationItem: LocationItem? = null
    var videoItem: VideoItem? = null

    private var contactItem: ContactItem? = null

    /**
     * The child item active for the current message; measure, layout, draw and the date label all
     * go through it.
     */
    private var baseItem: BaseItem? = null

    /**
     * Drawn behind the bubble. Its bounds come from layout and are set to an empty rectangle for
     * plain stickers.
     */
    private var shadow: Drawable? = null

    private var shadowLeft = 0
    private var shadowRight = 0
    private var shadowTop = 0
    private var shadowBottom = 0

    /**
     * The bubble shape for the current direction and type, chosen in updateItem. Its rectangle
     * below is also the reference for the shadow, tail, trash overlay and forward icon.
     */
    private var messagesContainerDrawable: Drawable? = null

    private var messagesContainerLeft = 0
    private var messagesContainerRight = 0
    private var messagesContainerTop = 0
    private var messagesContainerBottom = 0

    /**
     * The small tail drawn at the bubble's bottom corner, shown only on the last message of a run.
     */
    private var smallBubbleDrawable: Drawable? = null

    private var smallBubbleLeft = 0
    private var smallBubbleRight = 0
    private var smallBubbleTop = 0
    private var smallBubbleBottom = 0

    /**
     * Mirrors isLastMessage after each bind; it decides whether the tail and the avatar bounds are
     * laid out and drawn.
     */
    private var isSmallBubbleVisible: Boolean = false
    /**
     * Width the sender name needs: its text width plus 8dp on each side, or 0 when the name is
     * hidden. It is handed to the text, link and sticker items before they update.
     */
    private var contactNameWith = 0

    private var mContactName: NameTextView? = null
    var mSectionNameByDate: TextView? = null

    /**
     * One square shared by the forward icon and the error icon; onDraw paints only one of them.
     */
    private var forwardDrawableLeft = 0
    private var forwardDrawableTop = 0
    private var forwardDrawableRight = 0
    private var forwardDrawableBottom = 0

    /**
     * Extra top gap set per bind: 6dp when the previous message goes in the other direction,
     * otherwise 0.
     */
    private var thisTopPadding = 0

    /**
     * Hit rectangle for taps on the sender name. Only the incoming layout writes it; onTouchEvent
     * reads it.
     */
    private var contactNameFrame: Rect? = null

    /**
     * Chooses which layout branch runs in onLayout.
     */
    private var isOutgoing: Boolean = false

    /**
     * Built once per view from a shared cached bitmap.
     */
    private var forwardDrawable: BitmapDrawable? = BitmapDrawable(MainApplication.getMainContext().resources, IconCache.shareFromChatBitmap)
    private var forwardDrawableSize = 24.dpToPx()
    private var forwardDrawablePadding = 5.dpToPx()

    private var showForwardIcon: Boolean = false
    private var mReplyView: ReplyedView? = null

    /**
     * The tail is a square 7dp on each side.
     */
    private val smallBubbleWidthHeight = 7.dpToPx()

    var isLastMessage: Boolean = false

    /**
     * The message that draw, layout, touch and the status observer read. updateItem does not
     * assign it, so a caller must set it; onMeasure dereferences it with !! for the last message
     * of a run.
     */
    var message: ZangiMessage? = null

    var searchKey: String? = null

    /**
     * Backing field for messageErrorIcon, filled on first access.
     */
    private var _messageErrorIcon: BitmapDrawable? = null

    var calculationObj: MessageCache? = null

    /**
     * Public copies of the sentinel strings that isLinkItem treats as absent link metadata.
     */
    val noneText = none
    val faildText = faild
    /**
     * Creates and adds the name view on first access, so reading it can add a child. Code that
     * must not do this checks mContactName instead.
     */
    public val contactName: NameTextView
        get() {
            if (mContactName == null) {
                createContactName()
            }
            return mContactName!!
        }
    var viewType: Int = -1

    /**
     * Draws the sender's avatar for group messages. Its bounds are set in the incoming layout and
     * its touch test is used in onTouchEvent.
     */
    private var avatar: ContactAvatarDrawable = ContactAvatarDrawable()

    private var bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reset on each bind: the small avatar size for group messages and 0 otherwise, which pulls
     * incoming bubbles toward the edge when there is no avatar.
     */
    private var avatarSize = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
    /**
     * Vertical band computed in onDraw. The background is painted over it, and onTouchEvent
     * handles its own hit tests only inside it, so taps before the first draw fall through to the
     * default handling.
     */
    private var _top: Int = 0
    private var _bottom: Int = 0

    /**
     * Color of the background band. Setting it redraws the row.
     */
    var bgColor: Int
        get() = bgPaint.color
        set(value) {
            bgPaint.color = value
            this.invalidate()
        }


    /**
     * Created lazily by the selectionManager getter; while null, the row counts as not being in
     * selection mode.
     */
    var mSelectionManager: MessageSelection? = null

    var mLinkMovementMethodClickListener: ViewActionListener? = null

    /**
     * Nullable type but set from the constructor in init, which is what the !! reads throughout
     * rely on.
     */
    private var isRTL: Boolean? = null

    /**
     * Handed to each child item when it is created.
     */
    var mActivity: Activity

    //endregion

    //region Init
    init {
        // Starts fully transparent, so the band is invisible until a caller sets a color.
        bgColor = 0
        shadow = ContextCompat.getDrawable(context, R.drawable.shadow_9)
        isRTL = z
        mActivity = _activity
    }
    //endregion

    //region Override Functions
    override fun onAttachedToWindow() {
        // Observers are added on attach and removed on detach, so a recycled row that is off
        // screen gets no status or date updates.
        super.onAttachedToWindow()
        addObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes every registration this view holds, covering both observers added in
        // addObservers.
        NotificationCenter.removeObserverFromAll(this)
    }

    /**
     * Draws, in order: the background band, the shadow and the bubble, the group avatar, the error
     * or forward icon, the tail, the media trash overlay and the item's own text. The framework
     * draws the child views after this method returns.
     */
    override fun onDraw(canvas: Canvas) {
        if (canvas == null) return
        val topPaddingOffset: Int
        val bottomPaddingOffset: Int
        // With a date header the band starts 7dp below it. For example, a header ending at 60px
        // and a density of 3 give a top of 81px. Without a header, a text item sets the top 6dp
        // above its own content.
        if (mSectionNameByDate != null && mSectionNameByDate!!.visibility == View.VISIBLE) {
            topPaddingOffset = (mSectionNameByDate?.bottom ?: 0) + 7.dpToPx()
        } else {
            if (baseItem is TextItem) {
                val baseItemTextItem = baseItem as TextItem
                topPaddingOffset = baseItemTextItem.mTop + baseItemTextItem.parentTop - 6.dpToPx()
            } else {
                topPaddingOffset = 0.dpToPx()
            }
        }

        val h = this.height
        _top = topPaddingOffset
        // Only the last message in a run fills the band to the full row height (11dp less for
        // incoming text). Other rows stop the band at the item's bottom edge.
        if (isLastMessage) {
            bottomPaddingOffset = if (this.baseItem is TextItem && !isOutgoing) {
                h - 11.dpToPx()
            } else {
                h
            }
        } else {
            bottomPaddingOffset = baseItem?.bottom ?: h
        }
        _bottom = bottomPaddingOffset
        canvas.drawRect(0f, _top.toFloat(), this.width.toFloat(), _bottom.toFloat(), bgPaint)

        // The shadow is drawn first so the bubble covers all of it except the 5dp strip that
        // layout extends below the bubble.
        if (messagesContainerDrawable != null) {
            shadow?.setBounds(shadowLeft, shadowTop, shadowRight, shadowBottom)
            shadow?.draw(canvas)

            messagesContainerDrawable?.setBounds(messagesContainerLeft, messagesContainerTop, messagesContainerRight, messagesContainerBottom)
            messagesContainerDrawable?.draw(canvas)
        }

        if (message != null && message!!.isGroup) {
            avatar.draw(canvas)
        }

        // When the error icon applies it takes the forward icon's square, and the forward icon is
        // not drawn.
        if (isShowFaildIcon()) {
            messageErrorIcon.setBounds(forwardDrawableLeft, forwardDrawableTop, forwardDrawableRight, forwardDrawableBottom)
            messageErrorIcon.draw(canvas)
        } else {
            if (forwardDrawable != null && showForwardIcon) {
                forwardDrawable?.setBounds(forwardDrawableLeft, forwardDrawableTop, forwardDrawableRight, forwardDrawableBottom)
                forwardDrawable?.draw(canvas)
            }
        }
        super.onDraw(canvas)

        if (isSmallBubbleVisible) {

            // An outgoing voice tail is inset by 1dp on every side to fit its own bubble shape.
            if (message != null && !message!!.isIncoming && message?.messageType == MessageType.voice) {
                smallBubbleDrawable?.setBounds(smallBubbleLeft + 1.dpToPx(), smallBubbleTop + 1.dpToPx(), smallBubbleRight - 1.dpToPx(), smallBubbleBottom - 1.dpToPx())
            } else {
                smallBubbleDrawable?.setBounds(smallBubbleLeft, smallBubbleTop, smallBubbleRight, smallBubbleBottom)
            }

            smallBubbleDrawable?.draw(canvas)
        }

        // For image and video messages, an optional trash overlay covers the bubble inset by 2dp,
        // leaving 30dp free at the bottom.
        if (message?.messageType == MessageType.image || message?.messageType == MessageType.video) {
            if (baseItem?.trashDrawable != null) {
                baseItem?.trashDrawable?.setBounds(messagesContainerLeft + 2.dpToPx(), messagesContainerTop + 2.dpToPx(), messagesContainerRight - 2.dpToPx(), messagesContainerBottom - 30.dpToPx())
                baseItem?.trashDrawable?.draw(canvas)
            }
        }

        baseItem?.drawText(canvas)
    }

    /**
     * Centers the date header horizontally at the fixed top padding, then runs the
     * direction-specific layout that fills every rectangle field onDraw and onTouchEvent use. For
     * example, a width of 1080 and a 300px header give left 390.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l

        if (mSectionNameByDate != null && mSectionNameByDate!!.visibility == View.VISIBLE) {
            val left = (width - (sectionNameByDate.measuredWidth)) / 2
            val top = groupTextTopPadding
            val right = left + sectionNameByDate.measuredWidth
            val bottom = groupTextTopPadding + sectionNameByDate.measuredHeight
            sectionNameByDate.layout(left, top, right, bottom)
        }

        if (isOutgoing) {
            outgoingMessagesViewOnLayout(width)
        } else
            incomingMessagesViewOnLayout(width)
    }

    /**
     * Width-dependent positions, such as right-to-left bubble offsets, are recomputed after
     * rotation or other configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        requestLayout()
    }

    /**
     * Height is built by summing: top spacing, the date header plus 14dp, the sender name, the
     * reply preview plus 9dp, and finally the taller of the item and the avatar. Width always
     * takes the full size from the parent spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        var height = 0

        // The item is measured first because the name widening and the reply width below depend on
        // its size.
        baseItem?.measure(widthMeasureSpec, 1)
        val topPadding: Int
        // Last incoming message: it gets 7dp more than thisTopPadding only when its bubble is at
        // least as tall as the avatar. Last outgoing adds 4dp, and any other message adds 2dp.
        // With thisTopPadding of 6dp, a short last incoming bubble gets 6dp and a tall one gets
        // 13dp.
        if (isLastMessage) {
            if (message!!.isIncoming)
                topPadding = if ((baseItem?.baseItemHeight ?: 0) < avatarSize) thisTopPadding else thisTopPadding + 7.dpToPx()
            else
                topPadding = thisTopPadding + 4.dpToPx()
        } else
            topPadding = thisTopPadding + 2.dpToPx()
        height = topPadding

        if (mSectionNameByDate != null && mSectionNameByDate!!.visibility == View.VISIBLE) {
            measureChild(sectionNameByDate, widthMeasureSpec, heightMeasureSpec)
            height += sectionNameByDate.measuredHeight + groupTextTopPadding * 2
        }

        // The bubble is widened to fit the sender name. For text bubbles the width is capped at
        // BaseItem.bubbleMaxWith. For example, a 300px name on a 200px text bubble grows it to
        // 300, or to the maximum if that is smaller.
        if (mContactName != null && mContactName!!.visibility == View.VISIBLE) {
            var cWidth = contactName.paint.measureText(contactName.text.toString()).toInt() + (contactNameLeftPadding * 2)
            if (message?.messageType == MessageType.text) {
                if (cWidth > baseItem?.measuredWidth ?: 0) {
                    if (cWidth > BaseItem.bubbleMaxWith) {
                        cWidth = BaseItem.bubbleMaxWith
                    }
                    baseItem?.baseItemWidth = cWidth
                }
            } else {
                // For other message types, the sender name is limited to the item's current width
                // instead of widening it.
                if (cWidth > baseItem?.baseItemWidth ?: 0) {
                    cWidth = baseItem?.baseItemWidth ?: 0 - (contactNameLeftPadding * 2)
                    baseItem?.baseItemWidth = cWidth
                }
            }

            // The name gets exactly the bubble width minus its 8dp side paddings, so text that is
            // too long is cut with an ellipsis.
            contactName.measure(View.MeasureSpec.makeMeasureSpec(cWidth - (contactNameLeftPadding * 2), View.MeasureSpec.EXACTLY),
                    30.dpToPx())
            height += contactName.measuredHeight + contactNameTopPadding + contactNameBottomPadding
        } else {
            contactNameWith = 0
        }

        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            // The reply preview is forced to the bubble width, so it lines up with the item
            // beneath it.
            mReplyView?.measure(View.MeasureSpec.makeMeasureSpec(baseItem?.baseItemWidth ?: 0, View.MeasureSpec.EXACTLY),
                    heightMeasureSpec)
            height += (mReplyView?.measuredHeight ?: 0) + 9.dpToPx()
        }

        // The avatar refreshes its size before it is compared, so a row without an avatar is as
        // tall as its item.
        avatar.updateSize()
        height += if ((baseItem?.measuredHeight ?: 0) > avatar.size) baseItem?.measuredHeight ?: 0 else avatar.size

        setMeasuredDimension(width, height)
    }
    //endregion

    //region Functions
    private fun incomingMessagesViewOnLayout(width: Int) {
        // Incoming bubbles sit after the avatar and tail: left-to-right this is 7dp + avatarSize +
        // 7dp − 2dp. For example, with no avatar and a density of 3, left is 36px. Right-to-left
        // mirrors the same gap from the right edge using the measured width.
        messagesContainerLeft = if (isRTL!!)
            width - (baseItem?.measuredWidth ?: 0) - cloudViewRightPadding - avatarSize - smallBubbleWidthHeight + 2.dpToPx()
        else
            cloudViewLeftPadding + avatarSize + smallBubbleWidthHeight - 2.dpToPx()

        messagesContainerTop = thisTopPadding
        // The right edge uses baseItemWidth, which onMeasure may have widened for the sender name.
        messagesContainerRight = messagesContainerLeft + (baseItem?.baseItemWidth ?: 0)
        if (mSectionNameByDate != null && mSectionNameByDate!!.visibility == View.VISIBLE)
            messagesContainerTop += sectionNameByDate.measuredHeight + groupTextTopPadding * 2

        // The bubble bottom starts at the item height and grows below by the name and reply
        // heights. tmpTop walks down the same stack to place each child in turn.
        messagesContainerBottom = messagesContainerTop + (baseItem?.measuredHeight ?: 0)

        var tmpTop = messagesContainerTop
        val tmpLeft = messagesContainerLeft + contactNameLeftPadding
        if (mContactName != null && mContactName!!.visibility == View.VISIBLE) {
            messagesContainerBottom += (mContactName?.measuredHeight ?: 0) + contactNameTopPadding + contactNameBottomPadding
            if (contactNameFrame == null) {
                contactNameFrame = Rect()
            }

            contactNameFrame?.left = tmpLeft
            contactNameFrame?.top = messagesContainerTop + contactNameTopPadding
            contactNameFrame?.right = tmpLeft + (contactName.measuredWidth)
            // The name frame is laid out and also kept as the hit rectangle that onTouchEvent
            // tests for name taps.
            contactNameFrame?.bottom = messagesContainerTop + (contactName.measuredHeight) + 7.dpToPx()

            mContactName?.layout(contactNameFrame?.left ?: 0, contactNameFrame?.top ?: 0, contactNameFrame?.right ?: 0, contactNameFrame?.bottom ?: 0)
            tmpTop += (mContactName?.measuredHeight ?: 0) + contactNameTopPadding + contactNameBottomPadding
        }

        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            // The reply preview adds its height plus the reply dimension to the bubble, sits 9dp
            // below the name or the bubble top, and pushes the item down by its height.
            messagesContainerBottom += (mReplyView?.measuredHeight ?: 0) + MainApplication.getMainContext().resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            tmpTop += 9.dpToPx()
            mReplyView?.layout(messagesContainerLeft, tmpTop, messagesContainerLeft + (mReplyView?.measuredWidth ?: 0), tmpTop + (mReplyView?.measuredHeight ?: 0))
            tmpTop += mReplyView?.measuredHeight ?: 0
        }

        // The avatar is aligned with the bottom of the row and uses the height from the last
        // measure pass. The tail hangs from the bubble's bottom corner on the avatar side.
        if (isSmallBubbleVisible) {
            val avatarLeft: Int
            if (isRTL!!) {
                avatarLeft = width - cloudViewRightPadding - avatarSize
                smallBubbleLeft = avatarLeft - smallBubbleWidthHeight
            } else {
                avatarLeft = cloudViewLeftPadding
                smallBubbleLeft = messagesContainerLeft - smallBubbleWidthHeight + 2.dpToPx()
            }

            val avatarTop = this.height - avatarSize
            avatar.setBounds(avatarLeft, avatarTop, avatarLeft + avatarSize, avatarTop + avatarSize)
            smallBubbleTop = messagesContainerBottom - smallBubbleBottomPadding
            smallBubbleRight = smallBubbleLeft + smallBubbleWidthHeight
            smallBubbleBottom = smallBubbleTop + smallBubbleWidthHeight
        }

        // The item always fills the bubble width, and its top follows the name and reply preview.
        baseItem?.layout(messagesContainerLeft, tmpTop,
                messagesContainerLeft + (baseItem?.baseItemWidth ?: 0), tmpTop + (baseItem?.measuredHeight ?: 0))

        // A sticker without a reply has no full bubble. The container shrinks to a box behind the
        // date label (label width + 16dp, label height plus its bottom padding), and the shadow
        // gets empty bounds so nothing shows around the sticker.
        if (message?.messageType == MessageType.sticker && message?.replyMessage == null) {
            if (isRTL!!) {
                messagesContainerLeft = messagesContainerRight - baseItem?.messageDate!!.measuredWidth - 16.dpToPx()
            } else {
                messagesContainerRight = messagesContainerLeft + baseItem?.messageDate!!.measuredWidth + 16.dpToPx()
            }

            messagesContainerTop = messagesContainerBottom - baseItem!!.messageDate.measuredHeight - baseItem?.timeBottomPadding!!
            messagesContainerBottom -= baseItem?.timeBottomPadding!!
            shadowLeft = 0
            shadowTop = 0
            shadowRight = 0
            shadowBottom = 0
        } else {
            // The shadow covers the bottom 20dp of the bubble and extends 5dp below it, 1dp short
            // on the right.
            shadowLeft = messagesContainerLeft
            shadowTop = messagesContainerBottom - 20.dpToPx()
            shadowRight = messagesContainerRight - 1.dpToPx()
            shadowBottom = messagesContainerBottom + 5.dpToPx()
        }

        // The 24dp forward icon is centered on the bubble's vertical middle, 5dp outside the
        // bubble on the side away from the avatar. For example, a bubble from 100px to 300px puts
        // the icon's center at 200px.
        if (showForwardIcon) {
            val forwardIconVerticalCenter = (messagesContainerBottom + messagesContainerTop) / 2
            forwardDrawableTop = forwardIconVerticalCenter - forwardDrawableSize / 2
            forwardDrawableBottom = forwardDrawableTop + forwardDrawableSize
            if (isRTL!!) {
                forwardDrawableLeft = messagesContainerLeft - forwardDrawableSize - forwardDrawablePadding
                forwardDrawableRight = forwardDrawableLeft + forwardDrawableSize
            } else {
                forwardDrawableLeft = messagesContainerRight + forwardDrawablePadding
                forwardDrawableRight = forwardDrawableLeft + forwardDrawableSize
            }
        }
    }

    /**
     * Mirror of the incoming layout with no avatar: a left-to-right bubble ends 7dp + 7dp − 2dp
     * from the right edge, leaving room for the tail. The reply preview comes before the item, and
     * its gap comes from a dimension resource.
     */
    private fun outgoingMessagesViewOnLayout(width: Int) {
        messagesContainerLeft = if (isRTL!!)
            cloudViewLeftPadding + smallBubbleWidthHeight - 2.dpToPx()
        else
            width - (baseItem?.measuredWidth ?: 0) - cloudViewRightPadding - smallBubbleWidthHeight + 2.dpToPx()

        messagesContainerTop = thisTopPadding
        messagesContainerRight = messagesContainerLeft + (baseItem?.baseItemWidth ?: 0)
        if (mSectionNameByDate != null && mSectionNameByDate!!.visibility == View.VISIBLE)
            messagesContainerTop += sectionNameByDate.measuredHeight + groupTextTopPadding * 2

        messagesContainerBottom = messagesContainerTop + (baseItem?.measuredHeight ?: 0)
        var tmpTop = messagesContainerTop
        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            messagesContainerBottom += (mReplyView?.measuredHeight ?: 0) + context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            tmpTop += context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            mReplyView?.layout(messagesContainerLeft, tmpTop, messagesContainerLeft + (mReplyView?.measuredWidth ?: 0), tmpTop + (mReplyView?.measuredHeight ?: 0))
            tmpTop += mReplyView?.measuredHeight ?: 0
        }

        // Adds the name height only if it is visible; updateItem hides the name for outgoing
        // messages.
        if (mContactName != null && mContactName!!.visibility == View.VISIBLE) {
            messagesContainerBottom += mContactName?.measuredHeight ?: 0
        }

        // Left-to-right, the tail is pinned to the row's right edge minus the 7dp padding and does
        // not depend on the bubble width.
        if (isSmallBubbleVisible) {
            if (isRTL!!) {
                smallBubbleLeft = messagesContainerLeft - smallBubbleWidthHeight
                smallBubbleTop = messagesContainerBottom - smallBubbleBottomPadding
            } else {
                smallBubbleLeft = width - smallBubbleWidthHeight - cloudViewRightPadding
                smallBubbleTop = messagesContainerBottom - smallBubbleBottomPadding
            }
            smallBubbleRight = smallBubbleLeft + smallBubbleWidthHeight
            smallBubbleBottom = smallBubbleTop + smallBubbleWidthHeight
        }

        baseItem?.layout(messagesContainerLeft, tmpTop,
                messagesContainerLeft + (baseItem?.baseItemWidth ?: 0), tmpTop + (baseItem?.measuredHeight ?: 0))


        // Same sticker box as the incoming case, anchored to the outgoing side; the extra 1dp
        // raises its top.
        if (message!!.messageType == MessageType.sticker && message?.replyMessage == null) {
            if (isRTL!!) {
                messagesContainerRight = messagesContainerLeft + baseItem?.messageDate!!.measuredWidth + 6.dpToPx()
            } else {
                messagesContainerLeft = messagesContainerRight - baseItem?.messageDate!!.measuredWidth - 16.dpToPx()
            }
            messagesContainerTop = messagesContainerBottom - baseItem!!.messageDate.measuredHeight - baseItem?.timeBottomPadding!! - 1.dpToPx()
            messagesContainerBottom -= baseItem?.timeBottomPadding!!
            shadowLeft = 0
            shadowTop = 0
            shadowRight = 0
            shadowBottom = 0
        } else {
            shadowLeft = messagesContainerLeft + 1.dpToPx()
            shadowTop = messagesContainerBottom - 20.dpToPx()
            shadowRight = messagesContainerRight - 1.dpToPx()
            shadowBottom = messagesContainerBottom + 5.dpToPx()
        }

        // The forward icon goes on the side opposite the tail: left of the bubble left-to-right,
        // right of it right-to-left.
        if (showForwardIcon) {
            val forwardIconVerticalCenter = (messagesContainerBottom + messagesContainerTop) / 2
            forwardDrawableTop = forwardIconVerticalCenter - forwardDrawableSize / 2
            forwardDrawableBottom = forwardDrawableTop + forwardDrawableSize
            if (isRTL!!) {
                forwardDrawableLeft = messagesContainerRight + forwardDrawablePadding
                forwardDrawableRight = forwardDrawableLeft + forwardDrawableSize
            } else {
                forwardDrawableLeft = messagesContainerLeft - forwardDrawableSize - forwardDrawablePadding
                forwardDrawableRight = forwardDrawableLeft + forwardDrawableSize
            }
        }
    }

    /**
     * Status updates arrive as a map. Only entries whose msgId matches the bound message apply;
     * the status is read as an Int code and seen as a Boolean, and each is applied only when
     * present. The message object changes but nothing is redrawn here.
     */
    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.MESSAGE_STATUS_CHANGED, { `object` ->
            if (`object` is HashMap<*, *>) {
                val statusDto = `object` as Map<Any, Any>
                if (statusDto["msgId"] == message?.msgId) {
                    if (statusDto["status"] !== null) {
                        val status = MessageStatus.fromInt(statusDto["status"] as Int)
                        message?.status = status
                    }
                    if (statusDto["seen"] !== null) {
                        message?.isSeen = statusDto["seen"] as Boolean
                    }
                }
            }
        })
        // Reformats the relative date header, for example when the day changes.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_DATE_IN_CONVERSATION, { `object` ->
            updateDate()
        })
    }

    /**
     * Returns at once when the message already has an image URL, or has both a description and a
     * title. Otherwise, while the network service is active, it looks for links in text (which
     * must then be non-null), and a LinkInfoApplier for this row applies the result for msgId.
     */
    internal fun loadLinkInfo(message: ZangiMessage, text: Spannable?, msgId: Int) {
        if (!TextUtils.isEmpty(message.imageUrl) || !(TextUtils.isEmpty(message.description) || TextUtils.isEmpty(message.title))) return
        val networkService: NetworkService = Engine.getInstance().getNetworkService()
        if (networkService.isActive()) {
            LinkPreviewManager.detectLinks(context, text!!.toString(), message.msgId, false, { LinkInfoApplier(this, message, msgId).applyLinkInfo(it) })
        }
    }

    /**
     * Uses the sectionNameByDate getter, so the header view is created if it is missing. Only
     * messages marked to show a date are updated.
     */
    private fun updateDate() {
        if (message != null && message!!.showDate) sectionNameByDate.text = DateTimeUtils.formatRelativeDate(context, message!!.time)
    }

    /**
     * The name shows only in a group conversation on the first message of a sender's run. The
     * nickname is taken from the member whose number matches the sender, and if several match, the
     * last one wins. If none matches, the name keeps the nickname set in an earlier bind.
     */
    private fun setGroupChatContactName(message: ZangiMessage) {
        if (ChatScreenManager.currentConversation != null && ChatScreenManager.currentConversation!!
                        .isGroup && message.isFirstInGroup) {
            mContactName?.visibility = View.VISIBLE
            for (member in ChatScreenManager.currentConversation!!.getMembers()) {
                if (message.from == member.number) {
                    contactName.nikeName = member.memberNikeName
                }
            }
            contactName.number = message.from
            contactName.email = message.email
            contactName.invalidateName()
            // Computed here, before the item is created, so the text, link and sticker items
            // receive the current width.
            contactNameWith = contactName.paint.measureText(contactName.text.toString()).toInt() + contactNameLeftPadding * 2
        } else {
            mContactName?.visibility = View.GONE
            contactNameWith = 0
        }
    }

    /**
     * Builds the single-line bold name view that ellipsizes at the end. Its text size is in pixels
     * from a dimension resource, and it is added as a child once.
     */
    private fun createContactName() {
        mContactName = NameTextView(context)
        mContactName!!.id = R.id.file_row_contact_name
        mContactName!!.ellipsize = TextUtils.TruncateAt.END
        mContactName!!.isSingleLine = true
        mContactName!!.text = ""
        mContactName!!.includeFontPadding = false
        mContactName!!.typeface = Typeface.DEFAULT_BOLD
        mContactName!!.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        mContactName!!.setLinkTextColor(ContextCompat.getColor(context, R.color.link_color))
        mContactName!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimension(R.dimen.conversation_bubble_contact_name_text_size) ?: 0f)
        addView(mContactName)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mContactName!!.elevation = 2f
        }
    }

    /**
     * Creates the centered, bold date header with its background on first access and adds it as a
     * child. Later reads return the same view.
     */
    val sectionNameByDate: TextView
        get() {
            if (mSectionNameByDate == null) {
                mSectionNameByDate = TextView(context)
                mSectionNameByDate?.id = R.id.messages_group_text
                mSectionNameByDate?.background = ContextCompat.getDrawable(context, R.drawable.conversation_item_time_layout_background)
                mSectionNameByDate?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
                mSectionNameByDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_text_size)?.toFloat() ?: 0f)
                mSectionNameByDate?.setTypeface(null, Typeface.BOLD)
                mSectionNameByDate?.gravity = Gravity.CENTER
                addView(mSectionNameByDate)
            }
            return mSectionNameByDate!!
        }

    /**
     * A GIF uses the image item and gets the forward icon once its status is past pending; any
     * other image goes to the video item. The link click listener must be set before this runs,
     * since it is passed with !!.
     */
    private fun createImageItem(message: ZangiMessage, position: Int, lastmessage: Boolean, searchKey: String?) {
        if (message.isGif()) {

            if (imageItem == null) {
                imageItem = ImageItem(context, false)
                imageItem!!.delegate = delegate
                imageItem!!.mActivity = mActivity
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    imageItem!!.elevation = 2f
                }
                addView(imageItem)
            }
            if (message.status > MessageStatus.pending) showForwardIcon = true
            imageItem!!.updateItem(message, position, mConversationAdapterHelper!!, lastmessage, this,
                    searchKey, this.mLinkMovementMethodClickListener!!)
            baseItem = imageItem

        } else {
            createVideoImageItem(message, position, lastmessage, searchKey)
        }
    }

    /**
     * Plain images, videos and video thumbnails share this item. Here the forward icon shows from
     * the pending status onward.
     */
    private fun createVideoImageItem(message: ZangiMessage, position: Int, lastmessage: Boolean, searchKey: String?) {
        if (videoItem == null) {
            videoItem = VideoItem(context, false)
            videoItem!!.delegate = delegate
            videoItem!!.mActivity = mActivity
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                videoItem!!.elevation = 2f
            }
            addView(videoItem)
        }

        if (message.status >= MessageStatus.pending) showForwardIcon = true
        videoItem!!.updateItem(message, position, mConversationAdapterHelper!!, lastmessage, this, searchKey)
        baseItem = videoItem
    }

    /**
     * A text message with enough link metadata (see isLinkItem) uses the link item; any other text
     * uses the text item, which also gets the reply preview.
     */
    private fun createTextItem(message: ZangiMessage, position: Int, lastmessage: Boolean, searchKey: String?) {
        if (isLinkItem(message)) {
            if (linkItem == null) {
                linkItem = LinkItem(context, false)
                linkItem!!.delegate = delegate
                linkItem!!.mActivity = mActivity
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    linkItem!!.elevation = 2f
                }
                addView(linkItem)
            }
            linkItem?.contactNameWith = contactNameWith
            linkItem?.updateItem(message, position, mConversationAdapterHelper!!, this, this.mLinkMovementMethodClickListener)
            baseItem = linkItem

        } else {
            if (textItem == null) {
                textItem = TextItem(context, false)
                textItem!!.delegate = delegate
                textItem!!.mActivity = mActivity
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    textItem!!.elevation = 2f
                }
                addView(textItem)
            }
            textItem?.contactNameWith = contactNameWith
            textItem?.updateItem(message, position, mConversationAdapterHelper!!, lastmessage, this, searchKey, this.mLinkMovementMethodClickListener, mReplyView)
            baseItem = textItem
        }
    }

    private fun createFileItem(message: ZangiMessage, position: Int, lastmessage: Boolean, searchKey: String?) {
        if (fileItem == null) {
            fileItem = FileItem(context, false)
            fileItem!!.delegate = delegate
            fileItem!!.mActivity = mActivity
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                fileItem!!.elevation = 2f
            }
            addView(fileItem)
        }
        // The view id is set to the message id on each bind.
        fileItem!!.setId(message.msgId)
        fileItem!!.updateItem(message, position, mConversationAdapterHelper!!, lastmessage, this, searchKey)
        baseItem = fileItem
    }

    private fun createContactItem(message: ZangiMessage, position: Int, lastmessage: Boolean) {

        if (contactItem == null) {
            contactItem = ContactItem(context, false)
            contactItem!!.delegate = delegate
            contactItem!!.mActivity = mActivity
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                contactItem!!.elevation = 2f
            }
            addView(contactItem)
        }
        contactItem!!.updateItem(message, position, mConversationAdapterHelper!!, lastmessage, this)
        baseItem = contactItem
    }

    private fun createLocationItem(message: ZangiMessage, position: Int, lastmessage: Boolean) {
        if (locationItem == null) {
            locationItem = LocationItem(context, false)
            locationItem!!.delegate = delegate
            locationItem!!.mActivity = mActivity
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                locationItem!!.elevation = 2f
            }
            addView(locationItem)
        }
        locationItem!!.updateItem(message, position, mConversationAdapterHelper!!, lastmessage, this)
        baseItem = locationItem
    }

    private fun createVoiceItem(message: ZangiMessage, position: Int, lastmessage: Boolean) {

        if (voiceItem == null) {
            voiceItem = VoiceItem(context, false)
            voiceItem!!.delegate = delegate
            voiceItem!!.mActivity = mActivity
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                voiceItem!!.elevation = 2f
            }
            addView(voiceItem)
        }
        voiceItem!!.setId(message.msgId)
        voiceItem!!.updateItem(message, position, mConversationAdapterHelper!!, lastmessage, this)
        baseItem = voiceItem
    }

    private fun createStickerItem(message: ZangiMessage, position: Int, lastmessage: Boolean) {
        if (stickerItem == null) {
            stickerItem = StickerItem(context, false)
            stickerItem!!.delegate = delegate
            stickerItem!!.mActivity = mActivity
            // The direction is copied only when the sticker item is first created.
            stickerItem!!.isRTL = isRTL!!

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                stickerItem!!.elevation = 2f
            }
            addView(stickerItem)
        }
        stickerItem?.setContactNameWith(contactNameWith)
        stickerItem!!.updateItem(message, position, mConversationAdapterHelper!!, lastmessage, this)
        baseItem = stickerItem
    }

    /**
     * Called before the new item is chosen, so width is the measured width of the item from the
     * previous bind, or 0 on the first bind. Without a reply the preview becomes INVISIBLE, and
     * measure and layout skip it because they test for VISIBLE.
     */
    private fun configureReplyView(message: ZangiMessage, width: Int) {
        if (message.replyMessage != null) {
            if (mReplyView == null) {
                mReplyView = ReplyedView(context, message.replyMessage?.imageUrl, width, mConversationAdapterHelper?.getSmileCache()!!)
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    mReplyView!!.elevation = 2f
                }
                addView(mReplyView)
            } else {
                // On reuse, only the width and visibility change; the constructor arguments from
                // the first creation stay.
                val layoutParams = if(mReplyView != null) mReplyView!!.layoutParams else null
                layoutParams?.width = width
                mReplyView?.layoutParams = layoutParams
                mReplyView?.visibility = View.VISIBLE
            }

            val sb = StringBuilder()
            // A reply whose text parses as emoji gets the taller smile heights; any other reply
            // gets a 34dp box and the regular line height.
            if (SmileGetterItem.parseEmojisResult(message.replyMessage?.msg, sb)) {
                mReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                mReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                mReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()
            } else {
                mReplyView?.layoutParams?.height = 34.dpToPx()
                mReplyView?.titleAndMessageContainer?.layoutParams?.height = 34.dpToPx()
                mReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt()
            }
            mReplyView?.configureView(message)
            mReplyView?.setOnClickListener { v -> delegate.onReplyViewClick(mReplyView) }
        } else {
            if (mReplyView != null) {
                mReplyView?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Binding order matters: the sender name width first, then the top spacing, hiding the old
     * item, the reply preview, the new item, date label wiring, showing the new item, the avatar
     * and finally the bubble drawables. An unknown message type leaves baseItem as the previous
     * item, which is then shown again.
     */
    fun updateItem(message: ZangiMessage, isLastMessage: Boolean, viewType: Int, position: Int, searchKey: String?, calculationObj: MessageCache?) {
        avatarSize = if (message.isGroup) AvatarManager.getAvatarSize(AvatarSizeType.SMALL) else 0
        setGroupChatContactName(message)
        val topPadding: Int
        if (message.isIncoming) {
            // Adds 6dp above a message whose direction differs from the one before it. For
            // example, an incoming message at position 5 after an outgoing one at 4 gets 6dp. The
            // first row never gets it.
            topPadding = if (position >= 1 && mConversationAdapterHelper!!.getMessageList()?.size!! > 1
                    && !mConversationAdapterHelper!!.getMessageList()?.get(position - 1)!!.isIncoming) 6.dpToPx() else 0
        } else {
            mContactName?.visibility = View.GONE
            topPadding = if (position >= 1 && mConversationAdapterHelper!!.getMessageList()?.size!! > 1
                    && mConversationAdapterHelper!!.getMessageList()?.get(position - 1)!!.isIncoming) 6.dpToPx() else 0
        }
        thisTopPadding = topPadding
        // The previous item is hidden first, so after the type switch only the chosen item is
        // visible.
        baseItem?.visibility = View.GONE
        showForwardIcon = false
        this.isLastMessage = isLastMessage
        this.viewType = viewType
        this.position = position
        this.searchKey = searchKey
        configureReplyView(message, baseItem?.measuredWidth ?: 0)
        when (message.messageType) {
            MessageType.file -> createFileItem(message, position, isLastMessage, searchKey)
            MessageType.contact -> createContactItem(message, position, isLastMessage)
            MessageType.voice -> createVoiceItem(message, position, isLastMessage)
            MessageType.sticker -> createStickerItem(message, position, isLastMessage)
            MessageType.location -> createLocationItem(message, position, isLastMessage)
            MessageType.text -> createTextItem(message, position, isLastMessage, searchKey)
            MessageType.thumb_image, MessageType.image -> {
                if (message.isGif()) {
                    createImageItem(message, position, isLastMessage, searchKey)
                } else {
                    createVideoImageItem(message, position, isLastMessage, searchKey)
                }
            }
            MessageType.video, MessageType.thumb_video -> createVideoImageItem(message, position, isLastMessage, searchKey)
            else -> {
            }
        }
        this.calculationObj = calculationObj
        baseItem?.messageDate?.isRTL = isRTL ?: false
        baseItem?.messageDate?.calculationObj = calculationObj
        baseItem?.messageDate?.message = message
        baseItem?.visibility = View.VISIBLE

        // Only the last incoming message of a run loads a contact into the avatar; every other row
        // clears it.
        if (message.isIncoming && isLastMessage) {
            avatar.setContact(message.from ?: "", message.email ?: "")
        } else {
            avatar.clear()
        }
        isSmallBubbleVisible = isLastMessage
        if (message.isIncoming) {
            isOutgoing = false
            smallBubbleDrawable = IconCache.bubbleIncomingSmall
            messagesContainerDrawable = IconCache.bubbleIncomingShape
        } else {
            isOutgoing = true
            if (message.messageType == MessageType.voice) {
                smallBubbleDrawable = IconCache.voiceSmallBubble
                messagesContainerDrawable = IconCache.voiceOutgoingShape
            } else if (message.messageType == MessageType.sticker && message.replyMessage == null) {
                smallBubbleDrawable = IconCache.bubbleIncomingSmall
                messagesContainerDrawable = IconCache.bubbleIncomingShape
            } else {
                smallBubbleDrawable = IconCache.outgoingSmallBubble
                messagesContainerDrawable = IconCache.bubbleOutgoingShape
            }
        }
    }

    fun setLinkMovementMethodClickListener(mLinkMovementMethodClickListener: ViewActionListener) {
        this.mLinkMovementMethodClickListener = mLinkMovementMethodClickListener
    }

    /**
     * Checks mSelectionManager first, so asking this never creates a selection manager; the row is
     * in selection mode only when a manager exists and holds messages.
     */
    val isInSelectedMode: Boolean
        get() = mSelectionManager != null && !selectionManager.getMessages().isEmpty()

    /**
     * Creates the selection manager on first access, with the group flag taken from the current
     * conversation. Its listener writes selection state into ChatScreenManager: text-only
     * selection, the selected count and whether status info is visible.
     */
    private val selectionManager: MessageSelection
        get() {
            if (mSelectionManager == null) {
                var isGroup = false
                if (ChatScreenManager.currentConversation != null) {
                    isGroup = ChatScreenManager.currentConversation!!.isGroup
                }
                mSelectionManager = MessageSelection(isGroup)
                mSelectionManager!!.setListener(object : MessageSelection.SelectionListener {
                    override fun onMediaStateChanged(isDownload: Boolean) {
                        ChatScreenManager.textOnlySelection = !isDownload
                    }

                    override fun onCountChanged(count: Int) {
                        ChatScreenManager.selectedCount = count
                        if (canShowInfo(mSelectionManager!!.getMessages(), mSelectionManager!!.getSelectionEnabled())) {
                            ChatScreenManager.statusInfoVisible = true
                        } else {
                            ChatScreenManager.statusInfoVisible = false
                        }
                    }
                })
            }
            return mSelectionManager!!
        }

    /**
     * True only when exactly one message is selected and it is a group message, selection is
     * enabled, and the message is outgoing with a status past pending.
     */
    private fun canShowInfo(messages: MutableList<ZangiMessage>?, isEnable: Boolean): Boolean {
        return messages != null && messages.size == 1 &&
                !(messages.size == 1 && !messages[0].isGroup) && isEnable && !messages[0].isIncoming && messages[0].status > MessageStatus.pending
    }

    /**
     * True only for an incoming message whose transfer check reports a failure while its
     * transferStatus is neither transferFailed nor transferFaildByLowDataUsage. When true, onDraw
     * shows the error icon and a forward-icon tap does not forward.
     */
    private fun isShowFaildIcon(): Boolean {
        if(message == null) return false
        val isMessageTransferStatusFaild = (message?.isMessageTransferStatusFaild() ?: false) && message?.isIncoming ?: false
        val messageTransferFaild = message?.transferStatus != MessageTransferStatus.transferFailed && message?.transferStatus != MessageTransferStatus.transferFaildByLowDataUsage
        return isMessageTransferStatusFaild && messageTransferFaild
    }

    /**
     * Created from the cached error bitmap on first use.
     */
    private val messageErrorIcon: BitmapDrawable
        get() {
            if (_messageErrorIcon == null) _messageErrorIcon = BitmapDrawable(MainApplication.getMainContext().resources, IconCache.messageErrorBitmap)
            return _messageErrorIcon!!
        }

    /**
     * Counts usable metadata fields, skipping empty values and the two sentinels. A canonical URL
     * counts only after a description or title has counted; otherwise the answer is false at once.
     * The message must also carry a link flag and more than one field. For example, a title and an
     * image URL give 2, so the answer is true.
     */
    private fun isLinkItem(message: ZangiMessage): Boolean {
        var countParameters = 0
        if (!TextUtils.isEmpty(message.description) && message.description != noneText && message.description != faildText) {
            countParameters++
        }
        if (!TextUtils.isEmpty(message.title) && message.title != noneText && message.title != faildText) {
            countParameters++
        }
        if (!TextUtils.isEmpty(message.cannonicalUrl) && message.cannonicalUrl != noneText && message.cannonicalUrl != faildText) {
            if (countParameters == 0) {
                return false
            } else {
                countParameters++
            }
        }
        if (!TextUtils.isEmpty(message.imageUrl) && message.imageUrl != noneText && message.imageUrl != faildText) {
            countParameters++
        }
        return message.zangiMessageInfo != null && message.zangiMessageInfo!!.getHasLink() != 0 && countParameters > 1
    }

    /**
     * Handles taps only inside the band from the last draw: the avatar or sender name opens the
     * sender, and a forward-icon press is consumed on ACTION_DOWN. Everything else goes to the
     * default handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return super.onTouchEvent(event)
        }
        if (RectF(0f, _top.toFloat(), this.width.toFloat(), _bottom.toFloat()).contains(event.x, event.y)) {
            if (avatar.isTouchOnAvatar(event)) {
                onAvatarTaped(this.message)
                return true
            }

            if (contactNameFrame != null && contactNameFrame!!.contains(event.x.toInt(), event.y.toInt())) {
                onAvatarTaped(this.message)
                return true
            }

            // In selection mode a forward-icon tap acts as a row click; otherwise it forwards the
            // message unless the error icon is showing.
            if (forwardDrawable != null && showForwardIcon && event.action == MotionEvent.ACTION_DOWN && forwardDrawable!!.bounds.contains(event.x.toInt(), event.y.toInt())) {
                if (isInSelectedMode) {
                    delegate.itemsOnClickFunctionality(position, this)
                } else if (message != null && !isShowFaildIcon()) {
                    delegate.forwardMessage(message)
                }

                return true
            }
        }
        return super.onTouchEvent(event)
    }

    //endregion

    //region Delegate Functions
    override fun bubbleClick(position: Int, view: ConversationItemView, message: ZangiMessage) {
        delegate.bubbleClick(position, view, message)
    }

    override fun itemsOnClickFunctionality(position: Int, view: ConversationItemView) {
        delegate.itemsOnClickFunctionality(position, view)
    }

    override fun onReplyViewClick(view: ReplyedView?) {
        delegate.onReplyViewClick(view)
    }

    override fun forwardMessage(message: ZangiMessage?) {
        delegate.forwardMessage(message)
    }

    override fun itemsOnLongClickFunctionality(position: Int, view: ConversationItemView) {
        delegate.itemsOnLongClickFunctionality(position, view)
    }

    override fun onAvatarTaped(message: ZangiMessage?) {
        delegate.onAvatarTaped(message)
    }

    override fun openUserProfileInfoPage(contact: String?) {
        delegate.openUserProfileInfoPage(contact)
    }

    override fun updateLinkItem(message: ZangiMessage, position: Int) {
        delegate.updateLinkItem(message, position)
    }

    override fun mediaImageClick(position: Int, view: ConversationItemView, message: ZangiMessage, v: View, msgId: String) {
        delegate.mediaImageClick(position, view, message, v, msgId)
    }
    //endregion
    companion object {
        /**
         * Sentinel values for link metadata that the app marks as absent or failed; isLinkItem
         * does not count them.
         */
        private const val none = "NONE"
        private const val faild = "faild"
    }
}
