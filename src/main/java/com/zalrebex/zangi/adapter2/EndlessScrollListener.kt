/*
 * Base scroll listener that calls loadMore once a list of at least ten items is scrolled to its
 * end, asking subclasses through isLoading and hasMoreItems whether to proceed. The layout manager
 * must come through the second constructor; with the no-argument one, onScrolled throws on the
 * first scroll.
 */
package com.zalrebex.zangi.adapter2

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessScrollListener: RecyclerView.OnScrollListener {
    private val visibleThreshold = 10
    private var layoutManager: LinearLayoutManager? = null

    companion object {
        /**
         * Shared by every instance through the companion; only this class can assign it.
         */
        var currentPage = 1
            private set
    }

    abstract fun isLoading(): Boolean
    abstract fun hasMoreItems(): Boolean
    protected abstract fun loadMore()

    constructor() : super()

    constructor(layoutManager: LinearLayoutManager) : this() {
        this.layoutManager = layoutManager
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // childCount is the number of attached rows, not a position.
        val lastVisibleItem: Int = layoutManager!!.childCount
        val totalItemCount: Int = layoutManager!!.itemCount
        val firstVisibleItem: Int = layoutManager!!.findFirstVisibleItemPosition()
        // Request the next page once the end of a long enough list is reached
        if (!hasMoreItems() && !isLoading()) {
            // With 6 attached rows and the first visible at 34, a 40-item list gives 6 + 34 = 40
            // >= 40, so it loads.
            if (lastVisibleItem + firstVisibleItem >= totalItemCount && firstVisibleItem >= 0 && totalItemCount >= visibleThreshold) {
                loadMore()
            }
        }
    }


}
