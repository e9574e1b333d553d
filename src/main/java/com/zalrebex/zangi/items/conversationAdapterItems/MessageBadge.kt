package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/**
 * A short label (a file size, "canceled") drawn by a media cell over its picture: white text on a
 * translucent dark rounded background. measure() sizes it to its text; the cell then places it
 * with setBounds and draws it, unless it is hidden.
 */
class MessageBadge {
    var text: String = ""
    var hidden = false
    /**
     * Width and height stay 0 until measure() runs, and changing the text needs a new measure().
     */
    var width = 0
        private set
    var height = 0
        private set

    private val density = Resources.getSystem().displayMetrics.density
    /**
     * 6dp in pixels; for example, at density 2 this is 12px.
     */
    private val padding = (6 * density).toInt()
    private val bounds = Rect()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 12 * density
    }
    /**
     * 0x99000000 is black at 60% opacity (0x99 = 153 of 255).
     */
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }

    fun measure() {
        // The width adds padding on both sides of the text. The height adds one padding to the
        // line height, split above and below when the text is centred.
        width = textPaint.measureText(text).toInt() + 2 * padding
        height = (textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent).toInt() + padding
    }

    fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        bounds.set(left, top, right, bottom)
    }

    fun draw(canvas: Canvas) {
        // Empty text draws nothing, even when the badge is not hidden.
        if (hidden || text.isEmpty()) return
        // A radius of half the height rounds the ends fully, giving a pill shape.
        val radius = bounds.height() / 2f
        canvas.drawRoundRect(RectF(bounds), radius, radius, backgroundPaint)
        // The ascent is negative, so this baseline puts the middle of the glyphs on the centre of
        // the bounds.
        val baseline = bounds.exactCenterY() - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2
        canvas.drawText(text, bounds.left + padding.toFloat(), baseline, textPaint)
    }
}
