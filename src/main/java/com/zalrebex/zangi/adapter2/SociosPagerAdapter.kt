/*
 * Serves prebuilt FrameLayouts from the pages list to a ViewPager. Each page is added to the
 * container when requested and removed when destroyed. A page's view also serves as its key
 * object, so isViewFromObject compares by identity. Titles come from app string resources by
 * position, and any position past 1 gets the objectives title.
 */
package com.zalrebex.zangi.adapter2

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication

class SociosPagerAdapter : PagerAdapter() {

    private var resources: Resources? = MainApplication.getContext().resources
    var pages: ArrayList<FrameLayout>? = ArrayList<FrameLayout>()

    override fun getCount(): Int {
        return pages?.size ?: 0
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return (view === obj)
    }

    override fun getPageTitle(position: Int): CharSequence? = when (position) {
        0 -> resources?.getString(R.string.sc_search_segment_sort_title)
        1 -> resources?.getString(R.string.sc_profile)
        else -> resources?.getString(R.string.sc_search_segment_objectives_title)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A null pages list ends in an exception; an out-of-range position throws from get.
        val layout = pages?.get(position) ?: run {
            super.instantiateItem(container, position)
            throw NullPointerException()
        }
        container.addView(layout)

        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast relies on the object being the layout returned by instantiateItem.
        container.removeView(`object` as ViewGroup)
    }
}
