/*
 * Shows a vertical list that fills its FrameLayout parent, with a 4 dp margin on each side. It
 * stops a running fling as soon as the user touches down. It also declines to intercept a gesture
 * once the finger has moved horizontally past the touch slop, which leaves horizontal drags to the
 * rows. The x position recorded on each down event is the reference for that check, so every
 * gesture measures its own horizontal distance.
 */
package com.zalrebex.zangi.socios.components

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.dpToPx

class ScParentRecyclerView(context: Context) : androidx.recyclerview.widget.RecyclerView(context) {

    private var mTouchSlop: Int = 0
    private var mPrevX: Float = 0f

    init {
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(
                dpToPx(4),
                dpToPx(4),
                dpToPx(4),
                dpToPx(4)
        )
        this.layoutParams = layoutParams
        // This tells RecyclerView that item changes do not alter the list's own size.
        this.setHasFixedSize(true)
        this.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        this.addOnItemTouchListener(TouchScrollStopListener())
        // The system touch slop, in pixels, is the distance a move must exceed before it counts as
        // a horizontal drag.
        mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    // Stops a running fling as soon as the list is touched.
    class TouchScrollStopListener : RecyclerView.OnItemTouchListener {
        /**
         * This listener never consumes events. It only acts while checking for interception.
         */
        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            if (e.action == MotionEvent.ACTION_DOWN && rv.scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                rv.stopScroll()
            }
            // Returning false keeps this listener from taking over, so the stopped list can handle
            // the touch normally.
            return false
        }
    }

    @SuppressLint("Recycle")
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val copyEvent = MotionEvent.obtain(event)
                // The down position is the point that later moves are compared against.
                mPrevX = copyEvent.x
            }
            MotionEvent.ACTION_MOVE -> {
                // Horizontal drags are left to the child views.
                if (Math.abs(event.x - mPrevX) > mTouchSlop) {
                    return false
                }
            }
        }

        // Down events, moves within the slop, and all other actions get the default interception,
        // which lets vertical scrolling start.
        return super.onInterceptTouchEvent(event)
    }

}
