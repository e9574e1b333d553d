package com.zalrebex.zangi.socios.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.callbacks.UserProfileProvider
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCChangeCountryScreen
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import com.zalrebex.zangi.utils.CountryCodes
import java.lang.ref.WeakReference

class ChangeCountryFragment : SCBaseFragment(), RegistrationDelegate {
    lateinit var changeCountryScreen: SCChangeCountryScreen
    private var searchText2 = ""
    private var itemPosition = 0
    private var profile: Profile? = null
    private var countryNames: ArrayList<String>? = null
    lateinit var dataSource: ArrayList<SociosListItem>

    val baseActivity: UserProfileProvider?
        get() = activity as BaseFragmentActivity?

    private fun getChangeCountryModelList(): Array<Int> {
        return arrayOf(
                R.drawable.image_circle
        )
    }

    private fun addCountries() {
        val names = ArrayList<String?>(CountryCodes.getInstance().getNames())
        val image = getChangeCountryModelList()
        for (i in names.indices) {
            image[i]

            var text = names[i]
            var viewType: ItemViewType = ItemViewType.VIEW_TYPE_BIG
            var hovered = false
            var isOpened = false
            var isEditable = false

            dataSource.add(SociosListItem(i, image[i],itemViewtype = viewType, name = text, isHovered = hovered, isOpened = isOpened, isEditable = isEditable))
        }

    }

    /**
     * Marks only the first item whose name equals the profile country's display name and records
     * that name; if nothing matches, nothing is selected.
     */
    fun selectCountry(profile: Profile) {
        var country = CountryCodes.getInstance().getCountryNameByIso(profile.country)

        for (i in 0 until dataSource.size) {
            var item = dataSource[i]
            if (item.name == country) {
                dataSource[i].isHovered = true
                dataSource[i].isEditable = true
                countryNames?.add(dataSource[i].name)
                break
            }
        }
    }

    /**
     * Single selection: every item other than the clicked one loses its hover and edit flags. When
     * clickedItem is null, no item is cleared.
     */
    override fun collectionViewItemClick(position: Int, view: ZCollectionView<SociosListItem>?, clickedItem: SociosListItem?) {
        for (i in dataSource.indices) {
            var item = dataSource[i]

            if (clickedItem != null && clickedItem != dataSource[i]) {
                if (item.isEditable) {
                    item.isEditable = false
                    item.isHovered = false
                    view?.notifyDataSetChanged()
                }
            }
        }

        // After clearing, the selection holds at most the clicked country, and only if that item
        // is now hovered.
        countryNames?.clear()
        var country = view!!.dataSource[position]
        var name = country.name
        if (country.isHovered) {
            countryNames?.add(name)

        } else {
            countryNames?.remove(name)
        }

        // Continue and the keep checkbox are usable only while some item is checked.
        var isChecked = SCHobbiesScreen.Companion.containsCheckedItem(dataSource)
        changeCountryScreen.continueButton.isEnabled = isChecked
        changeCountryScreen.keepView.checkBox.setClickable(isChecked);
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType? {
        return super<RegistrationDelegate>.getOpenedItemViewType(model)
    }

    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
    }

    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The list is built only once and kept across view re-creation, so the hover and edit
        // flags set by earlier clicks survive returning to this fragment.
        if (!::dataSource.isInitialized) {
            dataSource = ArrayList()
            addCountries()
        }
        profile = baseActivity?.getUserProfile()
        // Falls back to position 0 when the fragment has no activity.
        itemPosition = baseActivity?.getInfoPageItemPostition()?:0


        // The screen is created and added to mainView only once; later calls reuse it and skip
        // super.onCreateView.
        if (!::changeCountryScreen.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            val context = MainApplication.getMainContext()
            val count = dataSource.size
            // The last argument is true only when the list has more than six countries.
            changeCountryScreen = SCChangeCountryScreen(context, false,count > 6)
            mainView.addView(changeCountryScreen)
        }

        // The selection is rebuilt on every view creation and then seeded from the profile's
        // stored country.
        countryNames = ArrayList()
        selectCountry(profile!!)

        changeCountryScreen.dataSource = dataSource
        changeCountryScreen.setBorderEnabled(false)
        var isChecked = SCHobbiesScreen.Companion.containsCheckedItem(dataSource)
        changeCountryScreen.continueButton.isEnabled = isChecked
        changeCountryScreen.keepView.checkBox.setClickable(isChecked);
        changeCountryScreen.titleText = resources.getString(R.string.sc_country)
        changeCountryScreen.titleDescriptionText = resources.getString(R.string.sc_country_title_description)

        var bottom = BaseScreen.getConfigurationService().getNavigationBarHeight()
        var width = BaseScreen.getConfigurationService().getScreenWidth()
        // The frame starts at the origin, spans the screen width and is as tall as the navigation
        // bar.
        changeCountryScreen.frame = Frame(0f,0f,width,bottom)
        changeCountryScreen.delegate = WeakReference<RegistrationDelegate>(this)
        setHomeAsUp(true)
        setSearchEnabled(true)
        startRecordVideo()

        activity?.window?.setSoftInputMode(15)

        return mainView
    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    /**
     * On Home, the selected names are turned into ISO codes and joined with commas. For example,
     * names mapping to codes A and B give "A,B". An empty selection gives "", which is written to
     * the profile as its country.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == android.R.id.home) {
            var selectedCity: String = ""
            val builder = StringBuilder()
            for (name in countryNames!!) {
                builder.append(CountryCodes.getInstance().getIsoByCountryName(name))
                builder.append(",")
            }

            // Drops the trailing comma left by the loop, so "A,B," becomes "A,B".
            if (builder.length > 0 && builder.endsWith(",")) {
                selectedCity =  builder.substring(0, builder.length - 1)
            }

            searchText2 = selectedCity
            profile?.country = selectedCity
            val intent = Intent()
            intent.putExtra("CHANGE_PROFILE_INFO_PROFILE_ITEMS",profile)
            intent.putExtra("CHANGE_PROFILE_INFO_ITEM_POSITION",itemPosition)
            // The updated profile and its item position are broadcast instead of returned
            // directly, so any listener for this notification id receives them.
            NotificationCenter.postNotification(NotificationCenter.NotificationId.CHANGE_PROFILE_INFO_SCREEN_ITEMS, intent)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        searchText2 = ""
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, position: Int) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, position)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(s)
    }

    /**
     * An empty or null query restores the full list. Otherwise a filtered copy is shown and
     * dataSource is left untouched, so selection flags stay on the shared items.
     */
    override fun onQueryChanged(query: String?) {
        var newDataSource = ArrayList<SociosListItem>()
        if (TextUtils.isEmpty(query)) {
            changeCountryScreen.dataSource = dataSource
        } else {
            if (query == null) throw NullPointerException()

            // exact name matches come first, partial matches follow
            for (i in 0 until dataSource.size) {
                if (dataSource[i].name.equals(query, true)) {
                    newDataSource.add(dataSource[i])
                }
            }

            // Exact matches were already added, so they are skipped here to avoid listing them
            // twice. The rest match when the query appears in the name or in the view type's text,
            // ignoring case.
            for (i in 0 until dataSource.size) {
                val country = dataSource[i]
                if (!country.name.equals(query, true)) {
                    if (country.name.contains(query, true) || (country.viewType != null
                                    && country.viewType.toString().contains(query, true))) {
                        newDataSource.add(dataSource[i])
                    }
                }
            }
            changeCountryScreen.dataSource = newDataSource
        }
    }

    override fun onKeepCheckBoxClick(checked: Boolean) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
