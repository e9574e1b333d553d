/*
 * Keeps a string, a TextPaint and a StaticLayout so a caller can size text with buildLayout and
 * paint it with draw at the bounds set through setBounds. The color, background and size setters
 * change the shared paint in place, so they affect both the next buildLayout and the next draw.
 * setText only stores the string, so buildLayout has to run again before getWidth or getHeight
 * reflect new text.
 */
package com.zalrebex.zangi.screens.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import java.text.Bidi

class TextLayoutRenderer {
    private var text: String = ""
    private var paint: TextPaint? = null
    private var layout: StaticLayout? = null
    private var bounds: Rect = Rect()

    init {
        paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        // layout is still null at this point, so getWidth returns 0 and the first layout is built
        // at zero width over the empty text.
        layout = StaticLayout(text, paint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
    }

    fun setText(text: String) {
        this.text = text
    }

    fun setTextColor(color: Int) {
        paint?.color = color
    }

    fun setBackgroundColor(bgColor: Int) {
        paint?.bgColor = bgColor
    }

    fun getWidth(): Int {
        return layout?.width ?: 0
    }

    fun setTextSize(size: Float) {
        paint?.textSize = size
    }

    fun getHeight(): Int {
        return layout?.height ?: 0
    }

    fun buildLayout(width: Int, height: Int) {
        // With DIRECTION_DEFAULT_LEFT_TO_RIGHT the base level comes from the first strong
        // character, or is 0 when there is none. Level 0 keeps ALIGN_NORMAL, while a string that
        // opens with a right-to-left letter gives level 1 and picks ALIGN_OPPOSITE.
        val bidi = Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        layout = if (bidi.baseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT) {
            StaticLayout(text, paint, View.MeasureSpec.getSize(width), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        } else {
            StaticLayout(text, paint, View.MeasureSpec.getSize(width), Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false)
        }
    }

    fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        bounds.left = left
        bounds.top = top
        bounds.right = right
        bounds.bottom = bottom
    }

    fun draw(canvas: Canvas?) {
        // drawText treats the y argument as the text baseline, so the glyphs sit above bounds.top,
        // not below it.
        canvas?.drawText(text, bounds.left.toFloat(), bounds.top.toFloat(), paint!!)
    }

}
