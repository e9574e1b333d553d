/*
 * Lets the user pick the categories they are looking for, and services and products under them,
 * and writes those picks into the user's profile. The category list and the screen are built only
 * on the first onCreateView. On each onCreateView the profile is fetched from the host activity
 * and items already stored in it are marked selected. Pressing home rebuilds the profile's three
 * id strings from the editable items and broadcasts the profile through NotificationCenter.
 * Categories are matched by their index in dataSource and children by their index in their
 * parent's children list.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Intent
import android.os.Bundle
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
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.callbacks.ContactInfoItem
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCChangeGoalsScreen
import com.zalrebex.zangi.socios.utils.SocioCategories
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Set as the screen's delegate through a WeakReference in onCreateView, so the screen does not
 * hold the fragment strongly.
 */
class SCChangeGoalsFragment : SCBaseFragment(), RegistrationDelegate, SCFragmentListener {

    lateinit var rootView: SCChangeGoalsScreen
    /**
     * Top-level categories, built once and kept across view recreation, so selection flags set on
     * its items persist while the fragment lives.
     */
    lateinit var dataSource: ArrayList<SociosListItem>
    private var profile: Profile? = null
    private var inputText: String? = null
    private var infoPagePosition: Int? = null

    /**
     * Uses the plain variant while the item is still loading and the list variant once it has
     * loaded.
     */
    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        if (model.isLoading) {
            return ItemViewType.TYPE_OF_ZOTHER_VIEW
        }
        return ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The lateinit check keeps the category list, and any flags on its items, instead of
        // reloading it when the view is recreated.
        if (!::dataSource.isInitialized) {
            dataSource = ArrayList()
            loadDataSource()
        }
        // The profile must be fetched before markSelectedItems below, which reads the saved ids
        // from it; infoPagePosition falls back to 0 when there is no activity or value.
        profile = getBaseActivity()?.getUserProfile()
        infoPagePosition = getBaseActivity()?.getInfoPageItemPostition() ?: 0

        // The screen is built and added to the main view only once; later calls reuse it.
        if (!::rootView.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            rootView = SCChangeGoalsScreen(MainApplication.getMainContext(), false, false)
            getMainView().addView(rootView)
        }

        // Runs on every view creation, so flags from the profile's stored ids are applied again on
        // top of the existing items.
        markSelectedItems()

        rootView.dataSource = dataSource

        val navBarHeight = BaseScreen.getConfigurationService().getNavigationBarHeight()
        val screenWidth = BaseScreen.getConfigurationService().getScreenWidth()

        rootView.frame = Frame(0f, 0f, screenWidth, navBarHeight)

        setHomeAsUp(true)
        setSearchEnabled(false)
        startRecordVideo()

        rootView?.delegate = WeakReference(this)

        rootView.setTitleText(resources.getString(R.string.sc_what_are_you_looking_for_title))
        rootView.setTitleDescriptionText(resources.getString(R.string.sc_what_are_you_looking_for_title_description))

        activity?.window?.setSoftInputMode(15)

