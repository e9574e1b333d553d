/*
 * Lays out one menu row by hand: a circular icon, a bold title, an optional description and a thin
 * separator. configureItem fills these children and picks colors from the SociosMenuItem tag.
 * onMeasure sizes each child and fixes the row height in PARENT_VIEW_HEIGHT. onLayout then reads
 * that height to place the children through isRight for left-to-right direction or isLeft for
 * right-to-left. Each helper handles three arrangements: icon hidden, icon without a description,
 * and icon with a description below the title.
 */
package com.zalrebex.zangi.socios.screens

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
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.socios.model.SociosMenuItem
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.utils.SimpleTextView

/**
 * Children are added in the order icon, title, description, line, so the line draws above the
 * others where they overlap.
 */
class ScSettingsRecyclerViewItem(context: Context) : FrameLayout(context) {
    var itemLine: View? = null
    var itemIcon: ImageView? = null
    var itemText: SimpleTextView? = null
    var itemDescription: TextView? = null
    /**
     * Side of the square icon in pixels, used both in its exact measure spec and in its layout
     * bounds.
     */
    val IMAGE_SIZE = dpToPx(45)
    val LINE_HEIGHT = pxToDp(1)
    val MARGIN_TOP = dpToPx(18)
    /**
     * Width the description wraps to, recomputed in each onMeasure as the row width minus 86dp (45
     * + 6 + 15 + 20); a 360dp row gives 274dp.
     */
    var widthDesc: Int = 0
    /**
     * Row height in pixels; onMeasure sets it to 50dp while the icon is hidden and to 90dp
     * otherwise.
     */
    var PARENT_VIEW_HEIGHT = dpToPx(90)
    /**
     * Gap from the row's left edge to the icon in the left-to-right arrangement.
     */
    var LEFT_MARGIN_IMAGE = dpToPx(6)
    /**
     * Gap between icon and title in the left-to-right arrangement, so the text starts at 6 + 45 +
     * 15 = 66dp.
     */
    var LEFT_MARGIN_TEXT = dpToPx(15)

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createItemIcon()
        createItemText()
        createItemDescription()
        createLine()
    }

    /**
     * Rebuilt on each measure pass while the description is visible; only its height is read.
     */
    private var descriptionLayout: StaticLayout? = null

    /**
     * Wraps the description's text at the given width with normal alignment, no extra line spacing
     * and no font padding, and stores the result in descriptionLayout; the return value is always
     * true.
     */
    private fun createLayout(width: Int, tv: TextView): Boolean {
        val text = tv.text
        val textLength = text.length
        val textPaint = tv.paint
        descriptionLayout = StaticLayout(
            text,
            0,
            textLength,
            textPaint,
            width,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f,
            false,
        )
        return true
    }

    fun configureItem(
        itemTxt: CharSequence?,
        itemDesc: CharSequence?,
        itemImageRes: Int?,
        visibility: Int?,
        tag: SociosMenuItem
    ) {
        // The menu item becomes the view's tag, so code holding the view can read back which entry
        // it shows.
        this.tag= tag
        // The else branch restores the black title and plain border, so a view set up earlier as
        // SIGN_OUT does not stay red.
        if ( tag == SociosMenuItem.SIGN_OUT) {
            itemText?.textColor = ContextCompat.getColor(context, R.color.sc_item_color_red)
            itemIcon?.background = ContextCompat.getDrawable(context, R.drawable.sc_red_circle_border)
        } else {
            itemText?.textColor = ContextCompat.getColor(context, R.color.color_black)
            itemIcon?.background = ContextCompat.getDrawable(context, R.drawable.sc_circle_border)
        }

        itemText?.text = itemTxt
        itemDescription?.text = itemDesc
        // A null visibility hides the description, which selects the arrangement without a
        // description at layout time.
        itemDescription?.visibility = visibility ?: View.GONE
        // A resource id of 0 hides the icon; onMeasure then shrinks the row to 50dp, and the
        // layout helpers place only the title.
        if (itemImageRes != 0) {
            itemIcon?.visibility = View.VISIBLE
            itemIcon?.setImageResource(itemImageRes!!)
        } else itemIcon?.visibility = View.GONE
    }

    fun createItemDescription() {
        itemDescription = TextView(context).also {
            // The dimension is already in pixels, hence COMPLEX_UNIT_PX; if no resources are
            // available, the size is 0.
            it.setTextSize(
                TypedValue
                    .COMPLEX_UNIT_PX,
                context?.resources?.getDimensionPixelOffset(R.dimen.more_desc_size)?.toFloat() ?: 0.0f,
            )
            // Stays hidden until configureItem supplies a visibility.
            it.visibility= View.GONE
            addView(it)
        }
    }

    fun createItemIcon() {
        itemIcon = ImageView(context).also {
            it.background = ContextCompat.getDrawable(context, R.drawable.sc_circle_border)
            addView(it)
        }
    }

    fun createItemText() {
        itemText = SimpleTextView(context).also {
            it.textColor = ContextCompat.getColor(context, R.color.color_black)
            // Base size 17 times the profile's FONT_SCALE_SIZE (1.0 if absent), truncated; a scale
            // of 1.3 gives 22.1, so 22.
            it.textSize =
                (17 * Engine.getInstance().getProfileService().getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
            it.isElipSizeEnd = true
            it.isBold = true
            it.gravity = Gravity.TOP
            addView(it)
        }
    }

    fun createLine() {
        itemLine = View(context).also {
            it.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
            addView(it)
        }
    }

   /**
    * Right-to-left arrangement, in which every x position is counted back from mx, the row width:
    * the icon sits 18dp from the right edge and the title ends 72dp from it.
    */
   fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
       val mx: Int = right - left
        // Without an icon, the title ends 16dp from the right; its box runs from textHeightPaint
        // above the row's bottom to 3dp below it.
        if (itemIcon?.visibility == GONE) {
            val mtTextHeight: Int = PARENT_VIEW_HEIGHT - itemText!!.textHeightPaint
            val mlTextHeight: Int = mx - dpToPx(16) - itemText!!.textWidthPaint
            val mrTextHeight: Int = mx - dpToPx(16)
            val mbTextHeight: Int = mtTextHeight + itemText!!.textHeightPaint + dpToPx(3)
            itemText?.layout(mlTextHeight, mtTextHeight, mrTextHeight, mbTextHeight)
        } else if (itemDescription?.visibility == View.GONE) {
            val mt: Int = MARGIN_TOP
            val ml: Int = mx - dpToPx(18) - IMAGE_SIZE
            val mr: Int = mx - dpToPx(18)
            val mb: Int = mt + IMAGE_SIZE
            itemIcon?.layout(ml, mt, mr, mb)
            // Here the title is centered using textSize, where isRight uses textHeightPaint, and
            // its top is raised a further 2dp when laid out.
            val mtText: Int = (PARENT_VIEW_HEIGHT - itemText!!.textSize) / 2
            val mlText: Int = mx - dpToPx(72) - itemText!!.textWidthPaint
            val mrText: Int = mx - dpToPx(72)
            val mbText: Int = mtText + itemText!!.textHeightPaint + dpToPx(3)
            itemText?.layout(
                mlText,
                mtText - dpToPx(2),
                mrText,
                mbText,
            )
        } else {
            // The title's top aligns with the icon's top at MARGIN_TOP; the description fills from
            // 2dp below the title down to the row's bottom, between 16dp and the title's right
            // boundary.
            val mt: Int = MARGIN_TOP
            val ml: Int = mx - dpToPx(18) - IMAGE_SIZE
            val mr: Int = mx - dpToPx(18)
            val mb: Int = mt + IMAGE_SIZE
            itemIcon?.layout(ml, mt, mr, mb)
            val mlText: Int = mx - dpToPx(72) - itemText!!.textWidthPaint
            val mrText: Int = mx - dpToPx(72)
            val mbText: Int = mt + itemText!!.textHeightPaint + dpToPx(2)
            itemText?.layout(
                mlText,
                mt,
                mrText,
                mbText,
            )
            itemDescription?.gravity = Gravity.END
            itemDescription?.gravity = Gravity.RIGHT
            val ld: Int = dpToPx(16)
            val td: Int = mt + itemText!!.textHeightPaint + dpToPx(2)
            val rd: Int = mx - dpToPx(72)
            val bd: Int = PARENT_VIEW_HEIGHT
            itemDescription?.layout(
                ld,
                td,
                rd,
                bd,
            )
        }
        // The separator spans from the left edge to the title's right boundary and ends
        // LINE_HEIGHT below the row's measured height.
        val lineDl: Int = 0
        val lineDt: Int = PARENT_VIEW_HEIGHT - pxToDp(2)
        val lineDr: Int = mx - dpToPx(72)
        val lineDb: Int = PARENT_VIEW_HEIGHT + LINE_HEIGHT
        itemLine?.layout(lineDl, lineDt, lineDr, lineDb)
    }

   /**
    * Left-to-right arrangement: the icon sits at LEFT_MARGIN_IMAGE, and the title and description
    * start 66dp from the left edge.
    */
   fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val mx: Int = right - left
        if (itemIcon?.visibility == GONE) {
            val mtTextHeight: Int = PARENT_VIEW_HEIGHT - itemText!!.textHeightPaint
            val mlTextHeight: Int = dpToPx(16)
            val mrTextHeight: Int = dpToPx(16) + itemText!!.textWidthPaint
            val mbTextHeight: Int = mtTextHeight + itemText!!.textHeightPaint + dpToPx(3)
            itemText?.layout(mlTextHeight, mtTextHeight, mrTextHeight, mbTextHeight)
        } else if (itemDescription?.visibility == GONE) {
            // The icon is centered vertically; in a 90dp row, (90 - 45) / 2 leaves about 22dp
            // above it, after integer division on pixels.
            val mtText: Int = (PARENT_VIEW_HEIGHT - IMAGE_SIZE) / 2
            val ml: Int = LEFT_MARGIN_IMAGE
            val mr: Int = LEFT_MARGIN_IMAGE + IMAGE_SIZE
            val mb: Int = mtText + IMAGE_SIZE
            itemIcon?.layout(ml, mtText, mr, mb)
            // The title is centered by its painted height, and its box extends 3dp further down.
            val mtT: Int = (PARENT_VIEW_HEIGHT - itemText!!.textHeightPaint) / 2
            val mlT: Int = LEFT_MARGIN_IMAGE + IMAGE_SIZE + LEFT_MARGIN_TEXT
            val mrT: Int = mlT + itemText!!.textWidthPaint
            val mbT: Int = mtT+ itemText!!.textHeightPaint + dpToPx(3)
            itemText?.layout(
                mlT,
                mtT,
                mrT,
                mbT,
            )
        } else {
            // The icon is centered as above, but the title's top aligns with the icon's top, and
            // the description runs from 2dp below the title to the row's right edge and bottom.
            val mtText: Int = (PARENT_VIEW_HEIGHT - IMAGE_SIZE) / 2
            val ml: Int = LEFT_MARGIN_IMAGE
            val mr: Int = LEFT_MARGIN_IMAGE + IMAGE_SIZE
            val mb: Int = mtText + IMAGE_SIZE
            itemIcon?.layout(ml, mtText, mr, mb)
            val mlT: Int = LEFT_MARGIN_IMAGE + IMAGE_SIZE + LEFT_MARGIN_TEXT
            val mrT: Int = mlT + itemText!!.textWidthPaint
            val mbT: Int = mtText + itemText!!.textHeightPaint + dpToPx(2)
            itemText?.layout(
                mlT,
                mtText,
                mrT,
                mbT,
            )
            val ld: Int = LEFT_MARGIN_IMAGE + IMAGE_SIZE + LEFT_MARGIN_TEXT
            val td: Int = mtText + itemText!!.textHeightPaint + dpToPx(2)
            val rd: Int = mx
            val bd: Int = PARENT_VIEW_HEIGHT
            itemDescription?.layout(
                ld,
                td,
                rd,
                bd,
            )

        }
    }

    // Right-to-left layouts place the icon on the right side
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Both helpers read PARENT_VIEW_HEIGHT, so they depend on onMeasure having set it for the
        // current icon visibility.
        if (LayoutDirectionManager.isRtl()) {
            isLeft(changed,left,top,right, bottom)
        } else {
            isRight(changed,left,top,right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var mW: Int = MeasureSpec.getSize(widthMeasureSpec)
        // A size of 0, as an UNSPECIFIED width spec gives, is replaced by the screen width from
        // ChatScreenManager, so widthDesc stays positive.
        if (mW <= 0) mW = ChatScreenManager.screenSize.x

        widthDesc = mW - IMAGE_SIZE - LEFT_MARGIN_IMAGE - LEFT_MARGIN_TEXT - dpToPx(20)

        // The icon is forced to exactly IMAGE_SIZE square, whatever its drawable's size.
        itemIcon?.measure(
            MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY),
        )
        if (itemText != null) {
            // The title is measured to exactly its painted text width and height from
            // SimpleTextView, not to the available width.
            val w = MeasureSpec.makeMeasureSpec(itemText?.textWidthPaint ?: 0, MeasureSpec.EXACTLY)
            val h = MeasureSpec.makeMeasureSpec(itemText?.textHeightPaint ?: 0, MeasureSpec.EXACTLY)
            itemText?.measure(w, h)
        }
        // Only a visible description is measured; its wrapped height at widthDesc, plus 2dp, caps
        // its measured height.
        if (itemDescription != null && itemDescription?.visibility == VISIBLE) {
        createLayout(widthDesc, itemDescription!!)

                val textWidth = widthDesc
                val textHeight = descriptionLayout?.height ?: 0
                val textWSize = MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY)
            val textHSize = MeasureSpec.makeMeasureSpec(textHeight+ dpToPx(2), MeasureSpec.AT_MOST)
            itemDescription?.measure(textWSize, textHSize)
        }
        // Set after the children are measured and then read by the layout helpers;
        // heightMeasureSpec is ignored, so the row is always 50dp or 90dp tall, whatever the
        // description's wrapped height.
        PARENT_VIEW_HEIGHT = if (itemIcon?.visibility == View.GONE) dpToPx(50) else dpToPx(90)
        setMeasuredDimension(
            mW,
            PARENT_VIEW_HEIGHT,
        )
    }
}
