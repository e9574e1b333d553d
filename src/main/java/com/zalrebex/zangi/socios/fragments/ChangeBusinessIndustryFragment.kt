/*
 * Lets the user choose business industries and services for a profile, restores earlier choices,
 * and writes them back when the home button is pressed. onCreateView builds the item list once. On
 * each call it reads the profile and item position from the host activity, then marks saved items
 * through restoreSelection. Selection state lives on the SociosListItem objects themselves
 * (isEditable, isHovered), which the screen changes. On home, the saved strings and lists are
 * cleared, collectSelectedItems turns the editable items into AdditionalProfileField entries, and
 * the profile is posted through NotificationCenter.
 */
package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.AdditionalProfileField
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.callbacks.ContactInfoItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCChangeIndustryScreen
import com.zalrebex.zangi.socios.utils.SocioCategories
import com.zalrebex.zangi.utils.AppUtils

import java.lang.ref.WeakReference
import java.util.ArrayList

class ChangeBusinessIndustryFragment : SCBaseFragment(), RegistrationDelegate {

    companion object {
        val TAG = "SCChangeBusinesIndustryFragment"
    }

    lateinit var screen: SCChangeIndustryScreen

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The list is built only once per fragment instance, so hover and editable flags set on
        // its items survive view recreation.
        if (!::dataSource.isInitialized) {
            dataSource = ArrayList()
            loadDataSource()
        }

        if (!::screen.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            // The screen is also created once, and useCallback is true only for more than six
            // items: seven industries give true, six give false.
            screen = SCChangeIndustryScreen(MainApplication.getMainContext(), useCallback = (dataSource.size > 6))
            mainView.addView(screen)
        }

        // The profile must be read before restoreSelection, which parses the saved id strings held
        // on it.
        profile = getParentHost()?.userProfile
        itemPosition = getParentHost()?.infoPageItemPostition ?: 0
        restoreSelection()

