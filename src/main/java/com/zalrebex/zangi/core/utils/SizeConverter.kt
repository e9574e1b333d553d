/*
 * Converts a byte count to kilobytes by dividing by 1024, so 2048.0 gives 2.0.
 */
package com.zalrebex.zangi.core.utils

object SizeConverter {
    @JvmStatic
    fun bytesToKilobytes(bytes: Double): Double {
        return bytes/1024f
    }
}
