package com.zalrebex.zangi.utils

import android.content.res.Resources

/** Sizes in proportion to the screen. */
object ScreenUtils {

    /** fraction of the screen's shorter side, in pixels. */
    @JvmStatic
    fun scaledSize(fraction: Float): Float {
        val metrics = Resources.getSystem().displayMetrics
        // The shorter side keeps the size the same after rotation: 0.1 on a 1080x2340 screen gives
        // 108.
        return fraction * minOf(metrics.widthPixels, metrics.heightPixels)
    }
}
