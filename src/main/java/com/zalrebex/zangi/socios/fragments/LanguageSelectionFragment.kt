/*
 * Shows a searchable list of 25 fixed languages plus an "Other" free-text entry and lets the user
 * edit the languages on their profile. The profile's comma-separated ISO codes are turned into
 * display names, and these mark the matching list items as selected. Clicks, typed text and search
 * queries update selectedLangugesList, otherLanguages and the visible list. When the user presses
 * home, the selected names are turned back into ISO codes and written to the profile. The updated
 * profile and its position are then posted through NotificationCenter.
 */
package com.zalrebex.zangi.socios.fragments

import android.os.Bundle
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.callbacks.ContactInfoItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCChangeLanguageScreen
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import com.zalrebex.zangi.utils.CountryCodes
import java.lang.ref.WeakReference

class LanguageSelectionFragment : SCBaseFragment(), RegistrationDelegate {

    /**
     * Master list of items, built once per fragment instance; search results and the screen hold
     * the same item objects, so selection flags survive filtering.
     */
    lateinit var dataSource: ArrayList<SociosListItem>
    lateinit var sc: SCChangeLanguageScreen
    /**
     * Display names (not ISO codes) of the chosen languages, rebuilt from the profile on every
     * onCreateView.
     */
    lateinit var selectedLangugesList: ArrayList<String>
    /**
     * Comma-joined ISO codes produced when the user presses home and written to the profile.
     */
    private var languages: String = ""
    /**
     * Free text for the "Other" entry, filled from the profile or by typing and cleared when Other
     * is deselected.
     */
    private var otherLanguages: String = ""
    private var profile: Profile? = null
    /**
     * Position of the profile item being edited, echoed back in the notification so the receiver
     * can match it.
     */
    private var itemPosition: Int = 0

    fun getBaseActivity(): ContactInfoItem? {
        // The activity is cast to BaseFragmentActivity and returned as ContactInfoItem, which
        // gives access to userProfile and infoPageItemPostition.
        return activity as BaseFragmentActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Builds the item list and the screen only on the first call, so a recreated view reuses
        // them instead of adding items twice.
        if (!this::dataSource.isInitialized) {
            dataSource = ArrayList()
            addLanguageItems()
        }

        profile = getBaseActivity()?.userProfile
        itemPosition = getBaseActivity()?.infoPageItemPostition ?: 0

        if (!this::sc.isInitialized) {
            // super.onCreateView is called only here, together with the first addView into
            // mainView.
            super.onCreateView(inflater, container, savedInstanceState)
            // dataSource always holds 26 items here (25 languages plus Other), so showSkip is
            // true.
            sc = SCChangeLanguageScreen(MainApplication.getMainContext(), showSkip = dataSource.size > 6)
            mainView.addView(sc)
        }

        selectedLangugesList = ArrayList()
        if (!TextUtils.isEmpty(profile?.languages)) {
            val profileLanguages = profile?.languages
            // With "a,b," the split gives "a", "b" and an empty string, and the empty entry is
            // skipped; a value with no comma is looked up whole.
            if (profileLanguages != null && profileLanguages.contains(",")) {
                val listOfLanguages = profileLanguages.split(",") as ArrayList<String>
                for (i in listOfLanguages.indices) {
                    if (!TextUtils.isEmpty(listOfLanguages[i])) {
                        selectedLangugesList.add(CountryCodes.getInstance().getLanguageNameByIso(listOfLanguages[i]))
                    }
                }
            } else {
                selectedLangugesList.add(CountryCodes.getInstance().getLanguageNameByIso(profile?.languages))
            }
        }

        sc.isBorderEnabled = false
        // Must run after selectedLangugesList is rebuilt and before the list is handed to the
        // screen, so items show their selected state.
        markSelectedLanguages()
        sc.dataSource = dataSource
        val containsChecked = SCHobbiesScreen.containsCheckedItem(dataSource)
        // Continue and the keep checkbox start enabled only if some item is already checked.
        sc.continueButton.isEnabled = containsChecked
        sc.keepView.checkBox.isClickable = containsChecked

        sc.setTitleText("Languages")
        sc.frame = Frame(0f, 0f, BaseScreen.getConfigurationService().screenWidth, (BaseScreen.getConfigurationService().navigationBarHeight).toFloat())
        sc.delegate = WeakReference<RegistrationDelegate>(this)
        setHomeAsUp(true)
        startRecordVideo()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
        setSearchEnabled(true)

        return mainView
    }

