/*
 * Draws a single line of text with no layout, sizing itself from the paint's text bounds. Setting
 * text redraws only when the value actually changes. The paint is built lazily on first use from
 * the colour and size set by then, so later changes to textColorRes or textSize do not reach it.
 */
package com.zalrebex.zangi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R

class EasyTextView(context: Context) : View(context) {
    var text: String? = null
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var textColorRes = R.color.color_black

    /**
     * The initial 17 skips the setter and stays in raw pixels; only values assigned later are
     * converted from dp.
     */
    var textSize = 17
        set(value) {
            field = value.dpToPx()
        }

    val paint: TextPaint by lazy {
        val drawPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        drawPaint.density = resources.displayMetrics.density
        drawPaint.color = ContextCompat.getColor(context, textColorRes)
        drawPaint.textSize = textSize.toFloat()
        drawPaint.drawableState = drawableState
        drawPaint.isFakeBoldText = false
        drawPaint.textSkewX = 0.0f
        drawPaint
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        text?.also {
            // The baseline sits 15 dp below the top, which matches the 15 dp added to the height
            // in onMeasure.
            canvas?.drawText(it, 0f, 15.toFloat().dpToPxFloat(), paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textBounds = Rect()
        paint.getTextBounds(text ?: "", 0, text?.length ?: 0, textBounds)

        // Adds 10 raw pixels plus 15 dp. Example at density one: bounds 40x20 give a 50x45 frame.
        val frameHeight = textBounds.height() + 10 + 15.dpToPx()
        val frameWidth = textBounds.width() + 10

        super.onMeasure(frameWidth, frameHeight)
        setMeasuredDimension(frameWidth, frameHeight)
    }
}
