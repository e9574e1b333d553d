/*
 * Serves a ViewPager a list of ready-made page views, adding a page to the container when the
 * pager asks and removing it when told. The page view itself is returned as the key, which
 * isViewFromObject matches by equality. Titles exist only for the first two positions.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.screens.PaindAndCreditPageView

class PaidCreditPagerAdapter(private val context: Context) : PagerAdapter() {
    private var pages: List<PaindAndCreditPageView> = ArrayList()

    /**
     * Only stores the list; the pager learns of a changed count only after notifyDataSetChanged is
     * called.
     */
    fun setPages(pages: List<PaindAndCreditPageView>) {
        this.pages = pages
    }

    override fun getCount(): Int = pages.size

    /**
     * Positions past 1 get an empty title.
     */
    override fun getPageTitle(position: Int): CharSequence = when (position) {
        0 -> context.getString(R.string.paid_calls)
        1 -> context.getString(R.string.credit)
        else -> ""
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * Tells the page's list adapter to redraw before the page is attached.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        (pages[position].recyclearView.adapter)?.notifyDataSetChanged()
        container.addView(pages[position])
        return pages[position]
    }
}