    private fun addLanguageItems() {
        // Each item takes its display name, an icon and its upper-cased language code from
        // resources; the first eight rows keep this order.
        dataSource.add(SociosListItem(resources.getString(R.string.sc_english), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_english).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_russian), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_russian).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.Spanish), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_spanish).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_standard_arabic), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_standard_arabic).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_mandarin_chinese), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_mandarin_chinese).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_french), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_french).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.Portuguese), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_portuguese).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_standard_german), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_standard_german).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_hindi), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_hindi).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_indonesian), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_indonesia).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_japanese), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_japanese).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_turkish), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_turkish).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_korean), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_korean).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_vietnamese), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_vietnamese).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_italian), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_italian).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_thai), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_thai).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_iranian_persian), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_iranian_persian).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_filipino), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_filipino).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_polish), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_polish).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_romanian), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_romanian).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_dutch), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_dutch).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_czech), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_czech).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_greek), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_greek).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_swedish), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_swedish).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_hungarian), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_hungarian).toUpperCase()))

        // Every language item gets isDeleted set; the Other item below is created afterwards and
        // does not.
        for (i in dataSource) {
            i.isDeleted = true
        }
        // the first 8 languages keep their fixed order, the rest are sorted by name
        sortByName(dataSource, 8)
        // Added after sorting so it always stays the last row; it and its single child are flagged
        // isLoading, which the click handler uses to tell it apart from a language.
        val otherItem = SociosListItem(resources.getString(R.string.sc_other_hobbies_text), R.drawable.ic_sc_navigation_menu_horizontal_big_green, ProfileOption.OTHER)
        otherItem.isLoading = true
        val otherChildItem = SociosListItem()
        otherChildItem.isLoading = true
        otherItem.children.add(otherChildItem)
        dataSource.add(otherItem)
    }

    fun markSelectedLanguages() {
        // Matches by display name, so names returned by CountryCodes must equal the resource
        // strings exactly for an item to be marked.
        for (i in dataSource.indices) {
            for (j in selectedLangugesList.indices) {
                val selectedLanguage = selectedLangugesList[j]
                if (selectedLanguage == dataSource[i].name) {
                    dataSource[i].isEditable = true
                    dataSource[i].isHovered = true
                    // Skips only the Other check for this pair; the inner loop goes on with the
                    // next selected name.
                    continue
                }
                // This check sits inside the inner loop, so the Other item picks up
                // profile.otherLanguages only when at least one language is selected.
                if (dataSource[i].viewType === ProfileOption.OTHER) {
                    if (!TextUtils.isEmpty(profile?.otherLanguages)) {
                        otherLanguages = profile?.otherLanguages ?: ""
                        dataSource[i].subtitle = otherLanguages
                        dataSource[i].isHovered = true
                        dataSource[i].isEditable = true
                    }
                }
            }
        }
    }

    /**
     * Exchange sort on the range from beginIndex to the end: for each slot i, every later item
     * that is not greater than array[i] is swapped in, leaving the smallest name at i. For
     * example, C,A,B from index 0 becomes A,C,B, then A,B,C. If beginIndex is at or past the size,
     * the range is empty and nothing moves.
     */
    private fun sortByName(array: ArrayList<SociosListItem>, beginIndex: Int) {
        for (i in beginIndex..array.size - 1) {
            for (j in i + 1..array.size - 1) {
                val current = array[i]
                // current is read again on each inner pass, so the comparison is always against
                // whatever now sits at i; equal names are swapped too.
                if (current.name.compareTo(array[j].name) >= 0) {
                    array[i] = array[j]
                    array[j] = current
                }
            }
        }
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        // Every item opens with the same view type, whatever its model.
        return ItemViewType.TYPE_OF_ZOTHER_VIEW
    }

    override fun collectionViewItemClick(position: Int, collectionView: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        // Out-of-range positions are ignored; the list is dereferenced with !!, so a null
        // collectionView throws here.
        if (position < 0 || position >= collectionView!!.dataSource.size) {
            return
        }
        val model = collectionView!!.dataSource.get(position)
        val text = model.name
        var isCheckedAnyElement = true
        // isHovered is read as the item's state after the click: true means it is now selected.
        if (model.isHovered) {
            // Loading items are the Other entry and its child; their text is kept in
            // otherLanguages, not in the name list.
            if (!model.isLoading) {
                selectedLangugesList.add(text)
            }
        } else {
            if (model.isLoading) {
                otherLanguages = ""
            }
            selectedLangugesList.remove(text)
            // Continue is disabled only when a deselection empties the list; any selection
            // re-enables it.
            if (selectedLangugesList.isEmpty()) {
                isCheckedAnyElement = false
            }
        }
        sc.continueButton.isEnabled = isCheckedAnyElement
        sc.keepView.checkBox.isClickable = isCheckedAnyElement
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // The free text is appended as one more entry, so it goes through the same ISO
                // lookup and join as the listed names.
                if (otherLanguages.length > 0) {
                    selectedLangugesList.add(otherLanguages)
                }
                val stringBuilder = StringBuilder()
                // If the lookups return a and b, the builder holds "a,b," and languages becomes
                // "a,b"; an empty list gives "".
                for (i in 0 until selectedLangugesList.size) {
                    stringBuilder.append(CountryCodes.getInstance().getIsoByLanguageName(selectedLangugesList[i])).append(",")
                }
                if (stringBuilder.length > 0 && stringBuilder.endsWith(",")) {
                    languages = stringBuilder.substring(0, stringBuilder.length - 1)
                } else {
                    languages = ""
                }
                profile?.otherLanguages = otherLanguages
                profile?.languages = languages
                val intent = Intent()
                intent.putExtra("CHANGE_PROFILE_INFO_PROFILE_ITEMS", profile)
                intent.putExtra("CHANGE_PROFILE_INFO_ITEM_POSITION", itemPosition)
                // The updated profile and its position go out as Intent extras to whoever listens
                // for CHANGE_PROFILE_INFO_SCREEN_ITEMS.
                NotificationCenter.postNotificationName(NotificationId.CHANGE_PROFILE_INFO_SCREEN_ITEMS, intent)
            }
        }
        // Reached for every menu item, home included, so the base class still handles navigation.
        return super.onOptionsItemSelected(item)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        // Stores the Other text as typed; it is read when home is pressed.
        otherLanguages = s.toString()
    }

    override fun onSkipButtonClicked() {
    }

    override fun onQueryChanged(query: String?) {
        var filteredSource = ArrayList<SociosListItem>()
        // An empty or null query restores the full list.
        if (TextUtils.isEmpty(query)) {
            sc.dataSource = dataSource
            return
        }
        // exact matches first, then names containing the query
        for (i in dataSource.indices) {
            val name = dataSource[i].name
            // Matching ignores case and follows dataSource order; for example "english" lists
            // English first, then other names containing it.
            if (name.equals(query, true)) {
                filteredSource.add(dataSource[i])
            }
        }
        for (i in dataSource.indices) {
            val name = dataSource[i].name
            // Exact matches are left out here so they are not added twice.
            if (!name.equals(query, true)) {
                if (dataSource[i].name.contains(query!!, true)) {
                    filteredSource.add(dataSource[i])
                }
            }
        }
        // The filtered list is a new list holding the same item objects, so selections made while
        // filtering show up in the full list.
        sc.dataSource = filteredSource
    }
}
