package com.zalrebex.zangi

import android.view.View

/** Helpers of the screens that build their views in code. */
object UiUtils {

    /**
     * These give Java callers names for this package's top-level dp converters.
     */
    @JvmStatic
    fun dp(value: Int): Int = dpToPx(value)

    @JvmStatic
    fun dpFloat(value: Float): Float = dpToPxFloat(value)

    /** Lays the view out again after its layout params were changed in place. */
    @JvmStatic
    fun prepareView(view: View?) {
        view?.requestLayout()
    }
}
