/*
 * Layout helpers pick the direction-aware View and LayoutParams members on API levels that have
 * them: end alignment, start and end margins, and the attached-to-window check. Older levels fall
 * back to the left, right or ViewCompat form. LayoutUtils exposes the same helpers as static
 * methods for callers. Several of its names lead to one helper, so a method's name does not always
 * say which edge it sets.
 */
package com.zalrebex.zangi.screens

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat

/**
 * From API 17 the end edge follows layout direction and sits on the left under RTL; before that,
 * right alignment is used.
 */
fun RelativeLayout.LayoutParams.safeAlignParentEnd() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.addRule(RelativeLayout.ALIGN_PARENT_END)
    } else {
        this.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
    }
}

/**
 * From API 17 this sets the start margin, which falls on the right under RTL; before that it sets
 * the left margin.
 */
fun ViewGroup.MarginLayoutParams.safeMarginStart(leftMargin: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.marginStart = leftMargin
    } else {
        this.leftMargin = leftMargin
    }
}

/** The same margin above and below. */
fun ViewGroup.MarginLayoutParams.setVerticalMargin(margin: Int) {
    this.topMargin = margin
    this.bottomMargin = margin
}

/**
 * From API 17 this sets the end margin, the left side under RTL; before that it sets the right
 * margin.
 */
fun ViewGroup.MarginLayoutParams.safeMarginEnd(rightMargin: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.marginEnd = rightMargin
    } else {
        this.rightMargin = rightMargin
    }
}

/**
 * From API 19 the View answers itself; older levels ask ViewCompat.
 */
fun View.sIsAttachedToWindow(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        return this.isAttachedToWindow
    } else {
        return ViewCompat.isAttachedToWindow(this)
    }
}

/** The same margin helpers, called by name from the screens and items. */
object LayoutUtils {

    @JvmStatic
    fun setStartMargin(params: ViewGroup.MarginLayoutParams, margin: Int) = params.safeMarginStart(margin)

    /**
     * Sets the start margin, so under RTL on API 17 and up it lands on the right, not the left.
     */
    @JvmStatic
    fun setLeftMargin(params: ViewGroup.MarginLayoutParams, margin: Int) = params.safeMarginStart(margin)

    @JvmStatic
    fun setEndMargin(params: ViewGroup.MarginLayoutParams, margin: Int) = params.safeMarginEnd(margin)

    @JvmStatic
    fun setEndMarginPx(params: ViewGroup.MarginLayoutParams, margin: Int) = params.safeMarginEnd(margin)

    /**
     * Sets the end margin, so under RTL on API 17 and up it lands on the left.
     */
    @JvmStatic
    fun setRightMargin(params: ViewGroup.MarginLayoutParams, margin: Int) = params.safeMarginEnd(margin)

    /** Sets the end margin of the given params. */
    @JvmStatic
    fun getLayoutParams(params: ViewGroup.MarginLayoutParams, margin: Int) = params.safeMarginEnd(margin)

    @JvmStatic
    fun setHorizontalMargin(params: ViewGroup.MarginLayoutParams, margin: Int) {
        params.safeMarginStart(margin)
        params.safeMarginEnd(margin)
    }

    /** True when the view and all its parents are shown and it is attached to a window. */
    @JvmStatic
    fun isViewVisible(view: View): Boolean = view.isShown && view.sIsAttachedToWindow()
}
