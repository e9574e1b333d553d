package com.zalrebex.zangi.screens.sms.gallery.imageedit

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose swiping can be switched off, so that drawing and cropping on a page do not
 * turn the page.
 */
class PagingViewPager(context: Context) : ViewPager(context) {

    private var pagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    /**
     * While paging is off, the pager neither steals a drag from its page nor scrolls, so the page
     * keeps every touch.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return pagingEnabled && super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return pagingEnabled && super.onTouchEvent(ev)
    }
}
