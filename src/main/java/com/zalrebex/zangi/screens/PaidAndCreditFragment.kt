/*
 * Shows two tabbed pages, a paid list and a credit list, under a search toolbar. onCreate reads
 * the balance argument, and onCreateView builds the page view and calls setupView. setupView moves
 * the tabs into the toolbar and gets a fragment-scoped ViewModel, giving it the activity and
 * balance. It then binds the pager and list adapters. The ViewModel calls onPageLoaded for each
 * page to hide its spinner or show empty-state text; search text filters the visible page, and
 * leaving a tab clears that tab's filter.
 */
package com.zalrebex.zangi.screens

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference

class PaidAndCreditFragment: SearchToolbarFragment(), PaidAndCreditViewModel.PageDataListener {

    private lateinit var view: PaidAndCreditView
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    /**
     * Assigned only in setupView, so onSearchTextChanged and the tab callbacks need onCreateView
     * to have run with a context.
     */
    lateinit var model: PaidAndCreditViewModel
    /**
     * Null when the fragment has no "balance" argument; passed unchanged to the ViewModel.
     */
    private var balance: String? = null
    private lateinit var progressLayoutPage1: FrameLayout
    private lateinit var progressLayoutPage2: FrameLayout

    companion object {
        val TAG = "javaClass"
    }

    init {
        TypedValue()
    }

    fun setupView(view: PaidAndCreditView) {
        mainView.addView(view)
        viewPager = view.viewPager
        tabLayout = view.tabLayout
        // The tab strip is moved into the toolbar and given the toolbar's minimum height.
        tabLayout.minimumHeight = toolBar.minimumHeight
        toolBar.addView(tabLayout)
        tabLayout.setupWithViewPager(viewPager)
        // Scoped to this fragment, so the same ViewModel instance survives configuration changes.
        model = ViewModelProviders.of(this)[PaidAndCreditViewModel::class.java]
        // The cast throws if the host activity is not an AppModeNotifierActivity.
        val activity = activity as AppModeNotifierActivity
        model.setActivityReference(WeakReference(activity))
        model.initialize(context, balance)
        model.listener = this
        progressLayoutPage1 = view.pag1.progressLayout
        progressLayoutPage2 = view.pag2.progressLayout
        val adapter = model.pagerAdapter
        adapter.setPages(view.pagesList)
        viewPager.adapter = adapter
        val recyclearView = view.pag1.recyclearView
        recyclearView.adapter = model.recyclerAdapterPag1
        val secondRecyclearView = view.pag2.recyclearView
        secondRecyclearView.adapter = model.recyclerAdapterPag2

        tabLayout.addOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                Logger.info(TAG, "onTabSelected")
                // Switching tabs collapses the search view, so a query typed on one tab does not
                // stay open on the next.
                val menuItem: MenuItem? = searchMenuItem
                menuItem?.collapseActionView()
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    // Clears the filter on the tab being left, so it shows its full list when
                    // selected again.
                    model.applyFilter(tab.position, "")
                }
                Logger.info(TAG, "onTabUnselected")
            }

        })
    }

    /**
     * Position 0 is the paid page and 1 is the credit page; other positions are ignored. The
     * isAdded check keeps getString from running on a detached fragment. The spinner is hidden
     * first, and the empty-state texts are shown only when the page's list is null or empty.
     */
    override fun onPageLoaded(position: Int) {
        if (!isAdded) return
        when(position) {
            0 -> {
                progressLayoutPage1.visibility  = View.GONE
                if (!model.recyclerAdapterPag1.getItems().isNullOrEmpty()) return
                view.pag1.noDataLayout.visibility = View.VISIBLE
                view.pag1.noDataTextTitle.text = getString(R.string.no_paid_call_title)
                view.pag1.noDataTex.text = getString(R.string.no_paid_call_text)
            }
            1 -> {
                progressLayoutPage2.visibility  = View.GONE
                if (!model.recyclerAdapterPag2.getCreditItems().isNullOrEmpty()) return
                view.pag2.noDataLayout.visibility = View.VISIBLE
                view.pag2.noDataTextTitle.text = getString(R.string.no_credit_tite)
                view.pag2.noDataTex.text = getString(R.string.no_credit_tex)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        balance = arguments?.getString("balance")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        setSwipeEnabled(true)
        setSearchEnabled(true)
        toolBar.title = ""
        // The page view and ViewModel are set up only when a context is present; mainView is
        // returned either way.
        context?.let {
            view = PaidAndCreditView(it)
            setupView(view)
        }
        return mainView
    }

    override fun onSearchTextChanged(text: String) {
        // Filters only the page currently shown in the pager.
        model.applyFilter(viewPager.currentItem, text)
    }
}
