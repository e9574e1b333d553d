/*
 * Builds `FrameLayout` and `LinearLayout` layout params from sizes given in dp, converted with
 * `AppUtils.dpToPx`. Negative sizes such as `MATCH_PARENT` (-1) skip conversion, so the layout
 * constants keep their meaning. `lastValue` is set to -1 at declaration and again in `init`, and
 * nothing here changes it.
 */
package com.zalrebex.zangi.emojies

import android.widget.FrameLayout
import android.widget.LinearLayout

import com.zalrebex.zangi.utils.AppUtils

class LayoutParamsHelper {

    companion object LayoutFactory {
        var lastValue: Int = -1
            private set

        const val MATCH_PARENT = -1

        init {
            lastValue = -1
        }

        // Negative sizes (MATCH_PARENT / WRAP_CONTENT) are passed through unchanged
        private fun toPixels(size: Float): Int {
            return if (size < 0) size.toInt() else AppUtils.dpToPx(size).toInt()
        }

        fun createFrameLayoutParamsWithMargins(width: Int, height: Int, gravity: Int, marginLeft: Float, marginTop: Float, marginRight: Float, marginBottom: Float): FrameLayout.LayoutParams {
            val layoutParams = FrameLayout.LayoutParams(toPixels(width.toFloat()), toPixels(height.toFloat()), gravity)
            // Margins skip `toPixels` and are always converted, so a negative margin becomes
            // negative pixels rather than passing through.
            layoutParams.setMargins(AppUtils.dpToPx(marginLeft).toInt(), AppUtils.dpToPx(marginTop).toInt(), AppUtils.dpToPx(marginRight).toInt(), AppUtils.dpToPx(marginBottom).toInt())
            return layoutParams
        }

        fun createFrameLayoutParams(width: Int, height: Int, gravity: Int): FrameLayout.LayoutParams {
            return FrameLayout.LayoutParams(toPixels(width.toFloat()), toPixels(height.toFloat()), gravity)
        }

        fun createLinearLayoutParams(width: Int, height: Int): LinearLayout.LayoutParams {
            return LinearLayout.LayoutParams(toPixels(width.toFloat()), toPixels(height.toFloat()))
        }
    }

}
