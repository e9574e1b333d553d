/*
 * Lays out a full-size RecyclerView with an empty-cache message over it. The message starts
 * hidden, and the caller switches its visibility. Measuring and positioning are done by hand: the
 * list fills the frame and the text is centred using its painted width and height.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.SimpleTextView

class CacheFragmentUi(context: Context) : FrameLayout(context) {
    var recyclerView: RecyclerView? = null
    var emptyCacheInfo: SimpleTextView? = null

    init {
        createRecyclerView()
        createEmptyCacheInfo()
    }

    fun createEmptyCacheInfo() {
        emptyCacheInfo = SimpleTextView(context)
        emptyCacheInfo?.id = R.id.cache_empty_info
        // The 16 base size is scaled by the stored font scale, which defaults to 1, and truncated.
        // For example, a scale of 1.25 gives 20.
        emptyCacheInfo?.textSize = (16 * NotificationHelper.getInstance().settings.getFloat("FONT_SCALE_SIZE", 1f)).toInt()
        emptyCacheInfo?.textColor = ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page)
        emptyCacheInfo?.text = context.resources.getString(R.string.empty_cache_info)
        // The message stays hidden until the caller shows it.
        emptyCacheInfo?.visibility = View.GONE
        addView(emptyCacheInfo)
    }

    fun createRecyclerView() {
        recyclerView = RecyclerView(context)
        recyclerView?.id = R.id.cache_recycler_view
        recyclerView?.setBackgroundColor(ContextCompat.getColor(context, R.color.settings_page_bg_color))
        addView(recyclerView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left
        recyclerView?.layout(0, 0, width, height)
        // The text is centred from its painted size. For example, a width of 1080 and a text width
        // of 300 give x = 390.
        val emptyCacheInfoX = (width - emptyCacheInfo!!.textWidthPaint) / 2
        val emptyCacheInfoY = (height - emptyCacheInfo!!.textHeightPaint) / 2
        if (emptyCacheInfo != null) {
            // An extra 2dp at the bottom leaves room below the painted text height.
            emptyCacheInfo!!.layout(emptyCacheInfoX,
                    emptyCacheInfoY,
                    emptyCacheInfoX + emptyCacheInfo!!.textWidthPaint,
                    emptyCacheInfoY + emptyCacheInfo!!.textHeightPaint + dpToPx(2))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        recyclerView?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        if (emptyCacheInfo != null) {
            // The text is measured no larger than its painted size, which matches the box used in
            // onLayout.
            emptyCacheInfo!!.measure(MeasureSpec.makeMeasureSpec(emptyCacheInfo!!.textWidthPaint, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(emptyCacheInfo!!.textHeightPaint, MeasureSpec.AT_MOST))
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
