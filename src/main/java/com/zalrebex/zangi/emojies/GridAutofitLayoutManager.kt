/*
 * Extends `GridLayoutManager` to pick its span count from a fixed column width. The span count is
 * how many `columnWidth` columns fit in the padded width (vertical) or padded height (horizontal),
 * with a minimum of 1. The count is recomputed in `onLayoutChildren` only when the size changed
 * since the last layout or `setColumnWidth` set `needsRecalculation`. It starts at one span until
 * the first layout with a nonzero size.
 */
package com.zalrebex.zangi.emojies

import android.content.Context
import android.util.TypedValue

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.utils.AppUtils

class GridAutofitLayoutManager(context: Context, columnWidth : Int, orientation: Int, reverseLayout: Boolean) : GridLayoutManager(context, 1, orientation, reverseLayout) {
    private var columnWidth: Int
    private var lastWidth = 0
    private var lastHeight = 0
    /**
     * True until a span count has been computed, and again after `setColumnWidth` changes the
     * width.
     */
    private var needsRecalculation = true

    init {
        this.columnWidth = resolveColumnWidth(context, columnWidth)
    }

    /**
     * A width of zero or less falls back to 44 scaled dp, converted to pixels.
     */
    private fun resolveColumnWidth(context: Context, columnWidth: Int): Int {
        if (columnWidth <= 0) {
            return AppUtils.scaleDpToPx(44).toInt()
        }
        return columnWidth
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        val width = getWidth()
        val height = getHeight()
        if (columnWidth > 0 && width > 0 && height > 0 && (needsRecalculation || lastWidth != width || lastHeight != height)) {
            val totalSpace = if (getOrientation() == VERTICAL) width - getPaddingRight() - getPaddingLeft() else height - getPaddingTop() - getPaddingBottom()
            // Example: a 400 px wide vertical list with 20 px padding on each side and
            // `columnWidth` 88 gives 360 / 88 = 4 spans. A space narrower than one column still
            // gives 1.
            setSpanCount(Math.max(1, totalSpace / columnWidth))
            needsRecalculation = false
        }
        // The size is recorded even when it was zero and no recalculation ran, so the next nonzero
        // size differs and triggers one.
        lastWidth = width
        lastHeight = height
        super.onLayoutChildren(recycler, state)
    }

    fun setColumnWidth(newColumnWidth: Int) {
        // Non-positive or unchanged widths are ignored, leaving the current span count in place.
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth
            needsRecalculation = true
        }
    }
}
