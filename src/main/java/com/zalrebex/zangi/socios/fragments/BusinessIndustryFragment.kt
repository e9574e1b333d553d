/*
 * Runs the registration step where the user picks business industries and services from a category
 * list, and records the picks on the registration profile. onCreateView must run first: it loads
 * the list once, builds one SCHobbiesScreen, and takes the profile from the registration activity.
 * After that, the screen calls back through the RegistrationDelegate methods here for clicks,
 * search, text and the keep checkbox. On continue, editable items become AdditionalProfileField
 * lists, which go through the transport service and are joined into comma strings on that profile
 * before the business job step is shown.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.os.Bundle
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.AdditionalProfileField
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import com.zalrebex.zangi.socios.utils.SocioCategories
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

class BusinessIndustryFragment : SCBaseFragment(), RegistrationDelegate {


    /**
     * Holds the last text passed to onTextChangetListner and is read only when the OTHER item is
     * collected.
     */
    private var otherText: String? = null
    lateinit var dataSource: ArrayList<SociosListItem>
    private val selectedIndustryFields = ArrayList<AdditionalProfileField>()
    private val selectedServiceFields = ArrayList<AdditionalProfileField>()
    /**
     * onCreateView replaces this with the activity's profile, which may be null; both add methods
     * use !!, so collecting needs a non-null profile.
     */
    private var userProfile: Profile? = Profile()
    lateinit var sc: SCHobbiesScreen

    private fun loadDataSource() {
        dataSource = SocioCategories.getIndustries()
    }

    private fun addIndustryField(item: SociosListItem, position: Int) {
        val field = AdditionalProfileField()
        // The OTHER item stores its typed text and no type; it falls back to its index when no
        // text was typed. For example, OTHER at index 5 with text "x" gives other "x", and with
        // empty text gives type 5.
        if (item.viewType == ProfileOption.OTHER &&
                !otherText.isNullOrEmpty()) {
            field.other = otherText
        } else {
            field.type = position
        }
        selectedIndustryFields.add(field)
        // The id string is rebuilt from every field collected so far, so after the last call it
        // covers the whole selection.
        userProfile!!.businessIndustryIds = AppUtils.joinWithCommas(
                ZangiEngine.getInstance().getTransportService().saveAdditionalProfileFields(selectedIndustryFields))
    }

    private fun addServiceField(item: SociosListItem, position: Int) {
        val field = AdditionalProfileField()
        // A service type is its child index plus 100, so the child at index 3 becomes type 103.
        field.type = position + 100
        selectedServiceFields.add(field)
        userProfile!!.businessIndustryServicesIds = AppUtils.joinWithCommas(
                ZangiEngine.getInstance().getTransportService().saveAdditionalProfileFields(selectedServiceFields))
    }

    override fun hideKeyboard() {
        // Returns early unless the search field has focus or the screen reports the keypad open.
        if (searchText?.isFocused != true && !sc.isKeypadOpened) {
            return
        }
        val imm =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
    }

    /**
     * Collects the selected options into the user profile.
     */
    fun collectSelections() {
        // The selection lists and the id strings built from them are cleared first, so each call
        // rebuilds them from the current selection.
        selectedIndustryFields.clear()
        selectedServiceFields.clear()
        userProfile?.businessIndustryIds = null
        userProfile?.businessIndustryServicesIds = null
        // Each editable top-level item is stored by its own index, except the SERVICES item. For
        // SERVICES, each of its editable children is stored by its child index instead, and the
        // SERVICES item itself is not stored.
        for (i in 0 until dataSource.size) {
            if (dataSource[i].isEditable) {
                if (dataSource[i].viewType == ProfileOption.SERVICES) {
                    for (j in 0 until dataSource[i].children.size) {
                        if (dataSource[i].children[j].isEditable) {
                            addServiceField(dataSource[i].children[j], j)
                        }
                    }
                } else {
                    addIndustryField(dataSource[i], i)
                }
            }
        }
    }

    companion object

    fun getRegistrationActivity(): RegistrationNavigator? {
        return activity as RegistrationActivity?
    }

    override fun collectionViewItemClick(
        position: Int,
        view: ZCollectionView<SociosListItem>?,
        model: SociosListItem?
    ) {
        if (position < 0 && position > view?.dataSource!!.size) {
            return
        }
        // Recomputes the continue state from the view's whole list after each click, not just from
        // the clicked item.
        updateContinueButton(view!!.dataSource)
    }

    /**
     * Continue is enabled when at least one item is hovered; an empty list leaves it disabled.
     * Collecting, by contrast, reads isEditable.
     */
    fun updateContinueButton(list: ArrayList<SociosListItem>) {
        var isEnabled = false
        for (i in 0 until list.size) {
            if (list.get(i).isHovered) {
                isEnabled = true
                break
            }
        }
        setContinueEnabled(isEnabled)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        // Items still loading get the plain other view; all other items get the variant with a
        // list.
        return if (model.isLoading) ItemViewType.TYPE_OF_ZOTHER_VIEW
        else ItemViewType.TYPE_OF_ZOTHER_VIEW_HAVE_LIST
    }

    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
        hideKeyboard()
    }

    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
        // Selections are collected before the privacy flag is set and before navigating, so the
        // next step sees a filled profile.
        collectSelections()
        if (sc.keepView.checkBox?.isChecked!!) {
            userProfile?.privateBussinesIndustry = 1
        } else {
            userProfile?.privateBussinesIndustry = 0
        }
        hideKeyboard()
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_BUSINESS_JOB)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The category list is loaded only once and survives view recreation, so selections made
        // on it persist when the user comes back.
        if (!::dataSource.isInitialized) {
            dataSource = arrayListOf()
            loadDataSource()
        }
        // The screen is built and added only once; later calls reuse it and only refresh its data,
        // frame, delegate and labels.
        if (!(::sc.isInitialized)) {
            super.onCreateView(inflater, container, savedInstanceState)
            val context = MainApplication.getContext()
            // The scroll bar is shown only for more than six categories.
            val enabled = dataSource.size > 6
            // The second constructor parameter keeps its default value.
            sc = SCHobbiesScreen(
                    context, isscroolBarVisibly = enabled,
                    showArrow = true
            )
            mainView.addView(sc)
        }
        userProfile = getRegistrationActivity()?.userProfile
        sc.dataSource = dataSource
        // The screen spans the full width, with a height equal to the navigation bar height from
        // the configuration service.
        sc.frame = (
                Frame(
                        0f,
                        0f,
                        BaseScreen.getConfigurationService().screenWidth.toFloat(),
                        BaseScreen.getConfigurationService().navigationBarHeight.toFloat()
                )
        )
        updateContinueButton(dataSource)
        // The screen holds this fragment only through a WeakReference.
        sc.delegate = WeakReference(this)
        getRegistrationActivity()?.setToolbarVisibility(false)
        getRegistrationActivity()?.setBackIconVisibility(false)
        sc.titleLabel.text = resources.getString(R.string.sc_business_label_text)
        sc.titleDescriptionLabel.visibility = View.VISIBLE
        sc.titleDescriptionLabel
            .text = resources.getString(R.string.sc_business_industry_title_desctiption)
        setHomeAsUp(true)
        isSearchEnabled = false
        startRecordVideo()
        activity?.window?.setSoftInputMode(15)
        return mainView
    }

    override fun onKeepCheckBoxClick(isEnable: Boolean) {
        // The keep checkbox sets the privacy flag to 1 when checked and 0 when not. The continue
        // handler sets the flag again from the checkbox state.
        if (isEnable) {
            userProfile?.privateBussinesIndustry = 1
        } else {
            userProfile?.privateBussinesIndustry = 0
        }
    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        // Skipping marks the industry private and moves to the same next step without collecting
        // any selections.
        userProfile?.privateBussinesIndustry = 1
        hideKeyboard()
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_BUSINESS_JOB)
    }

    override fun onTextChangetListner(text: CharSequence?) {
        otherText = text.toString()
    }

    override fun onQueryChanged(query: String?) {
        val temp = ArrayList<SociosListItem>()
        // An empty or null query restores the full list. Otherwise, top-level items are kept when
        // their name contains the query, ignoring case; for example, "tech" keeps "Technology".
        // Children are not searched.
        if (TextUtils.isEmpty(query)) {
            sc.dataSource = dataSource
        } else {
            for (i in 0 until dataSource.size) {
                val currentName = dataSource[i].name
                if (currentName.contains(query!!, true)) {
                    temp.add(dataSource[i])
                }
            }
            // The filtered list is a new list holding the same item objects, so selections made
            // while filtering change the items in dataSource.
            sc.dataSource = temp
        }
    }

    fun setContinueEnabled(isEnable: Boolean) {
        sc.continueButton.isEnabled = isEnable
        // The keep checkbox can only be clicked while continue is enabled.
        sc.keepView.checkBox.isClickable = isEnable
    }

    override fun onStatusScreenGenderItemModel(
        model: SociosListItem,
        list: ArrayList<SociosListItem>,
        selectedIndex: Int
    ) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, selectedIndex)
    }
}
