/*
 * Shows an image clipped to a rounded rectangle whose four corners can each be turned on or off,
 * and can shift itself up or down while the image stays in place. Each onDraw rebuilds the clip
 * path from the current width, height, cornerRadius and corner flags. Changes to those fields
 * therefore show on the next draw with no other call.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class ScRoundetImage : ImageView {
    private var clipPath = Path()
    var topLeft = true
    var topRight = true
    var bottomRight = true
    var bottomLeft = true
    /**
     * bottomClip and topClip are pixel amounts read only in onDraw, where they move the view and
     * draw its content back the other way.
     */
    var bottomClip = 0F
    var topClip = 0F
    /**
     * Radius in pixels for every corner whose flag is true; corners whose flag is false stay
     * square.
     */
    var cornerRadius = 0F
    private var bitmapRect = RectF(0f, 0f, width.toFloat(), height.toFloat())

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(
            context,
            attrs
    )

    constructor(
            context: Context, attrs: AttributeSet?,
            defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)


    /**
     * Fills the eight-value radii array with x,y pairs in the order Path.addRoundRect uses:
     * top-left, top-right, bottom-right, bottom-left. Pairs left at zero give square corners. The
     * rectangle always spans the whole view at its current size.
     */
    private fun getPath(
            cornerRadius: Float,
            topLeft: Boolean,
            topRight: Boolean,
            bottomRight: Boolean,
            bottomLeft: Boolean,
    ): Path {
        val path = Path()
        val radii = FloatArray(8)
        if (topLeft) {
            radii[0] = cornerRadius
            radii[1] = cornerRadius
        }
        if (topRight) {
            radii[2] = cornerRadius
            radii[3] = cornerRadius
        }
        if (bottomRight) {
            radii[4] = cornerRadius
            radii[5] = cornerRadius
        }
        if (bottomLeft) {
            radii[6] = cornerRadius
            radii[7] = cornerRadius
        }
        path.addRoundRect(
                RectF(
                        0F,
                        0F,
                        width.toFloat(),
                        height.toFloat()
                ),
                radii,
                Path.Direction.CW
        )
        return path
    }

    override fun onDraw(canvas: Canvas) {
        clipPath.reset()
        clipPath = getPath(
                cornerRadius,
                topLeft,
                topRight,
                bottomRight,
                bottomLeft
        )
        // The canvas moves opposite to translationY. With topClip 10 and bottomClip 0, the view
        // shifts 10 px down while the image and clip are drawn 10 px up, so the image stays put
        // and its top 10 px fall outside the view's edge. A bottomClip of 10 cuts the bottom 10 px
        // the same way.
        canvas?.translate(0f, -topClip + bottomClip)
        // The view is offset by topClip - bottomClip; the value is set, not added, so repeated
        // draws keep the same offset.
        translationY = topClip - bottomClip
        canvas?.clipPath(clipPath)
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bitmapRect = RectF(0f, 0f, w.toFloat(), h.toFloat())
    }
}
