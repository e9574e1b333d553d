/*
 * Lets the user choose which category rows, and which product and service sub-items, their
 * business profile offers. On view creation it gets the profile from the host activity and loads
 * the saved fields named by the profile's three comma-joined id strings. It flags the matching
 * rows, then hands the list to the screen. When Home is pressed it rebuilds the fields from the
 * flagged rows, saves them through the transport service, and writes the returned ids back into
 * the profile. It then posts the profile and row position through NotificationCenter. A field's
 * type encodes its position: a parent's row index as is, and a child's index offset by 100 for
 * services or 200 for products.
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
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.AdditionalProfileField
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.callbacks.ContactInfoItem
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCChangeWhatDoYouHaveScreen
import com.zalrebex.zangi.socios.utils.SocioCategories
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

/**
 * Implements both RegistrationDelegate and CheckBoxListener so the screen can route its callbacks
 * here; most of those callbacks are forwarded straight to the RegistrationDelegate
 * implementations.
 */
class SCChangeWhatDoYouHaveFragment : SCBaseFragment() , RegistrationDelegate,
    com.zalrebex.zangi.socios.fragments.CheckBoxListener {

    lateinit var rootView : SCChangeWhatDoYouHaveScreen
    /**
     * Category rows, some with children; a selection lives in each item's isEditable and isHovered
     * flags. The list survives view recreation because onCreateView loads it only while it is
     * uninitialized.
     */
    lateinit var dataSource : ArrayList<SociosListItem>
    /**
     * Scratch lists that collectSelectedItems clears and refills, so pressing Home again does not
     * carry over earlier entries.
     */
    private var parentFields = ArrayList<AdditionalProfileField>()
    private var serviceFields = ArrayList<AdditionalProfileField>()
    private var productFields = ArrayList<AdditionalProfileField>()
    private lateinit var viewModel: WhatDoYouHaveViewModel
    private var typedText: String? = null
    /**
     * Set from the host activity in onCreateView; the add methods and the Home handler dereference
     * it with !!, so they throw if the activity supplied none.
     */
    private var profile: Profile? = null
    /**
     * Row position sent back in the notification; it falls back to 0 when there is no activity or
     * it returns null.
     */
    private var itemPosition: Int? = null

    companion object {
        private var TAG = "SCChangeWhatDoYouHaveFragment"
        fun getTag() : String {
            return TAG
        }
    }

    private fun loadDataSource() {
        dataSource = SocioCategories.getFundingCategoriesWithFlags()
    }

    /**
     * Rows that are still loading get the plain view type; all other rows get the list variant.
     */
    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        if (model.isLoading) {
            return ItemViewType.TYPE_OF_ZOTHER_VIEW
        } else {
            return ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST
        }
    }

    override fun onCheckChanged(isChecked: Boolean) {
        super.onCheckChanged(isChecked)
    }

    // Product types are stored with an offset of 200, service types with an offset of 100.
    private fun addProduct(model: SociosListItem, position: Int) {
        // Saves the whole productFields list built up so far, not just the new entry, and
        // overwrites the ids string with the result. After collectSelectedItems finishes, the
        // profile therefore holds the ids from the last save.
        val productF: AdditionalProfileField = AdditionalProfileField()
        productF.type = position + 200
        productF.other = ""
        productFields.add(productF)
        val productIds = ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(productFields)
        profile!!.businessWhatDoYouHaveOfferProductsIds = AppUtils.joinWithCommas(productIds)

    }

    /**
     * Same pattern as addProduct with an offset of 100: child index 2 is stored as type 102.
     */
    private fun addService(model: SociosListItem, position: Int) {
        val serviceF: AdditionalProfileField = AdditionalProfileField()
        serviceF.type = position + 100
        serviceF.other = ""
        serviceFields.add(serviceF)
        val serviceIds = ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(serviceFields)
        profile!!.businessWhatDoYouHaveOfferServicesIds = AppUtils.joinWithCommas(serviceIds)
    }

    /**
     * Parent fields store the row's index in dataSource with no offset and set no other text.
     */
    private fun addParent(model: SociosListItem, position: Int) {
        val parentF : AdditionalProfileField = AdditionalProfileField()
        parentF.type = position
        parentFields.add(parentF)
        val parentIds = ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(parentFields)
        profile!!.businessWhatDoYouHaveOfferParentsIds = AppUtils.joinWithCommas(parentIds)
    }

    override fun onBackgroundClick() {
        // Explicitly picks RegistrationDelegate's implementation of this callback, as the
        // overrides below do for theirs.
        super<RegistrationDelegate>.onBackgroundClick()
    }

    override fun onBackBtnClick() {
        super<RegistrationDelegate>.onBackBtnClick()
    }

    override fun collectionViewItemClick(
        position: Int,
        view: ZCollectionView<SociosListItem>?,
        model: SociosListItem?
    ) {
        super<RegistrationDelegate>.collectionViewItemClick(position, view, model)
    }

    override fun onKeepCheckBoxClick(checked: Boolean) {
        super<RegistrationDelegate>.onKeepCheckBoxClick(checked)
    }

    override fun onStatusScreenGenderItemModel(
        item: SociosListItem,
        dataSource: java.util.ArrayList<SociosListItem>,
        position: Int
    ) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(item, dataSource, position)
    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
    }

    /**
     * Rebuilds the three field lists from the row flags. A flagged parent row is always saved,
     * whatever its type. Its children are examined only for PRODUCTS or SERVICES rows, and only
     * flagged children are saved. Example: flagged row 4 of type SERVICES, with children 0 and 2
     * flagged, gives service types 100 and 102 and then parent type 4.
     */
    fun collectSelectedItems() {
        parentFields.clear()
        serviceFields.clear()
        productFields.clear()

        for (index in dataSource.indices) {
            val item = dataSource[index]
            if (item.isEditable) {
                if (item.viewType === ProfileOption.PRODUCTS) {
                    for (index2 in item.children.indices) {
                        val child = item.children[index2]
                        if (child.isEditable) {
                            addProduct(child, index2)
                        }
                    }
                }
                // If the selected item is SERVICES
                else if (item.viewType === ProfileOption.SERVICES) {
                    for (index2 in item.children.indices) {
                        val child = item.children[index2]
                        if (child.isEditable) {
                            addService(child, index2)
                        }
                    }
                }
                addParent(item, index)
            }
        }
    }

    /**
     * Returns null when the fragment is detached; the cast fails if the host activity is not a
     * BaseFragmentActivity.
     */
    fun getBaseActivity(): ContactInfoItem? {
        return activity as BaseFragmentActivity?
    }

    /**
     * Inverse of collectSelectedItems. It loads the saved fields for each id string and sets flags
     * wherever a field's type, minus its offset, equals a row or child index. A matching parent
     * gets both flags. A matching child flags its parent row as editable but not hovered. Flags
     * are only set to true here and never cleared. Example: service type 103 flags child 3 of
     * every SERVICES row.
     */
    fun markSelectedItems() {
        val selectedParents = ZangiEngine.getInstance().transportService.getAdditionalProfileFields(profile?.businessWhatDoYouHaveOfferParentsIds)
        val selectedProducts = ZangiEngine.getInstance().transportService.getAdditionalProfileFields(profile?.businessWhatDoYouHaveOfferProductsIds)
        val selectedServices = ZangiEngine.getInstance().transportService.getAdditionalProfileFields(profile?.businessWhatDoYouHaveOfferServicesIds)
        for (index in dataSource.indices) {
            for (element in selectedParents.indices) {
                if (index == selectedParents[element].type) {
                    dataSource[index].isEditable = true
                    dataSource[index].isHovered = true
                }
            }
            for (element in selectedServices.indices) {
                if (dataSource[index].viewType === ProfileOption.SERVICES) {
                    for (index2 in dataSource[index].children.indices) {
                        val child = dataSource[index].children[index2]
                        if (index2 == selectedServices[element].type - 100) {
                            dataSource[index].isEditable = true
                            child.isEditable = true
                            child.isHovered = true
                        }
                    }
                }
            }
            for (element in selectedProducts.indices) {
                if (dataSource[index].viewType === ProfileOption.PRODUCTS) {
                    for (index2 in dataSource[index].children.indices) {
                        val child = dataSource[index].children[index2]
                        if (index2 == selectedProducts[element].type - 200) {
                            dataSource[index].isEditable = true
                            child.isEditable = true
                            child.isHovered = true
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Both checks keep the list and screen from the first creation, so selections survive
        // recreation of the view.
        if (!this::dataSource.isInitialized) {
            dataSource = ArrayList()
            loadDataSource()
        }

        if (!this::rootView.isInitialized) {
            // The base onCreateView runs only on first creation; the mainView used below and
            // returned comes from the base class.
            super.onCreateView(inflater, container, savedInstanceState)
            rootView = SCChangeWhatDoYouHaveScreen(MainApplication.getMainContext(), false, false)
            mainView.addView(rootView)
        }

        // Read again on every creation, so the fragment always works on the profile the activity
        // currently holds.
        profile = getBaseActivity()?.getUserProfile()
        itemPosition = getBaseActivity()?.getInfoPageItemPostition() ?: 0

        // The frame spans the full screen width and the navigation bar height.
        rootView.frame = Frame(0f, 0f, BaseScreen.getConfigurationService().screenWidth, (BaseScreen.getConfigurationService().navigationBarHeight).toFloat())

        // Held weakly so the screen does not keep the fragment alive.
        rootView.delegate = WeakReference(this)

        setHomeAsUp(true)
        setSearchEnabled(false)
        startRecordVideo()
        rootView.setTitleText(resources.getString(R.string.sc_what_do_you_have_to_offer))
        rootView.setTitleDescriptionText(resources.getString(R.string.sc_what_do_you_have_to_offer_description))

        activity?.window?.setSoftInputMode(15)

        // Flags are set before the list is assigned so the first render already shows the saved
        // selections.
        markSelectedItems()
        rootView.dataSource = dataSource

        return mainView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // On Home the three id strings are emptied first, because collectSelectedItems writes a
        // string only when at least one field of that kind is flagged. Without this step, a kind
        // with nothing selected would keep its old ids.
        when (item?.itemId) {
            android.R.id.home -> {
                profile!!.businessWhatDoYouHaveOfferServicesIds = ""
                profile!!.businessWhatDoYouHaveOfferProductsIds = ""
                profile!!.businessWhatDoYouHaveOfferParentsIds = ""
                collectSelectedItems()
                val intent = Intent()
                // Receivers read the edited profile, the row position and the view type back by
                // these keys.
                intent.putExtra("CHANGE_PROFILE_INFO_PROFILE_ITEMS", profile)
                intent.putExtra("CHANGE_PROFILE_INFO_ITEM_POSITION", itemPosition)
                intent.putExtra("itemviewType", getBaseActivity()?.itemviewType)
                NotificationCenter.postNotification(NotificationCenter.NotificationId.CHANGE_PROFILE_INFO_SCREEN_ITEMS, intent)
            }
        }
        // The base result is returned for every item, Home included, so the base handling still
        // runs after the notification.
        return super.onOptionsItemSelected(item)
    }

    override fun onTextChangetListner(sequence: CharSequence?) {
        typedText = sequence.toString()
    }

    /**
     * Filters viewModel's list rather than dataSource, keeping items whose name contains the query
     * in any letter case. An empty or null query shows that whole list.
     */
    override fun onQueryChanged(query: String?) {
        val filteredList = ArrayList<SociosListItem>()
        if(TextUtils.isEmpty(query)) {
            rootView.dataSource = viewModel.dataSource
        } else {
            for (i in viewModel.dataSource.indices) {
                val name = viewModel.dataSource[i].name
                if (name.contains(query!!, ignoreCase = true)) {
                    filteredList.add(viewModel.dataSource[i])
                }
            }
            rootView.dataSource = filteredList
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
    }

}
