/*
 * Builds a full-screen container placed below the view with id appbar_id that holds a ViewPager,
 * two page views and a separate two-tab TabLayout. The init block fixes the build order: the pager
 * is created and attached, then both pages are created into pagesList, then the tab strip is
 * configured and filled. The TabLayout is kept in a field and is never added to this layout, and
 * no code here links the tabs to the pager or the pages to the pager.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.google.android.material.tabs.TabLayout

class PaidAndCreditView(context: Context): RelativeLayout(context) {
    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager
    lateinit var pagesList: MutableList<PaindAndCreditPageView>
    lateinit var pag1 : PaindAndCreditPageView
    lateinit var pag2 : PaindAndCreditPageView

    /**
     * The BELOW rule only takes effect when the parent is a RelativeLayout that holds a sibling
     * with id appbar_id.
     */
    init {
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.BELOW, R.id.appbar_id)
        layoutParams = params
        createViewPager()
        createViewPagerPages()
        createTabLayout()
    }


    /**
     * Builds the tab strip from a theme-wrapped context so the SharedMediaTabLayoutStyle
     * attributes apply, then calls initTab last because initTab reads the tabLayout field, which
     * must already be assigned.
     */
    fun createTabLayout() {
        tabLayout = TabLayout(ContextThemeWrapper(context, R.style.SharedMediaTabLayoutStyle))
        // Toolbar.LayoutParams suit a Toolbar parent, with a fixed height of 56 dp and the strip
        // centred horizontally.
        val params = Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(56))
        params.gravity = Gravity.CENTER_HORIZONTAL
        tabLayout.layoutParams = params
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout.isTabIndicatorFullWidth = true
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.color_white))
        // Selected and unselected text both use white, so only the white indicator marks the
        // selected tab.
        tabLayout.setTabTextColors(ContextCompat.getColor(context, R.color.color_white), ContextCompat.getColor(context, R.color.color_white))
        initTab()
    }

    fun createViewPager(){
        viewPager = ViewPager(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        viewPager.layoutParams = params
        addView(viewPager)
    }

    /**
     * Fills pagesList with a fresh ArrayList each call, with pag1 at index 0 and pag2 at index 1.
     */
    fun createViewPagerPages(){
        pagesList = ArrayList<PaindAndCreditPageView>()
        pag1 = PaindAndCreditPageView(context)
        pag2 = PaindAndCreditPageView(context)
        pagesList.add(pag1)
        pagesList.add(pag2)
    }

    /**
     * Adds the tabs in order, paid_calls at index 0 and credit at index 1.
     */
    fun initTab(){
        val paintTab = tabLayout.newTab()
        paintTab.text = context.getString(R.string.paid_calls)
        val creditTab = tabLayout.newTab()
        creditTab.text = context.getString(R.string.credit)
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.addTab(paintTab)
        tabLayout.addTab(creditTab)
    }
}
