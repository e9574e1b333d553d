/*
 * Extends AppCompatSeekBar so that, when built with a list of labels, it draws each label above
 * the track at evenly spaced step positions. The selected step's label uses the app colour, and
 * every other step gets a small marker drawable on the track line. Thumb and track bounds are
 * moved onto a line at three quarters of the view height. The other constructors leave listValues
 * null, so onDraw adds nothing to the base drawing.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat

class CustomSeekBar : AppCompatSeekBar {
    /**
     * Side length of the square step marker.
     */
    private val DRAWABLE_SIZE = dpToPx(6)

    private var drawable: Drawable? = null
    private var thumbWith: Int = 0
    private var thumbHeight: Int = 0
    private var progressDrawableHeight: Int = 0
    private var progressDrawableWith: Int = 0
    private var listValues: Array<String>? = null
    private var paintBlack: Paint? = null
    private var paintAppMain: Paint? = null

    constructor(context: Context) : super(context)

    /**
     * Only this constructor sets the labels, marker drawable and paints that onDraw depends on.
     */
    constructor(context: Context, valuesList: Array<String>) : super(context) {
        drawable = ContextCompat.getDrawable(context, R.drawable.premium_text_icon)
        thumb = ContextCompat.getDrawable(context, R.drawable.seek_bar_thmb_white)
        thumbWith = thumb.intrinsicWidth
        thumbHeight = thumb.intrinsicHeight
        // The track and thumb intrinsic sizes are used to centre them on the drawing line.
        progressDrawableHeight = progressDrawable.intrinsicHeight
        progressDrawableWith = progressDrawable.intrinsicWidth
        this.listValues = valuesList
        paintBlack = Paint()
        paintBlack?.textSize = dpToPxFloat(12f)
        paintBlack?.color = ContextCompat.getColor(context, R.color.color_black)

        paintAppMain = Paint()
        paintAppMain?.textSize = dpToPxFloat(12f)
        paintAppMain?.color = ContextCompat.getColor(context, R.color.file_size_text_color)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val paddingLeft = getPaddingLeft()
        val paddingRight = getPaddingRight()
        val seekBarWith = width - (paddingLeft + paddingRight)

        val progress = 1.0 * getProgress()
        val all = 1.0 * getMax()
        val percent = progress / all

        // The line sits at h - h/4 with integer division. For example, h = 200 gives 150, and a
        // thumb height of 40 gives a top of 130.
        var needShiftY = (getHeight() - getHeight() / 2 / 2) - thumbHeight / 2
        val progressDrawableY = (getHeight() - getHeight() / 2 / 2) - progressDrawableHeight / 2
        val drawableCheckSize = (getHeight() - getHeight() / 2 / 2) - DRAWABLE_SIZE / 2

        // With labels set, bounds are reset on every draw after super.onDraw, so they take effect
        // on the next frame, not this one.
        if (listValues != null) progressDrawable.setBounds(0, progressDrawableY, width - paddingRight - paddingLeft, progressDrawableY + progressDrawableHeight)
        // The thumb x comes from progress/max times the usable width. For example, step 2 of 4 on
        // a 600px width gives 300.
        val left = (percent * seekBarWith).toInt()
        if (listValues != null) thumb.setBounds(left, needShiftY, left + thumb.intrinsicWidth, needShiftY + thumbHeight)
        if (canvas != null && listValues != null) {
            val progress = getProgress()
            var i = 0
            val len = listValues?.size
            // Labels are drawn above the bar; unselected steps also get a marker drawable
            while (i < len!!) {
                val item = listValues?.get(i)
                val rect = Rect()
                val top: Float
                val checkLeft: Int
                var left: Float
                paintBlack?.getTextBounds(item, 0, item!!.length, rect)
                // The first label is aligned to the left padding and the last to the right
                // padding. Middle labels are centred on their step.
                if (i == 0) {
                    left = paddingLeft.toFloat()
                    checkLeft = paddingLeft
                } else if (i == listValues?.size!! - 1) {
                    left = width.toFloat() - rect.width() - paddingRight
                    checkLeft = width - DRAWABLE_SIZE / 2 - paddingRight
                } else {
                    // The division by max happens before the multiply. For example, a 600px usable
                    // width gives 150 per step, so i = 2 sits at 300 plus paddingLeft.
                    val shift = (width - paddingLeft - paddingRight) / max * i
                    checkLeft = shift + paddingLeft - DRAWABLE_SIZE / 2
                    left = (shift + paddingLeft - rect.width() / 2).toFloat()
                }
                // The baseline is a quarter of the height plus half the text height, which places
                // the labels above the track line.
                top = ((getHeight() / 2) / 2 + rect.height() / 2).toFloat()
                // Unselected steps draw a black label plus the marker. The selected step draws
                // only its label, in the app colour.
                if (progress != i) {
                    canvas.drawText("" + listValues!![i], left, top, paintBlack!!)
                    drawable?.setBounds(checkLeft, drawableCheckSize, checkLeft + DRAWABLE_SIZE, drawableCheckSize + DRAWABLE_SIZE)
                    drawable?.draw(canvas)
                } else {
                    canvas.drawText("" + listValues!![i], left, top, paintAppMain!!)
                }

                i++
            }
        }
    }
}
