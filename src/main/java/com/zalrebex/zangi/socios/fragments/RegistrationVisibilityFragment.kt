/*
 * Lets the user choose, during registration, which of their profile fields are public.
 * populateDataSource builds one list row per field from the current profile, marking a row
 * editable when the field's private flag is 0. onCreateView hands that list to a SCHobbiesScreen,
 * and onQueryChanged can narrow what the screen shows by title. On continue, each row's editable
 * flag is written back to the profile as 0 or 1 through setItemPublic or setItemPrivate. Both
 * continue and skip then pass the profile to the registration activity and move to the final step.
 */
package com.zalrebex.zangi.socios.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.hide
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

/**
 * Receives the screen's callbacks through RegistrationDelegate. Most overrides only forward to the
 * interface's default behaviour.
 */
class RegistrationVisibilityFragment : SCBaseFragment(), RegistrationDelegate {
    /**
     * Created on the first onCreateView only and reused afterwards, so a recreated view keeps the
     * same screen instance.
     */
    lateinit var sc: SCHobbiesScreen
    /**
     * Snapshot of the user's profile, taken in populateDataSource and changed in place by
     * setItemPrivate and setItemPublic. While it is null, every row starts non-editable and every
     * write is skipped by the safe calls.
     */
    private var profile: Profile? = null
    /**
     * Master list of all rows. Search results shown on screen are a separate list that holds the
     * same item objects, so changes made through a filtered view land here too.
     */
    lateinit var dataSource: ArrayList<SociosListItem>