        return getMainView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Only the home button saves. The three strings are emptied first so that a group with no
        // editable entry ends up empty, since collectSelections only writes a string when it adds
        // a field of that group.
        if (item?.itemId == android.R.id.home) {
            profile!!.setBusinessWhatAreYouLookingServicesIds("")
            profile!!.setBusinessWhatAreYouLookingProductsIds("")
            profile!!.setBusinessWhatAreYouLookingParentsIds("")

            collectSelections()

            // The profile, position and item view type travel as Intent extras to whatever handles
            // CHANGE_PROFILE_INFO_SCREEN_ITEMS; normal up handling then continues through super.
            val intent = Intent()
            intent.putExtra("CHANGE_PROFILE_INFO_PROFILE_ITEMS", profile)
            intent.putExtra("CHANGE_PROFILE_INFO_ITEM_POSITION", infoPagePosition)
            intent.putExtra("itemviewType", getBaseActivity()?.getItemviewType())
            NotificationCenter.postNotification(NotificationId.CHANGE_PROFILE_INFO_SCREEN_ITEMS, intent)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Replaces dataSource with the funding categories; called once, from onCreateView.
     */
    fun loadDataSource() {
        MainApplication.getMainContext().getResources()

        dataSource = SocioCategories.getFundingCategories()
    }

    override fun onTextChangetListner(s: CharSequence?) {
        inputText = s.toString()
    }

    /**
     * Accumulators for collectSelections, cleared at its start and grown by the add methods below.
     */
    private val parentFields = arrayListOf<AdditionalProfileField>()
    private val serviceFields = arrayListOf<AdditionalProfileField>()
    private val productFields = arrayListOf<AdditionalProfileField>()

    /**
     * The parent field's type is the category's index in dataSource. Each call saves the whole
     * list gathered so far and overwrites the parent id string, so after the loop the string holds
     * ids for every editable category.
     */
    private fun addParentField(item: SociosListItem, position: Int) {
        val newField = AdditionalProfileField()
        newField.type = position
        parentFields.add(newField)

        val listOfParentIds = ZangiEngine.getInstance().getTransportService().saveAdditionalProfileFields(parentFields)
        profile!!.setBusinessWhatAreYouLookingParentsIds(AppUtils.joinWithCommas(listOfParentIds))
    }

    // Service ids are stored offset by 100, product ids by 200
    private fun addServiceField(item: SociosListItem, position: Int) {
        val newField = AdditionalProfileField()
        newField.type = position + 100
        newField.other = ""
        serviceFields.add(newField)

        val listOfServiceIds = ZangiEngine.getInstance().getTransportService().saveAdditionalProfileFields(serviceFields)
        profile!!.setBusinessWhatAreYouLookingServicesIds(AppUtils.joinWithCommas(listOfServiceIds))
    }

    /**
     * Same as addServiceField but with the product offset, so child index 1 becomes type 201.
     */
    private fun addProductField(item: SociosListItem, position: Int) {
        val newField = AdditionalProfileField()
        newField.type = position + 200
        newField.other = ""
        productFields.add(newField)

        val listOfProductIds = ZangiEngine.getInstance().getTransportService().saveAdditionalProfileFields(productFields)
        profile!!.setBusinessWhatAreYouLookingProductsIds(AppUtils.joinWithCommas(listOfProductIds))
    }

    /**
     * Walks only editable categories. In a PRODUCTS or SERVICES category, each editable child adds
     * a field typed by its child index plus the offset, then the category is added by its own
     * index. Example: an editable SERVICES item at index 3 with editable children 0 and 2 gives
     * service types 100 and 102 and parent type 3.
     */
    fun collectSelections() {
        parentFields.clear()
        serviceFields.clear()
        productFields.clear()
        for (i in 0 until dataSource.size) {
            val item = dataSource[i]
            if (item.isEditable) {

                if (item.viewType == ProfileOption.PRODUCTS) {
                    for (j in 0 until item.children.size) {
                        val child = item.children[j]
                        if (child.isEditable) {
                            addProductField(child, j)
                        }
                    }
                } else if (item.viewType == ProfileOption.SERVICES) {
                    for (j in 0 until item.children.size) {
                        val child = item.children[j]
                        if (child.isEditable) {
                            addServiceField(child, j)
                        }
                    }
                }

                addParentField(item, i)
            }
        }
    }

    /**
     * Casts the host activity to BaseFragmentActivity and exposes it as ContactInfoItem; null when
     * the fragment is not attached.
     */
    fun getBaseActivity(): ContactInfoItem? {
        return activity as BaseFragmentActivity?
    }

    /**
     * Inverse of collectSelections: turns the profile's stored id strings back into fields through
     * the transport service and flags the matching items.
     */
    fun markSelectedItems() {
        val savedParents = ZangiEngine.getInstance().getTransportService().getAdditionalProfileFields(profile?.getBusinessWhatAreYouLookingParentsIds())
        val savedProducts = ZangiEngine.getInstance().getTransportService().getAdditionalProfileFields(profile?.getBusinessWhatAreYouLookingProductsIds())
        val savedServices = ZangiEngine.getInstance().getTransportService().getAdditionalProfileFields(profile?.getBusinessWhatAreYouLookingServicesIds())

        for (i in 0 until dataSource.size) {

            // A parent matches when its stored type equals the item's index; it is marked both
            // selected and hovered.
            for (j in 0 until savedParents.size) {
                if (i == savedParents.get(j).type) {
                    dataSource.get(i).selected = true
                    dataSource.get(i).isHovered = true
                }
            }


            // A stored service of type 102 selects and hovers child 2 of any SERVICES category,
            // and marks that category selected but not hovered.
            for(j in 0 until savedServices.size) {
                if (dataSource[i].viewType == ProfileOption.SERVICES) {
                    for (l in 0 until dataSource[i].children.size) {
                        val child = dataSource[i].children.get(l)
                        if (l == savedServices.get(j).type - 100) {
                            dataSource[i].selected = true
                            child.selected = true
                            child.isHovered = true
                        }
                    }
                }
            }

            // Products follow the same rule with the 200 offset: type 201 selects child 1 of any
            // PRODUCTS category.
            for(j in 0 until savedProducts.size) {
                if (dataSource[i].viewType == ProfileOption.PRODUCTS) {
                    for (l in 0 until dataSource[i].children.size) {
                        val child = dataSource[i].children.get(l)
                        if (l == savedProducts.get(j).type - 200) {
                            dataSource[i].selected = true
                            child.selected = true
                            child.isHovered = true
                        }
                    }
                }
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * getTag returns this value; the init block assigns the same string as the initializer.
     */
    companion object {
        fun getTag(): String {
            return tag
        }

        private var tag = "SCChangeGoalsFragment"

        init {
            tag = "SCChangeGoalsFragment"
        }
    }

}
