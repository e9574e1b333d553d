/*
 * A ListView that reports vertical scroll deltas to a ScrollObserver by following one visible
 * child instead of a scroll offset. onScrollChanged picks the middle child, records its top and
 * adapter position, and on later calls reports how far that top moved. Deltas are delivered only
 * after setObserver is called.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.view.View
import android.widget.ListView

class ObservableListView(context: Context) : ListView(context) {

    private var mObserver: ObservableListView.ScrollObserver? = null
    private var mTrackedChild: View? = null
    private var mTrackedChildPrevPosition: Int = 0
    private var mTrackedChildPrevTop: Int = 0

    /**
     * With 5 visible children, 5 / 2 = 2 picks the third; with 4 it also picks index 2.
     */
    private val childInTheMiddle: View
        get() = getChildAt(childCount / 2)

    interface ScrollObserver {
        fun onScroll(offset: Float)
    }

    // Reports the scroll delta by following how far the tracked middle child moved since the last call
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        if (mTrackedChild == null) {
            if (childCount > 0) {
                mTrackedChild = childInTheMiddle
                mTrackedChildPrevTop = mTrackedChild!!.top
                mTrackedChildPrevPosition = getPositionForView(mTrackedChild)
            }
        } else {
            // If the child was detached or recycled to another position, tracking resets and this
            // call reports nothing. Otherwise a top that moves from 300 to 260 reports 40f.
            if (mTrackedChild!!.parent === this && getPositionForView(mTrackedChild) == mTrackedChildPrevPosition) {
                val top = mTrackedChild!!.top
                if (mObserver != null)
                    mObserver!!.onScroll((mTrackedChildPrevTop - top).toFloat())
                mTrackedChildPrevTop = top
            } else {
                mTrackedChild = null
            }
        }
    }

    fun setObserver(observer: ObservableListView.ScrollObserver) {
        mObserver = observer
    }
}
