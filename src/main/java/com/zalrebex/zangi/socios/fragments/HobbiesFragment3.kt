/*
 * Shows a searchable, fixed list of hobby choices as the last registration step before the
 * all-done screen. onCreateView builds the hobby list and the SCHobbiesScreen once per fragment
 * instance. On every call it sets the data, frame, delegate and toolbar state again, and the
 * screen calls back into this fragment through a weak RegistrationDelegate reference.
 * onQueryChanged switches the screen's data between the full list and a filtered copy. Continue
 * and skip both hide the keyboard and move the registration activity to SHOW_ALL_DONE.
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
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import java.lang.ref.WeakReference

class HobbiesFragment3 : SCBaseFragment(), RegistrationDelegate {

    lateinit var hobbiesScreen: SCHobbiesScreen
    lateinit var dataSource: ArrayList<SociosListItem>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The lateinit checks keep the list and screen when the view is recreated, so the same
        // fragment instance does not add the hobbies twice or put a second screen into mainView.
        if (!::dataSource.isInitialized) {
            dataSource = ArrayList()
            loadHobbies()
        }

        if (!::hobbiesScreen.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)

            val context = MainApplication.getMainContext()
            // loadHobbies adds seven items, and 7 > 6, so the scroll bar is enabled; the list must
            // be filled before this check.
            val enableScroll = dataSource.size > 6
            hobbiesScreen = SCHobbiesScreen(context, isscroolBarVisibly = enableScroll)

            mainView.addView(hobbiesScreen)
        }

        hobbiesScreen.dataSource = dataSource
        val statusBarHeight =  BaseCallScreenFragment.getSettings().navigationBarHeight
        // The frame starts at 0,0, spans the full screen width and takes its height from the
        // navigationBarHeight setting.
        val appFrame = Frame(0f, 0f, BaseCallScreenFragment.getSettings().screenWidth, statusBarHeight.toFloat())
        hobbiesScreen.frame = appFrame
        // The screen holds the fragment only weakly, so it does not keep the fragment from being
        // collected.
        hobbiesScreen.delegate = WeakReference<RegistrationDelegate>(this)

        registrationView?.setToolbarVisibility(false)
        registrationView?.setBackIconVisibility(false)

        setHomeAsUp(true)
        startRecordVideo()
        setSearchEnabled(true)

        return mainView
    }

    /**
     * The order of the adds is the display order, and each item pairs a localized string with its
     * icon; reading resources needs the fragment to be attached.
     */
    private fun loadHobbies() {
        val goingOut = resources.getString(R.string.sc_going_out_hobbies_text)
        dataSource.add(SociosListItem(goingOut, R.drawable.ic_sc_cocktail_glass_1_big_green))

        val shopping = resources.getString(R.string.sc_shopping_hobbies_text)
        dataSource.add(SociosListItem(shopping, R.drawable.ic_sc_shopping_cart_1_big_green))

        val traveling = resources.getString(R.string.sc_traveling_hobbies_text)
        dataSource.add(SociosListItem(traveling, R.drawable.ic_sc_plane_1_big_green))

        val relaxing = resources.getString(R.string.sc_relaxing_hobbies_text)
        dataSource.add(SociosListItem(relaxing, R.drawable.ic_sc_armchair_big_green))

        val sport = resources.getString(R.string.sc_sport_hobbies_text)
        dataSource.add(SociosListItem(sport, R.drawable.ic_sc_soccer_ball_big_green))

        val education = resources.getString(R.string.sc_education_hobbies_text)
        dataSource.add(SociosListItem(education, R.drawable.ic_sc_people_man_graduate_big_green))

        val other = resources.getString(R.string.sc_other_hobbies_text)
        dataSource.add(SociosListItem(other, R.drawable.ic_sc_navigation_menu_horizontal_big_green))
    }

    override fun onBackBtnClick() {
        hideKeyboard()
        activity?.onBackPressed()
    }

    /**
     * These overrides only forward to the inherited implementation and add no behaviour.
     */
    override fun onBackgroundClick() {
        super.onBackgroundClick()
    }

    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()
        hideKeyboard()
        registrationView?.show(RegistrationActivity.StackEnum.SHOW_ALL_DONE)
    }

    override fun onKeepCheckBoxClick(checked: Boolean) {
        super.onKeepCheckBoxClick(checked)
    }

    override fun onLinkTextClick(url: String) {
        super.onLinkTextClick(url)
    }

    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
        hideKeyboard()
        registrationView?.show(RegistrationActivity.StackEnum.SHOW_ALL_DONE)
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, itemList: ArrayList<SociosListItem>, itemViewType: Int) {
        super.onStatusScreenGenderItemModel(model, itemList, itemViewType)
    }

    override fun onTextChangetListner(charSequence: CharSequence?) {
        super.onTextChangetListner(charSequence)
    }

    override fun collectionViewItemClick(position: Int, view: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        super.collectionViewItemClick(position, view, item)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType  {
        return super.getOpenedItemViewType(model)
    }

    /**
     * An empty or null query restores the full list. Otherwise a new list gets the items whose
     * name contains the query with case ignored, so "SPO" matches a name "Sport". dataSource is
     * never changed, so clearing the query brings every item back.
     */
    override fun onQueryChanged(query: String?) {
        val subset = ArrayList<SociosListItem>()
        if (TextUtils.isEmpty(query)) {
            hobbiesScreen.dataSource = dataSource
        } else {
            for (i in dataSource.indices) {
                val hobby = dataSource[i].name
                if (hobby.contains(query!!, true)) {
                    subset.add(dataSource[i])
                }
            }
            hobbiesScreen.dataSource = subset
        }
    }

    override fun hideKeyboard() {
        // The keyboard is hidden only when the search field has focus or the screen reports its
        // keypad open; the window token comes from the activity's current focus.
        if (searchText != null && searchText!!.isFocused || hobbiesScreen.isKeypadOpened) {
            val inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
        }
    }

    /**
     * This is null while the fragment has no activity, so the ?. calls above do nothing then; a
     * host that is not a RegistrationActivity makes the cast throw.
     */
    val registrationView: RegistrationNavigator?
        get() = activity as RegistrationActivity?

    companion object
}
