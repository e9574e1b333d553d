/*
 * Collects which funding categories, services and products the user is looking for during
 * registration, and writes them onto the profile held by RegistrationActivity. attachActivity must
 * run first, because it loads the category list and fetches the profile through a weak activity
 * reference. Item clicks check again whether any top-level category is selected and enable
 * continue on the weakly held SCFragmentListener. On continue, the selections become numbered
 * AdditionalProfileField entries saved through the transport service, comma-joined onto the
 * profile, and the flow moves to SHOW_SC_WHAT_DO_YOU_HAVE.
 */
package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.AdditionalProfileField
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ProfileSubProduct
import com.zalrebex.zangi.core.model.contact.ProfileSubService
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.utils.SocioCategories
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

class WhatAreYouLookingViewModel : ViewModel(), RegistrationDelegate {

    lateinit var dataSource: ArrayList<SociosListItem>
    private var activityRef: WeakReference<Activity>? = null
    private var registrationActivityRef: WeakReference<RegistrationActivity>? = null
    private var userProfile: Profile? = null
    private var callbackRef: WeakReference<SCFragmentListener>? = null
    private var enteredText: String? = null
    /**
     * Holds 1 when the keep checkbox is checked and 0 otherwise; it is passed to
     * setPrivateWhatAreYouLooking on continue.
     */
    private var keepChecked = 0

    /**
     * These lists are cleared when selections are applied. Each add call re-sends the whole list,
     * and the joined result overwrites the profile field.
     */
    private val parentFields = ArrayList<AdditionalProfileField>()
    private val serviceFields = ArrayList<AdditionalProfileField>()
    private val productFields = ArrayList<AdditionalProfileField>()

    /**
     * Product types are offset by 200, so the child at index 3 becomes type 203; the index is the
     * child's position inside its parent category. The comma-joined result of saving the whole
     * list replaces the product ids on the profile, which must be non-null at this point.
     */
    private fun addProductIds(item: SociosListItem, position: Int) {
        productFields.add(AdditionalProfileField().apply {
             type = position + 200
              other = ""
        })
        ZangiEngine.getInstance().transportService
               .saveAdditionalProfileFields(productFields)
                .run {  userProfile!!.businessWhatAreYouLookingProductsIds = AppUtils.joinWithCommas(this) }

    }

    /**
     * Works like products but with an offset of 100, so the service child at index 0 becomes type
     * 100.
     */
    private fun addServiceIds(item: SociosListItem, position: Int) {
        serviceFields.add(AdditionalProfileField().apply {
            type = position + 100
            other = ""
        })
        ZangiEngine.getInstance().transportService
                .saveAdditionalProfileFields(serviceFields)
                .run {  userProfile!!.businessWhatAreYouLookingServicesIds = AppUtils.joinWithCommas(this) }
    }

    /**
     * Parent categories use their position in dataSource unchanged, so the third category is type
     * 2.
     */
    private fun addParentIds(item: SociosListItem, position: Int) {
        parentFields.add(AdditionalProfileField().apply {
            type = position
        })
        ZangiEngine.getInstance().transportService
                .saveAdditionalProfileFields(parentFields)
                .run {  userProfile!!.businessWhatAreYouLookingParentsIds = AppUtils.joinWithCommas(this) }
    }

    fun loadDataSource() {
        dataSource = SocioCategories.getFundingCategories()
    }

    fun updateCheckedState() {
        // Continue is enabled when at least one top-level item has isEditable set; children are
        // not checked here. With no listener, or a collected one, nothing happens.
        val canBecontinued = dataSource.any({ it.isEditable })
        callbackRef?.let { it.get()?.setContinueEnabled(canBecontinued) }
    }

    fun setCallbackRef(callback: WeakReference<SCFragmentListener>?) {
        callbackRef = callback
    }

    override fun collectionViewItemClick(position: Int, view: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        updateCheckedState()
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType  {
        // A loading item opens as the plain other-view type, and any other item opens with the
        // list variant.
        if (model.isLoading)
            return ItemViewType.TYPE_OF_ZOTHER_VIEW
        else
            return ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST
    }

    override fun onBackBtnClick() {
        activityRef?.let {it.get()?.onBackPressed()}
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
    }

    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()

        // Selections are applied before the profile is handed back, so setUSerProfile receives the
        // updated id strings.
        applySelections()
        userProfile?.setPrivateWhatAreYouLooking(keepChecked)
        registrationActivityRef?.let {it.get()?.setUSerProfile(userProfile)}
        registrationActivityRef?.let {it.get()?.show(RegistrationActivity.StackEnum.SHOW_SC_WHAT_DO_YOU_HAVE)}
    }

    override fun onKeepCheckBoxClick(checked: Boolean) {
        keepChecked = if (checked) 1 else 0
    }

    override fun onLinkTextClick(url: String) {

        super.onLinkTextClick(url)
    }

    override fun onSkipButtonClicked() {

        super.onSkipButtonClicked()

        // Skipping stores 1 as the privacy flag and applies no selections.
        userProfile?.setPrivateWhatAreYouLooking(1)
        registrationActivityRef?.let {it.get()?.setUSerProfile(userProfile)}
        registrationActivityRef?.let {it.get()?.show(RegistrationActivity.StackEnum.SHOW_SC_WHAT_DO_YOU_HAVE)}
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, itemList: ArrayList<SociosListItem>, itemViewType: Int) {
        super.onStatusScreenGenderItemModel(model, itemList, itemViewType)
    }

    override fun onTextChangetListner(charSequence: CharSequence?) {
        enteredText = charSequence.toString()
    }

    /**
     * Each call rebuilds the ids from the current selection only. For each selected category, its
     * selected children go to the product or service list by viewType, and then the category
     * itself is added. Unselected categories and their children are skipped.
     */
    fun applySelections() {
        parentFields.clear()
        serviceFields.clear()
        productFields.clear()

        dataSource.forEachIndexed { position, item ->
            if (item.isEditable) {
                if (item.viewType == ProfileOption.PRODUCTS) {
                    item.children.forEachIndexed {index, productItem ->
                        if (productItem.isEditable) {
                            addProductIds(productItem, index)
                        }
                    }
                } else if (item.viewType == ProfileOption.SERVICES) {
                    item.children.forEachIndexed {index, serviceItem ->
                        if (serviceItem.isEditable) {
                            addServiceIds(serviceItem, index)
                        }
                    }
                }

                addParentIds(item, position)
            }
        }
    }

    fun attachActivity(activity: Activity?) {
        activityRef = WeakReference<Activity>(activity)

        // The list is loaded once per view model, so the selection flags on the items survive a
        // second attach.
        if (!::dataSource.isInitialized) {
            dataSource = ArrayList()
            loadDataSource()
        }

        // The activity must be a RegistrationActivity, or the cast throws; with a null activity on
        // the first call, no profile is fetched.
        activityRef?.let {it.get()?.let { registrationActivityRef = WeakReference(it as RegistrationActivity) } }

        userProfile = registrationActivityRef?.let { it.get()?.getUserProfile() }

        if (userProfile?.product == null) {
            ProfileSubProduct()
        }

        if (userProfile?.service == null) {
            ProfileSubService()
        }

    }
}
