/*
 * Runs a registration step where the user picks a business income bracket from four options, then
 * moves on to the goals screen. onCreateView builds the option list and the SCHobbiesScreen once,
 * then on every call rebinds the profile, data source, frame and delegate. Item clicks reset every
 * other editable item, recompute the continue state and keep the clicked collection view. Skip and
 * continue write the privacy flag into the activity's profile before showing the goals screen;
 * continue also saves the selected index through saveIncomeToProfile.
 */
package com.zalrebex.zangi.socios.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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

class BusinessIncomeFragment : SCBaseFragment(), RegistrationDelegate {
    private var profile: Profile? = null
    private var collectionView: ZCollectionView<SociosListItem>? = null

    companion object {
        /**
         * The scroll bar is shown only when the list holds more than this many options; with the
         * four populated options, 4 > 6 is false.
         */
        private const val MAX_ITEM_COUNT = 6
    }

    /**
     * Created once and kept across view recreation, because onCreateView checks isInitialized
     * before filling it.
     */
    lateinit var dataSource: ArrayList<SociosListItem>
    lateinit var hobbiesScreen: SCHobbiesScreen

    override fun onTextChangetListner(s: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(s)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super<RegistrationDelegate>.getOpenedItemViewType(model)
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, number: Int) {
        return super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, number)
    }

    override fun onBackgroundClick() {
        return super<RegistrationDelegate>.onBackgroundClick()
    }

    override fun onLinkTextClick(url: String) {
        return super<RegistrationDelegate>.onLinkTextClick(url)
    }

    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    /**
     * Skipping marks income private (1) and clears the income, then pushes the profile back to the
     * activity before navigating.
     */
    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        profile?.setPrivateIncome(1)
        profile?.setIncome(null)
        getRegistrationActivity()?.setUSerProfile(profile)
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_GOALS_SCREEN)
    }

    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
        // A checked box sets the privacy flag to 1 and an unchecked box sets it to 0; the income
        // is saved before navigation.
        if (hobbiesScreen.keepView.checkBox.isChecked) {
            profile?.setPrivateIncome(1)
        } else {
            profile?.setPrivateIncome(0)
        }
        saveIncomeToProfile()
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_GOALS_SCREEN)
    }

    /**
     * Mirrors each checkbox toggle into the profile at once, so the flag holds the latest state
     * even if continue is never pressed.
     */
    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        if (isChecked) {
            profile?.setPrivateIncome(1)
        } else {
            profile?.setPrivateIncome(0)
        }
    }


    /**
     * Tag is used as the clicked item's index. Every other editable item is reset and its row
     * refreshed, while the clicked item keeps whatever state the collection view gave it. For
     * example, with tag 2 and item 0 editable, item 0 is cleared and row 0 is notified.
     */
    override fun collectionViewItemClick(tag: Int, collectionView: ZCollectionView<SociosListItem>?, model: SociosListItem?) {
        for (i in 0 until dataSource.size) {
            if (tag != i) {
                val item = dataSource[i]
                item.run {
                    if (isEditable) {
                        isEditable = false
                        isHovered = false
                        collectionView?.notifyAdapterItem(i)
                    }
                }
            }
        }
        // A null collectionView argument throws here.
        collectionView!!.run {
            updateContinueButton(dataSource)
        }
        // Kept so saveIncomeToProfile can read the selection later; it stays null until the first
        // item click.
        this.collectionView = collectionView
    }

    fun getRegistrationActivity(): RegistrationNavigator? {
        // A null activity yields null; an activity of another type throws ClassCastException.
        return activity as RegistrationActivity?
    }

    /**
     * Enables continue as soon as any item is hovered, and disables it for an empty list or when
     * no item is hovered.
     */
    fun updateContinueButton(list: ArrayList<SociosListItem>) {
        for (i in 0..list.size -1 ) {
            if (list[i].isHovered) {
                setContinueEnabled(true)
                return
            }
        }
        setContinueEnabled(false)
    }

    fun setContinueEnabled(c: Boolean) {
        hobbiesScreen.continueButton.isEnabled = c
        // The keep checkbox can be toggled only while continue is enabled.
        hobbiesScreen.keepView.checkBox.isClickable = c
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The isInitialized guards build the options and screen only on the first call; later
        // calls reuse them and the same mainView.
        if (!this::dataSource.isInitialized) {
            dataSource = ArrayList<SociosListItem>()
            populateIncomeOptions()
        }
        if (!this::hobbiesScreen.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            hobbiesScreen = SCHobbiesScreen(MainApplication.getContext(), isscroolBarVisibly = dataSource.size > MAX_ITEM_COUNT, showArrow = false)
            mainView.addView(hobbiesScreen)
        }
        // The profile is re-read from the activity on every view creation.
        profile = getRegistrationActivity()?.userProfile
        hobbiesScreen.dataSource = dataSource
        updateContinueButton(dataSource)

        getRegistrationActivity()?.setToolbarVisibility(false)
        getRegistrationActivity()?.setBackIconVisibility(false)

        var bnHeight = BaseScreen.getConfigurationService().navigationBarHeight
        var bnWidth = BaseScreen.getConfigurationService().screenWidth

        // Width comes from screenWidth, and height from navigationBarHeight.
        hobbiesScreen.frame = Frame(0f,0f,bnWidth,bnHeight)
        hobbiesScreen.delegate = WeakReference<RegistrationDelegate>(this as RegistrationDelegate)
        getRegistrationActivity()?.setToolbarVisibility(false)
        getRegistrationActivity()?.setBackIconVisibility(false)
        hobbiesScreen.titleLabel.text = resources.getString(R.string.sc_business_label_text)
        hobbiesScreen.titleDescriptionLabel.visibility = View.VISIBLE
        hobbiesScreen.titleDescriptionLabel.text = resources.getString(R.string.sc_busines_income_title_description)

        setHomeAsUp(true)
        setSearchEnabled(false)

        startRecordVideo()


        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)

        return mainView
    }


    /**
     * Insertion order fixes the indices 0 to 3 that saveIncomeToProfile stores.
     */
    private fun populateIncomeOptions() {
        val iconResourceId = R.drawable.ic_sc_accounting_coins_stack_big_green
        dataSource.add(SociosListItem(resources.getString(R.string.sc_busines_income_coins_count_0_100), iconResourceId, ProfileOption.INCOME0))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_busines_income_coins_count_100_500), iconResourceId, ProfileOption.INCOME100))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_busines_income_coins_count_500_plus), iconResourceId, ProfileOption.INCOME500))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_busines_income_prefer_not_to_say), R.drawable.ic_sc_close_big_green, ProfileOption.PREFER_NOT_TO_SAY))
    }

    /**
     * A null or empty query restores the full list. Otherwise names are matched by
     * case-insensitive substring into a new list, so the original list is left unchanged.
     */
    override fun onQueryChanged(query: String?) {
        val filteredDataSource = ArrayList<SociosListItem>()
        if (TextUtils.isEmpty(query)) {
            hobbiesScreen.dataSource = dataSource
            return
        } else {
            for (i in 0 until dataSource.size) {
                // Query is non-null here because TextUtils.isEmpty returns true for null.
                if (dataSource[i].name.contains(query!!, true)) {
                    filteredDataSource.add(dataSource[i])
                }
            }
        }
        hobbiesScreen.dataSource = filteredDataSource
    }

    /**
     * Returns without saving if no item has been clicked yet. Otherwise it stores the index of
     * each editable item as a string, so when several are editable the last one wins; index 0 is
     * the first bracket.
     */
    fun saveIncomeToProfile() {
        if (collectionView == null) return
        val dataSource = collectionView!!.dataSource
        for (i in 0 until dataSource.size) {
            if (dataSource[i].isEditable) {
                profile!!.setBusinessIncomeIds(i.toString())
            }
        }
        getRegistrationActivity()?.setUSerProfile(profile)
    }

}
