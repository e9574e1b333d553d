/*
 * Serializable, mutable 2D float point with value-based equality.
 */
package com.zalrebex.zangi.core.giphy

import java.io.Serializable

class FloatPoint(var x: Float = 0f, var y: Float = 0f) : Serializable {
    companion object {
        fun zero(): FloatPoint {
            return FloatPoint(0f, 0f)
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) true else other is FloatPoint && x.compareTo(other.x) == 0 && y.compareTo(
            other.y
        ) == 0
    }

    /**
     * The hash is floatToIntBits(x) * 31 + floatToIntBits(y), which agrees with equals, since
     * Float.compareTo also treats NaN as equal and 0.0 as different from -0.0.
     */
    override fun hashCode(): Int {
        var result: Float = x
        var hash = java.lang.Float.floatToIntBits(result) * 31
        result = y
        return hash + java.lang.Float.floatToIntBits(result)
    }

    override fun toString(): String {
        return "CGPoint(x=$x, y=$y)"
    }
}