    /**
     * Appends 17 rows in a fixed order, so it must run only once per list; onCreateView guards
     * this with the isInitialized check.
     */
    private fun populateDataSource() {
        // Read once here and not refreshed later, so the rows reflect the profile as it was when
        // the list was first built.
        profile = ZangiEngine.getInstance().zangiProfileService.myProfile
        run {
            val title: String = resources.getString(R.string.sc_select_all)
            // The select-all row carries ProfileOption.USERNAME. It is non-editable and first in
            // the list, so onContinueButtonClicked first sets the nickname private for it, then
            // the username row below overwrites that with its own state.
            val itemModel = SociosListItem(title, R.drawable.ic_sc_icon_feather_check_gold, ProfileOption.USERNAME)
            itemModel.visible = true
            itemModel.isClickable = false
            itemModel.isEditable = false
            itemModel.isHovered = false
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_username)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_single_neutral_actions_big_green, ProfileOption.USERNAME)
            // The username row always starts editable. Unless the user changes it, continuing
            // writes privateNickName = 0.
            itemModel.isEditable = true
            itemModel.isHovered = true
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_first_name)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_single_neutral_actions_big_green, ProfileOption.FIRST_NAME)
            // Both name rows are seeded from the single privateFirstNameAndLastName flag, while
            // setItemPrivate and setItemPublic write privateFirstName and privateLastName
            // separately.
            itemModel.isEditable = profile?.privateFirstNameAndLastName == 0
            itemModel.isHovered = profile?.privateFirstNameAndLastName == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_last_name_text)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_single_neutral_actions_big_green, ProfileOption.LAST_NAME)
            itemModel.isEditable = profile?.privateFirstNameAndLastName == 0
            itemModel.isHovered = profile?.privateFirstNameAndLastName == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_gender_text)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_single_neutral_actions_big_green, ProfileOption.GENDER)
            itemModel.isEditable = profile?.privateGender == 0
            itemModel.isHovered = profile?.privateGender == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_country)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_pin_big_green, ProfileOption.COUNTRY)
            // Same pattern for every remaining row: a flag of 0 means public, and gives isEditable
            // = true and isHovered = true. Any other value, or a null profile, gives false.
            itemModel.isEditable = profile?.privateCountry == 0
            itemModel.isHovered = profile?.privateCountry == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_languages)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_earth_1_big_green, ProfileOption.LANGUAGES)
            itemModel.isEditable = profile?.privateLanguages == 0
            itemModel.isHovered = profile?.privateLanguages == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_hobbies_text)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_color_painting_palette_big_green, ProfileOption.HOBBIES)
            itemModel.isEditable = profile?.privateHobbies == 0
            itemModel.isHovered = profile?.privateHobbies == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_relationship)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_love_it_big_green, ProfileOption.RELATIONSHIP)
            itemModel.isEditable = profile?.privateStatus == 0
            itemModel.isHovered = profile?.privateStatus == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_industry)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_water_dam_big_green, ProfileOption.INDUSTRY)
            itemModel.isEditable = profile?.privateBussinesIndustry == 0
            itemModel.isHovered = profile?.privateBussinesIndustry == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_expertise_text)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_tool_box_big_green, ProfileOption.EXPERTISE)
            itemModel.isEditable = profile?.privateExpertise == 0
            itemModel.isHovered = profile?.privateExpertise == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_company)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_tool_box_big_green, ProfileOption.COMPANY)
            itemModel.isEditable = profile?.privateCompanyName == 0
            itemModel.isHovered = profile?.privateCompanyName == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_income)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_accounting_coins_stack_big_green, ProfileOption.INCOME)
            itemModel.isEditable = profile?.privateIncome == 0
            itemModel.isHovered = profile?.privateIncome == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_busines_level_text)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_tool_box_big_green, ProfileOption.JOB_LEVEL_BUSINESS)
            itemModel.isEditable = profile?.privateBussinessJob == 0
            itemModel.isHovered = profile?.privateBussinessJob == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_looking_for)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_search_big_green, ProfileOption.LOOKING_FOR)
            itemModel.isEditable = profile?.privateWhatAreYouLooking == 0
            itemModel.isHovered = profile?.privateWhatAreYouLooking == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_offering)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_human_resources_offer_man_big_green, ProfileOption.OFFERING)
            itemModel.isEditable = profile?.privateWhatDoYouOffer == 0
            itemModel.isHovered = profile?.privateWhatDoYouOffer == 0
            dataSource.add(itemModel)
        }
        run {
            val title: String = resources.getString(R.string.sc_focus_text)
            val itemModel = SociosListItem(title, R.drawable.ic_sc_common_file_text_big_green, ProfileOption.DESCRIPTION)
            itemModel.isEditable = profile?.privateDescription == 0
            itemModel.isHovered = profile?.privateDescription == 0
            dataSource.add(itemModel)
        }
    }

    /**
     * Returns null when the fragment has no activity. The `as` cast throws if the host activity is
     * not a RegistrationActivity.
     */
    val registrationScreen: RegistrationNavigator?
        get() = activity as RegistrationActivity?

    fun setItemPrivate(itemModel: SociosListItem) {
        when (itemModel.viewType ?: return) {
            ProfileOption.USERNAME -> profile?.privateNickName = 1
            ProfileOption.FIRST_NAME -> profile?.privateFirstName = 1
            ProfileOption.LAST_NAME -> profile?.privateLastName = 1
            ProfileOption.GENDER -> profile?.privateGender = 1
            ProfileOption.COUNTRY -> profile?.privateCountry = 1
            ProfileOption.LANGUAGES -> profile?.privateLanguages = 1
            ProfileOption.HOBBIES -> profile?.privateHobbies = 1
            ProfileOption.RELATIONSHIP -> profile?.privateStatus = 1
            // RELATIONSHIP and ATTRECTED_TO share privateStatus, so whichever row is applied last
            // decides its value.
            ProfileOption.ATTRECTED_TO -> profile?.privateStatus = 1
            ProfileOption.INDUSTRY -> profile?.privateBussinesIndustry = 1
            ProfileOption.EXPERTISE -> profile?.privateExpertise = 1
            ProfileOption.INCOME -> profile?.privateIncome = 1
            ProfileOption.LOOKING_FOR -> profile?.privateWhatAreYouLooking = 1
            ProfileOption.OFFERING -> profile?.privateWhatDoYouOffer = 1
            ProfileOption.DESCRIPTION -> profile?.privateDescription = 1
            ProfileOption.JOB_LEVEL_BUSINESS -> profile?.privateBussinessJob = 1
            ProfileOption.COMPANY -> profile?.privateCompanyName = 1
            else -> {}
        }
    }

    /**
     * Mirror of setItemPrivate: it writes 0 to the same fields and has the same null and
     * unlisted-option handling.
     */
    fun setItemPublic(itemModel: SociosListItem) {
        when (itemModel.viewType ?: return) {
            ProfileOption.USERNAME -> profile?.privateNickName = 0
            ProfileOption.FIRST_NAME -> profile?.privateFirstName = 0
            ProfileOption.LAST_NAME -> profile?.privateLastName = 0
            ProfileOption.GENDER -> profile?.privateGender = 0
            ProfileOption.COUNTRY -> profile?.privateCountry = 0
            ProfileOption.LANGUAGES -> profile?.privateLanguages = 0
            ProfileOption.HOBBIES -> profile?.privateHobbies = 0
            ProfileOption.RELATIONSHIP -> profile?.privateStatus = 0
            ProfileOption.ATTRECTED_TO -> profile?.privateStatus = 0
            ProfileOption.INDUSTRY -> profile?.privateBussinesIndustry = 0
            ProfileOption.EXPERTISE -> profile?.privateExpertise = 0
            ProfileOption.INCOME -> profile?.privateIncome = 0
            ProfileOption.LOOKING_FOR -> profile?.privateWhatAreYouLooking = 0
            ProfileOption.OFFERING -> profile?.privateWhatDoYouOffer = 0
            ProfileOption.DESCRIPTION -> profile?.privateDescription = 0
            ProfileOption.JOB_LEVEL_BUSINESS -> profile?.privateBussinessJob = 0
            ProfileOption.COMPANY -> profile?.privateCompanyName = 0
            else -> {}
        }
    }

    /**
     * Clicks are not acted on here; row state is read from each item's isEditable when continue is
     * pressed.
     */
    override fun collectionViewItemClick(
            position: Int,
            view: ZCollectionView<SociosListItem>?,
            item: SociosListItem?
    ) {
        if (position < 0 && position > view?.dataSource!!.size) {
            return
        }
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super<RegistrationDelegate>.getOpenedItemViewType(model)
    }

    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
    }

    /**
     * Walks the full master list, not the filtered one, so a pending search does not hide rows
     * from the write-back. Each non-editable row becomes private and each editable row public, in
     * list order. For example, a country row with isEditable = false sets privateCountry = 1.
     */
    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
        var item: SociosListItem
        for (i in dataSource.indices) {
            item = dataSource[i]
            if (!item.isEditable) {
                setItemPrivate(item)
            } else {
                setItemPublic(item)
            }
        }
        // The profile is handed over only after the loop, so the activity receives the updated
        // flags.
        registrationScreen?.setUSerProfile(profile)
        registrationScreen?.show(RegistrationActivity.StackEnum.SHOW_ALL_DONE)
    }

    /**
     * Builds the list and the screen lazily. Later calls reuse both, and only refresh the screen's
     * data, frame, delegate and titles.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!::dataSource.isInitialized) {
            dataSource = ArrayList()
            populateDataSource()
        }
        if (!::sc.isInitialized) {
            // The base onCreateView runs only together with the first screen creation. Later calls
            // return the same mainView that already contains sc.
            super.onCreateView(inflater, container, savedInstanceState)
            // With 17 rows, the dataSource.size > 6 argument is true here.
            sc = SCHobbiesScreen(MainApplication.getAppContext(), false, dataSource.size > 6, true)
            mainView.addView(sc)
        }
        sc.keepView.hide()
        // Resets the screen to the full list, so any previous search filter is dropped when the
        // view is recreated.
        sc.dataSource = dataSource
        val height = BaseScreen.getConfigurationService().navigationBarHeight
        val width = BaseScreen.getConfigurationService().screenWidth
        // The frame uses the configuration service's navigation bar height as its height and the
        // full screen width.
        sc.frame = Frame(0f, 0f, width, height)
        // Held weakly, so the screen does not keep this fragment alive.
        sc.delegate = WeakReference<RegistrationDelegate>(this)
        registrationScreen?.setToolbarVisibility(false)
        registrationScreen?.setBackIconVisibility(false)

        // Falls back to an empty string when the fragment has no context.
        var title: String = getContext()?.getString(R.string.sc_visibility_screen_title) ?: ""

        val description: String = getContext()?.getString(R.string.sc_visibility_screen_title_dercription) ?: ""



        sc.setTitleText(title)
        sc.setTitleDescriptionText(description)
        setHomeAsUp(true)
        setSearchEnabled(false)
        startRecordVideo()
        val w = activity?.window
        w?.setSoftInputMode(15)
        return mainView
    }

    override fun onKeepCheckBoxClick(checked: Boolean) {
        super<RegistrationDelegate>.onKeepCheckBoxClick(checked)
    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    /**
     * Passes the profile on without running the row write-back, so the visibility flags stay as
     * they were read in populateDataSource.
     */
    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        registrationScreen?.setUSerProfile(profile)
        registrationScreen?.show(RegistrationActivity.StackEnum.SHOW_ALL_DONE)
    }

    override fun onStatusScreenGenderItemModel(
            model: SociosListItem,
            list: ArrayList<SociosListItem>,
            indexItem: Int
    ) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, indexItem)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(s)
    }

    /**
     * An empty or null query restores the master list. Otherwise the screen gets a new list of
     * rows whose name contains the query, ignoring case. For example, "name" keeps the username,
     * first name and last name rows, in their original order.
     */
    override fun onQueryChanged(query: String?) {
        val searchList = ArrayList<SociosListItem>()
        if (TextUtils.isEmpty(query)) {
            sc.dataSource = dataSource
        } else {
            var i = 0
            val l = dataSource.size
            while (i < l) {
                val title = dataSource[i].name
                // The `!!` is reached only when TextUtils.isEmpty returned false, which means the
                // query is non-null there.
                if (title.contains(query!!, ignoreCase = true)) {
                    searchList.add(dataSource[i])
                }
                i++
            }
            sc.dataSource = searchList
        }
    }

    companion object

}
