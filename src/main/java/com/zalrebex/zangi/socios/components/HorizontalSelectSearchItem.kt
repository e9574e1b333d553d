/*
 * Builds an item that stacks a circular-bordered icon above centred text. Both children are
 * created once at construction; onMeasure fixes the width and sizes the text to its wrapped
 * height, and onLayout centres the icon at the top and puts the text below it after a 5dp gap.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

class HorizontalSelectSearchItem(context: Context) : FrameLayout(context) {
    /**
     * Side of the square icon in pixels; it is also the minimum unspecified width and the text's
     * top offset before the gap.
     */
    val IMAGE_SIZE = dpToPx(47)
    var itemIcon: ImageView? = null
    var text: TextView? = null
    var textLayout: StaticLayout? = null

    /**
     * The icon is added first, so it is child 0 and the text child 1.
     */
    init {
        createItemIcon()
        createText()
    }

    // Lays out the view's text at the given width so its height can be measured
    private fun createLayout(width: Int, view: TextView?) = if (view == null) throw NullPointerException() else
        StaticLayout(
                view.text, 0, view.text?.length ?: 0, view.paint, width,
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false
        )

    fun createItemIcon() {
        itemIcon = ImageView(context)
        itemIcon?.background =
            ContextCompat.getDrawable(context, R.drawable.sc_circle_border)
        addView(itemIcon)
    }

    fun createText() {
        text = TextView(context)
        text?.textSize = 14F
        text?.gravity = Gravity.CENTER
        text?.typeface =
            ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        addView(text)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val h = bottom - top
        val w = right - left

        // With a 200px width and an IMAGE_SIZE of 94, imageX is 53, leaving 53px on each side.
        val imageX = (w - IMAGE_SIZE) / 2
        itemIcon?.layout(imageX, 0, imageX + IMAGE_SIZE, IMAGE_SIZE)
        // The text gets the whole band below the gap, not just its measured height, so its centre
        // gravity places it within that band.
        text?.layout(0, IMAGE_SIZE + dpToPx(5), w, h)
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        // Here the width is the larger of the icon and the text's unwrapped width rounded up, so
        // long text widens the item instead of wrapping.
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            maxOf(IMAGE_SIZE, text?.let { Math.ceil(Layout.getDesiredWidth(it.text, it.paint).toDouble()).toInt() } ?: 0)
        else MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        itemIcon?.measure(
            MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY)
        )

        // The text is measured exactly to the height of its lines wrapped at this width;
        // createLayout throws if text is null.
        createLayout(width, text).let {
            text?.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(it.height, MeasureSpec.EXACTLY)
            )
        }

        // The item takes whatever size its parent offers, or fits its content when the width is
        // unspecified; only the sizes are kept, not the spec mode bits.
        setMeasuredDimension(width, height)
    }
}
