package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import com.zalrebex.zangi.utils.CountryCodes
import java.lang.ref.WeakReference

// Registration step for choosing a country from a searchable list.
class CountrySelectFragment : SCBaseFragment(), RegistrationDelegate {

    lateinit var hobbiesScreen : SCHobbiesScreen

    lateinit var dataSource: ArrayList<SociosListItem>
    private var countryNames: ArrayList<String>? = null

    private var profile: Profile? = null
    private var cache: java.util.HashMap<Any?, Any?>? = null

    private var country = ""

    override fun collectionViewItemClick(position: Int, collectionView: ZCollectionView<SociosListItem>?, model: SociosListItem?) {
        // The list is rebuilt on each click, so it holds at most the clicked name, and only while
        // that item stays hovered.
        countryNames?.clear()
        dataSource.forEachIndexed { i, obj ->
            val c = dataSource[i]
            if (model != null) {
                // Any other item left open is closed, so only the clicked item stays selected.
                if (model != obj) {
                    if (c.isEditable) {
                        c.isEditable = false
                        c.isHovered = false
                        collectionView?.notifyDataSetChanged()
                    }
                }
            }
        }

        val listItem = collectionView!!.dataSource[position]
        val name = listItem.name

        if (listItem.isHovered) {
            countryNames?.add(name)
        }

        // Continue and the keep box stay disabled until at least one item is checked.
        val isEnabled = SCHobbiesScreen.containsCheckedItem(dataSource)
        hobbiesScreen.continueButton.isEnabled = isEnabled
        hobbiesScreen.keepView.checkBox.isClickable = isEnabled
        hideKeyboard()
    }

    override fun startTakePhoto() {
        cache?.clear()
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super<RegistrationDelegate>.getOpenedItemViewType(model)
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
        // Joins the ISO code of each selected name with commas, e.g. two names giving "AM" and
        // "FR" build "AM,FR," and store "AM,FR".
        var temp = StringBuilder()
        countryNames!!.forEach { n ->
            temp.append(CountryCodes.getInstance().getIsoByCountryName(n));
            temp.append(","); }

        // With no selected names the builder stays empty and the country is stored as "".
        country = if (temp.isNotEmpty() && temp.endsWith(",")) {
            temp.substring(0, temp.length - 1)
        } else {
            ""
        }

        profile?.country = country

        hideKeyboard()

        // A checked keep box marks the country private (1); otherwise it is public (0).
        if (hobbiesScreen.keepView?.checkBox?.isChecked!!) {
            profile?.privateCountry = 1
        } else {
            profile?.privateCountry = 0
        }
        (registrationActivity)?.setUSerProfile(profile)
        (registrationActivity)?.show(RegistrationActivity.StackEnum.SHOW_SC_LANGUAGE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The country list and the screen are built once and kept when the view is created again.
        if (!this::dataSource.isInitialized) {
            dataSource = ArrayList()
            addCountries()
        }

        profile = (registrationActivity)?.userProfile

        if (!this::hobbiesScreen.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            hobbiesScreen = SCHobbiesScreen(MainApplication.getMainContext(), false, dataSource.size > 6, true)
            mainView?.addView(hobbiesScreen)
        }

        // Selections are reset on each view creation; the profile's saved country is added back
        // just below.
        countryNames = ArrayList()
        hobbiesScreen.dataSource = dataSource
        hobbiesScreen.isBorderEnabled = false
        hobbiesScreen.titleText = resources.getString(R.string.sc_country)
        hobbiesScreen.titleDescriptionText = resources.getString(R.string.sc_country_title_description)
        hobbiesScreen.frame =
            Frame(0f, 0f, BaseScreen.getConfigurationService().screenWidth, BaseScreen.getConfigurationService().navigationBarHeight)
        hobbiesScreen.setDelegate(WeakReference(this))

        registrationActivity?.apply {
            setToolbarVisibility(false)
            setBackIconVisibility(false)
        }
        setHomeAsUp(true)
        setSearchEnabled(true)

        startRecordVideo()
        selectCountry(profile)

        var isEnabled = SCHobbiesScreen.containsCheckedItem(dataSource)
        hobbiesScreen.keepView.checkBox.isClickable = isEnabled
        hobbiesScreen.continueButton.isEnabled = isEnabled
        activity?.window?.setSoftInputMode(15)

        return mainView
    }

    private fun hideKeyboard() {
        // The keyboard is hidden only while the search field has focus or the keypad is open.
        if (searchText?.isFocused == true || hobbiesScreen.isKeypadOpened) {
            val inputManager = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
        }
    }

    val registrationActivity: RegistrationNavigator?
        get() = activity as RegistrationActivity?

    // Marks the profile's current country as selected in the list.
    fun selectCountry(profile: Profile?) {
        // Stops at the first item whose name equals the profile's country.
        for (i in 0 until dataSource.size) {
            if (dataSource[i].name == profile?.country) {
                dataSource[i].isHovered = true
                dataSource[i].isEditable = true
                countryNames?.add(dataSource[i].name)
                break
            }
        }
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        if (isChecked) {
            profile?.privateCountry = 1
        } else {
            profile?.privateCountry = 0
        }
    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        // Skipping stores no country and always marks it private.
        profile?.country = ""
        country = ""
        profile?.privateCountry = 1
        hideKeyboard()
        (registrationActivity)?.setUSerProfile(profile)
        (registrationActivity)?.show(RegistrationActivity.StackEnum.SHOW_SC_LANGUAGE)
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, position: Int) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, position)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(s)
    }

    /**
     * Exact name matches, ignoring case, are listed first, then partial name or view-type matches,
     * so a typed full country name comes out on top.
     */
    override fun onQueryChanged(query: String?) {
        val result = ArrayList<SociosListItem>()

        // A null or empty query shows the full list again.
        if (TextUtils.isEmpty(query)) {
            hobbiesScreen.dataSource = dataSource
        } else {
            for (i in dataSource.indices) {
                val name = dataSource[i].name
                if (name.equals(query, ignoreCase = true)) {
                    result.add(dataSource[i])
                }
            }
            for (i in dataSource.indices) {
                val item = dataSource[i]
                val name = item.name
                // Exact matches were already added in the first pass, so skipping them here keeps
                // each item in the result once.
                if (name.equals(query, ignoreCase = true)) continue
                val nameMatch = name.contains(query!!, ignoreCase = true)
                val typeMatch = item.viewType != null && item.viewType.toString().contains(query, ignoreCase = true)
                if (nameMatch || typeMatch) {
                    result.add(item)
                }
            }
            hobbiesScreen.dataSource = result
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the cache when the view is torn down.
        startTakePhoto()
    }

    companion object
}
