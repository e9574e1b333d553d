package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.adapter2.SociosPagerAdapter
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.socios.components.ItemClickListener
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.socios.utils.SocioCategories
import java.lang.ref.WeakReference

/**
 * The advanced-search panel behind the general search panel of SCSearchScreen: under the
 * "advanced search" link, the pages Sort, Profile and Objectives (SociosPagerAdapter) with their
 * tabs. Every pick on a page hands all pages' items on to the search page that owns the panel as
 * its delegate, the profile page's first, whose first item is the gender.
 */
class SCAdvancesSearchScreen(context: Context) : FrameLayout(context), RegistrationDelegate, ItemClickListener {
    /**
     * Held weakly, so the panel does not keep its owner alive. Once the owner is collected, picks
     * are no longer handed on.
     */
    private var delegate: WeakReference<ItemsListener>? = null
    val sortPage = AdvancesSearchViewPagerScreens(context, false, ScreenMode.SORT)
    val profilePage = AdvancesSearchViewPagerScreens(context, false, ScreenMode.PROFILE)
    val objectivesPage = AdvancesSearchObjectivePagerScreen(context)
    val pager = ViewPager(context)
    val tabs = TabLayout(context)

    init {
        // The objectives page must already have both lists here, or the !! throws. Both delegate
        // slots point back to this panel, so either callback path reaches handOnPicks.
        val lists = listOf(sortPage, profilePage, objectivesPage.membersOfferingRecyclerView!!, objectivesPage.membersLoocingRecyclerView!!)
        for (list in lists) {
            list.delegate = WeakReference(this)
            list.oteherDelegate = WeakReference(this)
        }
        // The pages are filled before they go into the adapter, so each one has items the first
        // time it is shown.
        fillPages()
        pager.adapter = SociosPagerAdapter().apply { pages = arrayListOf(sortPage, profilePage, objectivesPage) }
        // The adapter is set first, so the tabs take their titles and their count from it.
        tabs.setupWithViewPager(pager)
        // The tabs start 45dp down and the pager 93dp down, which leaves 48dp for the tab strip.
        // The pager's height is the panel's height less 93dp.
        addView(tabs, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 45.dpToPx() })
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { topMargin = 93.dpToPx() })
    }

    fun getDelegate(): WeakReference<ItemsListener>? = delegate

    fun setDelegate(delegate: WeakReference<ItemsListener>?) {
        this.delegate = delegate
    }

    /** Fresh, unpicked items on every page. */
    private fun fillPages() {
        val res = context.resources
        sortPage.setDataSource(arrayListOf(
            SociosListItem(res.getString(R.string.sc_based_in_your_interests_text), R.drawable.ic_sc_love_it_big_green, ProfileOption.SEARCH_MOST_RELEVANT),
            SociosListItem(res.getString(R.string.sc_new_members_text), R.drawable.ic_sc_multiple_actions_add_big_green, ProfileOption.SEARCH_NEWEST),
            SociosListItem(res.getString(R.string.locaion), R.drawable.ic_sc_pin_big_green, ProfileOption.SEARCH_NEARBY)))

        // Gender must stay first in this list. handOnPicks puts the profile page first, so the
        // receiver finds it at index 0.
        val gender = SociosListItem(res.getString(R.string.sc_gender), R.drawable.ic_sc_single_neutral_actions_big_green, ProfileOption.GENDER)
        gender.children.add(SociosListItem(res.getString(R.string.sc_man_text), R.drawable.ic_sc_single_neutral_actions_big_green))
        gender.children.add(SociosListItem(res.getString(R.string.sc_woman_text), R.drawable.ic_sc_single_neutral_actions_big_green))
        gender.children.add(SociosListItem(res.getString(R.string.sc_non_binary_text), R.drawable.ic_sc_single_neutral_actions_big_green))
        val profile = arrayListOf(gender,
            withChildren(SociosListItem(res.getString(R.string.sc_hobbies_text), R.drawable.ic_sc_cocktail_glass_1_big_green, ProfileOption.HOBBIES), SocioCategories.getHobbies()),
            withChildren(SociosListItem(res.getString(R.string.sc_relationship), R.drawable.ic_sc_engagement_couple_big_green, ProfileOption.RELATIONSHIP), SocioCategories.getStatusOptions()),
            withChildren(SociosListItem(res.getString(R.string.sc_industry), R.drawable.ic_sc_water_dam_big_green, ProfileOption.INDUSTRY), SocioCategories.getIndustries()),
            withChildren(SociosListItem(res.getString(R.string.sc_expertise_text), R.drawable.ic_sc_tool_box_big_green_1, ProfileOption.EXPERTISE), SocioCategories.getJobLevels()),
            withChildren(SociosListItem(res.getString(R.string.sc_income), R.drawable.ic_sc_accounting_coins_stack_big_green, ProfileOption.INCOME), SocioCategories.getIncomeLevels()))
        profilePage.setDataSource(profile)

        // offering: the members' offer (selected items), looking for: their lookingfor (expanded items)
        objectivesPage.membersOfferingRecyclerView?.setDataSource(SocioCategories.getFundingCategoriesWithFlags())
        objectivesPage.membersLoocingRecyclerView?.setDataSource(SocioCategories.getFundingCategories())
    }

    private fun withChildren(item: SociosListItem, children: ArrayList<SociosListItem>): SociosListItem {
        item.children = children
        return item
    }

    /**
     * The order is profile, offering, looking for, then sort, so the three sort items always come
     * last. Every item goes out, picked or not, and nothing is sent while there is no live
     * delegate.
     */
    private fun handOnPicks() {
        val items = ArrayList<SociosListItem>()
        items.addAll(profilePage.collectionView.dataSource)
        items.addAll(objectivesPage.membersOfferingRecyclerView!!.collectionView.dataSource)
        items.addAll(objectivesPage.membersLoocingRecyclerView!!.collectionView.dataSource)
        items.addAll(sortPage.collectionView.dataSource)
        delegate?.get()?.onListUpdated(items)
    }

    /**
     * An item still loading gets the plain view type. Only loaded items get the one that holds a
     * list.
     */
    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return if (model.isLoading) ItemViewType.TYPE_OF_ZOTHER_VIEW else ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST
    }

    /**
     * Position and item are ignored; any pick sends the whole set again.
     */
    override fun collectionViewItemClick(position: Int, view: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        handOnPicks()
    }

    override fun onItemClick(collectionView: ZCollectionView<SociosListItem>?) {
        handOnPicks()
    }

    /** The search opened for concierge services: the offering's Services > Concierge is picked. */
    fun selectConcierge() {
        objectivesPage.membersOfferingRecyclerView?.selectConcierge(3)
    }

    /** Clears every pick again when the search is reset. */
    fun resetAdvancesSearchAdapter() {
        // New data sources replace the old picks. Nothing is handed on here, so the owner is not
        // told of the reset.
        fillPages()
    }
}
