/*
 * Registration step that shows a selectable category list in a SCHobbiesScreen. onCreateView
 * builds the screen only once and reuses it on later calls, but re-applies the frame, toolbar
 * flags and titles every time. onActivityCreated runs after the view exists; it wires the screen's
 * delegate and data source to the view model and sets the initial enabled state from the current
 * selection. Afterwards the view model reports changes through setContinueEnabled, which keeps the
 * continue button and the keep checkbox in step.
 */
package com.zalrebex.zangi.socios.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import com.zalrebex.zangi.socios.utils.SocioCategories
import java.lang.ref.WeakReference

/**
 * Goals selection step of registration; item state lives in WhatAreYouLookingViewModel and continue or skip
 * both lead to SHOW_SC_WHAT_DO_YOU_HAVE.
 */
class SCHobbiesFragment : SearchToolbarFragment(), RegistrationDelegate, SCFragmentListener {

    /**
     * Assigned in onActivityCreated; any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: WhatAreYouLookingViewModel

    /**
     * Kept on the fragment instance, so a recreated view reuses the same screen and its state
     * instead of rebuilding it.
     */
    lateinit var rootView: SCHobbiesScreen

    /**
     * A plain nullable cast: null when detached, but a ClassCastException if the host is some
     * other activity.
     */
    val registrationScreen: RegistrationNavigator?
        get() = activity as RegistrationActivity?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Only the first call runs super.onCreateView and constructs the screen. The third
        // constructor argument is true only when getFundingCategories has more than six entries,
        // so seven gives true and six gives false.
        if (!this::rootView.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            rootView = SCHobbiesScreen(MainApplication.getMainContext(), false, SocioCategories.getFundingCategories().size > 6, true)
            mainView.addView(rootView)
        }
        val settings = BaseCallScreenFragment.getSettings()
        val height = settings.navigationBarHeight
        val width = settings.screenWidth
        // The list's registration-page flag is reset to false on every view creation.
        rootView.collectionView.isRegistrationPage = false
        rootView.frame = Frame(0.0f, 0.0f, width, height.toFloat())
        registrationScreen?.setToolbarVisibility(false)
        registrationScreen?.setBackIconVisibility(false)
        setHomeAsUp(true)
        setSearchEnabled(false)
        startRecordVideo()
        rootView.setTitleText(resources.getString(R.string.sc_what_are_you_looking_for_title))
        rootView.setTitleDescriptionText(resources.getString(R.string.sc_what_are_you_looking_for_title_description))
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
        return mainView
    }

    override fun onBackBtnClick() {
        super.onBackBtnClick()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ViewModelProviders.of(this) scopes the view model to this fragment's ViewModelStore, so
        // it outlives configuration changes.
        viewModel = ViewModelProviders.of(this).get(WhatAreYouLookingViewModel::class.java)
        viewModel.attachActivity(activity)
        viewModel.setCallbackRef(WeakReference<SCFragmentListener>(this))

        // The screen's delegate is the view model, not this fragment, and it is held weakly.
        rootView.delegate = WeakReference<RegistrationDelegate>(viewModel)
        rootView.dataSource = viewModel.dataSource

        // When nothing is checked, continue is disabled and the checkbox is not clickable. The
        // scroll bar flag is set only for more than six items, so seven items set it and six do
        // not.
        val selectedDone = SCHobbiesScreen.containsCheckedItem(viewModel.dataSource)
        rootView.continueButton.isEnabled = selectedDone
        rootView.isscroolBarVisibly = viewModel.dataSource.size > 6
        rootView.keepView.checkBox.isClickable = selectedDone
    }

    companion object {
        /**
         * Readable from anywhere, but only this class can reassign it.
         */
        var screenTag = "SCGoalsFragment"
            private set
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Applies the same two toggles as the initial setup in onActivityCreated.
     */
    override fun setContinueEnabled(enable: Boolean) {
        rootView.continueButton.isEnabled = enable
        rootView.keepView.checkBox.isClickable = enable
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        super.onKeepCheckBoxClick(isChecked)
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
    }

    override fun collectionViewItemClick(index: Int, collectionView: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        super.collectionViewItemClick(index, collectionView, item)
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, data: kotlin.collections.ArrayList<SociosListItem>, index: Int) {
        super.onStatusScreenGenderItemModel(model, data, index)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super.getOpenedItemViewType(model)
    }

    /**
     * The superclass handler runs before the navigator is asked to show the next step.
     */
    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()
        registrationScreen?.show(RegistrationActivity.StackEnum.SHOW_SC_WHAT_DO_YOU_HAVE)
    }

    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
        registrationScreen?.show(RegistrationActivity.StackEnum.SHOW_SC_WHAT_DO_YOU_HAVE)
    }

    override fun onLinkTextClick(link: String) {
        super.onLinkTextClick(link)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super.onTextChangetListner(s)
    }

}
