/*
 * A fixed-height header that draws one bold label in the app's main color, sized from the stored
 * font scale. onMeasure takes the full offered width and a fixed height, and sizes the label
 * exactly to its painted text. onLayout then centers the label vertically and places it MARGIN in
 * from the left or the right edge, depending on isRTL, which must be non-null by then.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.SimpleTextView

class SubView(var _context: Context, var isRTL: Boolean?) : FrameLayout(_context) {

    /**
     * Inset in pixels between the label and the edge it is aligned to.
     */
    val MARGIN = dpToPx(16)
    /**
     * Height this view always reports, whatever height the parent offers.
     */
    val VIEW_HEIGHT = dpToPx(50)

    var subText: SimpleTextView? = null

    init {
        createSubText()
    }


    private fun createSubText() {
        subText = SimpleTextView(_context)
        subText?.id = R.id.cache_sub_text
        subText?.text = _context.resources.getString(R.string.indicator_messages)
        subText?.isElipSizeEnd = false
        val textFontStyle = Typeface.DEFAULT_BOLD
        subText?.typeface = textFontStyle
        subText?.textColor = ContextCompat.getColor(_context, R.color.app_main_color)
        // Scale defaults to 1.0; with 1.3 the size is 14 × 1.3 = 18.2, truncated to 18.
        val fontScale: Float = NotificationHelper.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 1.0f)
        subText?.textSize = (14 * fontScale).toInt()
        addView(subText)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        // Centers the painted text in VIEW_HEIGHT; with a 100 px view and 40 px text, top is 30,
        // and odd differences lose half a pixel.
        val top = (VIEW_HEIGHT - subText!!.textHeightPaint) / 2
        if (isRTL!!) {
            val left = width - MARGIN - subText!!.textWidthPaint
            val right = width - MARGIN
            // The bottom is 2 dp below the painted text height, which is taller than the height
            // the label was measured with.
            subText?.layout(left, top, right, top + subText!!.textHeightPaint + dpToPx(2))

        } else {
            val left = MARGIN + 0
            val right = left + subText!!.textWidthPaint
            subText?.layout(left, top, right, top + subText!!.textHeightPaint + dpToPx(2))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        subText?.let {
            // Exact specs at the painted size keep the label from wrapping or stretching to the
            // parent's width.
            val subTextWidth = View.MeasureSpec.makeMeasureSpec(it.textWidthPaint, View.MeasureSpec.EXACTLY)
            val subTextHeight = View.MeasureSpec.makeMeasureSpec(it.textHeightPaint, View.MeasureSpec.EXACTLY)
            it.measure(subTextWidth, subTextHeight)
        }
        // The width is the spec size whatever the spec mode, and the height stays fixed.
        setMeasuredDimension(width, VIEW_HEIGHT)
    }
}
