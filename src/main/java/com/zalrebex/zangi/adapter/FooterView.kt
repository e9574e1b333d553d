/*
 * Draws a fixed-height footer row holding a label, a size label, a progress spinner and a divider
 * line, placing every child by hand instead of using FrameLayout's gravity rules. The init block
 * creates the children in order, and onMeasure sizes them from their painted text size. onLayout
 * then picks one of two mirrored arrangements from isRTL. The row height is always VIEW_HEIGHT,
 * and its width comes from the parent's measure spec.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.utils.SimpleTextView

/**
 * isRTL is read with !! in onLayout, so it must be non-null by the first layout pass.
 */
class FooterView(var _context: Context, var isRTL: Boolean?) : FrameLayout(_context) {

    var footerText: SimpleTextView? = null
    var footerSizeText: SimpleTextView? = null
    var progressBar: ProgressBar? = null
    var line: View? = null

    /**
     * MARGIN is the inset from the row edges, and VIEW_HEIGHT is both the row height and the
     * spinner's square side.
     */
    val MARGIN = dpToPx(16)
    val VIEW_HEIGHT = dpToPx(50)
    val LINE_HEIGHT = pxToDp(1)

    /**
     * Children are added in this order, so the divider is added last and draws over the others
     * where they overlap.
     */
    init {
        background = ContextCompat.getDrawable(
            _context,
            R.drawable.list_item_or_button_click_riple_hover
        )

        createFooterText()
        createSizeText()
        createProgressBar()
        createLine()
    }

    fun createLine() {
        line = View(_context)
        line!!.setBackgroundColor(ContextCompat.getColor(_context, R.color.divider_color))
        this.addView(line)
    }

    fun createFooterText() {
        footerText = SimpleTextView(_context)
        footerText?.id = R.id.cache_footer_text
        footerText?.text = _context.resources.getString(R.string.clear_cache)
        footerText?.isElipSizeEnd = false
        footerText?.textColor = ContextCompat.getColor(_context, R.color.color_dark_gray)
        // Text size scales with the stored FONT_SCALE_SIZE setting, which defaults to 1.0; a value
        // of 1.25 gives 20.
        footerText?.textSize = (16 * Engine.getInstance().settings.getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
        footerText?.typeface = Typeface.SANS_SERIF
        this.addView(footerText)
    }

    fun createSizeText() {
        footerSizeText = SimpleTextView(_context)
        footerSizeText?.id = R.id.cache_footer_size
        footerSizeText?.textColor = ContextCompat.getColor(_context, R.color.app_main_color)
        footerSizeText?.textSize = (16 * Engine.getInstance().settings.getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
        footerSizeText?.typeface = Typeface.SANS_SERIF
        // Starts hidden, although both layout methods still give it a position.
        footerSizeText?.visibility = View.GONE
        footerSizeText?.isElipSizeEnd = false
        this.addView(footerSizeText)
    }

    fun createProgressBar() {
        progressBar = ProgressBar(_context)
        progressBar?.id = R.id.cache_footer_progress
        this.addView(progressBar)
    }

    /**
     * Left-to-right arrangement: the label sits at the start margin, and the size label and
     * spinner are aligned to end at width minus MARGIN.
     */
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        // Centres the text vertically; with VIEW_HEIGHT 150 and a text height of 50, the top is
        // 50.
        val textTop = (VIEW_HEIGHT - footerText!!.textHeightPaint) / 2
        var textLeft = MARGIN
        var textRight = textLeft + footerText!!.textWidthPaint
        // The bottom gets 2dp extra below the painted text height so the text is not clipped.
        footerText?.layout(textLeft, textTop, textRight, textTop + footerText!!.textHeightPaint + dpToPx(2))

        if (footerSizeText != null) {
            textRight = width - dpToPx(16)
            textLeft = textRight - footerSizeText!!.textWidthPaint
            textRight = width - MARGIN
            footerSizeText?.layout(textLeft, textTop, textRight, textTop + footerSizeText!!.textHeightPaint + dpToPx(2))
        }

        // The spinner is a VIEW_HEIGHT square that ends MARGIN from the right edge.
        textLeft = width - MARGIN - VIEW_HEIGHT
        textRight = width - MARGIN
        progressBar?.layout(textLeft, 0, textRight, VIEW_HEIGHT)
        // The divider spans the full width at the bottom of the row.
        line?.layout(0, VIEW_HEIGHT - pxToDp(2), width, VIEW_HEIGHT + LINE_HEIGHT)
    }

    /**
     * Mirror of isRight: the label ends at the right margin, and the size label and spinner start
     * at the left margin.
     */
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val textTop1 = (VIEW_HEIGHT - footerText!!.textHeightPaint) / 2
        var textRight1 = width - MARGIN
        var textLeft1 = textRight1 - footerText!!.textWidthPaint
        footerText?.layout(textLeft1, textTop1, textRight1, textTop1 + footerText!!.textHeightPaint + dpToPx(2))

        if (footerSizeText != null) {
            textLeft1 = MARGIN
            textRight1 = textLeft1 + footerSizeText!!.textWidthPaint
            footerSizeText?.layout(textLeft1, textTop1, textRight1, textTop1 + footerSizeText!!.textHeightPaint + dpToPx(2))
        }

        textLeft1 = MARGIN
        textRight1 = textLeft1 + VIEW_HEIGHT
        progressBar?.layout(textLeft1, 0, textRight1, VIEW_HEIGHT)

        line?.layout(0, VIEW_HEIGHT - pxToDp(2), width, VIEW_HEIGHT + LINE_HEIGHT)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // A true isRTL selects the mirrored isLeft arrangement.
        if (isRTL!!) {
            isLeft(changed, left, top, right, bottom)
        } else {
            isRight(changed, left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)

        var widthModeSpec: Int
        var heightModeSpec: Int
        if (footerText != null) {
            // Text children get their painted width as an upper bound and an exact height, so the
            // later layout calls use the same sizes.
            widthModeSpec = MeasureSpec.makeMeasureSpec(footerText!!.textWidthPaint, MeasureSpec.AT_MOST)
            heightModeSpec = MeasureSpec.makeMeasureSpec(footerText!!.textHeightPaint, MeasureSpec.EXACTLY)
            footerText?.measure(widthModeSpec, heightModeSpec)
        }

        if (footerSizeText != null) {
            widthModeSpec = MeasureSpec.makeMeasureSpec(footerSizeText!!.textWidthPaint, MeasureSpec.AT_MOST)
            heightModeSpec = MeasureSpec.makeMeasureSpec(footerSizeText!!.textHeightPaint, MeasureSpec.EXACTLY)
            footerSizeText?.measure(widthModeSpec, heightModeSpec)
        }

        // Measures the spinner as a VIEW_HEIGHT square to match the box that layout assigns it.
        widthModeSpec = MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY)
        heightModeSpec = MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY)
        progressBar?.measure(widthModeSpec, heightModeSpec)

        line?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY))

        // Takes the full offered width but ignores the height spec, always reporting VIEW_HEIGHT.
        this.setMeasuredDimension(width, VIEW_HEIGHT)
    }
}
