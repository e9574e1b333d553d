/*
 * A view model for a registration step in which the user marks offer categories and their
 * sub-items. attachActivity must run first: it builds the category list once and reads the profile
 * from the hosting RegistrationActivity. Item clicks re-check the selection and report it to the
 * listener. Continue turns the marked items into typed profile fields, converts them through the
 * transport service, and writes comma-joined results onto the profile before handing it back and
 * opening the hobbies screen.
 */
package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.AdditionalProfileField
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ProfileSubProductOffer
import com.zalrebex.zangi.core.model.contact.ProfileSubServiceOffer
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.utils.SocioCategories
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

class WhatDoYouHaveViewModel : ViewModel(), RegistrationDelegate {

    lateinit var dataSource: ArrayList<SociosListItem>
    private var currentText: String? = null
    private var keepChecked = 0
    private var listenerRef : WeakReference<CheckBoxListener>? = null

    private var activityRef: WeakReference<Activity>? = null
    private var registrationRef: WeakReference<RegistrationActivity>? = null
    private var profile: Profile? = null
    private val parentOfferFields = ArrayList<AdditionalProfileField>()
    private val serviceOfferFields = ArrayList<AdditionalProfileField>()
    private val productOfferFields = ArrayList<AdditionalProfileField>()

    fun attachActivity(activity: Activity) {
        activityRef = WeakReference(activity)
        // The list is built only on the first attach, so marks made earlier survive later attaches
        // to a new activity.
        if (!::dataSource.isInitialized) {
            dataSource = ArrayList()
            loadDataSource()
        }
        if (activityRef?.get() != null) {
            // The activity must be a RegistrationActivity; any other type makes this cast throw.
            val activity = activityRef!!.get() as RegistrationActivity
            registrationRef = WeakReference(activity)
        }
        profile = registrationRef?.get()?.getUserProfile()
        // The offer objects built here are not attached to the profile
        profile?.subProductOffer ?: ProfileSubProductOffer()
        profile?.subServiceOffer ?: ProfileSubServiceOffer()
    }

    fun loadDataSource() {
        dataSource = SocioCategories.getFundingCategoriesWithFlags()
    }

    override fun onBackBtnClick() {
        activityRef?.get()?.onBackPressed()
    }

    /**
     * A top-level item's isEditable flag serves as its selected state. The listener gets true as
     * soon as any top-level item has it set, and false for an empty list.
     */
    fun updateSelectionState() {
        var hasSelectedFlag = false
        for (item in dataSource) {
            if (item.isEditable) {
                hasSelectedFlag = true
                break
            }
        }
        listenerRef?.get()?.onCheckChanged(hasSelectedFlag)
    }

    fun setListener(listener : WeakReference<CheckBoxListener>){
        listenerRef = listener
    }

    override fun collectionViewItemClick(
        position: Int,
        view: ZCollectionView<SociosListItem>?,
        model: SociosListItem?
    ) {
        updateSelectionState()
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return if (model.isLoading) {
            ItemViewType.TYPE_OF_ZOTHER_VIEW
        } else {
            ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST
        }
    }

    override fun onTextChangetListner(editable: CharSequence?) {
        // Kotlin's toString on a null receiver returns "null", so a null argument stores that
        // text.
        currentText = editable.toString()
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        if (isChecked) {
            keepChecked = 1
        } else {
            keepChecked = 0
        }
    }

    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
        // Skipping always stores 1, whatever the keep checkbox says.
        profile?.privateWhatDoYouOffer = 1
        registrationRef?.get()?.setUSerProfile(profile)
        registrationRef?.get()?.show(RegistrationActivity.StackEnum.SHOW_SC_HOBIES)
    }

    fun saveSelectedOffers() {
        // The lists are cleared so that pressing continue again does not add the same fields
        // twice.
        parentOfferFields.clear()
        serviceOfferFields.clear()
        productOfferFields.clear()
        for (i in dataSource.indices) {
            val parentItem = dataSource[i]
            // Children count only when their parent is marked; marked children under an unmarked
            // parent are ignored. Example: a marked PRODUCTS parent at index 2 with children 0 and
            // 3 marked gives product types 200 and 203, then parent type 2.
            if (parentItem.isEditable) {
                if (parentItem.viewType == ProfileOption.PRODUCTS) {
                    for (j in parentItem.children.indices) {
                        val childItem = parentItem.children[j]
                        if (childItem.isEditable) {
                            addProductOfferField(childItem, j)
                        }
                    }
                } else if (parentItem.viewType == ProfileOption.SERVICES) {
                    for (j in parentItem.children.indices) {
                        val childItem = parentItem.children[j]
                        if (childItem.isEditable) {
                            addServiceOfferField(childItem, j)
                        }
                    }
                }
                // Every marked parent is recorded after its children, whatever its view type.
                addParentOfferField(parentItem, i)
            }
        }
    }

    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()
        // The ids must be written before the profile is handed to the activity. With nothing
        // marked, the three id fields keep their earlier values.
        saveSelectedOffers()
        // The value is 1 when the keep checkbox was last checked, otherwise 0.
        profile?.privateWhatDoYouOffer = keepChecked
        registrationRef?.get()?.setUSerProfile(profile)
        registrationRef?.get()?.show(RegistrationActivity.StackEnum.SHOW_SC_HOBIES)
    }

    // Product offer types are stored with an offset of 200
    private fun addProductOfferField(model: SociosListItem, position: Int) {
        val productOfferItem = AdditionalProfileField()
        productOfferItem.type = position + 200
        productOfferItem.other = ""
        productOfferFields.add(productOfferItem)
        // Each call sends the whole list gathered so far and overwrites the profile field, so the
        // last call leaves all marked products joined. profile must be non-null here or the call
        // throws.
        val convertedItems = ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(productOfferFields)
        profile!!.businessWhatDoYouHaveOfferProductsIds = AppUtils.joinWithCommas(convertedItems)
    }

    // Service offer types are stored with an offset of 100
    private fun addServiceOfferField(model: SociosListItem, position: Int) {
        val serviceOfferItem = AdditionalProfileField()
        serviceOfferItem.type = position + 100
        serviceOfferItem.other = ""
        serviceOfferFields.add(serviceOfferItem)
        // As with products, the final call leaves every marked service, with types 100 + child
        // index.
        val convertedItems = ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(serviceOfferFields)
        profile!!.businessWhatDoYouHaveOfferServicesIds = AppUtils.joinWithCommas(convertedItems)
    }

    private fun addParentOfferField(model: SociosListItem, position: Int) {
        val parentOfferItem = AdditionalProfileField()
        // Parent types are the bare list index, so they stay below the service and product ranges
        // only while there are fewer than 100 parents.
        parentOfferItem.type = position
        parentOfferFields.add(parentOfferItem)
        val convertedItems = ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(parentOfferFields)
        profile!!.businessWhatDoYouHaveOfferParentsIds = AppUtils.joinWithCommas(convertedItems)
    }
}
