/*
 * A contact-list row built entirely in code: it creates its child views itself and places them by
 * hand in onLayout instead of using layout params. The constructor builds the avatar, name text, a
 * white divider, an arrow, accept and decline buttons, a status dot and a description line, while
 * the letter header and its separator appear only once their getters run. onMeasure gives every
 * child a fixed dp size and the row a fixed height, and onLayout mirrors the arrangement by layout
 * direction. Callers set isSingleLetter, isRequest, isInviteFreandAndFind and the arrow and
 * description visibility before a layout pass, because those decide which children are placed and
 * where.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.SimpleTextView

/**
 * Only a one-argument constructor exists, so the row can be created from code but not inflated
 * from XML, which needs a constructor that takes an AttributeSet.
 */
class SCContactTabAdapterItem : FrameLayout {

    lateinit var imageView: AvatarImageView
    lateinit var textView: SimpleTextView
    var accept: TextView? = null
    var declineOrCancel: TextView? = null
    var onlineStatusView: View? = null
    /**
     * When true, the row gets both the accept and decline buttons. When false, only the decline
     * button is positioned.
     */
    var isRequest = false
    /**
     * When true, layout stops after the avatar, and the name text is measured 180dp wide instead
     * of 120dp.
     */
    var isInviteFreandAndFind = false

    private var topWhiteDividerView: View? = null
    var mSeperatorLineView: View? = null
    var mLetterTextView: SimpleTextView? = null
    var arrowDownButton: View? = null
    var viewType: Int = 0
    var itemDescription: TextView? = null
    /**
     * This can only be set by setIsInviteFreand and is never reset. Its only effect is the wider
     * 180dp text measure.
     */
    private var isInviteFreand = false

    /**
     * The font scale is cut to an Int before it multiplies, so a scale of 1.5 counts as 1 and 0.9
     * counts as 0.
     */
    private val TEXT_VIEW_HEIGHT = dpToPx(20 * Engine.getInstance().profileService.getFloat("FONT_SCALE_SIZE", 1f).toInt())
    private val LABEL_TEXT_VIEW_HEIGHT = dpToPx(14)
    /**
     * onMeasure caps the avatar at this size. The LTR layout also draws the avatar as an
     * IMAGE_SIZE square.
     */
    var IMAGE_SIZE = dpToPx(40)

    private val LEFT_MARGIN = dpToPx(16)
    private val LETTER_LEFT_MARGIN = dpToPx(14)

    var BUTTON_HEIGHT = dpToPx(36)
    var BUTTON_WIDTH = dpToPx(60)
    val ONLINE_STATUS_SIZE = dpToPx(9)

    /**
     * onMeasure reports this height whatever height spec the parent passes.
     */
    var ROOT_VIEW_HEIGHT = dpToPx(70)

    /**
     * This is read once, at construction. Only the letter view's gravity uses it, while the other
     * direction checks call LayoutDirectionManager.isRtl() each time.
     */
    private var isRtl = LayoutDirectionManager.isRtl()

    /**
     * Visibility changes only when the value actually changes. Setting true creates the letter and
     * separator views through their getters. Setting false afterwards hides the letter, separator
     * and arrow, and shows the text again.
     */
    var isSingleLetter = false
        set(isSingleLetter) {
            if (isSingleLetter != field) {
                if (isSingleLetter) {
                    letterTextView.visibility = View.VISIBLE
                    seperatorLineView.visibility = View.VISIBLE
                    if (arrowDownButton != null) {
                        arrowDownButton!!.visibility = View.VISIBLE
                    }
                    textView.visibility = View.GONE
                    imageView.visibility = View.VISIBLE
                } else {
                    mLetterTextView?.visibility = View.GONE
                    mSeperatorLineView?.visibility = View.GONE
                    if (arrowDownButton != null) {
                        arrowDownButton!!.visibility = View.GONE
                    }
                    textView.visibility = View.VISIBLE
                    imageView.visibility = View.VISIBLE
                }
            }

            field = isSingleLetter
        }


    /**
     * Reading this creates the letter view and adds it as a child. From then on it is measured and
     * laid out on every pass, whatever its visibility.
     */
    val letterTextView: SimpleTextView
        get() {
            if (mLetterTextView == null) {
                mLetterTextView = SimpleTextView(context)
                mLetterTextView!!.setId(R.id.abc_letter)
                mLetterTextView!!.textColor = ContextCompat.getColor(context, R.color.color_black)
                mLetterTextView!!.textSize = 12
                mLetterTextView!!.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
                mLetterTextView!!.isClickable = false
                if (isRtl) {
                    mLetterTextView!!.gravity = Gravity.START
                }
                addView(mLetterTextView)
            }

            return mLetterTextView!!
        }


