/*
 * Builds one settings row as a hand-laid-out FrameLayout: an icon, a title, an optional
 * description and a separator, all created in init. configureItem fills these views in. onMeasure
 * sizes the children and, when the description is visible, recomputes the row height into
 * PARENT_VIEW_HEIGHT, which onLayout then reads. onLayout mirrors the row by the RTL flag, so the
 * icon sits on the right for RTL and on the left otherwise. PARENT_VIEW_HEIGHT keeps its last
 * value while the description is hidden.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.SimpleTextView

class ScreenTabItem(context: Context) : FrameLayout(context) {

    /**
     * Icon edge length in pixels, shared by measuring and both layout methods.
     */
    val IMAGE_SIZE = dpToPx(36)
    var itemIcon: ImageView? = null
    var itemText: SimpleTextView? = null
    var itemLine: View? = null
    /**
     * Separator thickness, used for the line's exact measure spec and added below the row bottom
     * when laying it out.
     */
    val LINE_HEIGHT = pxToDp(1)
    val MARGIN_TOP = dpToPx(8)
    /**
     * Row height in pixels. It starts at 50dp, is overwritten by onMeasure whenever the
     * description is visible, and is read by both layout methods.
     */
    var PARENT_VIEW_HEIGHT = dpToPx(50)
    var itemDescription: TextView? = null
    /**
     * Wrapped description text, rebuilt on each measure pass to get its width and height.
     */
    private var descriptionLayout: StaticLayout? = null

    /**
     * Children are added in this order, so later ones draw on top where they overlap.
     */
    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createItemIcon()
        createItemText()
        createItemDescription()
        createLine()
    }

    /**
     * Wraps the view's text to the given width with single spacing and no font padding, storing
     * the result in descriptionLayout; the Boolean is always true, and a null view or text throws.
     */
    private fun createLayout(width: Int, text: TextView?): Boolean {
        descriptionLayout = StaticLayout(text?.text, 0, text?.text!!.length, text.paint, width,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }

    /**
     * Fills the whole row in one call. Passing null for the visibility, colour flag or icon
     * throws, because each one is non-null asserted. isColored picks the accent colour for the
     * description over the sub-text colour.
     */
    fun configureItem(text: CharSequence?, description: CharSequence?, icon: Int?, descriptionVisibility: Int?, lineVisibility: Int?, isColored: Boolean?) {
        itemText?.text = text
        itemDescription?.text = description
        itemDescription?.visibility = descriptionVisibility!!
        if (isColored!!) {
            itemDescription?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            invalidate()
        } else {
            itemDescription?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        }
        itemIcon?.setImageResource(icon!!)
        itemLine?.visibility = lineVisibility!!
    }

    fun createItemDescription() {
        itemDescription = TextView(context)
        // The size is read as a pixel dimension and falls back to 0 if the lookup yields null.
        itemDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.more_desc_size)?.toFloat() ?: 0f)
        // Hidden until configureItem supplies a visibility, so a fresh row keeps the default
        // height.
        itemDescription?.visibility = View.GONE
        addView(itemDescription)
    }

    fun createItemIcon() {
        itemIcon = ImageView(context)
        itemIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_low_data_usage))
        addView(itemIcon)
    }

    fun createItemText() {
        itemText = SimpleTextView(context)
        itemText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        // The base size of 17 is scaled by the stored FONT_SCALE_SIZE factor, default 1, and
        // truncated: a factor of 1.2 gives 20.4, which becomes 20.
        itemText?.textSize = (17 * NotificationHelper.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt()
        itemText?.isElipSizeEnd = false
        itemText?.text = context.resources.getString(R.string.low_bandwidch_mode_title)
        itemText?.gravity = Gravity.TOP
        addView(itemText)
    }

    fun createLine() {
        itemLine = View(context)
        itemLine?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        addView(itemLine)
    }


    // Icon at the right edge, text and description to its left.
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Children are placed relative to this view, so only the width matters. The icon sits 18dp
        // from the right edge, and the title ends 72dp from it.
        val width = right - left



        if (itemDescription?.visibility == View.GONE) {
            itemIcon?.layout(width - dpToPx(18) - IMAGE_SIZE, MARGIN_TOP, width - dpToPx(18), IMAGE_SIZE + MARGIN_TOP)
            // The title is centred using its text size. For example, a 150px row with a size of 20
            // gives y = 65, and the title top is then raised by 2dp.
            val y = (PARENT_VIEW_HEIGHT - itemText!!.textSize) / 2
            itemText?.layout(width - dpToPx(72) - itemText!!.textWidthPaint, y - dpToPx(2), width - dpToPx(72), y + itemText!!.textHeightPaint + dpToPx(3))
        } else {
            itemIcon?.layout(width - dpToPx(18) - IMAGE_SIZE, MARGIN_TOP, width - dpToPx(18), IMAGE_SIZE + MARGIN_TOP)
            itemText?.layout(width - dpToPx(72) - itemText!!.textWidthPaint, MARGIN_TOP, width - dpToPx(72), MARGIN_TOP + itemText!!.textHeightPaint + dpToPx(2))
            itemDescription?.gravity = (Gravity.RIGHT).or(Gravity.END)
            itemDescription?.gravity = Gravity.RIGHT
            // The description starts just below the title, runs from 16dp to the title's right
            // edge and ends at the row bottom.
            itemDescription?.layout(dpToPx(16), MARGIN_TOP + itemText!!.textHeightPaint + dpToPx(2), width - dpToPx(72), PARENT_VIEW_HEIGHT)
        }
        // The separator starts just above the row bottom and extends LINE_HEIGHT below it.
        itemLine?.layout(0, PARENT_VIEW_HEIGHT - pxToDp(2), width - dpToPx(72), PARENT_VIEW_HEIGHT + LINE_HEIGHT)


    }

    // Icon at the left edge, text and description to its right.
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The icon sits 18dp from the left, and the text column starts after another 18dp gap past
        // the icon.
        val width = right - left
        if (itemDescription?.visibility == View.GONE) {
            itemIcon?.layout(dpToPx(18), MARGIN_TOP, dpToPx(18) + IMAGE_SIZE, IMAGE_SIZE + MARGIN_TOP)
            // Centring here uses the painted text height instead of the text size. For example, a
            // 150px row with 24px text gives y = 63.
            val y = (PARENT_VIEW_HEIGHT - itemText!!.textHeightPaint) / 2
            itemText?.layout(dpToPx(18) * 2 + IMAGE_SIZE, y, dpToPx(18) * 2 + IMAGE_SIZE + itemText!!.textWidthPaint, y + itemText!!.textHeightPaint + dpToPx(3))
        } else {
            itemIcon?.layout(dpToPx(18), MARGIN_TOP, dpToPx(18) + IMAGE_SIZE, IMAGE_SIZE + MARGIN_TOP)
            itemText?.layout(dpToPx(18) * 2 + IMAGE_SIZE, MARGIN_TOP, dpToPx(18) * 2 + IMAGE_SIZE + itemText!!.textWidthPaint, MARGIN_TOP + itemText!!.textHeightPaint + dpToPx(2))
            itemDescription?.layout(dpToPx(18) * 2 + IMAGE_SIZE, MARGIN_TOP + itemText!!.textHeightPaint + dpToPx(2), width, PARENT_VIEW_HEIGHT)
        }

        // The separator starts at the text column, so it does not run under the icon.
        itemLine?.layout(dpToPx(18) * 2 + IMAGE_SIZE, PARENT_VIEW_HEIGHT - pxToDp(2), dpToPx(18) * 2 + IMAGE_SIZE + width, PARENT_VIEW_HEIGHT + LINE_HEIGHT)

    }

    /**
     * Only right minus left is read from the edge arguments passed on here.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (LayoutDirectionManager.isRtl()) {
            isLeft(changed, left, top, right, bottom)
        } else {
            isRight(changed, left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {


        var parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        // A spec without a size can report 0, so the screen width is used instead.
        if (parentWidth <= 0) {
            parentWidth = AppUtils.getScreenSize().x
        }
        itemIcon?.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY))
        // The title is measured to exactly its painted text bounds, the same values the layout
        // methods use.
        itemText?.measure(MeasureSpec.makeMeasureSpec(itemText!!.textWidthPaint, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemText!!.textHeightPaint, MeasureSpec.EXACTLY))
        if (itemDescription?.visibility == View.VISIBLE) {
            // The description leaves 72dp for the icon column and 16dp on the far side, which
            // matches the description bounds in isLeft.
            val width = parentWidth - (dpToPx(72) + dpToPx(16))
            createLayout(width, itemDescription)
            // A narrower laid-out width gives a 60dp row; otherwise the row is 50dp plus the
            // wrapped height. For example, at 3x density a 120px description gives 150 + 120 =
            // 270px.
            val measuredHeight = if (descriptionLayout!!.width < width) {
                dpToPx(60)
            } else {
                dpToPx(50) + descriptionLayout!!.height
            }
            PARENT_VIEW_HEIGHT = measuredHeight
            // AT_MOST lets the description come out shorter than its wrapped height, but not
            // taller.
            itemDescription?.measure(MeasureSpec.makeMeasureSpec(parentWidth - (dpToPx(72) + dpToPx(16)), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(descriptionLayout!!.height, MeasureSpec.AT_MOST))
        }

        itemLine?.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY))
        // heightMeasureSpec is ignored, and the row always reports PARENT_VIEW_HEIGHT.
        setMeasuredDimension(parentWidth, PARENT_VIEW_HEIGHT)
    }
}
