package com.zalrebex.zangi.socios.components

import android.content.Context
import android.view.View

open class ZItemView(context: Context): ZView(context) {

    /**
     * Only the spec sizes are used, whatever the mode; size.y takes the width and size.x the
     * height, matching ZImageView.onLayout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        val h = View.MeasureSpec.getSize(heightMeasureSpec)
        frame.size.y = w.toFloat()
        frame.size.x = h.toFloat()
        // setMeasure runs after frame holds the new size, so subclasses can lay out children from
        // it.
        setMeasure()
        setMeasuredDimension(frame.size.y.toInt(), frame.size.x.toInt())
    }
}
