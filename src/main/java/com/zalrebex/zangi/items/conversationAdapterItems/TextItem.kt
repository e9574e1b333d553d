/*
 * Draws one chat message's text as a bubble and handles touches on it, sizing the bubble from a
 * StaticLayout of the message text. updateItem must run first: it builds the spannable text from
 * the smile cache or emoji conversion, adds search highlighting and URL, phone and e-mail links,
 * and sets the date paddings for incoming or outgoing messages. onMeasure then builds the layout
 * and decides whether the date fits beside the last line or needs its own row. onLayout places the
 * date at the bottom right and stores the parent offsets that drawText uses to draw the layout. A
 * short tap goes to a bubble click or the link movement method, and a long press goes to the
 * delegate's long-click handler.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.callbacks.ViewActionListener
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.managers.PaintManager
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.ClickableLinkMovementMethod
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.UIUtils
import java.lang.ref.WeakReference
import java.text.Bidi
import java.util.regex.Pattern
import kotlin.math.max

/**
 * When assignId is false the view gets the fixed text_item_view_group id; otherwise its id is left
 * as it is.
 */
class TextItem(context: Context, assignId: Boolean) : BaseItem(context) {
    /**
     * Rebuilt on every onMeasure; drawText and the touch handlers dereference it with !!, so they
     * need at least one measure pass first.
     */
    private var textLayout: StaticLayout? = null
    private var leftPadding: Int = 0
    private var topPadding: Int = 0
    private var rightPadding: Int = 0
    private var bottomPadding: Int = 0
    /**
     * Offset of the text inside the view, set to the top and left paddings in onLayout.
     */
    private var mLeft: Int = 0
    var mTop: Int = 0
    /**
     * The left and top that onLayout receives; drawText adds them to the text offset, which places
     * the text at this view's position within its parent.
     */
    private var parentLeft: Int = 0
    var parentTop: Int = 0
    private var textWidth: Int = 0
    private var textHeight: Int = 0
    private var dateHeight: Int = 0
    private var dateWidth: Int = 0
    /**
     * Set from outside; onMeasure widens the bubble to this width and clamps the field itself to
     * maxBubbleWidth.
     */
    var contactNameWith: Int = 0
    private var currentItemWidth: Int = 0

    private var mReplyView: ReplyedView? = null
    private var text: Spannable? = null

    /**
     * Paint used to lay out the text; paint1 to paint4 supply emoji metrics for messages with one,
     * two, three or any other number of emoji.
     */
    private var paint = PaintManager.getLinkTextPaint()
    private var paint1 = PaintManager.getTitlePaint30()
    private var paint2 = PaintManager.getTitlePaint26()
    private var paint3 = PaintManager.getTitlePaint24()
    private var paint4 = PaintManager.getTitlePaint20()
    /**
     * Adapter position handed to the delegate and to the link movement method.
     */
    private var position = 0

    private var maxBubbleWidth = bubbleMaxWith

    /**
     * Read by checkEmoji when the text is built, before checkEmojiOnly stores the size for the
     * current message; the span metrics are then updated to the new size.
     */
    private var emojiSize: Int = 0

