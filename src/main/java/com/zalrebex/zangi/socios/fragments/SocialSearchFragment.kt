/*
 * Drives a social profile search screen: it builds an SCSearchScreen, adds a SearchView to the
 * action bar, and fills a SocialSearchAdapter with SectionModel lists that it rebuilds from
 * scratch on every change. Typed text goes one of two ways. While a category chip is selected it
 * goes to searchByText; otherwise it goes to searchProfilesByKey, or back to the recent-query list
 * when the text is empty. Both search paths, and the advanced filter built in onListUpdated,
 * serialize an ScProfileSearchObject with Gson and pass it to requestSearch, whose callback
 * renders results through showSearchResults, showSearchResultsWithFlag or showNoResults. The
 * advanced panel opens and closes through animateSearchPanel, either by dragging
 * generalSearchScreen or by tapping labels. Recent queries are kept in memory and stored as a JSON
 * array string under the profileService key "searchQueryList".
 */
package com.zalrebex.zangi.socios.fragments

import android.app.SearchManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.enums.FriendRequestType
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.Business
import com.zalrebex.zangi.core.model.http.ProfileBean
import com.zalrebex.zangi.core.model.http.ProfileRecuestObject
import com.zalrebex.zangi.core.model.http.SCLangAndCountryObject
import com.zalrebex.zangi.core.model.http.SCLangObject
import com.zalrebex.zangi.core.model.http.SCObjectContainIdsList
import com.zalrebex.zangi.core.model.http.SCOnliIdObject
import com.zalrebex.zangi.core.model.http.ScProfileSearchObject
import com.zalrebex.zangi.core.model.http.ScSearchResultObj
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.User
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.keypad.KeypadHeightListener
import com.zalrebex.zangi.keypad.KeypadPopup
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.socios.model.ProfileField
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.search.adapters.SocialSearchAdapter
import com.zalrebex.zangi.socios.components.InviteContact
import com.zalrebex.zangi.socios.components.ProfileFields
import com.zalrebex.zangi.socios.components.SectionModel
import com.zalrebex.zangi.socios.components.SociosGroupItem
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.SociosViewCallbacks
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.ItemsListener
import com.zalrebex.zangi.socios.screens.SCSearchScreen
import com.zalrebex.zangi.socios.screens.ScGeneralSearchScreen
import com.zalrebex.zangi.socios.utils.ProfileSerializer
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.CountryCodes
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper

import com.google.gson.GsonBuilder

import java.lang.ref.WeakReference

import org.json.JSONArray