    /**
     * This is created and added on first access, just like letterTextView. onMeasure and the
     * layout methods handle it only through the nullable mSeperatorLineView.
     */
    val seperatorLineView: View
        get() {
            if (mSeperatorLineView == null) {
                mSeperatorLineView = View(context)
                mSeperatorLineView!!.setId(R.id.contact_item_divider)
                mSeperatorLineView!!.setBackgroundColor(ContextCompat.getColor(context, com.zalrebex.sociosnetwork.R.color.divider_color))
                mSeperatorLineView!!.isClickable = false
                addView(mSeperatorLineView)
            }

            return mSeperatorLineView!!
        }

    constructor(context: Context) : super(context) {
        createImageView()
        createTextView()
        createView()
        createArrowDownButton()
        createAccept(context)
        createdeclineOrCancel(context)
        createOnlineStatusView(context)
        createItemDescription(context)
    }

    private fun createTextView() {
        textView = SimpleTextView(context)
        // Unlike TEXT_VIEW_HEIGHT, this keeps the fractional scale until after it multiplies. At
        // scale 1.5 the text size is 24 while the view height stays 20dp. At 0.9 the text size is
        // 14 (14.4 truncated) and dpToPx receives 0 for the height.
        textView!!.textSize = (16 * Engine.getInstance().profileService.getFloat("FONT_SCALE_SIZE", 1f)).toInt()
        textView!!.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)!!
        textView!!.isElipSizeEnd = true

