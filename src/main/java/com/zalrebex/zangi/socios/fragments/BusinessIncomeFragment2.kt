/*
 * Shows a selectable list of business income levels and keeps the user's choice in the profile as
 * an index string. onCreateView builds the list and screen once, then reapplies the saved choice
 * through restoreSelection. Item clicks clear other selections and store the collection view. On
 * Home, saveSelection copies the selected index back from that view and posts the profile and info
 * page position through NotificationCenter.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.callbacks.ContactInfoItem
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCChangeBusinessIncomeScreen
import com.zalrebex.zangi.socios.utils.SocioCategories
import java.lang.ref.WeakReference

class BusinessIncomeFragment2 : SCBaseFragment(), RegistrationDelegate {
    /**
     * Stays null until the first item click, so saveSelection changes nothing if the user never
     * taps an item.
     */
    private var collectionView: ZCollectionView<SociosListItem>? = null
    lateinit var sc: SCChangeBusinessIncomeScreen
    lateinit var dataSource: ArrayList<SociosListItem>
    private var userProfile: Profile? = null
    private var infoPageItemPosition: Int = 0

    companion object {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The lateinit checks build the list and screen only the first time, so when the view is
        // created again the same list and screen are reused.
        if (!::dataSource.isInitialized) {
            dataSource = arrayListOf()
            loadDataSource()
        }
        if (!::sc.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            val ctx = MainApplication.getMainContext()
            // The skip view is shown only for lists longer than six items, so seven levels gives
            // true and six gives false.
            val isScrollable = dataSource.size > 6
            sc = SCChangeBusinessIncomeScreen(ctx, showSkipView = isScrollable)
            getRootLayout().addView(sc)
        }
        userProfile = getBaseActivity()?.getUserProfile()
        // Falls back to 0 when there is no activity or the cast gives null.
        infoPageItemPosition = getBaseActivity()?.getInfoPageItemPostition() ?: 0
        restoreSelection()
        sc.dataSource = dataSource
        sc.frame = Frame(0f, 0f, BaseScreen.getConfigurationService().screenWidth, (BaseScreen.getConfigurationService().navigationBarHeight).toFloat())
        sc.delegate = WeakReference(this)
        sc.titleLabel.text = resources.getString(R.string.sc_business_label_text)
        sc.titleDescriptionLabel.visibility = View.VISIBLE
        sc.titleDescriptionLabel.text = resources.getString(R.string.sc_busines_income_title_description)
        setHomeAsUp(true)
        setSearchEnabled(false)
        startRecordVideo()
        activity?.window?.setSoftInputMode(15)

        return getRootLayout()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // On Home, the selection is saved into the profile before the notification is posted, so
        // listeners receive the updated businessIncomeIds.
        return when (item?.itemId) {
            android.R.id.home -> {
                saveSelection()
                val intent = Intent()
                intent.putExtra("CHANGE_PROFILE_INFO_PROFILE_ITEMS", userProfile)
                intent.putExtra("CHANGE_PROFILE_INFO_ITEM_POSITION", infoPageItemPosition)
                NotificationCenter.postNotification(NotificationCenter.NotificationId.CHANGE_PROFILE_INFO_SCREEN_ITEMS, intent)
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onQueryChanged(query: String?) {
        val filteredItems = arrayListOf<SociosListItem>()
        // A null or empty query shows the full list again; otherwise names are matched
        // case-insensitively, so "low" matches "Low".
        if (TextUtils.isEmpty(query)) {
            sc.dataSource = dataSource
        } else {
            for (i in 0 until dataSource.size) {
                val name = dataSource[i].name
                if (name.contains(query!!, true)) {
                    filteredItems.add(dataSource[i])
                }
            }
            sc.dataSource = filteredItems
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun loadDataSource() {
        dataSource = SocioCategories.getIncomeLevels()
    }

    fun getBaseActivity(): ContactInfoItem? {
        return activity as BaseFragmentActivity?
    }

    /**
     * The stored id is compared with each index as a string, so "2" marks item 2 hovered and
     * editable; a null id matches nothing.
     */
    fun restoreSelection() {
        val id = userProfile?.businessIncomeIds
        for (i in 0 until dataSource.size) {
            if (id == i.toString()) {
                dataSource[i].isHovered = true
                dataSource[i].isEditable = true
            }
        }
    }

    fun saveSelection() {
        if (collectionView == null) return
        // This loops over the collection view's current list, and the last editable item's index
        // is the one written to the profile.
        for (i in 0 until collectionView!!.dataSource.size) {
            val item = collectionView!!.dataSource[i]
            if (item.isEditable) {
                userProfile!!.businessIncomeIds = i.toString()
            }
        }
    }

    override fun collectionViewItemClick(position: Int, collectionView: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        // Every item except the clicked position loses its editable and hovered state, and the
        // adapter is refreshed only for items that changed. The clicked item itself is left
        // untouched here.
        for (i in 0 until dataSource.size) {
            if (position != i) {
                val c = dataSource[i]
                if (c.isEditable ?: false) {
                    c.isEditable = false
                    c.isHovered = false
                    collectionView?.notifyAdapterItem(i)
                }
            }
        }
        this.collectionView = collectionView
    }

}
