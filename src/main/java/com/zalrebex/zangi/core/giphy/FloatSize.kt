/*
 * Serializable, mutable width and height pair with value-based equality.
 */
package com.zalrebex.zangi.core.giphy

import java.io.Serializable

/**
 * Width and height are plain fields (no generated accessors), read through explicit getters and setters too.
 */
class FloatSize(@JvmField var width: Float = 0f, @JvmField var height: Float = 0f) : Serializable {


    companion object {
        /**
         * Returns a new instance on each call, so callers can mutate it without affecting others.
         */
        fun zero(): FloatSize {
            return FloatSize(0f, 0f)
        }
    }

    fun getHeight(): Float {
        return height
    }

    fun setHeight(height: Float) {
        this.height = height
    }

    fun getWidth(): Float {
        return width
    }

    fun setWidth(width: Float) {
        this.width = width
    }


    /**
     * Float.compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, the same
     * distinctions the bit-based hashCode makes.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) true else other is FloatSize && width.compareTo(other.width) == 0 && height.compareTo(
            other.height
        ) == 0
    }

    /**
     * The hash is floatToIntBits(width) * 31 + floatToIntBits(height), and Int overflow wraps
     * silently.
     */
    override fun hashCode(): Int {
        var result: Float = width
        var hash = java.lang.Float.floatToIntBits(result) * 31
        result = height
        return hash + java.lang.Float.floatToIntBits(result)
    }

    override fun toString(): String {
        return "CGSize(width=${width}, height=$height)"
    }

}
