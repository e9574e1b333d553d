/*
 * Draws a single line of section text straight onto the canvas, at a fixed height of 32 dp. The
 * text comes either from a plain string or from a RowItem's subtitle, and setting it redraws the
 * view. One TextPaint, with an extra-bold font, 14 dp size and black color, draws the text at the
 * horizontal offset XPosition. Null or empty text draws nothing.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx

class ScProfileGoalsTextSection(context: Context) : View(context) {
    private val itemHeight = dpToPx(32)
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * This is the x offset in pixels. Changing it does not trigger a redraw by itself.
     */
    var XPosition: Float = 0f


    init {
        val typeface: Typeface? = ResourcesCompat.getFont(
                context,
                SociosFonts.getExtraBoldFontId()
        )

        paint.setTypeface(typeface)
        paint.setTextSize(dpToPx(14).toFloat())
        // The color is resolved through the application context rather than the view's own
        // context.
        paint.setColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black))
    }

    var sectionTex: String? = null
        set(value) {
            field = value
            // Each assignment schedules a redraw, even when the value is unchanged.
            invalidate()
        }

    fun configItem(s: String?) {
        sectionTex = s
    }

    fun configItem(item: RowItem?) {
        // A null item gives null text, so nothing is drawn.
        sectionTex = item?.subtitle
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = sectionTex
        if (!text.isNullOrEmpty()) {
            val bounds = Rect()
            // These are the tight pixel bounds of the glyphs, not the font's line height.
            paint.getTextBounds(text, 0, text.length, bounds)
            // The baseline is at itemHeight minus the text's bounds height. For example, with 32
            // dp items and 10 dp text bounds, the baseline sits at 22 dp.
            canvas?.drawText(text, XPosition, (itemHeight - bounds.height()).toFloat(), paint)
        }
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is always itemHeight, whatever the parent asks for.
        setMeasuredDimension(widthMeasureSpec, itemHeight);
    }

}
