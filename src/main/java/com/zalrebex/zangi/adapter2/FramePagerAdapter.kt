/*
 * Feeds a ViewPager from a list of prebuilt FrameLayout pages that the caller supplies. setPages
 * swaps the list and getCount reports its size, or zero when no list is set. instantiateItem and
 * destroyItem attach and detach those same page objects, and isViewFromObject matches them by
 * identity.
 */
package com.zalrebex.zangi.adapter2

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import java.util.ArrayList

class FramePagerAdapter(flag: Boolean) : PagerAdapter() {
    private var pages: ArrayList<FrameLayout>? = null

    fun setPages(pages: ArrayList<FrameLayout>?) {
        this.pages = pages
    }

    override fun getCount(): Int {
        var i = 0
        if (pages != null) {
            i = pages!!.size
        }
        return i
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Pages are never created here, so a missing list or a null page ends in an exception
        // instead of a page.
        val layout: FrameLayout? = pages?.get(position)
        if (layout == null) {
            super.instantiateItem(container, position)
            throw NullPointerException()
        }
        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as ViewGroup)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
