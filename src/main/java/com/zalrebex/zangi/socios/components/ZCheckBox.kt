/*
 * A CheckBox whose button tint comes from a fixed colour list. Setting frame lays the box out at
 * once. measure stores the frame first and then measures. Text size and typeface are read and
 * written on the paint directly.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.widget.CheckBox
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame

class ZCheckBox(context: Context) : CheckBox(context) {
    var zImageId: Int = -1

    init {
        val colors = intArrayOf(
            ContextCompat.getColor(context, R.color.sc_backgroundcolor),
            ContextCompat.getColor(context, R.color.sc_light_bg_color)
        )

        // A single empty state set matches every state, so the tint resolves to the first colour
        // in all states.
        val states = arrayOf(IntArray(0))

        val colorStateList = ColorStateList(states, colors)
        CompoundButtonCompat.setButtonTintList(this, colorStateList)
    }

    /**
     * Assigning a frame immediately lays the view out at its edges.
     */
    var frame: Frame = Frame.zero()
        set(value) {
            field = value
            layout(value)
        }

    fun layout(frame: Frame) {
        super.layout(
            frame.left,
            frame.top,
            frame.rightInt,
            frame.bottomInt
        )
    }

    /**
     * Layout runs before measure, because the frame setter calls layout; width and height are
     * truncated to Int and passed as the measure spec values.
     */
    fun measure(frame: Frame) {
        this.frame = frame
        super.measure(
            frame.size.width.toInt(),
            frame.size.height.toInt()
        )
    }

    fun getTextSizeInt(): Int {
        return paint.textSize.toInt()
    }

    /**
     * Only redraws; unlike setTextStyle, no new layout is requested.
     */
    fun setTextSize(textSize: Int) {
        paint.textSize = textSize.toFloat()
        invalidate()
    }

    fun setTextStyle(value: Typeface) {
        paint.typeface = value
        requestLayout()
    }

    fun getTextStyle(): Typeface {
        return paint.typeface
    }
}
