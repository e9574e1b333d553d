/*
 * Draws a horizontally scrolling row of icon tabs bound to a `ViewPager`. The pager's adapter
 * supplies icons and can veto selection through `IconTabProvider`. `setViewPager` must be called
 * before `notifyDataSetChanged` or any tab click, since both dereference `pager` with `!!`. Page
 * scroll callbacks store the current position and offset, and `onDraw` uses them to slide a
 * selected-background drawable between tabs. Page selection drives expansion and scrolling state
 * on the owning `EmojiView`.
 */
package com.zalrebex.zangi.emojies

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.IconCache

class PagerSlidingTabStrip(context: Context, val emojiView: EmojiView) : HorizontalScrollView(context) {

    /**
     * Implemented by the pager adapter. It gives each page's tab icon and can refuse a tab click
     * through `canSelectPage`.
     */
    interface IconTabProvider {
        fun getPageIcon(position: Int): Drawable?
        fun canSelectPage(tab: Int): Boolean
    }

    private val pageListener: ViewPager.OnPageChangeListener = PageChangeListener()
    private var tabsContainer: LinearLayout
    private var pager: ViewPager? = null
    private var tabCount: Int = 0
    private var currentPosition: Int = 0
    private var currentPositionOffset: Float = 0.toFloat()
    private val selectedBackground: Drawable? = IconCache.instance.selectedBackground
    private val backgroundFram = Rect()

    init {
        // A `HorizontalScrollView` skips `onDraw` by default, so without this the selected
        // background would never be drawn.
        setWillNotDraw(false)
        isFillViewport = true
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        fitsSystemWindows = true
        tabsContainer = LinearLayout(context)
        tabsContainer.orientation = LinearLayout.HORIZONTAL
        tabsContainer.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        addView(tabsContainer)
    }

    private fun addIconTab(position: Int, drawable: Drawable?) {
        val tab = AppCompatImageView(context)
        tab.isFocusable = true
        tab.setImageDrawable(drawable)
        tab.scaleType = ImageView.ScaleType.CENTER
        tab.setOnClickListener {
            // A click is dropped when the adapter is an `IconTabProvider` that refuses the page.
            // Adapters without the interface always allow it.
            if (pager!!.adapter is IconTabProvider && !(pager!!.adapter as IconTabProvider).canSelectPage(position)) {
                return@setOnClickListener
            }
            pager?.setCurrentItem(position)
        }
        tabsContainer?.addView(tab)
        // The selected flag is set only when the tab is created, from `currentPosition` at that
        // moment.
        tab.isSelected = position == currentPosition
    }

    private fun updateTabStyles() {
        for (i in 0 until tabCount) {
            val v = tabsContainer?.getChildAt(i)
            v?.setPadding(0, 0, 0, dpToPx(8))
            // Every tab gets weight 1, so the tabs split the strip width evenly.
            v?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
        }
    }

    fun notifyDataSetChanged() {
        tabsContainer?.removeAllViews()
        // `tabCount` follows the adapter count even if the adapter is not an `IconTabProvider` and
        // no tabs are added. In that case `getChildAt` in `onDraw` returns null and the
        // coordinates fall back to 0.
        tabCount = pager!!.adapter!!.count
        for (i in 0 until tabCount) {
            if (pager!!.adapter is IconTabProvider) {
                addIconTab(i, (pager!!.adapter as IconTabProvider).getPageIcon(i))
            }
        }
        updateTabStyles()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isInEditMode || tabCount == 0) {
            return
        }

        val tabView = tabsContainer?.getChildAt(currentPosition)
        var lineLeft = tabView?.left?.toFloat() ?: 0f
        var lineRight = tabView?.right?.toFloat() ?: 0f
        // While swiping, the indicator is interpolated between the current tab and the next.
        // Example: the current tab spans 0–100 and the next 100–200 at offset 0.25. That gives
        // lineLeft 25 and lineRight 125, so x is 75 and the background spans 75 ± 16 dp, 32 dp
        // tall.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            val nextTabView = tabsContainer?.getChildAt(currentPosition + 1)
            val nextTabLeft = nextTabView?.left?.toFloat() ?: 0f
            val nextTabRight = nextTabView?.right?.toFloat() ?: 0f
            lineLeft = currentPositionOffset * nextTabLeft + (1f - currentPositionOffset) * lineLeft
            lineRight = currentPositionOffset * nextTabRight + (1f - currentPositionOffset) * lineRight
        }
        val x = (lineLeft.toInt() + lineRight.toInt()) / 2
        backgroundFram.set(x - dpToPx(16), 0, x + dpToPx(16), dpToPx(32))
        selectedBackground?.bounds = backgroundFram
        selectedBackground?.draw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The container is forced to exactly the scroll view's measured width, so the weighted
        // tabs fill the visible strip.
        tabsContainer?.measure(MeasureSpec.EXACTLY or measuredWidth, heightMeasureSpec)
    }

    fun setViewPager(pager: ViewPager) {
        this.pager = pager
        // `pager` is already assigned when this check throws, so the field keeps the adapter-less
        // pager.
        if (pager.adapter == null) {
            throw IllegalStateException("ViewPager does not have adapter instance.")
        }
        // `setOnPageChangeListener` replaces any single listener already set on the pager, rather
        // than adding one.
        pager.setOnPageChangeListener(pageListener)
        notifyDataSetChanged()
    }

    private inner class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Only stores the scroll state and redraws; `onDraw` turns it into the indicator
            // position.
            currentPosition = position
            currentPositionOffset = positionOffset
            invalidate()
        }

        override fun onPageSelected(position: Int) {
            emojiView.setExpanded()
            emojiView.emojiListener?.showBottomTab(true, true)
            // Scrolling is re-enabled only when the first page is selected.
            if (position == 0) {
                emojiView.setScrollEnable()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {

        }
    }
}
