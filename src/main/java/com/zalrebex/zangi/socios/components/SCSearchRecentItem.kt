/*
 * Draws one recent-search entry: a 17dp search icon at the top of the start side, with the query
 * text beside it. onMeasure builds a StaticLayout from the text and stores it in staticLayout,
 * measures the text view to exactly that layout's size and makes the row 10dp taller than the
 * text. onLayout reads that stored layout, so it depends on a measure pass having run first. The
 * icon and the text swap sides when LayoutDirectionManager reports RTL.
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
import com.zalrebex.zangi.managers.LayoutDirectionManager
import java.text.Bidi

class SCSearchRecentItem(context: Context) : FrameLayout(context) {
    var searchIcon: ImageView? = null
    var recentText: TextView? = null
    val IMAGE_SIZE = dpToPx(17)
    var staticLayout: StaticLayout? = null

    init {
        createSearchIcon()
        createRecentText()
    }

    // Lays out the text; text with a left-to-right base direction is aligned normally, other text opposite.
    private fun createLayout(maxWidth : Int , textView: TextView?): StaticLayout {
        val bidi = textView?.text.toString()
        // With the default-left-to-right Bidi option, a base level of 0 means the text's first
        // strong character is left-to-right or there is none; text starting with a right-to-left
        // character gets level 1 and the opposite alignment.
        return if (Bidi(bidi, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == 0) {
            if (LayoutDirectionManager.isRtl()) {
                textView?.setGravity(Gravity.END)
            } else {
                textView?.setGravity(Gravity.START)
            }
            StaticLayout(textView?.text, 0, textView?.text?.length ?: 0, textView!!.paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        } else {
            StaticLayout(textView?.text, 0, textView?.text?.length ?: 0, textView!!.paint, maxWidth, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false)
        }
    }

    fun createRecentText() {
        recentText = TextView(context)
        recentText?.setTextSize(14f)
        recentText?.setGravity(Gravity.TOP)
        recentText?.setIncludeFontPadding(false)
        recentText?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        addView(recentText)
    }

    fun createSearchIcon() {
        searchIcon = ImageView(context)
        searchIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sc_search_big_black))
        addView(searchIcon)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (LayoutDirectionManager.isRtl()) {
            searchIcon?.layout((right - left - IMAGE_SIZE), 0, right - left, IMAGE_SIZE)
            // In RTL the text box ends 43dp (the icon plus a 26dp gap) in from the right edge and
            // extends leftward for the width of the StaticLayout.
            recentText?.layout((right - left - IMAGE_SIZE - dpToPx(26) - staticLayout!!.width), 0, (right - left - IMAGE_SIZE - dpToPx(26)), dpToPx(10) + staticLayout!!.height)
        } else {
            searchIcon?.layout(0, 0, IMAGE_SIZE, IMAGE_SIZE)
            recentText?.layout(IMAGE_SIZE + dpToPx(26), 0, (right - left - dpToPx(16)), dpToPx(10) + staticLayout!!.height)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(widthMeasureSpec)
        searchIcon?.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY))
        // The wrapping width leaves 75dp for the icon and the gaps: on a 360px wide row, if dpToPx
        // maps 1dp to 1px, the text wraps at 285px.
        staticLayout = createLayout(size - dpToPx(35) - dpToPx(24) - dpToPx(16), recentText)
        recentText?.measure(MeasureSpec.makeMeasureSpec(staticLayout!!.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(staticLayout!!.height, MeasureSpec.EXACTLY))
        // The row is as tall as the text box onLayout places, within what the parent allows.
        setMeasuredDimension(size, resolveSize(dpToPx(10) + staticLayout!!.height, heightMeasureSpec))

    }
}
