package com.zalrebex.zangi.socios.components

import android.content.Context
import android.view.View

open class ZItemView(context: Context): ZView(context) {

    /**
     * Only the spec sizes are used, whatever the mode; size.width takes the width and size.height the
     * height, matching ZImageView.onLayout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        val h = View.MeasureSpec.getSize(heightMeasureSpec)
        frame.size.width = w.toFloat()
        frame.size.height = h.toFloat()
        // setMeasure runs after frame holds the new size, so subclasses can lay out children from
        // it.
        setMeasure()
        setMeasuredDimension(frame.size.width.toInt(), frame.size.height.toInt())
    }
}
