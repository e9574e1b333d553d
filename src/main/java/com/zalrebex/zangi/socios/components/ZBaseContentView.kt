/*
 * Draws a rounded, shadowed card behind its children and clips those children to the same rounded
 * shape. setFrames copies the view's bounds into rectF, 10 dp lower at the top, and dispatchDraw
 * reads that rectangle. It is only updated when setFrames is called with changed true.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat

class ZBaseContentView : ZView {
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Holds the card's shape: the bounds with the top moved down 10 dp. It is set in setFrames.
     */
    var rectF: RectF = RectF()
    val clipPath = Path()
    var changed = true

    constructor(context: Context) : super(context) {
        cornerRadius = dpToPxFloat(20f)
        bgPaint.color = ContextCompat.getColor(context, R.color.sc_light_bg_color)
        clipChildren = false
        // The shadow has a 7.5 dp blur and a tiny upward offset, so it spreads almost evenly
        // around the card.
        bgPaint.setShadowLayer(
            dpToPxFloat(7.5f),
            dpToPxFloat(0f),
            dpToPxFloat(-0.07f),
            ContextCompat.getColor(context, R.color.sc_shadow_black_color)
        )
    }

    /**
     * The background is drawn before the clip is set, so its shadow outside the rounded shape is
     * not cut off. The children drawn afterwards are clipped to the 50 dp rounded rectangle.
     */
    override fun dispatchDraw(canvas: Canvas) {
        canvas?.drawRoundRect(rectF, dpToPxFloat(50f), dpToPxFloat(50f), bgPaint)
        clipPath.reset()
        clipPath.addRoundRect(rectF, dpToPxFloat(50f), dpToPxFloat(50f), Path.Direction.CW)
        clipPath.close()
        canvas?.clipPath(clipPath)
        super.dispatchDraw(canvas)
        canvas?.restoreToCount(canvas.save())
    }

    /**
     * Bounds are copied only when changed is true. A false call leaves rectF, the stored flag and
     * the parent's frames untouched.
     */
    override fun setFrames(changed: Boolean) {
        if (changed) {
            super.setFrames(changed)
            this.changed = changed
            rectF.left = bounds.toRectF().left
            rectF.top = bounds.toRectF().top + dpToPx(10)
            rectF.right = bounds.toRectF().right
            rectF.bottom = bounds.toRectF().bottom
        }
    }
}
