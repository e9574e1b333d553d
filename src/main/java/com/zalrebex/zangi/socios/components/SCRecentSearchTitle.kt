/*
 * Shows the header above a recent-searches list: a bold title and a clear label side by side.
 * onMeasure gives both children a fixed 20dp height, with the title at half the given width and
 * the clear label at 65dp. onLayout then reads those measured heights to center each child
 * vertically. It puts the title on the start half and the clear label at the far end, and swaps
 * the sides when LayoutDirectionManager reports RTL.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.utils.SimpleTextView

class SCRecentSearchTitle(context: Context) : FrameLayout(context) {
    /**
     * Both are created in init; onLayout dereferences them with !!, so setting either to null
     * throws on the next layout.
     */
    var title: SimpleTextView? = null
    var clear: SimpleTextView? = null

    init {
        createTitle()
        createClear()
    }

    fun createClear() {
        clear = SimpleTextView(context)
        clear?.textSize = 14
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        clear?.setLayoutParams(params)
        clear?.text = context?.resources?.getString(R.string.sc_clear)

        clear?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        clear?.gravity = Gravity.END
        addView(clear)
    }

    fun createTitle() {
        title = SimpleTextView(context)
        title?.textSize = 16
        title?.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)!!
        title?.text = context?.resources?.getString(R.string.sc_search_recent)
        addView(title)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Top offsets that center a child vertically: a 40px tall row and a 20px child give a top
        // of 10.
        val height2 = (bottom - top - title!!.measuredHeight) / 2
        val height3 = (bottom - top - clear!!.measuredHeight) / 2
        if (LayoutDirectionManager.isRtl()) {
            clear?.layout(0, height2, (right - left) / 2, height2 + title!!.measuredHeight)
            title?.layout((right - left) / 2, height3, (right - left) - dpToPx(16), height3 + clear!!.measuredHeight)
        } else {
            title?.layout(0, height2, (right - left) / 2, height2 + title!!.measuredHeight)
            // The clear label's box starts 81dp before the right edge and runs to it.
            clear?.layout((right - left) - dpToPx(65) - dpToPx(16), height3, (right - left), height3 + clear!!.measuredHeight)
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(widthMeasureSpec)
        title?.measure(MeasureSpec.makeMeasureSpec(size / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(20), MeasureSpec.EXACTLY))
        clear?.measure(MeasureSpec.makeMeasureSpec(dpToPx(65), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(20), MeasureSpec.EXACTLY))
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

}
