/*
 * Registration step where the user picks spoken languages from a fixed list or types another one,
 * and the result is written into the shared registration profile. onCreateView builds the list
 * once, restores earlier choices from the profile's comma-separated ISO codes, and makes this
 * fragment the screen's delegate. Clicks and typed text then update selectedLanguages and
 * otherLanguages. Continue turns the chosen names back into ISO codes, stores them with the
 * privacy flag on the profile and opens the business-industry step. Skip clears every language
 * field and opens the same step.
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
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import com.zalrebex.zangi.utils.CountryCodes
import java.lang.ref.WeakReference

class LanguagesFragment : SCBaseFragment(), RegistrationDelegate  {

    /**
     * Created only on the first onCreateView, so a recreated view reuses the same screen and its
     * state.
     */
    lateinit var screen: SCHobbiesScreen
    private var profile: Profile?=null
    /**
     * The full, unfiltered list of language items plus the trailing free-text entry; search
     * results are separate lists built from it.
     */
    lateinit var dataSource: ArrayList<SociosListItem>
    /**
     * Holds display names, not ISO codes, once markSelectedLanguages has run; codes are rebuilt
     * from these names on continue.
     */
    private var selectedLanguages:ArrayList<String>?=null
    private var itemCache:HashMap< Any, Any>?=null
    /**
     * Comma-separated ISO codes built on continue, for example "EN,FR", and copied to
     * profile.languages.
     */
    private var languages =""
    /**
     * Free text typed into the "other" entry; it is cleared when that entry is deselected or the
     * step is skipped.
     */
    private var otherLanguages =""



    /**
     * Adds 25 language items, each with a resource name and an upper-cased resource code, then
     * appends the free-text entry last.
     */
    private fun populateLanguages() {
        dataSource.add(SociosListItem(resources.getString(R.string.sc_english), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_english).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_russian), R.drawable.ic_sc_circle_big_green, resources.getString(R.string.sc_code_russian).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.Spanish), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_spanish).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_standard_arabic), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_standard_arabic).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_mandarin_chinese), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_mandarin_chinese).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_french), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_french).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.Portuguese), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_portuguese).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_standard_german), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_standard_german).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_hindi), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_hindi).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_indonesian), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_indonesia).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_japanese), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_japanese).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_turkish), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_turkish).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_korean), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_korean).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_vietnamese), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_vietnamese).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_italian), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_italian).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_thai), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_thai).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_iranian_persian), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_iranian_persian).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_filipino), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_filipino).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_polish), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_polish).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_romanian), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_romanian).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_dutch), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_dutch).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_czech), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_czech).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_greek), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_greek).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_swedish), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_swedish).toUpperCase()))
        dataSource.add(SociosListItem(resources.getString(R.string.sc_hungarian), R.drawable.ic_sc_circle_big_green,resources.getString(R.string.sc_code_hungarian).toUpperCase()))

        // Every language item gets isDeleted set here, before the free-text entry exists, so that
        // entry is the only item without it.
        for (item in dataSource) {
            item.isDeleted = true
        }

        // The first eight languages keep their order, the rest are sorted by name
        sortDataSource(dataSource, 8)

        // del is the free-text entry, added after sorting so it stays last; its isLoading flag is
        // how collectionViewItemClick tells it apart from a language.
        val del = SociosListItem(resources.getString(R.string.sc_other_hobbies_text),R.drawable.ic_sc_navigation_menu_horizontal_big_green ,ProfileOption.OTHER)
        del.isLoading = true
        // delc is given to del as its single child, also flagged isLoading.
        val delc = SociosListItem()
        delc.isLoading = true
        del.children.add(delc)
        dataSource.add(del)
    }

    /**
     * Exchange sort from index start: each position is swapped with every later smaller-or-equal
     * name, so it ends up holding the minimum of the rest. For example, names b, a, c with start 0
     * give a, b, c. The comparison is String.compareTo, so the order is case-sensitive and by
     * character code.
     */
    private fun sortDataSource(list: ArrayList<SociosListItem>, start: Int) {
        val n = list.size
        for (i in start until n) {
            for (j in i + 1 until list.size) {
                if (list[i].name.compareTo(list[j].name) >= 0) {
                    val swapTemp = list[i]
                    list[i] = list[j]
                    list[j] = swapTemp
                }
            }
        }
    }

    override fun hideKeyboard() {
        // Returns early unless the search field has focus or the screen reports its keypad open.
        if (searchText?.isFocused != true && !screen.isKeypadOpened){
            return
        }
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
    }

    fun getRegistrationActivity() :RegistrationNavigator? {
        // This is a nullable cast, so it yields null when the fragment is detached and activity is
        // null.
        return (activity as RegistrationActivity?)
    }

    /**
     * Restores the highlight for languages saved in the profile by matching each saved value
     * against item names or their ISO codes; a value with no match is simply left unmarked.
     */
    fun markSelectedLanguages() {
        // Relies on selectedLanguages having been set, which onCreateView does just before calling
        // this. Each saved value is rewritten to the item's display name, so that the later
        // remove(name) in collectionViewItemClick and the name-to-ISO conversion on continue both
        // work. For example, a saved "EN" becomes the English item's name.
        for (i in 0 until selectedLanguages!!.size) {
            for (j in 0 until dataSource.size) {
                if (selectedLanguages!![i] == dataSource[j].name || selectedLanguages!![i] == CountryCodes.getInstance().getIsoByLanguageName(dataSource[j].name)) {
                    selectedLanguages!![i] = dataSource[j].name
                    dataSource[j].isEditable = true
                    dataSource[j].isHovered = true
                    // Only the first matching item is marked for each saved value.
                    break
                }
            }
        }
    }

    override fun collectionViewItemClick(i: Int, view: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        // i indexes the view's current list, which may be a filtered search result rather than
        // dataSource.
        if (i < 0 || i >= view!!.dataSource.size) return
        val clickedItem = view.dataSource[i]
        val model = clickedItem.name
        val check = clickedItem.isHovered
        var enableStatus = true
        // Uses the item's isHovered value at callback time. Picking the free-text entry adds no
        // name but still leaves continue enabled.
        if (check) {
            if (!clickedItem.isLoading) {
                selectedLanguages?.add(model)
            }
        } else {
            // Deselecting the free-text entry discards whatever was typed into it.
            if (clickedItem.isLoading) {
                otherLanguages = ""
            }
            selectedLanguages?.remove(model)
            // Continue and the keep checkbox are disabled only once no selected name remains.
            if (selectedLanguages == null || selectedLanguages!!.isEmpty()) {
                enableStatus = false
            }
        }

        screen.continueButton.isEnabled = enableStatus
        screen.keepView.checkBox.isClickable = enableStatus
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        // Every item, including the free-text entry, opens with the same view type.
        return ItemViewType.TYPE_OF_ZOTHER_VIEW
    }

    override fun onBackBtnClick() {
        activity?.onBackPressed()
        hideKeyboard()
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
        hideKeyboard()
    }

    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
        hideKeyboard()
        // The typed text is added as one more name and converted in the same way as the listed
        // languages.
        if (otherLanguages.isNotEmpty()) {
            selectedLanguages!!.add(otherLanguages)
        }
        val stringBuilder = StringBuilder()
        for (language in selectedLanguages!!) {
            // A name with no ISO mapping is skipped entirely, comma included, so it never reaches
            // languages.
            stringBuilder.append(CountryCodes.getInstance().getIsoByLanguageName(language) ?: continue)
            stringBuilder.append(",")
        }
        // Reset first so an empty selection stores "" rather than the previous value. Because each
        // code is followed by a comma, the trailing one is cut: "EN,FR," becomes "EN,FR".
        languages = ""
        if (stringBuilder.isNotEmpty()) {
            if (stringBuilder.endsWith(",")) {
                languages = stringBuilder.substring(0, stringBuilder.length - 1)
            }
        }
        profile?.otherLanguages = otherLanguages
        profile?.languages = languages

        // The checkbox state is read again here, so the stored flag matches the box even if
        // onKeepCheckBoxClick was missed: checked stores 1, unchecked stores 0.
        val flag = screen.keepView.checkBox.isChecked

        if (flag) {
            profile?.privateLanguages = 1
        } else {
            profile?.privateLanguages = 0
        }

        getRegistrationActivity()?.setUSerProfile(profile)
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_BUSINESS_INDUSTRY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        getRegistrationActivity()?.setToolbarVisibility(false)
        getRegistrationActivity()?.setBackIconVisibility(false)
        // The list is built only on the first view creation, so returning to this step keeps the
        // items and their marks.
        if (!(this::dataSource.isInitialized)) {
                 dataSource = ArrayList()
        populateLanguages()
        }


        profile = getRegistrationActivity()?.userProfile
        if (!this::screen.isInitialized) {
            // The base view, including mainView, is set up only together with the first screen.
            super.onCreateView(inflater, container, savedInstanceState)
            screen = SCHobbiesScreen(MainApplication.getMainContext(), false, dataSource.size > 6,true)
            mainView.addView(screen)
        }
        // Rebuilt on every view creation from the profile. "EN,FR" splits into two values, a
        // single "EN" is added as is, and an empty value leaves the list empty.
        selectedLanguages = ArrayList<String>()

        if (!(TextUtils.isEmpty( profile?.languages))){
            if (profile?.languages!!.contains(",")) {
                selectedLanguages = profile?.languages?.split(",") as ArrayList<String>
            }else{
                selectedLanguages?.add(profile?.languages!!)
            }
        }
        screen.isBorderEnabled = false
        screen.dataSource = dataSource
        // Marking must come before containsCheckedItem so that restored choices enable continue
        // immediately.
        markSelectedLanguages()
        var enabled = SCHobbiesScreen.Companion.containsCheckedItem(dataSource)
        screen.continueButton.isEnabled = enabled
        screen.keepView.checkBox.isClickable = enabled
        // Falls back to literal text when the fragment has no context.
        screen.setTitleText(context?.resources?.getString(R.string.sc_languages) ?: "Languages")
        screen.setTitleDescriptionText(context?.resources?.getString(R.string.sc_languages_description_text) ?: "")

        val medium = BaseCallScreenFragment.getSettings()
        val navBarHeight = medium.navigationBarHeight
        val width = medium.screenWidth
        // The frame spans the full screen width and uses the navigation-bar height from the shared
        // settings.
        screen.frame = Frame(0f, 0f, width, navBarHeight)
        // Held weakly, so the screen's reference does not keep this fragment alive.
        screen.delegate = WeakReference(this)

        setHomeAsUp(true)
        startRecordVideo()
        activity?.window?.setSoftInputMode(15)
        setSearchEnabled(true)
        return mainView
    }

    override fun onKeepCheckBoxClick(isCheck: Boolean) {
        // Updates the profile at once; continue and skip both overwrite this value later.
        if (isCheck) {
            profile?.privateLanguages = 1
        } else {
            profile?.privateLanguages = 0
        }
    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    /**
     * Skipping clears both language fields and stores 1 as the privacy flag, then moves to the
     * same next step as continue.
     */
    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        languages = ""
        profile?.languages = ""
        profile?.otherLanguages = ""
        profile?.privateLanguages = 1
        otherLanguages = ""
        getRegistrationActivity()?.setUSerProfile(profile)
        getRegistrationActivity()?.show(RegistrationActivity.StackEnum.SHOW_SC_BUSINESS_INDUSTRY)
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, index: Int) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, index)
    }

    override fun onTextChangetListner(text: CharSequence?) {

        // Every text change replaces the stored free text; nothing is appended.
        otherLanguages = text.toString()
    }

    /**
     * Filters by display name only, never by code. An empty or null query shows the full list
     * again.
     */
    override fun onQueryChanged(query: String?) {
        val result = ArrayList<SociosListItem>()

        if (TextUtils.isEmpty(query)){
            screen.dataSource = dataSource
        }else{
            // Exact matches first, then partial matches
            for (i in dataSource.indices) {
                val iso = dataSource[i].name
                if (iso.equals(query!!, ignoreCase = true)) {
                    result.add(dataSource[i])
                }
            }
            for (i in dataSource.indices) {
                val iso = dataSource[i].name
                if (!iso.equals(query!!, ignoreCase = true)) {
                    if (dataSource[i].name.contains(query, true)) {
                        result.add(dataSource[i])
                    }
                }
            }
            screen.dataSource = result
        }
    }

    fun startTakePhoto() {
        // Does nothing when itemCache was never set.
        itemCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        startTakePhoto()
    }
}
