/*
 * Shows a checkable list of "what do you have to offer" categories during registration and lets
 * the user filter it by text. onCreateView builds the SCHobbiesScreen once and sets frame, toolbar
 * and title on every call. onActivityCreated, which runs after it, gets a fragment-scoped
 * WhatDoYouHaveViewModel, makes it the screen's delegate and data source, and enables Continue
 * only when an item is already checked. onQueryChanged swaps the screen's list between the full
 * view-model list and a filtered copy. Skip and Continue both navigate to SHOW_SC_HOBIES.
 */
package com.zalrebex.zangi.socios.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import com.zalrebex.zangi.socios.utils.SocioCategories
import java.lang.ref.WeakReference

class HobbiesFragment : SCBaseFragment(), CheckBoxListener, RegistrationDelegate {
    /**
     * Owns the full category list; it is never replaced by filtering, so clearing the query can
     * restore it.
     */
    private lateinit var viewModel: WhatDoYouHaveViewModel
    /**
     * Must be built by onCreateView before onActivityCreated reads it, which the fragment
     * lifecycle order ensures.
     */
    lateinit var rootView: SCHobbiesScreen


    fun getRegistrationActivity(): RegistrationNavigator? {
        return activity as RegistrationActivity?
    }

    /**
     * The keep-checkbox becomes clickable only while Continue is enabled.
     */
    override fun setContinueEnabled(enabled: Boolean) {
        rootView.continueButton.isEnabled = enabled
        rootView.keepView.checkBox.isClickable = enabled
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProviders.of(this) scopes the model to this fragment, so the same instance and
        // its checked state return across configuration changes.
        viewModel = ViewModelProviders.of(this).get(WhatDoYouHaveViewModel::class.java)
        viewModel.attachActivity(requireActivity())
        viewModel.setListener(WeakReference(this))
        rootView.delegate = WeakReference(viewModel)
        rootView.dataSource = viewModel.dataSource
        // A list of 7 items shows the scroll bar; one of 6 hides it.
        rootView.isscroolBarVisibly = viewModel.dataSource.size > 6
        setContinueEnabled(SCHobbiesScreen.containsCheckedItem(viewModel.dataSource))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Built only once; later calls keep the same screen and its state.
        if (!::rootView.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)

            rootView = SCHobbiesScreen(MainApplication.getMainContext(), false, SocioCategories.getFundingCategoriesWithFlags().size > 6, true)
            mainView.addView(rootView)
        }

        val navigationBarHeight = BaseScreen.getConfigurationService().getNavigationBarHeight()
        val screenWidth = BaseScreen.getConfigurationService().getScreenWidth()

        // Everything from here runs on every call, so a recreated view gets its layout and toolbar
        // state again.
        rootView.collectionView.isRegistrationPage = false
        rootView.frame = Frame(0f, 0f, screenWidth, navigationBarHeight)
        getRegistrationActivity()?.setToolbarVisibility(false)
        getRegistrationActivity()?.setBackIconVisibility(false)
        setHomeAsUp(true)
        setSearchEnabled(false)
        startRecordVideo()

        rootView.setTitleText(getResources().getString(R.string.sc_what_do_you_have_to_offer))
        rootView.setTitleDescriptionText(getResources().getString(R.string.sc_what_do_you_have_to_offer_description))

        activity?.getWindow()?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)

        return mainView
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super.onTextChangetListner(s)
    }

    override fun onLinkTextClick(url: String) {
        super.onLinkTextClick(url)
    }

    override fun onKeepCheckBoxClick(isCheck: Boolean) {
        super.onKeepCheckBoxClick(isCheck)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super.getOpenedItemViewType(model)
    }

    override fun collectionViewItemClick(row: Int, view: ZCollectionView<SociosListItem>?, data: SociosListItem?) {
        super.collectionViewItemClick(row, view, data)
    }

    /**
     * A null or empty query restores the full list. Otherwise each item whose name contains the
     * query, ignoring case, is copied into a new list: "mus" matches "Music".
     */
    override fun onQueryChanged(query: String?) {
        var tempArray = ArrayList<SociosListItem>()

        if (TextUtils.isEmpty(query)) {
            rootView.dataSource = viewModel.dataSource
        } else {
            for (i in 0 until viewModel.dataSource.size) {
                var itemName = viewModel.dataSource.get(i).name
                if (itemName.contains(query!!, true)) {
                    tempArray.add(viewModel.dataSource.get(i))
                }
            }
            rootView.dataSource = tempArray
        }
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, position: Int) {
        super.onStatusScreenGenderItemModel(model, list, position)
    }

    override fun onBackBtnClick() {
        super.onBackBtnClick()
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
    }


    /**
     * Skip and Continue both lead to the same SHOW_SC_HOBIES screen.
     */
    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_HOBIES)
    }

    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_HOBIES)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = "SCGoalsFragment"
    }
}
