/*
 * Lays out a card row with two columns. One side holds an avatar image, an online-status dot
 * (hidden at first) and a one-line name under the avatar. The other side holds a raised background
 * frame that stacks a date line, a bold description, a one-line sub-description and an underlined
 * read-more label. onMeasure sizes every child and stores the text heights in the mutable height
 * fields and userNameLayout. onLayout reads those values, so it depends on a prior measure pass,
 * and it mirrors the columns according to LayoutDirectionManager.isRtl().
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import java.text.Bidi

class ScHomeItemHaveText(context: Context) : FrameLayout(context) {

    /**
     * Avatar, dot, name and frame are direct children of this view, while the four text views are
     * children of frame, so their layout coordinates are relative to frame.
     */
    var frame: FrameLayout? = null

    var userImageView: ImageView? = null
    var onlineStatusView: View? = null
    var userName: TextView? = null
    var description: TextView? = null
    var subDescription: TextView? = null
    var day: TextView? = null

    /**
     * Pixel sizes computed once at construction; FREAME_SIZE is the fixed measured height of
     * frame.
     */
    val USER_IMAGE_SIZE: Int = dpToPx(45)
    val FREAME_SIZE: Int = dpToPx(165)
    val ONLINE_STATUS_SIZE: Int = dpToPx(9)
    val TEXT_LEFT_MARGIN: Int = dpToPx(20)

    /**
     * onMeasure overwrites these on every pass and both layout methods read them to stack the text
     * rows; the 20dp starting values only apply before the first measure.
     */
    var DAY_HEIGHT: Int = dpToPx( 20)
    var DESC_HEIGHT: Int = dpToPx(20)
    var SUBDESC_HEIGHT: Int = dpToPx( 20)
    var READ_MORE_HEIGHT: Int = dpToPx( 20)
    var PADDING: Int = dpToPx(16)
    var readMore: TextView? = null

    /**
     * Built in onMeasure with the width 5dp plus USER_IMAGE_SIZE, so its width is always 50dp;
     * both layout methods dereference it with !!, so laying out before measuring throws.
     */
    var userNameLayout: StaticLayout? = null

    /**
     * createImage must run before createDay through createReadMore, because those add their views
     * through frame?.addView, which does nothing while frame is still null.
     */
    init {
        createUserImageView(context)
        createOnlineStatusView(context)
        createUserName(context)
        createImage(context)
        createDay(context)
        createDesc(context)
        createSubDesc(context)
        createReadMore(context)
    }


    /**
     * Returns a StaticLayout of the view's current text, wrapped at layoutWidth, used only for its
     * width and height; as a side effect it may change the view's gravity.
     */
    private fun createLayout(layoutWidth : Int, textView: TextView?): StaticLayout {
        val bidi = Bidi(textView?.text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        // Bidi defaults to left-to-right, so base level 0 covers LTR text and text with no strong
        // direction. Latin text in an RTL app gets gravity END, while Arabic or Hebrew text gives
        // level 1 and takes the ALIGN_OPPOSITE branch with gravity left unchanged.
        if (bidi.baseLevel == 0) {
            if(LayoutDirectionManager.isRtl()) {
                textView?.gravity = Gravity.END
            } else {
                textView?.gravity = Gravity.START
            }
            // Line spacing multiplier 1, extra spacing 0 and no font padding, so the height is the
            // plain wrapped text height.
            return StaticLayout(
                textView?.text, 0, textView?.text?.length ?: 0,
                textView!!.paint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false
            )
        } else {
            return StaticLayout(
                textView?.text, 0, textView?.text?.length ?: 0,
                textView!!.paint, layoutWidth, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false
            )
        }
    }

    /**
     * Used when the app is RTL: puts the avatar and name column at the right edge and the frame to
     * its left; coordinates are relative to this view since width is r - l.
     */
    private fun isLeft(l: Int, t: Int, r: Int, b: Int) {
        val height = b - t
        val width = r - l
        // Bottom of the avatar and the frame; for example, with height 200, a name height of 20
        // and dpToPx(10) returning 10, this gives 170 and the avatar spans 125 to 170.
        val viewTopPoint = height - userNameLayout!!.height - dpToPx(10)
        userImageView?.layout(
            width - USER_IMAGE_SIZE,
            viewTopPoint - USER_IMAGE_SIZE,
            width,
            viewTopPoint
        )
        onlineStatusView?.layout(
            width - ONLINE_STATUS_SIZE - dpToPx(6),
            viewTopPoint - ONLINE_STATUS_SIZE,
            width - dpToPx(6),
            viewTopPoint
        )
        // Top is 5dp above the name text height, so this box is 5dp taller than the height
        // userName was measured at.
        userName?.layout(
            width - userNameLayout!!.width,
            height - userNameLayout!!.height - dpToPx(5),
            width,
            height
        )

        // Frame stops 10dp short of the name column and its bottom lines up with the avatar's
        // bottom.
        frame?.layout(
            dpToPx(16),
            0,
            width - userNameLayout!!.width - dpToPx(10),
            viewTopPoint
        )

        //Text View Layout
        val rightMargin = width - userNameLayout!!.width - dpToPx(10)
        // Rows stack downward: description starts 5dp below day. subDescription starts PADDING
        // below day plus description, which leaves an 11dp gap when PADDING is 16dp. readMore
        // starts 4dp below SUBDESC_HEIGHT, which is 3dp below subDescription's extra 1dp bottom.
        day?.layout(TEXT_LEFT_MARGIN, PADDING, rightMargin - PADDING * 2, PADDING + DAY_HEIGHT)
        description?.layout(TEXT_LEFT_MARGIN, PADDING + DAY_HEIGHT + dpToPx(5), rightMargin - PADDING * 2, PADDING + DAY_HEIGHT + dpToPx(5) + DESC_HEIGHT)
        subDescription?.layout(TEXT_LEFT_MARGIN, PADDING * 2 + DAY_HEIGHT + DESC_HEIGHT, rightMargin - dpToPx(16), PADDING * 2 + DAY_HEIGHT + DESC_HEIGHT + SUBDESC_HEIGHT + dpToPx(1))
        readMore?.layout(TEXT_LEFT_MARGIN, PADDING * 2 + DAY_HEIGHT + DESC_HEIGHT + SUBDESC_HEIGHT + dpToPx(4), rightMargin - PADDING * 2, PADDING * 2 + DAY_HEIGHT + DESC_HEIGHT + SUBDESC_HEIGHT + READ_MORE_HEIGHT + dpToPx(4))
    }

    /**
     * Used when the app is not RTL: avatar at x 0 to USER_IMAGE_SIZE, dot inset 6dp from its right
     * edge, name box at the left edge.
     */
    private fun isRight(l: Int, t: Int, r: Int, b: Int) {
        val height = b - t
        val width = r - l
        val viewTopPoint = height - userNameLayout!!.height - dpToPx(10)
        userImageView?.layout(0, viewTopPoint - USER_IMAGE_SIZE, USER_IMAGE_SIZE, viewTopPoint)
        onlineStatusView?.layout(
            USER_IMAGE_SIZE - ONLINE_STATUS_SIZE - dpToPx(6),
            viewTopPoint - ONLINE_STATUS_SIZE,
            USER_IMAGE_SIZE - dpToPx(6),
            viewTopPoint
        )
        userName?.layout(
            0,
            height - userNameLayout!!.height - dpToPx(5),
            userNameLayout!!.width,
            height
        )
        // Frame fills from 16dp past the avatar to 16dp before the right edge.
        frame?.layout(
            USER_IMAGE_SIZE + PADDING,
            0,
            width - PADDING,
            viewTopPoint
        )

        //Text View layout
        val rightMargin = width - USER_IMAGE_SIZE - PADDING
        // Same vertical stack as the RTL case; only rightMargin differs, here width minus avatar
        // minus PADDING.
        day?.layout(TEXT_LEFT_MARGIN, PADDING, rightMargin - PADDING * 2, PADDING + DAY_HEIGHT)
        description?.layout(TEXT_LEFT_MARGIN, PADDING + DAY_HEIGHT + dpToPx(5), rightMargin - PADDING * 2, PADDING + DAY_HEIGHT + dpToPx(5) + DESC_HEIGHT)
        subDescription?.layout(TEXT_LEFT_MARGIN, PADDING * 2 + DAY_HEIGHT + DESC_HEIGHT, rightMargin - dpToPx(16), PADDING * 2 + DAY_HEIGHT + DESC_HEIGHT + SUBDESC_HEIGHT + dpToPx(1))
        readMore?.layout(TEXT_LEFT_MARGIN, PADDING * 2 + DAY_HEIGHT + DESC_HEIGHT + SUBDESC_HEIGHT + dpToPx(4), rightMargin - PADDING * 2, PADDING * 2 + DAY_HEIGHT + DESC_HEIGHT + SUBDESC_HEIGHT + READ_MORE_HEIGHT + dpToPx(4))
    }

    /**
     * getDimensionPixelOffset already returns pixels, so COMPLEX_UNIT_PX applies no further
     * scaling; the size falls back to 0 if resources is null.
     */
    fun createDay(context: Context) {
        day = TextView(context).apply {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.sc_desc_size)?.toFloat() ?: 0f)
            this.maxLines = 1
            this.ellipsize = TextUtils.TruncateAt.END
            typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        }

        frame?.addView(day)
    }

    /**
     * Starts with a string resource as its text, and uses a bold font with fake bold added on top.
     */
    fun createDesc(context: Context) {
        description = TextView(context).apply {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.more_text_size)?.toFloat() ?: 0f)
            this.maxLines = 1
            this.ellipsize = TextUtils.TruncateAt.END
            this.text = context.getString(R.string.edited_focus)
            this.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
            paint?.isFakeBoldText = true
        }

        frame?.addView(description)
    }

    fun createImage(context: Context) {
        frame = FrameLayout(context)
        frame?.background = ContextCompat.getDrawable(context, R.drawable.sc_home_member_drawbale)

        // View elevation only exists from API 21, so older devices get the frame without a shadow.
        if(android.os.Build.VERSION.SDK_INT >= 21){
            frame?.elevation = 10f
        }

        addView(frame)
    }

    fun createOnlineStatusView(context: Context) {
        onlineStatusView = View(context)
        onlineStatusView?.background = ContextCompat.getDrawable(context, R.drawable.sc_online_status_back)
        // Hidden by default but still measured and laid out, so showing it only needs a visibility
        // change.
        onlineStatusView?.visibility = View.GONE
        addView(onlineStatusView)
    }

    /**
     * The underline flag is ORed into the existing paint flags so other flags are kept; unlike the
     * other labels there is no line limit.
     */
    fun createReadMore(context: Context) {
        readMore = TextView(context).apply {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.more_desc_size)?.toFloat() ?: 0f)
            this.setTextColor(ContextCompat.getColor(context, R.color.sc_item_color_green))
            this.text = context.getString(R.string.sc_read_more_under_line_text)
            this.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
            this.paintFlags = this.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

        frame?.addView(readMore)
    }

    /**
     * Starts empty and forced to a single line with end ellipsis.
     */
    fun createSubDesc(context: Context) {
        subDescription = TextView(context).apply {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.more_desc_size)?.toFloat() ?: 0f)
            this.maxLines = 1
            this.ellipsize = TextUtils.TruncateAt.END
            this.text = ""
            this.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
            bringToFront()
            setSingleLine(true)
        }

        frame?.addView(subDescription)
    }

    fun createUserImageView(context: Context) {
        userImageView = ImageView(context)
        addView(userImageView)
    }

    /**
     * Centered, one line with ellipsis, and given a placeholder text until a caller sets the real
     * name.
     */
    fun createUserName(context: Context) {
        userName = TextView(context).apply {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources?.getDimensionPixelOffset(R.dimen.more_desc_size)?.toFloat() ?: 0f)
            this.gravity = Gravity.CENTER_HORIZONTAL
            this.maxLines = 1
            this.ellipsize = TextUtils.TruncateAt.END
            this.text = "Alex"
        }
        addView(userName)
    }

    /**
     * The choice depends only on the app-level direction from LayoutDirectionManager, not on the
     * direction of the text.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (LayoutDirectionManager.isRtl()) {
            isLeft(l, t, r, b)
        } else {
            isRight(l, t, r, b)
        }
    }

    /**
     * Uses the spec sizes without checking their modes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        userImageView?.measure(MeasureSpec.makeMeasureSpec(USER_IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(USER_IMAGE_SIZE, MeasureSpec.EXACTLY))
        onlineStatusView?.measure(MeasureSpec.makeMeasureSpec(ONLINE_STATUS_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ONLINE_STATUS_SIZE, MeasureSpec.EXACTLY))

        // The name column is the avatar width plus 5dp, and the name is measured at exactly the
        // height its text needs at that width.
        userNameLayout = createLayout(dpToPx(5) + USER_IMAGE_SIZE, userName)
        userName?.measure(MeasureSpec.makeMeasureSpec(dpToPx(5) + USER_IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(userNameLayout!!.height, MeasureSpec.EXACTLY))

        // The frame's measured height is the fixed FREAME_SIZE of 165dp, whatever its text content
        // needs.
        frame?.measure(
                MeasureSpec.makeMeasureSpec(width - USER_IMAGE_SIZE + dpToPx(32), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(FREAME_SIZE, MeasureSpec.EXACTLY)
        )

        // Each height comes from wrapping at width - PADDING and is stored in the field for the
        // layout methods to read.
        DAY_HEIGHT = createLayout(width - PADDING, day).height
        day?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(DAY_HEIGHT, MeasureSpec.EXACTLY))

        DESC_HEIGHT = createLayout(width - PADDING, description).height
        description?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(DESC_HEIGHT, MeasureSpec.EXACTLY))

        // The sub-description row is fixed at 25dp, replacing the 20dp starting value.
        SUBDESC_HEIGHT = dpToPx(25)

        subDescription?.measure(MeasureSpec.makeMeasureSpec(width - USER_IMAGE_SIZE - PADDING * 4 - dpToPx(5), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(SUBDESC_HEIGHT, MeasureSpec.EXACTLY))

        READ_MORE_HEIGHT = createLayout(width - PADDING, readMore).height
        // The read-more label's height is computed at width - PADDING, but the label is measured
        // 100dp wide.
        readMore?.measure(MeasureSpec.makeMeasureSpec(dpToPx(100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(READ_MORE_HEIGHT, MeasureSpec.EXACTLY))

        // The reported width is 16dp less than the parent offered; the height is taken straight
        // from the spec.
        setMeasuredDimension(width - dpToPx(16), height)
    }
}
