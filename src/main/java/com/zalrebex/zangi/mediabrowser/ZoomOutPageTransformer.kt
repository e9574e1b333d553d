/*
 * Fades and shrinks pages to the right of the current one as they scroll, keeps pages to the left
 * at full size, and hides pages more than one width away.
 */
package com.zalrebex.zangi.mediabrowser

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

class ZoomOutPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {

        when {
            position < -1 -> {
                view.alpha = 0f
            }
            position <= 0 -> {
                view.alpha = 1f
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }
            // Alpha and scale fall linearly with position; e.g. 0.5 gives alpha 0.5 and scale 0.75
            // + 0.25 * 0.5 = 0.875.
            position <= 1 -> {
                view.alpha = 1 - position
                val scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - abs(position))
                view.scaleX = scale
                view.scaleY = scale
            }
            else -> {
                view.alpha = 0f
            }
        }
    }

    companion object {
        private var MIN_SCALE = 0.75f
    }

}
