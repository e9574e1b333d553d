/*
 * Kotlin helpers that pass dp and px conversions on to AppUtils, switch View visibility, wrap a
 * Bitmap's width and height in a FloatSize, and interpolate linearly between floats.
 */
package com.zalrebex.zangi

import android.graphics.Bitmap
import android.view.View

import com.zalrebex.zangi.core.giphy.FloatSize
import com.zalrebex.zangi.utils.AppUtils

fun dpToPx(n: Int): Int = AppUtils.scaleDpToPx(n)

/** 16.dpToPx(): the pixels of this many dp at the display's density. */
@JvmName("intDpToPx")
fun Int.dpToPx(): Int = dpToPx(this)

/**
 * The JvmName keeps this extension from compiling to the same static signature as the top-level
 * dpToPxFloat(Float); the same holds for the Int extensions.
 */
@JvmName("floatDpToPxFloat")
fun Float.dpToPxFloat(): Float = dpToPxFloat(this)

/**
 * Counts INVISIBLE as hidden too, although hide and hidden(true) only ever set GONE.
 */
fun View.isHide(): Boolean {
    return visibility == View.GONE || visibility == View.INVISIBLE
}

fun View.isShow(): Boolean {
    return visibility == View.VISIBLE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun dpToPxFloat(n: Float): Float {
    return AppUtils.dpToPx(n)
}

fun pxToDp(n: Int): Int {
    return AppUtils.pxToDp(n)
}

@JvmName("intPxToDp")
fun Int.pxToDp(): Int = pxToDp(this)

fun Bitmap.size(): FloatSize {
    return FloatSize(width.toFloat(), height.toFloat())
}

fun View.hidden(hidden: Boolean) {
    visibility = when (hidden) {
        true -> View.GONE
        false -> View.VISIBLE
    }
}

fun View.hide() {
    visibility = View.GONE
}

/**
 * Returns start when fraction is 0 and stop when it is 1, for example lerp(0.2, 0.4, 0.5) = 0.3; a
 * fraction outside 0 to 1 extrapolates past the ends.
 */
fun lerp(start: Float, stop: Float, fraction: Float): Float {
    return (start + fraction * (stop - start))
}