        screen.dataSource = dataSource
        var height = BaseScreen.getConfigurationService().navigationBarHeight
        var sw = BaseScreen.getConfigurationService().screenWidth
        screen.frame = Frame(0f, 0f, sw, height)
        // The button state is computed from the full list, so restored selections enable it as
        // soon as the view appears.
        updateContinueButton(dataSource)
        // A weak reference keeps the screen from holding the fragment alive.
        screen.delegate = WeakReference(this)
        screen.titleLabel.text = resources.getString(R.string.sc_business_label_text);
        screen.titleDescriptionLabel.visibility = View.VISIBLE
        screen.titleDescriptionLabel.text = resources.getString(R.string.sc_business_industry_title_desctiption);
        homeAsUp = true
        setSearchEnabled(false)
        startRecordVideo()
        activity?.window?.setSoftInputMode(15)
        return mainView
    }

    private var profile: Profile? = null
    private var itemPosition: Int? = null
    lateinit var dataSource: ArrayList<SociosListItem>

    private fun loadDataSource() {
        dataSource = SocioCategories.getIndustries()
    }

    /**
     * These lists are rebuilt on each save, because onOptionsItemSelected clears both before
     * collectSelectedItems refills them.
     */
    private var selectedIndustries: ArrayList<AdditionalProfileField> = arrayListOf<AdditionalProfileField>()
    private var selectedServices: ArrayList<AdditionalProfileField> = arrayListOf<AdditionalProfileField>()

    private fun addIndustry(item: SociosListItem, index: Int) {

        var industry = AdditionalProfileField()

        // An OTHER item with non-empty typed text stores that text and no type. Any other item
        // stores its dataSource index as the type, which restoreSelection later compares against
        // item positions.
        if (item.viewType == ProfileOption.OTHER && !TextUtils.isEmpty(otherText)) {
            industry.other = otherText
        }else{
            industry?.type = index
        }

        selectedIndustries.add(industry)

        // The whole accumulated list is saved on each call, so the id string reflects every
        // industry added so far. The profile must be non-null here.
        profile!!.businessIndustryIds = AppUtils.joinWithCommas(ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(selectedIndustries))
    }

    private fun addService(item: SociosListItem, index: Int) {

        var service = AdditionalProfileField()
        // Service types carry an offset of 100, so the child at index 2 is stored as type 102.
        service.type = index + 100
        selectedServices.add(service)
        profile!!.businessIndustryServicesIds = AppUtils.joinWithCommas(ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(selectedServices))
    }

    override fun hideKeyboard() {
        // The keyboard is hidden only while the search field has focus or the keypad is open, and
        // the activity must have a focused view.
        if ((searchText?.isFocused == true) || screen.isKeypadOpened) {
            val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
        }
    }

    override fun onQueryChanged(query: String?) {
        var searchedItems = ArrayList<SociosListItem>()

        // A null or empty query restores the full list. Otherwise names are matched
        // case-insensitively by substring, so "tec" matches "Technology".
        if (TextUtils.isEmpty(query)) {
            screen.dataSource = dataSource
        } else {
            for (i in dataSource.indices) {
                val name = dataSource[i].name
                if (name.contains(query!!, true)) {
                    searchedItems.add(dataSource[i])
                }
            }
            screen.dataSource = searchedItems
        }
    }

    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        // The delegate's skip handling runs first, then the industry is marked private.
        profile?.privateBussinesIndustry = 1
        hideKeyboard()
    }

    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
    }

    fun collectSelectedItems() {
        // Only editable items are collected. A SERVICES item contributes its editable children as
        // services and is not itself added as an industry.
        dataSource.forEachIndexed { ind, item ->
            if (item.isEditable) {
                if (item.viewType == ProfileOption.SERVICES) {

                    item.children.forEachIndexed { index, item ->
                        if (item.isEditable) {
                            addService(item, index)
                        }
                    }
                } else {
                    addIndustry(item, ind)
                }

            }
        }
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, position: Int) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, position)
    }

    fun setContinueEnabled(enabled: Boolean) {
        screen.continueButton.isEnabled = enabled
        screen.keepView.checkBox.isClickable = enabled
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        // Loading items get the plain other view; all others get the variant that shows a list.
        return if (model.isLoading) ItemViewType.TYPE_OF_ZOTHER_VIEW else ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST
    }

    override fun collectionViewItemClick(postion: Int, collectionView: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        if (postion < 0 && postion > collectionView?.dataSource!!.size) {
            return
        }
        // The button follows the list the collection view currently shows, which may be a filtered
        // search result rather than the full dataSource.
        val items = collectionView!!.dataSource

        updateContinueButton(items)
    }

    // registration delegate callbacks

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
    }

    private var otherText: String? = null

    override fun onTextChangetListner(s: CharSequence?) {
        // This text is used only when addIndustry handles an OTHER item.
        otherText = s.toString()
    }

    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
    }

    fun getParentHost(): ContactInfoItem? {
        // The host must be a BaseFragmentActivity; a detached fragment yields null.
        return activity as BaseFragmentActivity?
    }

    // the continue button is enabled only while at least one item is selected
    fun updateContinueButton(list: ArrayList<SociosListItem>) {
        setContinueEnabled(list.any { item -> item.isHovered })
    }

    private fun restoreSelection() {

        // Both saved comma-joined id strings are parsed back into field lists.
        var industries = ZangiEngine.getInstance().transportService.getAdditionalProfileFields(profile?.businessIndustryIds)
        var services = ZangiEngine.getInstance().transportService.getAdditionalProfileFields(profile?.businessIndustryServicesIds)

        // An industry matches when its type equals the item's position in dataSource. A saved
        // service also marks the SERVICES parent editable, so collectSelectedItems later descends
        // into its children.
        dataSource.forEachIndexed { ind, item ->

            industries.forEachIndexed { index, field ->
                if (ind == field.type) {
                    item.isEditable = true
                    item.isHovered = true
                }
            }
            services.forEachIndexed { index, field ->
                if (item.viewType == ProfileOption.SERVICES) {

                    // For a saved type of 102, only the child at index 2 is marked.
                    item.children.forEachIndexed { indexItem, item ->
                        // service types are stored with an offset of 100
                        if (indexItem == field.type -100) {
                            item.isEditable = true
                            item.isHovered = true
                            dataSource[ind].isEditable = true
                        }
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item?.itemId
        if (itemId == android.R.id.home) {

            // Both strings are cleared first, so they are rebuilt only from the current selection
            // and nothing is appended to old values.
            profile!!.businessIndustryIds = ""
            profile!!.businessIndustryServicesIds = ""
            selectedIndustries.clear()
            selectedServices.clear()
            collectSelectedItems()
            val intent = Intent()
            // The updated profile and its position travel as intent extras with the posted
            // notification.
            intent.putExtra("CHANGE_PROFILE_INFO_PROFILE_ITEMS", profile)
            intent.putExtra("CHANGE_PROFILE_INFO_ITEM_POSITION", itemPosition)
            NotificationCenter.postNotification(NotificationCenter.NotificationId.CHANGE_PROFILE_INFO_SCREEN_ITEMS, intent)
        }

        // The superclass still handles the item after the notification is posted.
        return super.onOptionsItemSelected(item)
    }
}
