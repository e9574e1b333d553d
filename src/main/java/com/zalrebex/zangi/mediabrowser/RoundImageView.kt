package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

open class RoundImageView : ImageView {
    var topClip: Float = 0.toFloat()
    private var clipPath: Path = Path()
    var cornerRadius: Float = 0.toFloat()
    var bottomClip: Float = 0.toFloat()
    // the clip offset last added to translationY, and the translationY that gave
    private var clipOffset: Float = 0.toFloat()
    private var clippedTranslationY: Float = 0.toFloat()
    /**
     * Built when the view is first made, so width and height are still 0 here until onSizeChanged
     * sets the real size.
     */
    private var bitmapRect: RectF = RectF(0f, 0f, width.toFloat(), height.toFloat())

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context?, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet,
        defStyleAttr)

    // radii are given in the order top-left, top-right, bottom-right, bottom-left
    private fun getPath(radius: Float, topLeft: Boolean, topRight: Boolean, bottomRight: Boolean, bottomLeft: Boolean): Path {
        val path = Path()
        val radii = FloatArray(8)
        if (topLeft) {
            radii[0] = radius
            radii[1] = radius
        }
        if (topRight) {
            radii[2] = radius
            radii[3] = radius
        }
        if (bottomRight) {
            radii[4] = radius
            radii[5] = radius
        }
        if (bottomLeft) {
            radii[6] = radius
            radii[7] = radius
        }
        path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radii, Path.Direction.CW)
        return path
    }

    override fun onDraw(canvas: Canvas) {
        clipPath.reset()
        // Only the two top corners are rounded; the bottom stays square.
        clipPath = getPath(cornerRadius, true, true, false, false)
        // The canvas moves by bottomClip minus topClip while translationY moves by the opposite,
        // so the two offsets cancel on screen for this frame.
        canvas?.translate(0.0f, 0.0f - topClip + bottomClip)
        // Only the offset's change since the last draw is added, unless translationY was set anew
        // meanwhile (as the transition animator does each frame), so the view is moved by one
        // offset however often it is drawn.
        if (translationY != clippedTranslationY) clipOffset = 0f
        translationY = translationY + (topClip - bottomClip) - clipOffset
        clipOffset = topClip - bottomClip
        clippedTranslationY = translationY
        canvas?.clipPath(clipPath)
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bitmapRect = RectF(0f, 0f, w.toFloat(), h.toFloat())
    }
}