    init {
       if(!assignId)  id = R.id.text_item_view_group
        this.leftPadding = dpToPx(8)
        this.topPadding = dpToPx(6)
        this.rightPadding = dpToPx(8)
        this.bottomPadding = dpToPx(6)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach adds one observer and each detach removes all of this view's observers, so
        // observers do not pile up while the view is recycled.
        addObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserverFromAll(this)
    }

    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.EMOJI_LOADED) {
            // Loaded emoji can change span metrics, and onMeasure rebuilds the layout, so a new
            // layout pass picks them up.
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's measure specs are ignored; the size comes only from maxBubbleWidth, the
        // text, the date, the contact name and the reply view.
        baseItemHeight = 0
        currentItemWidth = maxBubbleWidth
        // The text may use the bubble width minus the left and right paddings.
        createLayout(currentItemWidth - rightPadding - leftPadding)
        // The date is measured at most as wide as its text plus the gap before its drawable, and
        // exactly as tall as its text.
        messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        dateWidth = messageDate.measuredWidth
        dateHeight = messageDate.measuredHeight
        this.textHeight = textLayout!!.height
        // The last line's width decides whether the date can share that line.
        val lastLineWidth = textLayout!!.getLineWidth(textLayout!!.lineCount - 1)
        this.textWidth = 0
        // Walks every line from the last to the first and keeps the widest one, so textWidth is
        // the actual text width rather than the wrap width.
        for (line in 1..textLayout!!.lineCount) {
            val lineRealWidth = textLayout!!.getLineWidth(textLayout!!.lineCount - line).toInt()
            textWidth = max(textWidth, lineRealWidth)
        }

        if (textWidth > currentItemWidth - rightPadding - leftPadding) {
            textWidth = currentItemWidth - rightPadding - leftPadding
        }

        // Multi-line text shrinks the bubble to the widest line; single-line text keeps
        // maxBubbleWidth here, which makes the check below fail for any ordinary date.
        if (textLayout!!.lineCount > 1) {
            currentItemWidth = textWidth + timeRightPadding + leftPadding
        }

        if (lastLineWidth + dateWidth + timeRightPadding * 2 + leftPadding * 2 > currentItemWidth && currentItemWidth > dateWidth + timeRightPadding * 2 + leftPadding * 2) {
            baseItemHeight = textHeight + dateHeight + topPadding + bottomPadding
            if (textWidth + dateWidth + timeRightPadding * 2 + leftPadding * 2 <= maxBubbleWidth) {
                currentItemWidth = textWidth + dateWidth + timeRightPadding * 2 + leftPadding * 2
                baseItemHeight = textHeight + topPadding + bottomPadding
            }
            baseItemWidth = currentItemWidth
        } else if (textLayout!!.lineCount == 1) {
            baseItemWidth = textWidth + dateWidth + timeRightPadding + timeLeftPadding + leftPadding
            baseItemHeight = textHeight + topPadding + bottomPadding
        } else {
            // The date fits on the last line. When the widest line is narrower than the date
            // block, the width covers both; otherwise the text plus two left paddings.
            baseItemWidth = if (textWidth < dateWidth + timeRightPadding + timeLeftPadding) textWidth + dateWidth + timeRightPadding + timeLeftPadding + rightPadding else textWidth + leftPadding * 2
            baseItemHeight = textHeight + topPadding + bottomPadding
        }

        // A longer contact name widens the bubble, at most to maxBubbleWidth.
        if (baseItemWidth < contactNameWith) {
            if (contactNameWith > maxBubbleWidth) {
                contactNameWith = maxBubbleWidth
            }
            baseItemWidth = contactNameWith
        }

        // A visible reply view can widen the bubble to its own width, also capped at
        // maxBubbleWidth.
        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            val replyViewWIth: Int = mReplyView!!.getReplyWidth()
            if (baseItemWidth < replyViewWIth) {
                baseItemWidth = if (replyViewWIth > maxBubbleWidth) maxBubbleWidth else replyViewWIth
            }
        }

        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        this.parentTop = top
        this.parentLeft = left
        // The date is anchored to the bottom-right corner, inset by timeBottomPadding and
        // timeRightPadding.
        val messageDateTop: Int = measuredHeight - messageDate.measuredHeight - timeBottomPadding
        val messageDateLeft: Int = measuredWidth - messageDate.measuredWidth - timeRightPadding

        messageDate.layout(messageDateLeft, messageDateTop, messageDateLeft + messageDate.measuredWidth, messageDateTop + messageDate.measuredHeight)

        mLeft = leftPadding
        mTop = topPadding
    }

    override fun drawText(canvas: Canvas) {
        val y = parentTop + mTop
        val x = mLeft + parentLeft
        // Save and restore keep the translation from affecting anything drawn later on the same
        // canvas.
        canvas?.save()
        canvas?.translate(x.toFloat(), y.toFloat())
        textLayout!!.draw(canvas)
        canvas?.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Only the end of a gesture is handled. The hit rect starts at the paddings and spans the
        // measured bubble size, and the touch point is shifted by 5dp before the test.
        if (event != null && event.action == MotionEvent.ACTION_CANCEL || event != null && event.action == MotionEvent.ACTION_UP) {
            val rect = Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + baseItemHeight)
            val deltaTime = event.eventTime - event.downTime
            // Press time under the long-press timeout counts as a tap and is consumed here; longer
            // presses inside the rect call the long-click handler, but only while the weakly held
            // baseView is still alive.
            if (deltaTime > 0 && deltaTime < ViewConfiguration.getLongPressTimeout() && rect.contains(event.x.toInt() + dpToPx(5), event.y.toInt() + dpToPx(5))) {
                this.checkLinkPreviewMotionEvent(event)
                return true
            } else if (deltaTime >= ViewConfiguration.getLongPressTimeout() && rect.contains(event.x.toInt() + dpToPx(5), event.y.toInt() + dpToPx(5))) {
                if (baseView?.get() != null) {
                    delegate?.itemsOnLongClickFunctionality(position, baseView!!.get()!!)
                }
            }
        }

        // Claiming ACTION_DOWN makes the view receive the rest of the gesture, including the UP
        // handled above.
        return if (event?.action == MotionEvent.ACTION_DOWN) {
            true
        } else {
            super.onTouchEvent(event)
        }
    }


    /**
     * A message flagged with no link (hasLink 0) acts as a plain bubble click. Otherwise, or when
     * baseView is gone, the touch goes to the link movement method over the text area; false when
     * no movement method is set.
     */
    private fun checkLinkPreviewMotionEvent(event: MotionEvent): Boolean {
        val message = this.message
        if (message != null) {
            val info = message.zangiMessageInfo
            if (info != null && info.hasLink == 0) {
                if (baseView?.get() != null) {
                    delegate?.bubbleClick(position, baseView!!.get()!!, message)
                    return true
                }
            }
        }
        val rect = Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + textLayout!!.height)
        return movementMethod?.handleTouchInLayout(mLeft, mTop, textLayout!!, text!!, event, rect) ?: false
    }

    fun updateItem(
        message: ZangiMessage,
        position: Int,
        conversationAdapterHelper: ConversationAdapterHelper,
        isGroupChat: Boolean,
        baseView: ConversationItemView,
        searchText: String?,
        listener: ViewActionListener?,
        mReplyView: ReplyedView?
    ) {
        // Every field here is read by onMeasure, so this must run before the view is measured;
        // checkEmoji builds text first, and createLinkView may replace it and then adds links.
        this.position = position
        this.baseView = WeakReference(baseView)
        this.mReplyView = mReplyView
        mConversationAdapterHelper = conversationAdapterHelper
        checkEmoji(message, searchText)
        // Reset here; onMeasure sets it again from maxBubbleWidth.
        currentItemWidth = 0

        val info = message.zangiMessageInfo
        if (info == null || info.hasLink != 0) {
            createLinkView(message, searchText, position, listener, baseView)
        }

        mConversationAdapterHelper?.applyItemAlpha(message, baseView)

        this.message = message

        val resources = context.resources

        // Incoming dates have no gap before a status drawable; the dimensions are converted to Int
        // by truncation, and a null resources gives 0.
        if (message.isIncoming) {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = resources?.getDimension(R.dimen.conversation_incoming_messages_date_right_end_padding)?.toInt() ?: 0
        } else {
            timeRightDrawableLeftPadding = resources?.getDimension(R.dimen.conversation_messages_date_right_drawable_left_padding)?.toInt()
                ?: 0
            timeRightPadding = resources?.getDimension(R.dimen.conversation_outgoing_messages_date_right_end_padding)?.toInt() ?: 0
        }
    }

    private fun createLayout(width: Int) {
        val textString = text!!.toString()
        // The base level comes from the first strongly directional character, defaulting to
        // left-to-right; level 0 keeps normal alignment, and text that starts with a right-to-left
        // letter is aligned to the opposite side.
        val align = if (Bidi(textString, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == 0) {
            Layout.Alignment.ALIGN_NORMAL
        } else {
            Layout.Alignment.ALIGN_OPPOSITE
        }
        // Line spacing multiplier 1, no extra spacing and no font padding, so the height is just
        // the lines.
        textLayout = StaticLayout(text, 0, text!!.length, paint, width, align, 1.0f, 0f, false)
    }


    /**
     * Text comes from the smile cache keyed by msgId when present. Otherwise, when the message is
     * flagged with smiles and parsing succeeds, the HTML is rendered with smile images and
     * highlighted; else Emoji.getEmojiText is used. emojsCount is a one-element array passed to
     * Emoji.getEmojiText and stays 0 on paths that do not call it.
     */
    private fun checkEmoji(message: ZangiMessage, searchText: String?) {
        val result = StringBuilder()
        val emojsCount = IntArray(1)
        val info = message.zangiMessageInfo
        var sapnable = mConversationAdapterHelper?.smileCache?.get(message.msgId)
        if (sapnable == null && info != null && info.hasSmile != 0) {
            if (SmileGetterItem.parseEmojisResult(message.msg, result)) {
                sapnable = Html.fromHtml(result.toString(), SmileGetterItem(context.resources, false), null)!!
                UIUtils.replaceImageSpans(result, sapnable)
                val sp: Spannable? = AppUtils.createHighlightedSpannable(sapnable, searchText)
                if (sp != null) {
                    text = sp
                } else {
                    text = SpannableString(Emoji.getEmojiText(message.msg, paint.fontMetricsInt, false, emojiSize, emojsCount))
                }
            } else {
                text = SpannableString(Emoji.getEmojiText(message.msg, paint.fontMetricsInt, false, emojiSize, emojsCount))
            }
        } else {
            if (sapnable != null) {
                text = SpannableString(sapnable)
            } else {
                text = SpannableString(Emoji.getEmojiText(message.msg, paint.fontMetricsInt, false, emojiSize, emojsCount))
            }
        }
        checkEmojiOnly(emojsCount)
    }

    private fun checkEmojiOnly(emojsCount: IntArray?) {
        val paint: TextPaint
        var size: Int

        // One to three emoji choose larger metrics: two emoji give paint2 and 32dp. Any other
        // count, including 0, uses paint4 and 20dp.
        if (emojsCount != null && emojsCount[0] >= 1 && emojsCount[0] <= 3) {
            when (emojsCount[0]) {
                1 -> {
                    paint = paint1
                    size = AppUtils.dpToPxCeil(38F)
                }
                2 -> {
                    paint = paint2
                    size = AppUtils.dpToPxCeil(32F)
                }
                3 -> {
                    paint = paint3
                    size = AppUtils.dpToPxCeil(26F)
                }
                else -> {
                    paint = paint4
                    size = AppUtils.dpToPxCeil(20F)
                }
            }
        } else {
            paint = paint4
            size = AppUtils.dpToPxCeil(20F)
        }

        // Every EmojiSpan in the text gets the chosen metrics; text without emoji spans is left as
        // it is.
        val spans = text!!.getSpans(0, text!!.length, Emoji.EmojiSpan::class.java)
        if (spans != null && spans.size > 0) {
            for (span in spans) {
                span.updateMetrics(paint.fontMetricsInt, size)
            }
        }
        emojiSize = size
    }

    /**
     * The text is replaced only when createHighlightedSpannable returns non-null; otherwise the
     * text from checkEmoji stays.
     */
    private fun createLinkView(message: ZangiMessage, searchText: String?, position: Int, listener: ViewActionListener?, baseView: ConversationItemView) {
        if (mConversationAdapterHelper?.smileCache!!.containsKey(message.msgId)) {
            val sapnable = mConversationAdapterHelper?.smileCache?.get(message.msgId)
            val sp: Spannable? = AppUtils.createHighlightedSpannable(sapnable, searchText)
            if (sp != null) {
                text = sp
            }
        } else if (message.zangiMessageInfo == null || message.zangiMessageInfo!!.hasSmile == 0) {
            val sapnable = mConversationAdapterHelper?.smileCache?.get(message.msgId)
            val sp: Spannable? = AppUtils.createHighlightedSpannable(sapnable, searchText)
            if (sp != null) {
                text = sp
            }

        }

        val info = message.zangiMessageInfo
        if (info == null || info.hasLink != 0) {
            // text and movementMethod, which onMeasure and onTouchEvent read, are set here on the
            // main thread before the view is measured; only the link info lookup runs on a worker,
            // with this message's own text.
            var builder: SpannableStringBuilder?
            Linkify.addLinks(text!!, Linkify.WEB_URLS)
            // Links are added in order: web URLs in place, then phone numbers (which may rebuild
            // the text), then e-mail addresses matched by the helper's pattern with a mailto:
            // scheme.
            builder = createNumberPatternAndCheckNumber(text!!)
            if (builder != null) {
                text = SpannableStringBuilder.valueOf(builder)
            }
            Linkify.addLinks(text!!, mConversationAdapterHelper?.emailPattern!!, "mailto:")
            this.movementMethod = ClickableLinkMovementMethod.create(baseView, position, listener)
            val linkedText = text!!
            ThreadUtils.runOnWorkerThreadTask {
                baseView.loadLinkInfo(message, linkedText, position)

            }
        }
    }

    // Links phone numbers; text with spaces is rebuilt word by word so each word is matched on its own.
    private fun createNumberPatternAndCheckNumber(sp: Spannable): SpannableStringBuilder? {
        val spannedText = SpannableStringBuilder()
        // A word matches only as a whole: an optional plus followed by 10 to 13 digits, so
        // "+12345678901" matches and "12345" does not.
        val pattern = Pattern.compile("^[+]?[0-9]{10,13}$")
        // Each word is cut from sp at its own offset, so the spans on it, including links already
        // added, emoji and highlights, are kept when the text is rebuilt.
        val mas = sp.split(" ")
        // Text without spaces is linked in place and null is returned, so the caller keeps its own
        // text object.
        if (mas.size > 1) {
            var start = 0
            for (i in mas) {
                val subStr = SpannableString(sp.subSequence(start, start + i.length))
                // Words longer than 13 characters are not checked.
                if (i.length <= 13) {
                    Linkify.addLinks(subStr, pattern, "tel:")
                }
                // The words are joined again by the one space each was split at; "a b" stays "a b".
                if (start > 0) spannedText.append(SpannableString(" "))
                spannedText.append(subStr)
                // start tracks each word's offset in sp, adding one for the space. With "hi
                // +1234567890" the words are cut at 0..2 and 3..14; "a  b" splits into "a", "" and
                // "b", so the empty word keeps the double space.
                start += i.length + 1
            }
            return spannedText
        } else {
            Linkify.addLinks(sp, pattern, "tel:")
        }
        return null
    }
}
