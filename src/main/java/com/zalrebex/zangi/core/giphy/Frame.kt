/*
 * Holds a rectangle as a mutable origin point and size, and exposes both float edges and
 * integer-truncated edges; toRectF is built from the truncated ones. Every BoundsFactory function
 * returns a new all-zero Frame. equals and hashCode are not overridden, so Frames compare by
 * identity.
 */
package com.zalrebex.zangi.core.giphy

import android.graphics.RectF
import java.io.Serializable

class Frame : Serializable {
    companion object BoundsFactory {

        fun zero(): Frame {
            return createZero()
        }

        fun create(): Frame = createZero()

        fun empty(): Frame = createZero()

        fun createZero(): Frame {
            return Frame(0f, 0f, 0f, 0f)
        }
    }

    /**
     * getSize, getOrigin and the x, y, width and height setters all share these objects, so a
     * change made through a returned FloatSize or FloatPoint changes this Frame too.
     */
    @JvmField var size = FloatSize.zero()
    @JvmField var origin = FloatPoint.zero()

    /**
     * Keeps the zero size and origin from the field initializers.
     */
    constructor()

    /**
     * Arguments are x, y, width, height in that order, each a Float or an Int pixel count.
     */
    constructor(f: Number, f1: Number, f2: Number, f3: Number) {
        size = FloatSize(f2.toFloat(), f3.toFloat())
        origin = FloatPoint(f.toFloat(), f1.toFloat())
    }


    // Each part is truncated before adding; x 0.6 and width 0.6 give 0 here but 1.2 from
    // right.
    val bottomInt: Int
        get() = origin.y.toInt() + size.getHeight().toInt()

    var height: Float
        get() = size.getHeight()
        set(value) { size.height = value }

    val left: Int
        get() = origin.x.toInt()

    /**
     * Float edge, unlike rightInt; x 1.7 with width 2.6 gives 4.3 here but 3 from rightInt.
     */
    val right: Float
        get() = origin.x + size.getWidth()

    val bottom: Float
        get() = origin.y + size.getHeight()

    var x: Float
        get() = origin.x
        set(value) { origin.x = value }

    var y: Float
        get() = origin.y
        set(value) { origin.y = value }

    fun getOrigin(): FloatPoint {
        return origin
    }

    /**
     * Uses left, top, rightInt and bottomInt, so each part loses its fraction; toInt truncates
     * toward zero, so an x of -0.5 gives a left of 0.
     */
    fun toRectF(): RectF {
        val rectF = RectF()
        rectF.left = left.toFloat()
        rectF.top = top.toFloat()
        rectF.right = rightInt.toFloat()
        rectF.bottom = bottomInt.toFloat()
        return rectF
    }


    val rightInt: Int
        get() = origin.x.toInt() + size.getWidth().toInt()

    fun getSize(): FloatSize {
        return size
    }

    val top: Int
        get() = origin.y.toInt()

    var width: Float
        get() = size.getWidth()
        set(value) { size.width = value }


}