class SocialSearchFragment : BaseCallScreenFragment(), SociosViewCallbacks, ItemsListener, RegistrationDelegate,
    KeypadHeightListener {
    /**
     * Property initializers run when the fragment is constructed, before it is attached, so
     * context is normally null here and the application's main context is used instead.
     */
    private val mContext: Context = context ?: MainApplication.getMainContext()
    /**
     * Recomputed on every move event in handleDrag; it is true while the pointer stays inside a
     * 20dp box around the last recorded start point.
     */
    private var tapInProgress = false
    var searchMenuItem: MenuItem? = null
    private var searchView: SearchView? = null
    private var searchTextView: SearchView.SearchAutoComplete? = null
    private var searchCloseButton: ImageView? = null
    var generalSearchScreen: ScGeneralSearchScreen? = null
    private var resultsAdapter: SocialSearchAdapter? = null
    /**
     * Category chips, filled once by refreshRecentList in a fixed order; showSearchResults looks
     * up a category by its position in this list.
     */
    private var categoryItems = ArrayList<InviteContact>()
    /**
     * Set by onContactInvited, and cleared when the query is erased to empty or when
     * onLoadingChanged runs. While it is true, text changes go through searchByText.
     */
    private var categorySelected = false
    var searchScreen: SCSearchScreen? = null
    private var screenController: KeypadPopup? = null
    /**
     * The previous query seen while a category was selected; comparing lengths tells
     * onSearchTextChanged whether a character was deleted.
     */
    private var lastSearchText = ""
    /**
     * Raw screen coordinates where the current gesture started; handleDrag resets them to zero on
     * release and moves them when a horizontal drag begins.
     */
    private var touchStartX = 0F
    private var touchStartY = 0F
    /**
     * True while the results panel follows the finger; it decides whether a release snaps the
     * panel open or closed.
     */
    private var dragging = false
    /**
     * Screen height in pixels, set in onCreateView. The open panel rests at translationLimit -
     * 300dp, and half of this value is the snap point on release.
     */
    var translationLimit = 0F
    /**
     * Horizontal distance in pixels a move must exceed before handleDrag starts a drag.
     */
    private var dragThreshold = AppUtils.scaleDpToPx(10)
    /**
     * The section list handed to resultsAdapter; every render method clears it and adds new
     * sections before notifying the adapter.
     */
    private var displayItems = ArrayList<SectionModel>()
    /**
     * True from the end of the opening animation until the end of the closing one; while it is
     * set, onQueryTextChange ignores typed text.
     */
    var advancedSearchOpen = false
    /**
     * Mirrors the SearchView query while the advanced panel is closed.
     */
    var currentSearchText = ""
    /**
     * Copied from currentSearchText when the advanced panel finishes opening, and used as the key
     * of advanced filter searches in onListUpdated.
     */
    var searchKey = ""
    /**
     * Most recent first; loaded in onCreateView, changed on submit and share, and written back
     * when the screen is left through the home button.
     */
    var recentQueries = ArrayList<String>()

    /**
     * Set when the activity is started with the "conciergeServices" extra, and cleared when
     * advanced search is opened from its text link; it changes the header built by
     * showSearchResultsWithFlag.
     */
    var conciergeMode = false
    /**
     * Sort modes chosen in onListUpdated; searchByText and searchProfilesByKey only ever send the
     * matching ascending flag as true when a mode is enabled.
     */
    private var interestSortEnabled = false
    private var dateSortEnabled = false
    private var locationSortEnabled = false

    init {
        // The converted value is discarded; dragThreshold is computed separately in its own
        // initializer.
        AppUtils.scaleDpToPx(10)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Publishes this fragment through the companion's weak reference; onDestroy clears it
        // again.
        instanceRef = WeakReference(this)

        // Loads stored queries from a JSON array string, skipping duplicates. The size check runs
        // before each add, so at most 11 entries are loaded: from 15 distinct stored queries, the
        // first 11 are kept.
        val recentQueriesStr = Engine.getInstance().profileService.getString("searchQueryList", "")
        if (!TextUtils.isEmpty(recentQueriesStr)) {
            val arar = JSONArray(recentQueriesStr)
            for (i in 0 until arar.length()) {
                if (recentQueries.size <= 10) {
                    if (!recentQueries.contains(arar.getString(i))) {
                        recentQueries.add(arar.getString(i))
                    }
                }
            }
        }
        // Panel positions in handleDrag and the open offsets below depend on this pixel height.
        translationLimit = (getConfigurationService().screenHeight).toFloat()
        getConfigurationService().screenWidth

        context?.let {
            it.theme?.applyStyle(R.style.SCSearchFragmentTheme, true)
        }

        // Starts in pan mode; animateSearchPanel and the search focus listener later switch the
        // window to resize mode.
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        val mainContext: Context = context ?: MainApplication.getMainContext()

        // The view tree is built in code. The advanced search UI gets this fragment as its
        // delegate through a weak reference, and generalSearchScreen is the sliding results panel
        // inside it.
        searchScreen = SCSearchScreen(mainContext)
        searchScreen?.advacesSearchUi?.getDelegate()
        searchScreen?.advacesSearchUi?.setDelegate(WeakReference(this))
        generalSearchScreen = searchScreen?.generalSearchUi
        this.setHasOptionsMenu(true)

        // Dragging view1 moves the results panel; see handleDrag.
        searchScreen?.view1!!.setOnTouchListener { v, event -> handleDrag(v, event) }

        // Opening advanced search from its link leaves concierge mode and slides the panel down to
        // translationLimit - 300dp. For example, with a 2000px screen and 300dp equal to 900px,
        // the panel moves to a Y translation of 1100px.
        searchScreen?.advacesSearchText!!.setOnClickListener {
            conciergeMode = false
            animateSearchPanel(true)
            generalSearchScreen!!.animate().translationY(translationLimit - 300.dpToPx()).setDuration(300)
                .start()
        }

        // Throws ClassCastException if the host activity is not an AppCompatActivity.
        val compatActivity = activity as AppCompatActivity
        val ab = compatActivity.supportActionBar
        if (ab != null) {
            ab.setHomeAsUpIndicator(ContextCompat.getDrawable(context!!, R.drawable.sc_ic_left_black_24dp))
        }
        setActionBarTitle("")
        // The adapter must exist before refreshRecentList runs, because categories are passed to
        // it only on the first call, the one that fills categoryItems; later calls skip
        // setCategories.
        resultsAdapter = SocialSearchAdapter(context!!)
        refreshRecentList()
        generalSearchScreen?.setAdapter(resultsAdapter!!)

        resultsAdapter?.setListener(WeakReference(this))
        searchScreen?.registrationDelegate = WeakReference(this as RegistrationDelegate)
        // Tapping the results label closes the advanced panel and slides the results panel back to
        // the top.
        generalSearchScreen?.result?.setOnClickListener {
            animateSearchPanel(false)
            generalSearchScreen!!.animate().translationY(0F.dpToPxFloat()).setDuration(300).start()
        }

        val bundle = activity?.intent?.extras

        // A concierge launch selects the concierge category at once, so the first query is sent as
        // a category search.
        if (bundle != null && bundle.getBoolean("conciergeServices")) {
            conciergeMode = true
            val name = mContext.resources.getString(R.string.sc_search_concierge_category)
            val imgRes = R.drawable.ic_sc_reception_bell_call_small_green
            val viewType = ProfileField.CONCIERGES.ordinal
            val category = InviteContact(name, imgRes, viewType)

            onContactInvited(category, ProfileField.CONCIERGES.ordinal)
            searchScreen?.selectConcierge()
        }
        // An OPEN_SEARCH_VIEW notification expands the search field only while the menu item is
        // visible, which is false while the advanced panel is open.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.OPEN_SEARCH_VIEW) {
            if (searchMenuItem != null && searchMenuItem!!.isVisible) {
                searchMenuItem?.expandActionView()
            }
        }

        // The keypad popup is shown after the first layout pass via post; its height listener is
        // attached in onResume and removed in onPause.
        screenController = KeypadPopup(activity, searchScreen)
        searchScreen?.post {
            screenController?.show()
        }

        return searchScreen
    }

    /**
     * Fades the results label in to open the advanced panel, or out to close it; the panel state
     * flags and the action bar are changed in the animation's end callback, not at call time.
     * Callers move generalSearchScreen themselves.
     */
    fun animateSearchPanel(show: Boolean, needAnimation: Boolean = true) {
        val startDimAnimation = AlphaAnimation(1f, 0f)
        val endDimAnimation = AlphaAnimation(0f, 1f)
        if (show) {
            // The keyboard is hidden first, and resize mode is applied after a one-second delay.
            hideKeyboard(searchView)
            setAdjustResizeDelayed()
            endDimAnimation.setDuration(200)
            advancedSearchOpen = true
            endDimAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    generalSearchScreen?.recyclerView?.visibility = View.GONE
                }

                override fun onAnimationEnd(animation: Animation?) {
                    // An empty query keeps the previous searchKey, so a filter search still uses
                    // the last typed text.
                    if (currentSearchText.length > 0) {
                        searchKey = currentSearchText
                    }
                    generalSearchScreen?.result?.visibility = View.VISIBLE
                    generalSearchScreen?.result?.bringToFront()
                    // While the panel is open the search item is hidden and collapsed, and the
                    // action bar shows the advanced search title.
                    searchMenuItem?.isVisible = false
                    searchMenuItem?.collapseActionView()
                    val title = MainApplication.getMainContext().resources.getString(R.string.sc_advanced_search)
                    setActionBarTitle(title)
                    searchScreen?.advacesSearchText?.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation?) {

                }
            })
            if (startDimAnimation.hasStarted()) {
                startDimAnimation.cancel()
            }
            generalSearchScreen?.result?.startAnimation(endDimAnimation)
        } else {
            // The fade is skipped only when no animation is asked for and the label is already
            // hidden. For example, handleDrag closes with needAnimation false, so a hidden label
            // gets 0ms, and a visible one still fades in 200ms.
            val time = if (!needAnimation && generalSearchScreen?.result?.visibility != View.VISIBLE) {
                0L
            } else {
                200L
            }
            startDimAnimation.setDuration(time)
            startDimAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                    // Closing restores the list, the search item and the advanced search link, and
                    // clears the title.
                    advancedSearchOpen = false
                    generalSearchScreen?.result?.visibility = View.GONE
                    generalSearchScreen?.recyclerView?.visibility = View.VISIBLE
                    searchMenuItem?.isVisible = true
                    setActionBarTitle("")
                    searchScreen?.advacesSearchText?.visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
            if (endDimAnimation.hasStarted()) {
                endDimAnimation.cancel()
            }
            generalSearchScreen?.result?.startAnimation(startDimAnimation)
        }
    }

    /**
     * Home either leaves the screen or, while the advanced panel is open, only closes that panel.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item != null) {
            when (item.itemId) {
                android.R.id.home -> {
                    generalSearchScreen?.result?.setText(MainApplication.getMainContext().getString(R.string.sc_search_recult))
                    // A visible search item means the panel is closed, so recent queries are saved
                    // before the activity finishes.
                    if (searchMenuItem!=null && searchMenuItem!!.isVisible) {
                        val contactsJson = JSONArray(recentQueries).toString()
                        Engine.getInstance().profileService.setString("searchQueryList", contactsJson, true)
                        activity?.finish()
                    } else {
                        animateSearchPanel(false, true)
                        generalSearchScreen!!.animate().translationY(0F.dpToPxFloat())
                            .setDuration(300).start()
                    }
                }
            }
        }
        // The superclass is always called as well, even after the home case has been handled.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the static reference and unregisters every NotificationCenter observer this
        // fragment added.
        instanceRef = WeakReference(null)
        NotificationCenter.removeObserverFromAll(this)
    }

    override fun onBackgroundClick() {
        // Calls the RegistrationDelegate default explicitly, because the body is overridden here,
        // and then hides the keyboard.
        super<RegistrationDelegate>.onBackgroundClick()
        hideKeyboard(searchView)
    }

    // Lets the results panel be dragged up to open or down to close the advanced search
    private fun handleDrag(view: View, event: MotionEvent): Boolean {

        // Returning true on down keeps this listener receiving the rest of the gesture.
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                touchStartX = event.rawX
                touchStartY = event.rawY
                return true
            }

            // On release after a drag, the panel snaps by position. For example, with
            // translationLimit 2000, releasing at Y 800 (below 1000) snaps it to the top and
            // closes advanced search, while releasing at Y 1200 snaps it open.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    if (generalSearchScreen!!.y < translationLimit / 2) {
                        generalSearchScreen!!.animate().translationY(0f.dpToPxFloat()).setDuration(200).start()
                        animateSearchPanel(false, false)
                    } else {
                        generalSearchScreen!!.animate().translationY(translationLimit - 300.dpToPx())
                            .setDuration(200).start()
                        animateSearchPanel(true)
                    }
                    touchStartX = 0F
                    touchStartY = 0F
                    return false
                }

                // A release without a drag only resets the start point.
                touchStartX = 0F
                touchStartY = 0F
                return false
            }

            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                // A move stays a tap while it is within 20dp of the start point on both axes.
                tapInProgress =
                    touchStartX >= event.rawX - 20.dpToPx() && touchStartX <= event.rawX + 20.dpToPx() && touchStartY >= event.rawY - 20.dpToPx() && touchStartY <= event.rawY + 20.dpToPx()
                val delta_x: Float = event.rawX - touchStartX
                val delta_y = event.rawY - touchStartY

                // Moves in the top 30dp of the screen are ignored.
                if (event.rawY < 30F.dpToPxFloat()) return false

                // During a drag, moving down by at least half the panel's height opens the
                // advanced panel at once and ends the drag.
                if (dragging) {
                    if (delta_y.toInt() >= generalSearchScreen!!.getHeight() / 2) {
                        dragging = false
                        generalSearchScreen!!.animate().translationY(translationLimit - 300.dpToPx())
                            .setDuration(200).start()
                        animateSearchPanel(true)
                        return false
                    }
                } else {
                    // A horizontal move past dragThreshold starts a drag and moves the start point
                    // to the current position.
                    if (delta_x > dragThreshold) {
                        touchStartX = event.rawX
                        touchStartY = event.rawY
                        dragging = true
                    }
                }

                // Moving above the screen's top edge pins the panel at zero and stops the drag.
                if (event.rawY < 0) {
                    generalSearchScreen!!.setY(0f.dpToPxFloat())
                    dragging = false
                    return true
                }

                // Outside the tap box the panel's top follows the finger's raw Y, which also marks
                // the gesture as a drag.
                if (!tapInProgress) {
                    generalSearchScreen!!.setY(event.rawY)
                    dragging = true
                    tapInProgress = false
                    return true
                }
                return true
            }
        }

        return true
    }


    /**
     * Routes typed text. With a category chip the text goes to searchByText; without one,
     * non-empty text goes to searchProfilesByKey, and empty text shows the recent list again.
     */
    fun onSearchTextChanged(searchText: String?) {
        if (searchText == null) return

        if (categorySelected) {
            // Example: going from "ab" to "a" counts as a deletion; deleting "a" down to "" then
            // removes the category chip.
            val isBackKey = lastSearchText.length > searchText.length

            if (lastSearchText != searchText.toString()) {
                lastSearchText = searchText.toString()
                // Erasing the query to empty drops the category and shows the recent list instead
                // of searching.
                if (isBackKey && searchText.isEmpty()) {
                    categorySelected = false
                    refreshRecentList()
                    return
                }
            }
            // Runs on every change, even when the text did not change.
            searchByText(searchText)
        } else {
            if (searchText.isNotEmpty()) {
                searchProfilesByKey(searchText)
            } else {
                refreshRecentList()
            }
        }
    }

    /**
     * Needs displayItems to start with a section whose first group is the category header, as left
     * by showCategoryChip or showSearchResults. That group's count becomes the generalFilter id
     * and is also passed on as the searchId.
     */
    fun searchByText(searchKey: String) {
        val section = displayItems.get(0)
        val group = section.groups.get(0)
        val searchId = group.count
        val searchRequest = ScProfileSearchObject()
        searchRequest.generalFilter = searchId
        searchRequest.searchKey = searchKey

        // A plain key search carries no profile filter.
        searchRequest.profileBean = null

        if (interestSortEnabled) {
            searchRequest.intrestSortFilterAsc = true
        }

        if (dateSortEnabled) {
            searchRequest.dateSortFilterAsc = true
        }

        if (locationSortEnabled) {
            searchRequest.locationSortFilterAsc = true
        }

        // serializeNulls makes unset fields appear as explicit JSON nulls rather than being left
        // out.
        val builder = GsonBuilder()
        builder.serializeNulls()
        val gson = builder.create()
        val modelWhitEmptySearch = gson.toJson(searchRequest)
        // An empty key sends nothing, so the screen keeps what it last showed.
        if (searchKey.length > 0) {
            requestSearch(modelWhitEmptySearch, searchKey, searchId, true, false)
        }
    }

    /**
     * Normalizes the tag to a number without a plus sign; a null result shows a toast and stops.
     * Otherwise it reuses an existing conversation or creates a single chat, opens it inside
     * HomeActivity when that instance exists, then finishes this activity and closes all chat
     * screens.
     */
    private fun startConversation3(tag: String) {

        val contactNumber: String? = PhoneUtils.toNumberWithoutPlus(tag, PhoneUtils.getArmenianZipCode(), false)
        Logger.info("TAG","!!!!!Start conversation with "+contactNumber)
        if (contactNumber == null) {
            Toast.makeText(MainApplication.getMainContext(), R.string.invalid_number, Toast.LENGTH_SHORT).show()
            return
        }

        var itemChat = Engine.getInstance().transportService.findConversation(contactNumber)

        if (itemChat == null) {
            itemChat = Conversation()
            itemChat.createSingleChat(contactNumber)
        }

        val homeActivity = HomeActivity.getInstance()
        if (homeActivity == null) {
            ChatScreenManager.openConversation(itemChat, null, null, null, false, true)
        }else{
            ChatScreenManager.openConversation(itemChat, homeActivity, R.id.drawer_layout, null, false, true)
        }

        activity?.finish()
        ChatScreenManager.closeAllScreens()

    }

    /**
     * Switches to resize mode after one second on the main handler; the activity is checked again
     * when the task runs, since it may be gone by then.
     */
    fun setAdjustResizeDelayed() {
        if (activity != null) {
            MainApplication.getMainHandler().postDelayed({
                activity?.let {
                    it.window?.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    )
                }
            }, 1000)

        }
    }

    /**
     * Same switch as setAdjustResizeDelayed, but immediate.
     */
    fun setAdjustResizeMode() {
        if (activity != null) {
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }


    override fun onPrepareOptionsMenu(menu: Menu) {
        if (menu != null) {
            // The menu is cleared and rebuilt on each preparation, so a new SearchView replaces
            // searchView and the listeners are attached again.
            menu.clear()
            searchMenuItem = menu.add(Menu.NONE, 1995, 0, getString(R.string.sc_search))
                ?.setIcon(R.drawable.ic_sc_search_big_white)

            // The item collapses into an icon and expands into the SearchView set as its action
            // view.
            searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW or MenuItem.SHOW_AS_ACTION_ALWAYS)
            val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager?
            searchMenuItem?.setActionView(SearchView(requireContext()))
            searchView = searchMenuItem?.actionView as SearchView?
            searchView?.setMaxWidth(Int.MAX_VALUE)

            // Losing focus while the field is expanded switches to resize mode after a delay; any
            // other focus change switches at once.
            searchView?.setOnQueryTextFocusChangeListener { _, hasFocus ->
                if (!hasFocus && isSearchMenuItemVisible()) {
                    setAdjustResizeDelayed()
                } else {
                    setAdjustResizeMode()
                }
            }
            // Uses AppCompat's internal view ids to remove side margins and padding and to color
            // the text, hint and close icon white.
            searchTextView = searchView?.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
            val searchFrame = searchView?.findViewById<LinearLayout>(R.id.search_edit_frame)
            searchView?.setBackgroundColor(Color.TRANSPARENT)
            if (searchFrame != null) {
                val layoutParams = searchFrame.layoutParams as LinearLayout.LayoutParams
                layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin)
                searchTextView?.layoutParams = layoutParams
            }

            searchTextView?.setPadding(0, searchTextView?.paddingTop ?: 0, 0, searchTextView?.paddingBottom ?: 0)
            searchTextView?.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white))
            searchTextView?.setHintTextColor(
                ContextCompat.getColor(
                    MainApplication.getMainContext(),
                    R.color.color_white
                )
            )
            searchTextView?.setHint(R.string.sc_search)

            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    // Typed text is ignored while the advanced panel is open, so the filter
                    // results stay on screen.
                    if (!advancedSearchOpen) {
                        onSearchTextChanged(newText)
                        currentSearchText = newText
                    }
                    // Returning false leaves default handling to the SearchView.
                    return false
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    // Keeps the list at 10 entries: when it is full, the tenth entry is removed
                    // before a new query is put at the front. For example, 10 stored queries plus
                    // a new "abc" gives "abc" followed by the first nine.
                    if (recentQueries.size <= 10) {
                        if (recentQueries.size == 10) {
                            recentQueries.removeAt(9)
                        }
                        if (!recentQueries.contains(query)) {
                            recentQueries.add(0, query)
                        }
                    }
                    return false
                }
            })
            // Links the SearchView to the searchable configuration of the host activity, when the
            // SearchManager provides one.
            if (activity!!.componentName != null) {
                if (searchView != null) {
                    searchView!!.setSearchableInfo(
                        searchManager?.getSearchableInfo(activity!!.componentName)
                    )
                }
            }
            searchCloseButton = searchView?.findViewById<ImageView>(R.id.search_close_btn)
            if (searchCloseButton != null) {
                searchCloseButton!!.setColorFilter(ContextCompat.getColor(getContext()!!, R.color.color_white))
            }
            super.onPrepareOptionsMenu(menu)
        }
    }


    /**
     * Does nothing for a null or empty request body. The callback chooses a renderer by
     * isTagSearch: showSearchResults gets the category id, and showSearchResultsWithFlag gets flag
     * as its advanced switch.
     */
    fun requestSearch(str: String?, searchKey: String, searchId: Int?, isTagSearch: Boolean, flag: Boolean) {

        if (TextUtils.isEmpty(str)) return

        getSociosService().requestScSearchUser(str, object : ResultCallback {
            // Returns nothing, so no progress dialog is shown for searches.
            override fun getResult(): Any? {
                return null
            }

            override fun handleResult(message: ServiceResult<*>?): Any? {
                if (message != null) {
                    if (message.isOk()) {
                        // Unchecked cast: the body is assumed to be a list of ScSearchResultObj.
                        val results = message.getBody() as ArrayList<ScSearchResultObj>
                        if (isTagSearch) {
                            showSearchResults(results, searchKey, searchId)
                        } else {
                            showSearchResultsWithFlag(results, searchKey, flag)
                        }
                    } else {
                        // Only EMPTY_REQUEST and INTERNAL_ERROR are handled; any other error
                        // message leaves the screen as it was.
                        when (message.getMessage()) {
                            "EMPTY_REQUEST" -> {
                                showNoResults()
                            }
                            "INTERNAL_ERROR" -> {
                                DialogUtils.showMessageDialog(activity, R.string.sc_internal_error, true)
                            }
                        }
                    }

                } else {
                    // A null message is treated as a failure to reach the server.
                    showAlertDialog(R.string.not_connected_server_error)
                }
                return null
            }

        })
    }

    override fun onPause() {
        super.onPause()
        // Keypad height updates are received only while the fragment is resumed.
        screenController?.setListener(null)
    }

    override fun onResume() {
        super.onResume()
        screenController?.setListener(this)
    }

    override fun onKeypadHeightChanged(keypadHeight: Int, landscapeKeypadHeight: Int) {
        // Any positive keypad height counts as the keypad being open.
        searchScreen?.isKeypadOpened = keypadHeight > 0
    }


    /**
     * Renders free-text or advanced filter results; phoneNumber carries the search key. Advanced
     * results outside concierge mode get an "Advanced search" header. Concierge mode gets the
     * concierge header plus a row holding the key. Otherwise the result rows are shown with no
     * header.
     */
    fun showSearchResultsWithFlag(
        resultObjList: ArrayList<ScSearchResultObj>,
        phoneNumber: String,
        advanced: Boolean
    ) {
        displayItems.clear()
        var section = SectionModel(SectionModel.noneType())


        if (advanced && !conciergeMode) {
            section.groups.add(
                0,
                SociosGroupItem(
                    type = SociosGroupItem.defaultType(),
                    title = "",
                    subtitle = "Advanced search",
                    imgResId = R.drawable.ic_sc_search_big_black,
                    detailImgResId = R.drawable.ic_sc_close_small_green,
                    isSelected = true,
                    sectionId = 0,
                    showDetails = true
                )
            )
        } else if (conciergeMode) {
            val name = mContext.resources.getString(R.string.sc_search_concierge_category)
            val imgRes = R.drawable.ic_sc_reception_bell_call_small_green
            val viewType = ProfileField.CONCIERGES.ordinal
            val category = InviteContact(name, imgRes, viewType)

            section.groups.add(
                0,
                SociosGroupItem(
                    type = SociosGroupItem.defaultType(),
                    title = context?.getString(R.string.sc_concierge) ?: "",
                    subtitle = "" + category.name,
                    imgResId = category.avatarResId,
                    detailImgResId = R.drawable.ic_sc_close_small_green,
                    isSelected = true,
                    sectionId = 0,
                    showDetails = false
                )
            )

            section.groups.add(1, SociosGroupItem(type = SociosGroupItem.twoType(), title = phoneNumber))

        }
        // Results whose number equals the current username are skipped. Only results with a
        // non-empty nickname become rows.
        for (i in 0 until resultObjList.size) {
            if (resultObjList.get(i).number == null || resultObjList.get(i).number != UserProfileHelper.getUsername()) {
                if (!resultObjList.get(i).nickname.isNullOrEmpty()) {
                    val group = SociosGroupItem()
                    // A contact is looked up by number first, then by id. toLong throws
                    // NumberFormatException if the number is not numeric.
                    var contact = if (resultObjList.get(i).number == null) null else Engine.getInstance().connectionService.findContactByNumber(
                        resultObjList.get(i).number
                    )

                    if (contact == null && resultObjList.get(i).number != null) {
                        contact = Engine.getInstance().connectionService.getContactById(resultObjList.get(i).number?.toLong())
                    }

                    // Contacts whose friend request was accepted are highlighted with a message
                    // icon; everyone else gets an add-contact icon.
                    if (contact?.inviteFriendsStatus == FriendRequestType.REQUESTACCEPT.ordinal) {
                        group.isHighlighted = true
                        group.imageResId = R.drawable.ic_sc_messages_bubble_big_black
                    } else {
                        group.imageResId = R.drawable.ic_sc_single_neutral_actions_add_small_black
                    }

                    // A found contact whose status is not accepted is dimmed.
                    if (contact != null) {
                        if (contact.inviteFriendsStatus == FriendRequestType.REQUESTACCEPT.ordinal) {
                            if (contact.inviteFriendsStatus != FriendRequestType.NONE.code) {
                                group.isDimmed = true
                            }
                        } else {
                            group.isDimmed = true
                        }
                    }

                    // Row fields hold the result data: tag is the number, subtitle the email,
                    // footer the last name, detail the first name, caption the nickname and
                    // extraText the avatar. onGroupSelected and onGroupsLoaded read them back.
                    group.groupId = SociosGroupItem.oneType()
                    group.title = resultObjList.get(i).nickname ?: ""
                    group.description = ""
                    group.iconResId = R.drawable.ic_default_contact_avatar
                    group.expandable = true
                    // A result with a nickname but no number gets an empty tag, as in
                    // showSearchResults.
                    group.tag = resultObjList.get(i).number ?: ""

                    group.subtitle = resultObjList[i].email
                    group.footer = resultObjList[i].lastname
                    group.detail = resultObjList[i].firstname
                    group.caption = resultObjList[i].nickname
                    group.extraText = resultObjList[i].avatar ?: ""
                    section.groups.add(group)
                }

                // Results with avatar, number and nickname all present have their profile fields
                // updated, even when their nickname is empty and no row is drawn.
                if (resultObjList.get(i).avatar != null
                        && resultObjList.get(i).number != null
                        && resultObjList.get(i).nickname != null) {
                    ZangiEngine.getInstance().locationService.updateProfileFields(
                        resultObjList.get(i).firstname ?: "",
                        resultObjList.get(i).lastname ?: "",
                        resultObjList.get(i).avatar ?: "",
                        resultObjList.get(i).number ?: "",
                        resultObjList.get(i).nickname ?: ""
                    )
                }
            }
        }

        // The count covers all returned results, including skipped ones. For example, five results
        // with one being the user's own profile show "( 5 )" above four rows.
        generalSearchScreen?.result?.setText(mContext.getString(R.string.sc_search_recult) + " ( " + resultObjList.size + " )")

        displayItems.add(section)
        resultsAdapter?.setSections(displayItems)
        resultsAdapter?.notifyDataSetChanged()

    }


    /**
     * Renders category search results: a header built from categoryItems at index searchIdIn (null
     * means 0), then a row holding the key, then one row per result. An index past the end of
     * categoryItems throws.
     */
    fun showSearchResults(resultObjList: ArrayList<ScSearchResultObj>, phoneNumber: String, searchIdIn: Int?) {
        displayItems.clear()

        val definedSearchId = searchIdIn ?: 0

        val category = categoryItems.get(definedSearchId)

        var section = SectionModel(SectionModel.noneType())
        val selectHeader = SociosGroupItem(
            type = SociosGroupItem.defaultType(),
            title = phoneNumber,
            subtitle = category.name + " " + mContext.getString(R.string.sc_search_category_cell_with),
            imgResId = category.avatarResId,
            detailImgResId = R.drawable.ic_sc_close_small_green,
            isSelected = true,
            sectionId = definedSearchId,
            showDetails = false
        )

        section.groups.add(0, selectHeader)

        section.groups.add(1, SociosGroupItem(type = SociosGroupItem.twoType(), title = phoneNumber))

        for (i in 0 until resultObjList.size) {
            if (resultObjList.get(i).number == null || resultObjList.get(i).number != UserProfileHelper.getUsername()) {
                val nickname = resultObjList.get(i).nickname
                if (!resultObjList.get(i).nickname.isNullOrEmpty()) {
                    val group = SociosGroupItem()
                    // Unlike showSearchResultsWithFlag, the lookup runs even when the number is
                    // null, and the id fallback then gets null.
                    var contact = Engine.getInstance().connectionService.findContactByNumber(
                        resultObjList.get(i).number
                    )

                    if (contact == null) {
                        contact = Engine.getInstance().connectionService.getContactById(resultObjList.get(i).number?.toLong())
                    }

                    if (contact?.inviteFriendsStatus == FriendRequestType.REQUESTACCEPT.ordinal) {
                        group.isHighlighted = true
                        group.imageResId = R.drawable.ic_sc_messages_bubble_big_black
                    } else {
                        group.imageResId = R.drawable.ic_sc_single_neutral_actions_add_small_black
                    }

                    if (contact != null) {
                        if (contact.inviteFriendsStatus == FriendRequestType.REQUESTACCEPT.ordinal) {
                            if (contact.inviteFriendsStatus != FriendRequestType.NONE.code) {
                                group.isDimmed = true
                            }
                        } else {
                            group.isDimmed = true
                        }
                    }

                    group.groupId = SociosGroupItem.oneType()
                    group.title = nickname ?: ""
                    group.description = ""
                    group.iconResId = R.drawable.ic_default_contact_avatar
                    group.expandable = true
                    group.tag = resultObjList.get(i).number ?: ""

                    group.subtitle = resultObjList[i].email
                    group.footer = resultObjList[i].lastname
                    group.detail = resultObjList[i].firstname
                    group.caption = resultObjList[i].nickname
                    group.extraText = resultObjList[i].avatar ?: ""
                    section.groups.add(group)
                }

                if (resultObjList.get(i).avatar != null &&
                        resultObjList.get(i).number != null &&
                        resultObjList.get(i).nickname != null
                ) {
                    ZangiEngine.getInstance().locationService.updateProfileFields(
                        resultObjList.get(i).firstname ?: "",
                        resultObjList.get(i).lastname ?: "",
                        resultObjList.get(i).avatar ?: "",
                        resultObjList.get(i).number ?: "",
                        resultObjList.get(i).nickname ?: ""
                    )
                }
            }
        }

        displayItems.add(section)
        resultsAdapter?.setSections(displayItems)
        resultsAdapter?.notifyDataSetChanged()
    }

    /**
     * Leaves one empty section and sets the label count to zero.
     */
    fun showNoResults() {
        displayItems.clear()
        var section = SectionModel(SectionModel.noneType())
        generalSearchScreen?.result?.setText(mContext.getString(R.string.sc_search_recult) + " ( 0 )")

        displayItems.add(section)

        resultsAdapter?.setSections(displayItems)
        resultsAdapter?.notifyDataSetChanged()
    }

    /**
     * Clears displayItems before sending. The request has no category filter, and its response is
     * rendered by showSearchResultsWithFlag without the advanced header.
     */
    fun searchProfilesByKey(searchKey: String) {
        displayItems.clear()
        val searchRequest = ScProfileSearchObject()
        searchRequest.generalFilter = null
        searchRequest.searchKey = searchKey

        searchRequest.profileBean = null

        if (interestSortEnabled) {
            searchRequest.intrestSortFilterAsc = true
        }

        if (dateSortEnabled) {
            searchRequest.dateSortFilterAsc = true
        }

        if (locationSortEnabled) {
            searchRequest.locationSortFilterAsc = true
        }


        val builder = GsonBuilder()
        builder.serializeNulls()
        val gson = builder.create()
        val modelWhitEmptySearch = gson.toJson(searchRequest)
        // Logs the full request JSON.
        Logger.info("daaaaaaaaaaana", " modelWhitEmptySearch  " + modelWhitEmptySearch)
        if (searchKey.length > 0) {
            requestSearch(modelWhitEmptySearch, searchKey, null, false, false)
        }
    }

    override fun onContactInvited(category: InviteContact, sectionId: Int?) {
        // From here on typed text is searched within this category; the chip is shown straight
        // away, before any results arrive.
        categorySelected = true
        showCategoryChip(category, sectionId ?: 0)
    }

    override fun onRefresh() {
        // Clears both the stored and the in-memory recent queries.
        Engine.getInstance().profileService.setString("searchQueryList", "", true)
        recentQueries.clear()
        refreshRecentList()
    }

    override fun onGroupsLoaded(list: ArrayList<SociosGroupItem>) {
        // The first item's tag is used as the number of the chat to open; an empty list throws.
        startConversation3(list.get(0).tag)
    }

    override fun onTitleChanged(userName: String) {
        // A changed title is searched as a plain key.
        searchProfilesByKey(userName)
    }

    /**
     * Shows only the selected category: a header and an empty row. The concierge category drops
     * the "with" suffix from its subtitle, and a null category falls back to the default person
     * icon.
     */
    fun showCategoryChip(category: InviteContact?, sectionId: Int) {
        displayItems.clear()
        var section = SectionModel(SectionModel.noneType())

        val header = if (sectionId == ProfileField.CONCIERGES.ordinal) {
            ""
        } else {
            " " + mContext.getString(
                R.string.sc_search_category_cell_with
            )
        }
        val selectHeader = SociosGroupItem(
            type = SociosGroupItem.defaultType(),
            title = "",
            subtitle = category?.name + header,
            imgResId = category?.avatarResId ?: R.drawable.ic_sc_single_neutral_actions_big_green,
            detailImgResId = R.drawable.ic_sc_close_small_green,
            isSelected = true,
            sectionId = sectionId,
            showDetails = false
        )
        section.groups.add(selectHeader)
        section.groups.add(SociosGroupItem(type = SociosGroupItem.twoType(), title = ""))

        displayItems.add(section)
        resultsAdapter?.setSections(displayItems)
        resultsAdapter?.notifyDataSetChanged()
    }

    fun isSearchMenuItemVisible(): Boolean {
        // True only while the search item exists and its action view is expanded.
        return searchMenuItem != null && androidx.core.view.MenuItemCompat.isActionViewExpanded(searchMenuItem)
    }

    fun setActionBarTitle(title: String) {

        // Throws if the activity is null or is not an AppCompatActivity. The up indicator is set
        // again on each call, before the title.
        val compatActivity = activity as AppCompatActivity
        val ab = compatActivity.supportActionBar
        if (ab != null) {
            ab.setHomeAsUpIndicator(ContextCompat.getDrawable(context!!, R.drawable.sc_ic_left_black_24dp))
        }
        compatActivity.supportActionBar?.setTitle(title)
    }

    /**
     * Builds the idle view: a header section, a groups section, and a footer of recent queries
     * when there are any. The six categories are created only once, in the order used by
     * showSearchResults' index lookup, and handed to the adapter at that time.
     */
    fun refreshRecentList() {
        displayItems.clear()
        val section1 = SectionModel(SectionModel.headerType())

        if (categoryItems.isEmpty()) {

            categoryItems.add(
                InviteContact(
                    mContext.getString(R.string.sc_search_category_username),
                    R.drawable.ic_sc_single_neutral_actions_big_green,
                    ProfileField.NICKNAME.ordinal
                )
            )

            categoryItems.add(
                InviteContact(
                    mContext.getString(R.string.sc_search_category_name),
                    R.drawable.ic_sc_single_neutral_actions_big_green,
                    ProfileField.NAME.ordinal
                )
            )

            categoryItems.add(
                InviteContact(
                    mContext.getString(R.string.sc_search_category_country),
                    R.drawable.ic_sc_pin_big_green,
                    ProfileField.COUNTRY.ordinal
                )
            )

            categoryItems.add(
                InviteContact(
                    mContext.getString(R.string.sc_search_category_expertise),
                    R.drawable.ic_sc_tool_box_big_green_1,
                    ProfileField.EXPERTISE.ordinal
                )
            )

            categoryItems.add(
                InviteContact(
                    mContext.getString(R.string.sc_search_category_companies),
                    R.drawable.ic_sc_water_dam_big_green,
                    ProfileField.COMPANIES.ordinal
                )
            )

            categoryItems.add(
                InviteContact(
                    mContext.getString(R.string.sc_search_category_languages),
                    R.drawable.ic_sc_earth_1_big_green,
                    ProfileField.LANGAUGE.ordinal
                )
            )

            resultsAdapter?.setCategories(categoryItems)
        }


        displayItems.add(section1)

        val section = SectionModel(SectionModel.groupsType())

        displayItems.add(section)

        if (recentQueries.isNotEmpty()) {
            val recentSection = SectionModel(SectionModel.footerType())
            for (i in 0 until recentQueries.size) {
                recentSection.labels.add(recentQueries[i])
            }
            displayItems.add(recentSection)
        }

        // The adapter gets the same displayItems list each time and is then told to redraw
        // everything.
        resultsAdapter?.setSections(displayItems)
        resultsAdapter?.notifyDataSetChanged()

    }

    override fun onShareRequested(name: String?, number: String?, email: String?, inviteFriends: Boolean) {
        // A full list loses its tenth entry before the name is added at the front.
        if (recentQueries.size == 10) {
            recentQueries.removeAt(9)
        }
        if (recentQueries.size <= 10) {
            if (!recentQueries.contains(identityUsername)) {
                recentQueries.add(0, name ?: "")
            }
        }
        // Opens the shared contact's profile; a missing email is sent as an empty string.
        requestProfile(number, false, email ?: "", inviteFriends)
    }

    /**
     * Does nothing for an empty number. getResult shows a progress dialog while the activity is
     * alive. handleResult dismisses it, stores the returned profile through ProfileSerializer, and
     * opens the profile screen unless fromThread is set.
     */
    fun requestProfile(
        numberToRefresh: String?,
        fromThread: Boolean,
        userEmail: String,
        inviteFriends: Boolean
    ) {
        if (TextUtils.isEmpty(numberToRefresh)) return

        getSociosService().requestGetSociosProfie(numberToRefresh, object : ResultCallback {
            override fun getResult(): Any? {
                var text = ""
                // resources throws IllegalStateException once the fragment is detached, so the
                // text falls back to empty.
                try {
                    text = resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error("TAG", e.message)
                } catch (e: Resources.NotFoundException) {
                    Logger.error("TAG", e.message)
                }

                if (activity != null && !activity!!.isFinishing) {
                    ProgressDialogHelper.showProgress(activity, "", text, true)
                }
                return null
            }

            override fun handleResult(message: ServiceResult<*>?): Any? {
                ProgressDialogHelper.dismissProgressDialog()

                // A null message only dismisses the progress dialog; only INTERNAL_ERROR shows a
                // message.
                if (message != null) {
                    if (message.isOk()) {

                        val recuestObject = message.getBody() as ProfileRecuestObject
                        ProfileSerializer.fromRequest(recuestObject)
                        if (!fromThread) {
                            openProfileScreen(numberToRefresh ?: "", userEmail, inviteFriends)
                        }
                    } else {
                        when (message.getMessage()) {
                            "INTERNAL_ERROR" -> {
                                DialogUtils.showMessageDialog(activity, R.string.sc_internal_error, true)
                            }
                        }
                    }
                }
                return null
            }
        })
    }

    fun openProfileScreen(numberToRefresh: String, userEmail: String, inviteFriends: Boolean) {
        // isPending is set only when the share did not come from an invite-friends action.
        val bundle = Bundle()
        bundle.putBoolean("isMyProfile", false)
        if (!inviteFriends) {
            bundle.putBoolean("isPending", true)
        }
        bundle.putString("contactNumber", numberToRefresh)
        bundle.putString("contactEmail", userEmail)
        getNavigationManager().openScreen(ContactProfileFragment::class.java, bundle)
    }

    /**
     * Builds invite entries from the selected rows, using the row fields written by the result
     * renderers. An empty selection gets the tapped item added to the caller's list. Entries whose
     * caption and tag contain the tapped item's are marked dirty, which always includes the tapped
     * item itself.
     */
    override fun onGroupSelected(selectedItems: ArrayList<SociosGroupItem>, item: SociosGroupItem) {
        val contactList = ArrayList<ProfileFields>()

        if (selectedItems.isEmpty()) {
            selectedItems.add(item)
        }
        for (contact in selectedItems) {
            val profile = ProfileFields()
            profile.name = contact.subtitle
            profile.email = contact.detail
            profile.phone = contact.footer
            profile.address = contact.caption
            profile.notes = contact.tag

            if (contact.caption.orEmpty().contains(item.caption.orEmpty()) && contact.tag.contains(item.tag)) {
                profile.dirty = true
            }
            contactList.add(profile)
        }
        showSociosInviteDialog(contactList, context)
    }

    /**
     * Turns the advanced filter list into a ProfileBean filter and sort flags, then searches with
     * the saved searchKey. It runs only when the first item is a gender option; an empty list
     * throws at get(0). The results are rendered with the advanced header.
     */
    override fun onListUpdated(items: ArrayList<SociosListItem>) {
        val listOfLookingFor = SCObjectContainIdsList()
        val listOfOffer = SCObjectContainIdsList()
        val scOnliIdObjectGender = SCOnliIdObject()
        val listOfHobbies = SCObjectContainIdsList()
        val listOfStatus = SCObjectContainIdsList()
        val listOfIndustry = SCObjectContainIdsList()
        val scOnliIdObjectJobLevel = SCOnliIdObject()
        val scOnliIdObjectIncome = SCOnliIdObject()
        val scLangAndCountryObjectCountry = SCLangAndCountryObject()
        val scLangObjectLanguage = SCLangObject()
        val modelWhitEmptySearch = ScProfileSearchObject()

        val isPrivate = false

        if (items != null && items.get(0).viewType == ProfileOption.GENDER) {

            val profileBean = ProfileBean()
            profileBean.user = User()
            profileBean.business = Business()
            profileBean.user?.name = null
            profileBean.user?.focus = null
            profileBean.business?.about = null



            for (j in 0 until items.size) {
                if (items.get(j).viewType == ProfileOption.GENDER) {
                    for (i in 0 until items.get(j).children.size) {
                        if (items[j].children.get(i).isEditable) {
                            // Child positions become gender ids, with everything past the second
                            // child grouped together: children 0, 1 and 3 editable give ids 0, 1
                            // and 2.
                            val id = when (i) {
                                0 -> 0
                                1 -> 1
                                else -> 2
                            }
                            scOnliIdObjectGender.ids?.add(id)
                            scOnliIdObjectGender.isPrivate = isPrivate

                            if (scOnliIdObjectGender.ids?.isEmpty() == true) {
                                profileBean.user?.gender = null
                            } else {
                                profileBean.user?.gender = scOnliIdObjectGender
                            }
                        }
                    }

                }

                if (items.get(j).viewType == ProfileOption.HOBBIES) {
                    for (i in 0 until items.get(j).children.size) {
                        if (items[j].children.get(i).isEditable) {
                            // Editable child positions become ids: with five hobbies and children
                            // 1 and 3 editable, ids are [1, 3]. The same pattern follows for
                            // relationship status, industry, job level and income.
                            listOfHobbies.ids?.add(i)
                            listOfHobbies.other = ""
                            listOfHobbies.isPrivate = isPrivate

                            if (listOfHobbies.ids?.isEmpty() == true) {
                                profileBean.user?.hobbies = null
                            } else {
                                profileBean.user?.hobbies = listOfHobbies
                            }
                        }
                    }
                }

                if (items[j].viewType == ProfileOption.RELATIONSHIP) {
                    for (i in 0 until items[j].children.size) {
                        if (items[j].children.get(i).isEditable) {
                            listOfStatus.ids?.add(i)
                            listOfStatus.isPrivate = isPrivate

                            if (listOfStatus.ids?.isEmpty() == true) {
                                profileBean.user?.status = null
                            } else {
                                profileBean.user?.status = listOfStatus
                            }
                        }
                    }
                }

                if (items[j].viewType == ProfileOption.INDUSTRY) {
                    for (i in 0 until items[j].children.size) {
                        if (items[j].children.get(i).isEditable) {
                            listOfIndustry.ids?.add(i)
                            listOfIndustry.other = ""
                            listOfIndustry.isPrivate = isPrivate

                            if (listOfIndustry.ids?.isEmpty() == true) {
                                profileBean.business?.industry = null
                            } else {
                                profileBean.business?.industry = listOfIndustry
                            }
                        }
                    }
                }

                if (items[j].viewType == ProfileOption.EXPERTISE) {
                    for (i in 0 until items[j].children.size) {
                        if (items[j].children.get(i).isEditable) {
                            scOnliIdObjectJobLevel.ids?.add(i)
                            scOnliIdObjectJobLevel.isPrivate = isPrivate

                            if (scOnliIdObjectJobLevel.ids?.isEmpty() == true) {
                                profileBean.business?.joblevel = null
                            } else {
                                profileBean.business?.joblevel = scOnliIdObjectJobLevel
                            }
                        }
                    }
                }

                if (items[j].viewType == ProfileOption.INCOME) {
                    for (i in 0 until items[j].children.size) {
                        if (items[j].children.get(i).isEditable) {
                            scOnliIdObjectIncome.ids?.add(i)
                            scOnliIdObjectIncome.isPrivate = isPrivate

                            if (scOnliIdObjectIncome.ids?.isEmpty() == true) {
                                profileBean.business?.income = null
                            } else {
                                profileBean.business?.income = scOnliIdObjectIncome
                            }
                        }
                    }
                }

                if (items[j].viewType == ProfileOption.COUNTRY) {
                    for (i in 0 until items[j].children.size) {
                        if (items[j].children.get(i).isEditable) {
                            // Countries are sent as ISO codes looked up from the child's display
                            // name.
                            scLangAndCountryObjectCountry.codes?.add(
                                CountryCodes.getInstance()
                                    .getIsoByCountryName(items[j].children.get(i).name)
                            )
                            scLangAndCountryObjectCountry.isPrivate = false

                            if (scLangAndCountryObjectCountry.codes?.isEmpty() == true) {
                                profileBean.user?.country = null
                            } else {
                                profileBean.user?.country = scLangAndCountryObjectCountry
                            }
                        }
                    }
                }
                if (items[j].viewType == ProfileOption.LANGUAGES) {
                    for (i in 0 until items[j].children.size) {
                        if (items[j].children.get(i).isEditable) {
                            scLangObjectLanguage.codes?.add(
                                CountryCodes.getInstance()
                                    .getIsoByLanguageName(items[j].children.get(i).name)
                            )

                        }
                    }
                    // Languages are assigned after the loop, so an option with no editable child
                    // sets the language filter to null.
                    scLangObjectLanguage.isPrivate = false
                    if (scLangObjectLanguage.codes?.isEmpty() == true) {
                        profileBean.user?.language = null
                    } else {
                        profileBean.user?.language = scLangObjectLanguage
                    }
                }

                // A selected item adds the extraValue of its editable children, and its own when
                // it is editable, to the offer ids; expanded items do the same for lookingfor. A
                // null extraValue throws.
                if (items[j].selected) {
                    for (i in 0 until items[j].children.size) {
                        if (items[j].children.get(i).isEditable) {
                            listOfOffer.ids?.add(items[j].children.get(i).extraValue!!)
                        }
                    }

                    if (items[j].isEditable) {
                        listOfOffer.ids?.add(items[j].extraValue!!)
                    }
                    listOfOffer.isPrivate = isPrivate

                    if (listOfOffer.ids?.isEmpty() == true) {
                        profileBean.user?.offer = null
                    } else {
                        profileBean.user?.offer = listOfOffer
                    }
                }

                if (items[j].expanded) {
                    for (i in 0 until items[j].children.size) {
                        if (items[j].children.get(i).isEditable) {
                            listOfLookingFor.ids?.add(items[j].children.get(i).extraValue!!)
                        }
                    }

                    if (items[j].isEditable) {
                        listOfLookingFor.ids?.add(items[j].extraValue!!)
                    }
                    listOfLookingFor.isPrivate = isPrivate

                    if (listOfLookingFor.ids?.isEmpty() == true) {
                        profileBean.user?.lookingfor = null
                    } else {
                        profileBean.user?.lookingfor = listOfLookingFor
                    }
                }

                if (items[j].viewType == ProfileOption.SEARCH_MOST_RELEVANT) {
                    if (items[j].isEditable) {
                        // A badgeCount of 1 sorts by interest ascending, 0 sorts by interest with
                        // the ascending flag false, and anything else turns interest sorting off.
                        // Each sort option clears the other two, so the last editable one in the
                        // list wins.
                        val value = items[j].badgeCount
                        if (value != null && value == 1) {
                            interestSortEnabled = true
                            modelWhitEmptySearch.intrestSortFilterAsc = true
                        } else if (value != null && value == 0) {
                            interestSortEnabled = true
                            modelWhitEmptySearch.intrestSortFilterAsc = isPrivate
                        } else {
                            interestSortEnabled = false
                            modelWhitEmptySearch.intrestSortFilterAsc = null
                        }

                        dateSortEnabled = false
                        locationSortEnabled = false
                        modelWhitEmptySearch.dateSortFilterAsc = null
                        modelWhitEmptySearch.locationSortFilterAsc = null
                    }
                }

                if (items[j].viewType == ProfileOption.SEARCH_NEWEST) {
                    if (items[j].isEditable) {
                        interestSortEnabled = false
                        dateSortEnabled = true
                        locationSortEnabled = false
                        modelWhitEmptySearch.intrestSortFilterAsc = null
                        modelWhitEmptySearch.dateSortFilterAsc = true
                        modelWhitEmptySearch.locationSortFilterAsc = null
                    }
                }

                if (items[j].viewType == ProfileOption.SEARCH_NEARBY) {
                    if (items[j].isEditable) {
                        interestSortEnabled = false
                        dateSortEnabled = false
                        locationSortEnabled = true
                        modelWhitEmptySearch.intrestSortFilterAsc = null
                        modelWhitEmptySearch.dateSortFilterAsc = null
                        modelWhitEmptySearch.locationSortFilterAsc = true
                    }
                }

            }

            // The filter never carries a nickname or number, and an empty bean is sent as null so
            // that only the key and the sort flags remain.
            profileBean.nickname = null
            profileBean.number = null

            modelWhitEmptySearch.generalFilter = null
            modelWhitEmptySearch.searchKey = searchKey
            modelWhitEmptySearch.profileBean = if (profileBean.isNull()) null else profileBean

            val builder = GsonBuilder()
            builder.serializeNulls()
            val gson = builder.create()
            val searchJson = gson.toJson(modelWhitEmptySearch)
            requestSearch(searchJson, searchKey, null, false, true)
        }
    }

    fun onBackNavigation() {
        if (activity != null) {
            // Delegates to the activity's back handling when attached.
            activity!!.onBackPressed()
        }
    }

    /**
     * Drops any category. With an empty query it shows recent queries with a zero count, and when
     * isSearching it also resets the advanced filters, clears searchKey and opens the panel.
     * Otherwise it clears the query, which fires onQueryTextChange with empty text.
     */
    override fun onLoadingChanged(isSearching: Boolean) {
        categorySelected = false
        if (TextUtils.isEmpty(searchView?.query)) {
            refreshRecentList()
            generalSearchScreen?.result?.setText(mContext.getString(R.string.sc_search_recult) + " ( 0 )")
            if (isSearching) {
                searchKey = ""
                searchScreen?.advacesSearchUi?.resetAdvancesSearchAdapter()
                animateSearchPanel(true, true)
                generalSearchScreen!!.animate().translationY(translationLimit - 300.dpToPx()).setDuration(300)
                    .start()
            }
        } else {
            searchView?.setQuery("", false)
        }
    }

    companion object {

        /**
         * Holds nothing before onCreateView and after onDestroy, so callers of instance must
         * handle a null referent.
         */
        private var instanceRef: WeakReference<SocialSearchFragment> = WeakReference<SocialSearchFragment>(null)

        val instance: WeakReference<SocialSearchFragment>
            get() = instanceRef
    }

}
