package com.zalrebex.zangi.core.giphy

import android.graphics.RectF
import java.io.Serializable

/**
 * A rectangle held as an origin point and a size, both zero by default.
 */
class Frame : Serializable {
    companion object {

        fun zero(): Frame {
            return createZero()
        }

        fun createZero(): Frame {
            return Frame(0f, 0f, 0f, 0f)
        }
    }

    /**
     * Frame does not override equals, so GiphyResult compares frames by identity.
     */
    @JvmField var size = FloatSize.zero()
    @JvmField var origin = FloatPoint.zero()

    constructor()

    /**
     * Arguments are x, y, width, height in that order.
     */
    constructor(f: Float, f1: Float, f2: Float, f3: Float) {
        size = FloatSize(f2, f3)
        origin = FloatPoint(f, f1)
    }


    fun getBottomInt(): Int {
        // Each part is truncated before adding; x 0.6 and width 0.6 give 0 here but 1.2 from
        // getRight.
        return origin.y.toInt() + size.getHeight().toInt()
    }

    fun getHeight(): Float {
        return size.getHeight()
    }

    fun getLeft(): Int {
        return origin.x.toInt()
    }

    fun getRight(): Float {
        return origin.x + size.getWidth()
    }

    fun getBottom(): Float {
        return origin.y + size.getHeight()
    }

    fun getX(): Float {
        return origin.x
    }

    fun getY(): Float {
        return origin.y
    }

    /**
     * Returns the live point, so changes to it move this frame.
     */
    fun getOrigin(): FloatPoint {
        return origin
    }

    /**
     * Edges come from the truncated integer getters, so fractional positions are dropped.
     */
    fun toRectF(): RectF {
        val rectF = RectF()
        rectF.left = getLeft().toFloat()
        rectF.top = getTop().toFloat()
        rectF.right = getRightInt().toFloat()
        rectF.bottom = getBottomInt().toFloat()
        return rectF
    }


    fun getRightInt(): Int {
        return origin.x.toInt() + size.getWidth().toInt()
    }

    fun getSize(): FloatSize {
        return size
    }

    fun getTop(): Int {
        return origin.y.toInt()
    }

    fun getWidth(): Float {
        return size.getWidth()
    }


}
