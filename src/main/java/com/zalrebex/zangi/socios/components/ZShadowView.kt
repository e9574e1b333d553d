/*
 * Paints a light-background rounded rectangle with a black drop shadow behind the children, so the
 * children appear on a raised card.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPxFloat

class ZShadowView(context: Context) : ZView(context) {

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        bgPaint.color = ContextCompat.getColor(context, R.color.sc_light_bg_color)
    }


    /**
     * The rounded rectangle is drawn before the children, so they show on top of it.
     */
    override fun dispatchDraw(canvas: Canvas) {
        // The shadow's blur radius is the inherited cornerRadius, offset 5dp downward with no
        // horizontal shift. It is reapplied on every draw, so a changed cornerRadius shows on the
        // next frame.
        bgPaint.setShadowLayer(cornerRadius, 0F.dpToPxFloat(), 5F.dpToPxFloat(), Color.BLACK)
        // Corners are fixed at 50dp in both axes, whatever cornerRadius holds.
        canvas?.drawRoundRect(frame.toRectF(), 50F.dpToPxFloat(), 50F.dpToPxFloat(), bgPaint)

        super.dispatchDraw(canvas)
    }

}
