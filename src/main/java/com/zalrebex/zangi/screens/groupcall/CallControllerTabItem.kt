/*
 * A fixed-size custom view that draws one icon across its top 57dp with a caption beneath it.
 * Assigning drawableId loads that resource and redraws, and the constructor sets the first icon
 * the same way, so callers can swap the icon at runtime. Measurement ignores the parent's
 * constraints and always reports 57dp by 76dp.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

@SuppressLint("ViewConstructor")
class CallControllerTabItem(val mContext: Context, drawableRes: Int, private val btnText: String) : View(mContext) {

    private var drawableIcon: Drawable? = null

    var p: Paint = Paint().apply {
        color = ContextCompat.getColor(mContext, R.color.color_white)
        textSize = dpToPx(12).toFloat()
    }

    var drawableId = 0
        set(value) {
            field = value
            drawableIcon = ContextCompat.getDrawable(mContext, value)
            invalidate()
        }

    init {
        drawableId = drawableRes
    }

    private fun drawText(canvas: Canvas, text: String) {
        val bounds = Rect()
        p.getTextBounds(text, 0, text.length, bounds)

        val w = width

        // The caption is centred horizontally when it fits; otherwise it starts at the left edge
        // and any overflow is clipped.
        val textX: Float = if (bounds.width() < w) {
            ((w - bounds.width()) / 2).toFloat()
        } else {
            0F
        }
        // The baseline is placed relative to the bottom edge, so the caption falls below the 57dp
        // icon area.
        val textY = (height - bounds.height() + dpToPx(7)).toFloat()
        canvas.drawText(text, textX, textY, p)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawableIcon?.setBounds(0, 0, width, dpToPx(57))
        // Nothing is drawn, not even the caption, until a drawable has loaded.
        if (canvas != null && drawableIcon != null) {
            drawableIcon?.draw(canvas)
            drawText(canvas, btnText)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(dpToPx(57), dpToPx(76))
    }
}
