/*
 * Image span that, in getSize, stretches the line's font metrics to the drawable's height and adds
 * half of any surplus below the text.
 */
package com.zalrebex.zangi.core.model.sms

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import java.lang.ref.WeakReference

class CenteredImageSpan : ImageSpan {
    private var drawableRef: WeakReference<Drawable>? = null
    private var extraSpace: Int = 0
    private var initialDescent: Int = 0

    constructor(d: Drawable, source: String) : super(d, source, DynamicDrawableSpan.ALIGN_BOTTOM) {}

    private val cachedDrawable: Drawable
        get() {
            // Uses the span's own drawable when the weak reference is empty; the !! throws if that
            // is null too.
            val d = drawableRef?.get() ?: drawable
            return d!!
        }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val d = cachedDrawable
        val rect = d.bounds

        if (fm != null) {
            // Example: bounds bottom 60, ascent -40, descent 10 give extraSpace 10, so descent
            // becomes 15 and ascent -45, a 60-pixel line; a shorter drawable reuses the previous
            // call's values, which start at 0.
            if (rect.bottom - (fm.descent - fm.ascent) >= 0) {
                initialDescent = fm.descent
                extraSpace = rect.bottom - (fm.descent - fm.ascent)
            }
            fm.apply {
                fm.descent = initialDescent + extraSpace / 2
                fm.bottom = fm.descent
                fm.ascent = -rect.bottom + fm.bottom
                fm.top = fm.ascent
            }
        }

        // The width reported to the layout is the drawable's right bound.
        return rect.right
    }
}
