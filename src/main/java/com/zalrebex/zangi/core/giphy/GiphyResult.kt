/*
 * Serializable holder for one GIF entry: its id, GIF and thumbnail URLs, real dimensions and a
 * replaceable layout Frame. equals and hashCode cover all six properties.
 */
package com.zalrebex.zangi.core.giphy

import java.io.Serializable

class GiphyResult(
    val id: String?,
    val urlGif: String?,
    val urlThumb: String?,
    val realWidth: Float,
    val realHeight: Float,
    var frame: Frame
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GiphyResult) return false

        if (id != other.id) return false
        if (urlGif != other.urlGif) return false
        if (urlThumb != other.urlThumb) return false
        if (realWidth.compareTo(other.realWidth) != 0) return false
        if (realHeight.compareTo(other.realHeight) != 0) return false
        // Frame has no equals override, so this check passes only when both results hold the same
        // Frame instance.
        if (frame != other.frame) return false

        return true
    }

    /**
     * Combines the properties with the 31 multiplier and counts null strings as 0; assigning a
     * different Frame instance changes the hash, while mutating the current one does not.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (urlGif?.hashCode() ?: 0)
        result = 31 * result + (urlThumb?.hashCode() ?: 0)
        result = 31 * result + realWidth.hashCode()
        result = 31 * result + realHeight.hashCode()
        result = 31 * result + frame.hashCode()
        return result
    }

    override fun toString(): String {
        return "GiphyResult(id=$id, urlGif=$urlGif, urlThumb=$urlThumb, realWidth=$realWidth, realHeight=$realHeight, frame=$frame)"
    }


}
