/*
 * Shows a recent-items list in a recycler view inside the content view, with a centered "no
 * recent" title that starts hidden. The content frame is always pinned at minY, so this tab does
 * not track scrolling the way the contact tab does. onMeasure sizes the title to full width and
 * 60dp tall, and onLayout places it at the rectangle getNoMessageText computes from the content
 * frame.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.layouts.SCAppBaseScreen
import com.zalrebex.zangi.utils.UIUtils

class ScScreenTabRecentView(context: Context): SCAppBaseScreen(context) {
    lateinit var recyclerView: RecyclerView
    var noResultText: TextView? = null

    init {
        createRecyclerViewRecent()
        createTextView()
    }

    private fun createRecyclerViewRecent() {
        recyclerView = RecyclerView(getContext())
        recyclerView!!.id = R.id.recycler_view_tab_recent
        contentView.addView(recyclerView)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Measures the title exactly, at full width and 60dp tall, to match the rectangle it gets
        // in onLayout.
        noResultText?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(60), MeasureSpec.EXACTLY))

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val rect = getNoMessageText()
        noResultText?.layout(rect.left, rect.top, rect.right, rect.bottom)
    }

    /**
     * The top stays at minY whatever the scroll offset; the height subtracts two action-bar
     * heights and the navigation bar, then adds back 5dp.
     */
    override fun getContentViewFrame(flag: Boolean): Frame {
        val frame = Frame()
        frame.size.width = this@ScScreenTabRecentView.frame.width
        frame.origin.x = dpToPxFloat(0f)
        frame.size.height = this@ScScreenTabRecentView.frame.height
        var scrollingAreaDefaultY = minY
        frame.origin.y = scrollingAreaDefaultY
        val height = (frame.size.height - frame.origin.y).toInt()
        val width = frame.size.width.toInt()
        var params = FrameLayout.LayoutParams(width, height - UIUtils.getActionBarHeight(context) * 2 - navigationBarHeight + dpToPx(5))
        recyclerView!!.setPadding(0, dpToPx(12), 0, dpToPx(0))
        params.topMargin = dpToPx(12)
        recyclerView?.setLayoutParams(params)
        return frame
    }

    /**
     * Lowers the current scrollingDeltaY by 120dp each time it is called, so repeated calls add
     * up.
     */
    override fun initScrollDeltaY(value: Float) {
        scrollingDeltaY = scrollingDeltaY - dpToPxFloat(120f)
    }

    private fun getNoMessageText(): Rect {
        var rect = Rect()
        rect.left = 0
        // Ends the title at one third of the content height; e.g. height 900px and 60dp = 180px
        // give top 120 and bottom 300.
        rect.top = (getContentViewFrame().height/3).toInt() - dpToPx(60)
        rect.right = getContentViewFrame().width.toInt()
        rect.bottom = rect.top + dpToPx(60)
        return rect
    }

    fun createTextView() {
        noResultText = TextView(getContext())
        // Text size is 30 times the stored font scale, which defaults to 1.0 when no value has
        // been stored.
        val scale = Engine.getInstance().profileService.getFloat("FONT_SCALE_SIZE", 1.0f)
        noResultText?.textSize = 30f * scale
        val face = ResourcesCompat.getFont(getContext(), R.font.sc_muli_bold_roman)
        // Throws if the bundled font cannot be loaded.
        noResultText?.setTypeface(face ?: throw NullPointerException())
        noResultText?.gravity = Gravity.CENTER
        noResultText?.text = getContext()?.resources?.getString(R.string.no_recent_title)
        // Starts hidden; onLayout still positions it, so showing it later needs only a visibility
        // change.
        noResultText?.visibility = View.GONE
        contentView.addView(noResultText)
    }
}
