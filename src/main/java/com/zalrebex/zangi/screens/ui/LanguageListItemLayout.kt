/*
 * Lays out one language row by stacking a LanguageListItemView and a CheckIconView in a frame.
 * configure passes the texts and the last-row flag on to the row view, and shows the check icon
 * only when the row is selected. Measuring and layout both take their sizes from the row view's
 * getViewHeight and getViewWidth, so the row view has to be measured before anything reads those
 * values.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import com.zalrebex.zangi.dpToPx

class LanguageListItemLayout(context: Context) : FrameLayout(context) {
    private var checkIcon: CheckIconView? = null
    private var languageListItemView: LanguageListItemView? = null

    private val iconWidth = dpToPx(80)
    private val iconHeight = dpToPx(80)

    init {
        languageListItemView = LanguageListItemView(context)
        checkIcon = CheckIconView(context)

        // The check icon is added last, so the frame draws it on top of the row view where the two
        // overlap.
        addView(languageListItemView)
        addView(checkIcon)
    }

    fun configure(languageName: String, languageDefaultName: String, isLastPosition: Boolean, isSelected: Boolean) {
        languageListItemView?.configure(languageName, languageDefaultName, isLastPosition)
        checkIcon?.visibility = if (isSelected) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        languageListItemView?.let {
            it.layout(0, 0, it.getViewWidth().toInt(), it.getViewHeight().toInt() + dpToPx(10))
        }

        checkIcon?.let {
            val l: Int = this.getWidth() - iconWidth
            val t: Int = 0
            val r: Int = languageListItemView!!.getViewWidth().toInt()
            val b: Int = languageListItemView!!.getViewHeight().toInt()
            it.layout(l, t, r, b)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The row view is measured first because the icon's height spec and this frame's measured
        // height both read its getViewHeight.
        languageListItemView?.measure(widthMeasureSpec, heightMeasureSpec)
        checkIcon?.measure(widthMeasureSpec, languageListItemView!!.getViewHeight().toInt())
        setMeasuredDimension(widthMeasureSpec, languageListItemView!!.getViewHeight().toInt())
    }

}