        if (LayoutDirectionManager.isRtl()) {
            textView.gravity = Gravity.END
        } else {
            textView.gravity = Gravity.START
        }
        addView(textView)
    }

    /**
     * RTL placement: the letter header sits at the right edge and the arrow at the left. The
     * avatar is placed on the right with the name just to its left.
     */
    private fun isLeft(l: Int, t: Int, r: Int, b: Int) {

        val h = b - t
        val w = r - l
        var cT = h - (mLetterTextView?.measuredHeight ?: 0)
        cT /= 2
        // The letter's right edge ends LEFT_MARGIN from the row's right edge. With w = 1080 and a
        // 30px letter, its left edge is 1050 − LEFT_MARGIN. Its layout box is 1dp taller than its
        // measured height.
        var l = w - (mLetterTextView?.measuredWidth ?: 0)
        l -= LEFT_MARGIN

        mLetterTextView?.layout(
            l, cT, l + mLetterTextView!!.measuredWidth, cT + mLetterTextView!!.measuredHeight +
                    dpToPx(1)
        )

        // This centres a 1dp-tall separator line vertically in the row.
        var t = (h - dpToPx(1)) / 2
        var r = w - (mLetterTextView?.measuredWidth ?: 0)
        var l2 = LEFT_MARGIN * 3

        r -= LEFT_MARGIN * 2

        // A visible arrow takes the left side, so the separator then starts at 3×LEFT_MARGIN. The
        // arrow gets a 16×18dp box at LEFT_MARGIN, with its top on the letter's top.
        if (arrowDownButton != null && arrowDownButton!!.visibility == View.VISIBLE) {
            mSeperatorLineView?.layout(l2, t, r, t + dpToPx(1))

            t = (h - (mLetterTextView?.measuredHeight ?: 0)) / 2

            l2 = LEFT_MARGIN
            arrowDownButton?.layout(
                l2, t, l2 + dpToPx(16), t +
                        dpToPx(18)
            )
        } else {
            mSeperatorLineView?.layout(LEFT_MARGIN, t, r, t + dpToPx(1))
        }

        // In single-letter rows the avatar and text are not laid out here, so they keep whatever
        // bounds an earlier pass gave them.
        if (isSingleLetter) {
            return
        }

        // The text's right edge ends LEFT_MARGIN short of the avatar, whose right edge is
        // LEFT_MARGIN from the row's right edge.
        var cl = w - imageView!!.measuredWidth - LEFT_MARGIN * 2 - textView!!.measuredWidth
        if (itemDescription != null && itemDescription!!.visibility == View.VISIBLE) {
            // With a visible description, the text top lines up with the avatar's top, and its box
            // is its paint height plus 6dp. The description takes a 200dp-wide area from just
            // below the text to the row's bottom.
            var cT2 = 0 + (h - IMAGE_SIZE) / 2
            textView!!.layout(
                cl, cT2, cl + textView!!.measuredWidth, cT2 + textView!!
                    .textHeightPaint + dpToPx(6)
            )
            cT2 += textView!!.textHeightPaint + dpToPx(6)

            itemDescription?.layout(cl, cT2, cl + dpToPx(200), h)
        } else {
            // Without a description, the text is centred vertically by its paint height, not by
            // its measured height.
            var cT2 = h - textView!!.textHeightPaint
            cT2 /= 2
            textView!!.layout(
                cl, cT2, cl + textView!!.measuredWidth, cT2 + textView!!
                    .textHeightPaint + dpToPx(6)
            )
        }

        // The avatar is centred vertically using its measured size, which can be smaller than
        // IMAGE_SIZE.
        cl = w - imageView!!.measuredWidth - LEFT_MARGIN
        cT = h - imageView!!.measuredHeight
        cT /= 2

        imageView!!.layout(cl, cT, cl + imageView!!.measuredWidth, cT + imageView!!.measuredHeight)

        // Invite rows end after the avatar, so the status dot and buttons are not positioned.
        if (isInviteFreandAndFind) {
            return
        }

        // The status dot sits as in LTR: on the avatar's bottom edge, 15dp inside its right edge.
        onlineStatusView?.layout(cl + imageView!!.measuredWidth - dpToPx(15), cT + imageView!!.measuredHeight - ONLINE_STATUS_SIZE,
                cl + imageView!!.measuredWidth - dpToPx(15) + ONLINE_STATUS_SIZE, cT + imageView!!.measuredHeight)

        // Request rows centre both buttons vertically, with accept at the left and decline 5dp to
        // its right.
        if (isRequest) {
            val acceptTop = (h - BUTTON_HEIGHT) / 2
            val acceptLeft = LETTER_LEFT_MARGIN
            accept?.layout(acceptLeft, acceptTop, acceptLeft + BUTTON_WIDTH, acceptTop + BUTTON_HEIGHT)

            val declineOrCancelLeft = acceptLeft + BUTTON_WIDTH + dpToPx(5)
            declineOrCancel?.layout(declineOrCancelLeft, acceptTop, declineOrCancelLeft + BUTTON_WIDTH, acceptTop + BUTTON_HEIGHT)
        } else {
            // This works out to (h − BUTTON_HEIGHT/2)/2, which sits a quarter of a button below
            // centre. Taking h = 70 and BUTTON_HEIGHT = 36 (in dp), the top is 26 and the bottom
            // 62, where a centred button would start at 17.
            val declineOrCancelTop = (h - BUTTON_HEIGHT + BUTTON_HEIGHT / 2) / 2
            val declineOrCancelLeft = LETTER_LEFT_MARGIN
            declineOrCancel?.layout(declineOrCancelLeft, declineOrCancelTop, declineOrCancelLeft + BUTTON_WIDTH, declineOrCancelTop + BUTTON_HEIGHT)
        }
    }

    /**
     * LTR placement: the letter header sits at the left edge, the avatar and name on the left, and
     * the buttons at the right edge.
     */
    private fun isRight(l: Int, t: Int, r: Int, b: Int) {
        val h = b - t
        val w = r - l
        var cT = h - (mLetterTextView?.measuredHeight ?: 0)
        cT /= 2
        var cl = 0 + LEFT_MARGIN

        mLetterTextView?.layout(
            cl, cT, cl + mLetterTextView!!.measuredWidth, cT + mLetterTextView!!.measuredHeight +
                    dpToPx(1)
        )

        var t = (h - dpToPx(1)) / 2
        // The separator starts one LEFT_MARGIN after the letter. With the arrow showing, it ends
        // 37dp before the right edge; without it, 16dp before.
        var l = LEFT_MARGIN + (mLetterTextView?.measuredWidth ?: 0) + LEFT_MARGIN

        var r = w - dpToPx(16) - dpToPx(5)

        if (arrowDownButton != null && arrowDownButton!!.visibility == View.VISIBLE) {
            mSeperatorLineView?.layout(l, t, r - dpToPx(16), t + dpToPx(1))

            // The arrow is a 16dp-wide box ending 16dp from the right edge, with its top on the
            // letter's top.
            r = w - dpToPx(16)
            l = r - dpToPx(16)
            t = (h - (mLetterTextView?.measuredHeight ?: 0)) / 2
            arrowDownButton?.layout(l, t, r, t + dpToPx(18))
        } else {
            mSeperatorLineView?.layout(l, t, w - dpToPx(16), t + dpToPx(1))
        }

        if (isSingleLetter) {
            return
        }

        if (itemDescription != null && itemDescription!!.visibility == View.VISIBLE) {
            val top = 0 + (h - IMAGE_SIZE) / 2
            // This offset is a fixed 40dp rather than IMAGE_SIZE. The avatar spans LEFT_MARGIN to
            // LEFT_MARGIN + 40dp, so the text starts 2×LEFT_MARGIN after it, and changing
            // IMAGE_SIZE alone would not move the text.
            l = LEFT_MARGIN * 3 + dpToPx(40)
            r = l + textView!!.measuredWidth
            textView!!.layout(
                l, top, r, top + textView!!
                    .textHeightPaint + dpToPx(6)
            )
            // In this direction the description stretches from the text's left edge to the row's
            // right edge and bottom.
            itemDescription?.layout(l, top + textView!!.textHeightPaint + dpToPx(6), w, h)
        } else {
            val top = 0 + (h - textView!!.textHeightPaint) / 2
            l = LEFT_MARGIN * 3 + dpToPx(40)
            r = l + textView!!.measuredWidth
            textView!!.layout(
                l, top, r, top + textView!!
                    .textHeightPaint + dpToPx(6)
            )
        }

        cl = 0 + LEFT_MARGIN
        cT = 0 + (h - IMAGE_SIZE) / 2
        // The avatar is placed as a full IMAGE_SIZE square centred in the row, whatever its
        // measured size.
        imageView!!.layout(cl, cT, cl + IMAGE_SIZE, cT + IMAGE_SIZE)

        if (isInviteFreandAndFind) {
            return
        }

        // The bottom expression reduces to cT + IMAGE_SIZE, so the dot rests on the avatar's
        // bottom edge, 15dp inside its right edge.
        onlineStatusView?.layout(cl + IMAGE_SIZE - dpToPx(15), cT +
                IMAGE_SIZE - ONLINE_STATUS_SIZE, cl + IMAGE_SIZE -
                dpToPx(15) + ONLINE_STATUS_SIZE, cT + IMAGE_SIZE - ONLINE_STATUS_SIZE + ONLINE_STATUS_SIZE)

        // Unlike the RTL path, request rows here use the same lowered top as plain rows, and
        // decline always sits at the right edge.
        val acceptTop = (h - BUTTON_HEIGHT + BUTTON_HEIGHT / 2) / 2
        val declineOrCancelLeft = w - BUTTON_WIDTH - LETTER_LEFT_MARGIN
        declineOrCancel?.layout(declineOrCancelLeft, acceptTop, declineOrCancelLeft + BUTTON_WIDTH, acceptTop + BUTTON_HEIGHT)

        if (isRequest) {
            // The fixed 60dp plus the extra 5dp places accept 5dp left of decline when
            // BUTTON_WIDTH is 60dp.
            val acceptLeft = declineOrCancelLeft - dpToPx(60)
            accept?.layout(acceptLeft - dpToPx(5), acceptTop, acceptLeft + BUTTON_WIDTH - dpToPx(5), acceptTop + BUTTON_HEIGHT)
        }
    }

    // RTL layouts put the avatar on the right and the buttons on the left
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (LayoutDirectionManager.isRtl()) {
            isLeft(l, t, r, b)
        } else {
            isRight(l, t, r, b)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is taken from the spec's size in any mode, so an UNSPECIFIED spec gives
        // whatever size it carries.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = ROOT_VIEW_HEIGHT

        // The letter is limited to its own paint text width and is exactly LABEL_TEXT_VIEW_HEIGHT
        // tall.
        mLetterTextView?.measure(View.MeasureSpec.makeMeasureSpec(mLetterTextView!!
                .textWidthPaint, View.MeasureSpec.AT_MOST), View.MeasureSpec
                .makeMeasureSpec(LABEL_TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY))

        // The separator may take the width that is left after the letter and two margins. Its
        // height comes from the horizontal_line_height dimension.
        mSeperatorLineView?.measure(View.MeasureSpec.makeMeasureSpec(width - (mLetterTextView?.measuredWidth ?: 0) -
                LEFT_MARGIN * 2, View.MeasureSpec.AT_MOST), View.MeasureSpec
                .makeMeasureSpec(context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height), View
                        .MeasureSpec.EXACTLY))

        arrowDownButton?.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(14), View
                .MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpToPx(18), View.MeasureSpec.EXACTLY))

        imageView?.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.AT_MOST))

        accept?.measure(View.MeasureSpec.makeMeasureSpec(BUTTON_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(BUTTON_HEIGHT, View.MeasureSpec.EXACTLY))

        declineOrCancel?.measure(View.MeasureSpec.makeMeasureSpec(BUTTON_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(BUTTON_HEIGHT, View.MeasureSpec.EXACTLY))

        // Plain contact rows get a 120dp text width. Single-letter and invite rows get 180dp. Both
        // use TEXT_VIEW_HEIGHT.
        if (!isSingleLetter && !isInviteFreand && !isInviteFreandAndFind) {
            textView!!.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(120), View
                    .MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
        } else {
            textView!!.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(180), View
                    .MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
        }

        // Every child is measured on each pass, including those that are GONE.
        onlineStatusView?.measure(View.MeasureSpec.makeMeasureSpec(ONLINE_STATUS_SIZE, View
                .MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(ONLINE_STATUS_SIZE, View.MeasureSpec.EXACTLY))

        setMeasuredDimension(width, height)
    }

    fun createImageView() {
        imageView = AvatarImageView(context)
        imageView.defaultImageResId = R.drawable.ic_default_contact_avatar
        addView(imageView)
    }

    fun createView() {
        topWhiteDividerView = View(context)
        topWhiteDividerView!!.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        addView(topWhiteDividerView)
    }

    fun createAccept(context: Context) {
        accept = TextView(context)
        // The size comes in pixels from a dimension. If resources are null, the size falls back to
        // 0.
        accept!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.sc_text_size)?.toFloat() ?: 0f)
        accept!!.text = context.getString(R.string.sc_friend_request_accept)
        accept!!.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        accept!!.background = ContextCompat.getDrawable(context, R.drawable.sc_brown_back)
        accept!!.gravity = Gravity.CENTER
        addView(accept)
    }

    fun createdeclineOrCancel(context: Context) {
        declineOrCancel = TextView(context)
        declineOrCancel!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.sc_text_size)?.toFloat() ?: 0f)
        // The label defaults to the decline string, so rows that use this button differently must
        // set its text themselves.
        declineOrCancel!!.text = context.getString(R.string.sc_friend_request_decline)
        declineOrCancel!!.background = ContextCompat.getDrawable(context, R.drawable.sc_red_shape_back)
        declineOrCancel!!.setTextColor(ContextCompat.getColor(context, R.color.sc_item_color_red))
        declineOrCancel!!.gravity = Gravity.CENTER
        addView(declineOrCancel)
    }

    fun createOnlineStatusView(context: Context) {
        onlineStatusView = View(context)
        // This starts hidden. Callers show it.
        onlineStatusView!!.visibility = View.GONE
        onlineStatusView!!.background = ContextCompat.getDrawable(context, R.drawable.sc_online_status_back)
        addView(onlineStatusView)
    }

    fun createArrowDownButton() {
        arrowDownButton = View(context)
        arrowDownButton!!.visibility = View.GONE
        arrowDownButton!!.background = ContextCompat.getDrawable(context, R.drawable.ic_arrow_down_blue)
        addView(arrowDownButton)
    }

    /**
     * The description starts hidden with the awaiting-request text. Making it visible switches
     * both layout paths to the two-line text arrangement.
     */
    fun createItemDescription(context: Context) {
        itemDescription = TextView(context)
        itemDescription!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.more_desc_size)?.toFloat() ?: 0f)
        itemDescription!!.visibility = View.GONE
        itemDescription!!.text = context.getString(R.string.sc_awaiting_request)

        if (LayoutDirectionManager.isRtl()) {
            itemDescription?.setGravity(Gravity.END)
        } else {
            itemDescription?.setGravity(Gravity.START)
        }

        itemDescription!!.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        addView(itemDescription)
    }

    /**
     * This sets only the text, the avatar image and a circular border. Visibility and the row
     * flags stay as they were.
     */
    fun configureItem(text: CharSequence, res: Int) {
        textView.text = text
        imageView.imageResource = res
        imageView.gravity = Gravity.CENTER
        imageView.setBackground(ContextCompat.getDrawable(context, R.drawable.sc_circle_border))
    }

    /**
     * This is one-way: there is no call to clear the flag once it is set on a row.
     */
    fun setIsInviteFreand() {
        isInviteFreand = true
    }
}
