/*
 * Drives the hobbies step of registration: it builds the hobby list, hands it to an
 * SCHobbiesScreen that reports user actions back through the RegistrationDelegate callbacks, and
 * writes the choices into the registration activity's profile. onCreateView must run first, since
 * it loads the list, fetches the profile and creates the screen that the later callbacks use. Item
 * clicks keep the clicked collection view and enable continue only while some item is checked.
 * Continue and skip both set the profile's privateHobbies flag, push the profile back to the
 * activity and move on to the status screen.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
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

class HobbiesFragment2 : SCBaseFragment(), RegistrationDelegate {

    lateinit var hobbiesScreen: SCHobbiesScreen
    private var profile: Profile? = null
    /**
     * Assigned only in collectionViewItemClick, so until an item has been clicked it stays null
     * and saveHobbies stores nothing.
     */
    private var collectionView: ZCollectionView<SociosListItem>? = null
    /**
     * Full hobby list; onQueryChanged may show the screen a filtered subset of it.
     */
    lateinit var dataSource: ArrayList<SociosListItem>
    /**
     * Latest text typed into the other entry; it is attached only to the item whose viewType is
     * OTHER when saving.
     */
    private var otherText: String? = null

    private fun loadDataSource() {
        dataSource = SocioCategories.getHobbies()
    }

    override fun hideKeyboard() {
        // Acts only when the search field has focus or the screen reports the keypad open; the
        // window token is taken from whichever view currently holds focus.
        if (searchText?.isFocused == true || hobbiesScreen.isKeypadOpened) {
            val imm: InputMethodManager =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
        }
    }

    fun getRegistration(): RegistrationNavigator? {
        return activity as RegistrationActivity?
    }

    fun saveHobbies() {
        val tablePositions = ArrayList<AdditionalProfileField>()
        collectionView?.let {
            // Each editable item becomes one field whose type is its position in the collection
            // view's current list.
            it.dataSource.forEachIndexed { index, item ->
                if (item.isEditable) {
                    val field = AdditionalProfileField()
                    field.type = index
                    if(item.viewType == ProfileOption.OTHER && !TextUtils.isEmpty(otherText))
                        field.other = otherText
                    tablePositions.add(field)
                }
            }
            // The returned list is joined with commas into businessHobbiesIds; profile must
            // already have been fetched in onCreateView for the non-null assertion below to hold.
            val list = ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(tablePositions)
            profile!!.businessHobbiesIds =  AppUtils.joinWithCommas(list)
            getRegistration()?.setUSerProfile(profile)
        }

    }

    /**
     * Continue and the keep checkbox are switched together, so the privacy box can only be clicked
     * once a hobby is checked.
     */
    fun setContinueEnabled(enabled: Boolean) {
        hobbiesScreen.continueButton.isEnabled = enabled
        hobbiesScreen.keepView.checkBox.isClickable = enabled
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
        // An unchecked keep box gives privateHobbies 0 and a checked one gives 1, the same mapping
        // as onKeepCheckBoxClick.
        if (!hobbiesScreen.keepView.checkBox.isChecked) {
            profile?.privateHobbies = 0
        } else {
            profile?.privateHobbies = 1
        }

        // Saving runs before navigation so the activity holds the updated profile when the status
        // screen opens.
        saveHobbies()
        hideKeyboard()
        getRegistration()?.show(RegistrationActivity.StackEnum.SHOW_SC_STATUS_SCREEN)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The list and the screen are built once per fragment instance and reused when the view is
        // recreated.
        if (!this::dataSource.isInitialized) {
            dataSource = ArrayList<SociosListItem>()
            loadDataSource()
        }
        profile = getRegistration()?.userProfile

        if (!this::hobbiesScreen.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            // More than six hobbies turns the scroll bar on: seven items show it, six do not.
            hobbiesScreen = SCHobbiesScreen(
                MainApplication.getMainContext(),
                isscroolBarVisibly = dataSource.size > 6,
                showArrow = true
            )
            mainView.addView(hobbiesScreen)
        }

        hobbiesScreen.dataSource = this.dataSource
        hobbiesScreen.titleDescriptionLabel.visibility = View.VISIBLE

        hobbiesScreen.setTitleDescriptionText(context?.resources?.getString(R.string.sc_hobbies_description_text)?: "")

        // Sets the initial continue state from the list, so a list that already has a checked item
        // starts enabled.
        val containsCheckedItem: Boolean = SCHobbiesScreen.containsCheckedItem(dataSource)

        hobbiesScreen.continueButton.isEnabled = containsCheckedItem
        hobbiesScreen.keepView.checkBox.isClickable = containsCheckedItem


        val height = BaseScreen.getConfigurationService().navigationBarHeight.toFloat()
        val width = BaseScreen.getConfigurationService().screenWidth.toFloat()
        hobbiesScreen.frame = Frame(
            0f, 0f,
            width, height
        )
        // The screen holds this fragment only weakly, so it does not keep the fragment reachable.
        hobbiesScreen.delegate = WeakReference<RegistrationDelegate>(this)
        getRegistration()?.setToolbarVisibility(false)
        getRegistration()?.setBackIconVisibility(false)

        setHomeAsUp(true)


        startRecordVideo()

        setSearchEnabled(false)
        activity?.window?.setSoftInputMode(15)

        return mainView
    }


    override fun collectionViewItemClick(
        index: Int,
        collectionView: ZCollectionView<SociosListItem>?,
        model: SociosListItem?
    ) {
        if (index < 0 && index > collectionView?.dataSource!!.size) {
            return
        }

        // Keeps the clicked view so saveHobbies can read its items, then updates continue from the
        // full list.
        this.collectionView = collectionView
        val containsCheckedItem: Boolean = SCHobbiesScreen.containsCheckedItem(dataSource)
        setContinueEnabled(containsCheckedItem)
    }
    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return ItemViewType.TYPE_OF_ZOTHER_VIEW
    }

    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        // Skipping marks hobbies private and saves no hobby fields, only the profile.
        profile?.privateHobbies = 1
        hideKeyboard()
        getRegistration()?.setUSerProfile(profile)
        getRegistration()?.show(RegistrationActivity.StackEnum.SHOW_SC_STATUS_SCREEN)

    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    override fun onKeepCheckBoxClick(check: Boolean) {
        if (check == true) {
            profile?.privateHobbies = 1
        } else {
            profile?.privateHobbies = 0
        }
    }

    override fun onTextChangetListner(str: CharSequence?) {
        otherText = str.toString()
    }

    override fun onStatusScreenGenderItemModel(
        model: SociosListItem,
        list: ArrayList<SociosListItem>,
        index: Int
    ) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, index)
    }

    /**
     * Case-insensitive substring filter over the full list; for example a query of ten keeps
     * Tennis. An empty or null query restores the whole list.
     */
    override fun onQueryChanged(str: String?) {
        val result: ArrayList<SociosListItem> = ArrayList<SociosListItem>()
        if (TextUtils.isEmpty(str)) {
            hobbiesScreen.dataSource = dataSource
        } else {
            dataSource.forEach { listItem ->
                val name = listItem.name
                if (name.contains(str!!, true)) {
                    result.add(listItem)
                }
            }
            hobbiesScreen.dataSource = result
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
    }

}
