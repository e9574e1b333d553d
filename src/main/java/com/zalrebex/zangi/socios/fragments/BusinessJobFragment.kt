/*
 * Shows a registration step with two job-level choices, professional and business owner, inside an
 * SCHobbiesScreen. It writes the chosen index and a privacy flag into the registration activity's
 * profile, then advances to the next step. onCreateView builds the list and screen only once per
 * fragment instance, and rebinds them and rereads the profile on every call. The screen reports
 * taps through the RegistrationDelegate callbacks. collectionViewItemClick clears the other
 * selected items and stores the collection view, which saveBusinessJobIds needs before it writes
 * anything. Continue stays enabled only while some item is hovered.
 */
package com.zalrebex.zangi.socios.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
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
import java.lang.ref.WeakReference

class BusinessJobFragment : SCBaseFragment(), RegistrationDelegate {

    /**
     * Set only in collectionViewItemClick, so it stays null until the user taps an item, and
     * saveBusinessJobIds then writes no ids.
     */
    var collectionView: ZCollectionView<SociosListItem>? = null
    lateinit var dataSource: ArrayList<SociosListItem>
    lateinit var sc: SCHobbiesScreen
    /**
     * Reread from the registration activity on each onCreateView; the privacy setters use ?. and
     * skip a null profile, but saveBusinessJobIds dereferences it with !!.
     */
    private var userProfile: Profile? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // These guards keep the same list and screen when the view is recreated, so item selection
        // survives going back to this step.
        if (!::dataSource.isInitialized) {
            dataSource = ArrayList()
            populateDataSource()
        }
        if (!::sc.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            // The third argument is dataSource.size > 6, which is false for the two items
            // populateDataSource adds.
            sc = SCHobbiesScreen(MainApplication.getMainContext(), false, dataSource.size > 6, false)
            getContainerLayout().addView(sc)
        }

        sc.dataSource = dataSource
        userProfile = getRegistrationActivity()?.userProfile


        getRegistrationActivity()?.setToolbarVisibility(false)
        getRegistrationActivity()?.setBackIconVisibility(false)
        val settings = BaseScreen.getConfigurationService()
        val y = settings.navigationBarHeight
        val settings1 = BaseScreen.getConfigurationService()
        val x = settings1.screenWidth

        // The frame spans the full screen width, and its height is taken from navigationBarHeight.
        sc.frame = Frame(0f, 0f, x, y)
        // A weak reference lets the screen call back without holding the fragment strongly.
        sc.delegate = WeakReference<RegistrationDelegate>(this)
        sc.titleLabel.text = resources.getString(R.string.sc_business_label_text)
        // Recomputed from the kept list, so a returning user finds Continue enabled if an item is
        // still hovered.
        updateContinueState(dataSource)
        sc.titleDescriptionLabel.visibility = View.VISIBLE
        sc.titleDescriptionLabel.text = resources.getString(R.string.sc_business_job_title_desctiption)
        setHomeAsUp(true)
        setSearchEnabled(false)
        startRecordVideo()
        activity?.window?.setSoftInputMode(15)
        return getContainerLayout()
    }

    /**
     * Returns null when detached; an activity that is not a RegistrationActivity makes the cast
     * throw ClassCastException.
     */
    fun getRegistrationActivity(): RegistrationNavigator? = (activity as RegistrationActivity?)

    fun setContinueEnabled(enabled: Boolean) {
        sc.continueButton.isEnabled = enabled
        // The keep checkbox can be toggled only while Continue is enabled.
        sc.keepView.checkBox.isClickable = enabled
    }

    /**
     * Insertion order fixes the ids saved later: professional is index 0 and business owner is
     * index 1.
     */
    private fun populateDataSource() {
        val item = SociosListItem(
                name = resources.getString(R.string.sc_professional),
                avatarResId = R.drawable.ic_sc_single_neutral_actions_big_green,
                viewType = ProfileOption.JOB_LEVEL_PROFESSION)

        dataSource.add(item)

        val item2 = SociosListItem(
                name = resources.getString(R.string.sc_business_owner),
                avatarResId = R.drawable.ic_sc_multiple_users_3_big_green,
                viewType = ProfileOption.JOB_LEVEL_BUSINESS_OWNER)

        dataSource.add(item2)
    }

    /**
     * Calls setBusinessJobIds with the index as a string for each editable item, for example "1"
     * when business owner is selected, then hands the profile back to the activity.
     */
    fun saveBusinessJobIds() {
        collectionView?.run {
            dataSource.forEachIndexed { index, sociosListItem ->
                if (sociosListItem.isEditable) {
                    userProfile!!.setBusinessJobIds(index.toString())
                }
            }
            getRegistrationActivity()?.setUSerProfile(userProfile)
        }

    }

    override fun collectionViewItemClick(indexPath: Int, collectionView: ZCollectionView<SociosListItem>?, model: SociosListItem?) {
        if (indexPath < 0 && indexPath > collectionView?.dataSource!!.size) {
            return
        }
        // Every editable item other than the tapped model is unselected and unhovered, which keeps
        // at most one choice active.
        dataSource.forEachIndexed { index, sociosListItem ->
            if (model != null && model != dataSource[index] && sociosListItem.isEditable) {
                sociosListItem.isEditable = false
                sociosListItem.isHovered = false
                collectionView?.notifyDataSetChanged()
            }
        }
        this.collectionView = collectionView
        // The collection view's own list is checked, since it may hold a filtered list.
        updateContinueState(collectionView!!.dataSource)
    }


    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
    }

    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
        // A checked box stores 1, otherwise 0.
        if (sc.keepView.checkBox.isChecked) {
            userProfile?.setPrivateBussinessJob(1)
        } else {
            userProfile?.setPrivateBussinessJob(0)
        }

        // The flag is set first so the profile passed to setUSerProfile already carries it.
        saveBusinessJobIds()
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_BUSINESS)
    }

    override fun onKeepCheckBoxClick(isClicked: Boolean) {
        if (isClicked) {
            userProfile?.setPrivateBussinessJob(1)
        } else {
            userProfile?.setPrivateBussinessJob(0)
        }
    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        // Skipping always marks the job as private and saves no job ids.
        userProfile?.setPrivateBussinessJob(1)
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_BUSINESS)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(s)
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, position: Int) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, position)
    }

    /**
     * Matching is a case-insensitive substring test, so "OWN" keeps any name containing "own"; a
     * null or empty query restores the full list.
     */
    fun filterItems(test: String?) {
        val arrayList = arrayListOf<SociosListItem>()
        if (TextUtils.isEmpty(test)) {
            sc.dataSource = dataSource
        } else {
            for (i in dataSource.indices) {
                if (dataSource[i].name.contains(test!!, true)) {
                    arrayList.add(dataSource[i])
                }
            }
            sc.dataSource = arrayList
        }
    }

    /**
     * Returns true as soon as any item in the list is hovered, so an empty list leaves Continue
     * disabled.
     */
    fun updateContinueState(list: ArrayList<SociosListItem>) {
        var isHovered = false
        list.forEach {
            if (it.isHovered) {
                isHovered = true
                return@forEach
            }
        }
        setContinueEnabled(isHovered)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super<RegistrationDelegate>.getOpenedItemViewType(model)
    }

    companion object {
    }

}
