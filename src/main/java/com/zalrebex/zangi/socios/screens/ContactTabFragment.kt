/*
 * Shows the contact list tab and handles the actions taken on its rows. onCreateView builds the
 * tab view, fills a ContactListAdapter from the connection service's contacts cache, and registers
 * for UPDATE_CONTACT_TAB_LIST notifications; onDestroy removes that registration. Each
 * notification re-reads the cache and replaces what the adapter shows. The options menu is rebuilt
 * every time it is prepared. Its search field sends query text to the adapter's filter and
 * switches the window's soft-input mode as focus changes. Row callbacks open a profile screen,
 * share an invite, or store a new friend-request status on the matching contact.
 */
package com.zalrebex.zangi.socios.screens

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.Filter
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.adapter2.ContactActionListener
import com.zalrebex.zangi.adapter2.ContactListAdapter
import com.zalrebex.zangi.listener.ProfileListener
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.enums.FriendRequestType
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ProfileImageActivity
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.fragments.ContactProfileFragment
import com.zalrebex.zangi.socios.fragments.SocialSearchFragment
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import java.io.File
import java.lang.ref.WeakReference

/**
 * The adapter and the tab view receive this fragment only through WeakReference, so neither holds
 * it strongly through those references.
 */
class ContactTabFragment : BaseCallScreenFragment(), ContactActionListener, RegistrationDelegate {

    /**
     * Root view created in onCreateView and returned as the fragment's view; it is null before
     * that.
     */
    private var tabContactView: ScScreenTabContactView? = null
    /**
     * Despite its name, this holds the navigation bar height from settings, which is used as the
     * tab view's frame height.
     */
    private var screenHeight: Float = 0.0f
    private var screenWidth: Float = 0.0f
    private val searchFocusable = true
    private var searchMenuItem: MenuItem? = null
    private var recyclerView: RecyclerView? = null
    /**
     * elapsedRealtime of the last contact tap that was accepted; it starts at 0, so the first tap
     * always passes the debounce.
     */
    private var lastClickTime: Long = 0

    /**
     * Replaced wholesale by loadContacts and by the update observer, never edited in place here.
     */
    private var contacts = arrayListOf<ContactWrapper>()

    private var contactAdapter: ContactListAdapter? = null

    private var lockHelper: ContactAvatarLoader? = null

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super.getOpenedItemViewType(model)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        // Falls back to the application context when the fragment has no context yet.
        tabContactView = ScScreenTabContactView(context ?: MainApplication.getMainContext())
        screenHeight = BaseCallScreenFragment.getSettings().navigationBarHeight.toFloat()
        screenWidth = BaseCallScreenFragment.getSettings().screenWidth.toFloat()
        // The frame starts at the origin, spans the full screen width and is as tall as the
        // navigation bar.
        tabContactView?.frame = Frame(0.0f, 0.0f, screenWidth, screenHeight)

        val displayName = PhoneUtils.getDefaultDisplayName()
        ProfileService.getInstance().getProfile(displayName)
        val homeActivity = activity as HomeActivity?
        contactAdapter = ContactListAdapter(loadContacts())
        contactAdapter?.setListener(WeakReference(this@ContactTabFragment))
        recyclerView = tabContactView?.recyclearView
        recyclerView?.layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        // The observer is registered before the adapter is attached, but it reaches the adapter
        // through getContactAdapter, which already returns the instance created above.
        observeContactTabUpdates()
        recyclerView?.adapter = contactAdapter
        tabContactView?.delegate = WeakReference(this)
        setupAvatarClick()

        return tabContactView
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        super.onKeepCheckBoxClick(isChecked)
    }

    override fun onSkipButtonClicked() {
        super.onSkipButtonClicked()
    }

    override fun onStatusScreenGenderItemModel(item: SociosListItem, items: ArrayList<SociosListItem>, position: Int) {
        super.onStatusScreenGenderItemModel(item, items, position)
    }

    override fun onResume() {
        super.onResume()
        // Clears message focus on a conversation left open behind this tab, but only when no call
        // session is active and the conversation is not on screen. The reference is read a second
        // time below, and nothing is done if the referent has already been collected.
        if (!AvSession.hasActiveSession() && !ChatScreenManager.isConversationVisible && ChatScreenManager.conversationScreenRef != null) {
            val fragmentWeakReference = ChatScreenManager.conversationScreenRef
            val fragment = fragmentWeakReference?.get() ?: return
            fragment.clearMessageFocus()
        }
    }

    override fun onPause() {
        super.onPause()
        lockHelper?.setPauseWork(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every NotificationCenter registration held for this fragment, including the one
        // made in observeContactTabUpdates.
        NotificationCenter.removeObserverFromAll(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (menu == null || activity == null) return
        // The menu is cleared and inflated again on each prepare, so all listeners below are
        // attached to fresh views every time.
        menu.clear()
        activity!!.menuInflater.inflate(R.menu.sc_screen_tab_contact_menu, menu)
        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchMenuItem = menu.findItem(R.id.search)
        val searchView = searchMenuItem!!.actionView as SearchView
        // Lifts the width cap so the expanded search view can fill the toolbar.
        searchView.maxWidth = Int.MAX_VALUE
        val searchTextView: AutoCompleteTextView = searchView.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete
        searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Losing focus while the search item is still expanded switches to resize mode
                // after a delay. Every other case, including gaining focus, switches at once to
                // adjust-nothing.
                if (!hasFocus && isSearchExpanded()) {
                    setSoftInputResize()
                } else {
                    setSoftInputPan()
                }
            }
        })
        val searchEditFrame = searchView.findViewById<View>(R.id.search_edit_frame) as LinearLayout
        val searchPlateParams = searchEditFrame.layoutParams as LinearLayout.LayoutParams
        // Zeroes the left and right margins of the edit frame's params and keeps the top and
        // bottom ones; the same params object is then given to the text view.
        searchPlateParams.setMargins(0, searchPlateParams.topMargin, 0, searchPlateParams.bottomMargin)
        searchTextView.layoutParams = searchPlateParams
        val padding = searchTextView.paddingTop
        searchTextView.setPadding(0, padding, 0, searchTextView.paddingBottom)
        searchTextView.setTextColor(resources.getColor(R.color.color_white))
        searchTextView.setHintTextColor(resources.getColor(R.color.color_white_trans_9))
        if (!searchFocusable) {
            searchTextView.isFocusable = false
        }
        searchTextView.setHintTextColor(resources.getColor(R.color.search_view_text_color))
        // The size is in density-independent pixels, so the text looks the same size on every
        // screen density.
        searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.toFloat())
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                getContactAdapter()?.filter?.filter(query)
                // Returning false lets the SearchView carry out its default submit action after
                // the filter is started.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each keystroke starts an asynchronous filter run; a new call to Filter.filter
                // cancels earlier requests that have not run yet, so fast typing ends with the
                // latest text.
                getContactAdapter()?.filter?.filter(newText, NoOpFilterListener)
                return false
            }
        })
        searchMenuItem?.setOnActionExpandListener(SearchExpandListener())
        super.onPrepareOptionsMenu(menu)
    }



    override fun onBackBtnClick() {
        super.onBackBtnClick()
    }

    override fun onBackgroundClick() {
        super.onBackgroundClick()
        // The safe cast gives null when the menu has not been prepared or the action view is not a
        // SearchView.
        hideKeyboard(searchMenuItem?.actionView as? SearchView?)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super.onTextChangetListner(s)

    }

    override fun onContinueButtonClicked() {
        super.onContinueButtonClicked()
    }

    override fun onLinkTextClick(url: String) {
        super.onLinkTextClick(url)
    }

    /**
     * Returns true whenever the search item exists, whether or not it was expanded, and false
     * before the menu has been prepared.
     */
    fun collapseSearch(): Boolean {
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem)
            return true
        }
        return false
    }


    override fun onContactClick(contactWrapper: ContactWrapper) {
        // Ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return

        // The timestamp is set before the network check, so a tap made while offline also starts
        // the one-second window.
        lastClickTime = SystemClock.elapsedRealtime()
        val bundle = Bundle()
        bundle.putBoolean("isMyProfile", false)
        // Both list types are marked pending; for other types the key is left out of the bundle.
        if (contactWrapper.mType == ContactWrapper.PANDING_TYPE_LIST || contactWrapper.mType == ContactWrapper.REQUEST_TYPE_LIST) {
            bundle.putBoolean("isPending", true)
        }
        bundle.putLong("contactExId", contactWrapper.extId ?: 0L)
        bundle.putString("contactNumber", contactWrapper.fullNumber)

        // The profile is fetched first, and the profile screen opens from the callback with the
        // bundle built above, whether or not a profile was returned.
        if (isNetworkConnected()) {
            getSociosProfile(contactWrapper.fullNumber, object : ProfileListener {
                override fun onProfileLoaded(profile: Profile?) {
                    getNavigationManager().openScreen(ContactProfileFragment::class.java, bundle)
                }
            })
        } else {
            showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected)
        }
    }

    override fun onInviteToSocios() {

        // The resource string is used only when getString returns null; any stored value,
        // including the default passed in, is used unchanged.
        val inviteText = NotificationHelper.getInstance().profileService
            .getString("SC_INVITE_TO_SOCIOS_TEXT", "") ?: MainApplication.getMainContext().getString(R.string.sc_messages_input_text_2)
        val inviteLink = NotificationHelper.getInstance().profileService.getString("SC_REFERENCE_CODE", "")
        BaseCallScreenFragment.showInviteChooser(activity, inviteText, inviteLink)
    }

    override fun collectionViewItemClick(index: Int, view: ZCollectionView<SociosListItem>?, curItem: SociosListItem?) {
        super.collectionViewItemClick(index, view, curItem)
    }

    /**
     * Reads the current list from the contacts cache, stores it in the contacts field and returns
     * it, so the field and the caller get the same list.
     */
    fun loadContacts(): ArrayList<ContactWrapper> {
        contacts = NotificationHelper.getInstance().connectionService.contactsCache.getContactWrapperList()

        return contacts
    }

    fun getContactAdapter(): ContactListAdapter? {
        return contactAdapter
    }

    /*region Search*/
    fun isSearchExpanded(): Boolean {
        return searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)
    }

    /**
     * The mode changes 500 ms later. The activity is checked again inside the runnable because the
     * fragment may be detached during the delay.
     */
    fun setSoftInputResize() {
        if (activity != null) {
            MainApplication.getMainHandler().postDelayed({
                if (activity != null) {
                    activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                }
            }, 500)
        }
    }

    fun setSoftInputPan() {
        if (activity != null) {
            // Adjust-nothing leaves the window neither resized nor panned when the keyboard
            // appears.
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
    }
    /*endregion*/



    private class SearchExpandListener : MenuItem.OnActionExpandListener {
        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
            return true
        }

        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
            return true
        }
    }

    /**
     * Ignores the result count; it is used by onQueryTextChange.
     */
    private object NoOpFilterListener : Filter.FilterListener {
        override fun onFilterComplete(count: Int) {}
    }

    /**
     * Offline notifications are dropped entirely, so the list stays stale until a notification
     * arrives while connected.
     */
    fun observeContactTabUpdates() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_CONTACT_TAB_LIST) { message ->

            if (isNetworkConnected()) {
                if (message != null) {
                    // A non-null message must be a String (a contact number); any other type makes
                    // this cast throw ClassCastException. The profile is fetched with no listener.
                    getSociosProfile(message as String, null)
                }
                contacts = NotificationHelper.getInstance().connectionService.contactsCache.getContactWrapperList()
                // replaceContacts swaps the adapter's data, and notifyDataSetChanged then redraws
                // every row, since no item ranges are reported.
                getContactAdapter()?.replaceContacts(contacts)
                getContactAdapter()?.notifyDataSetChanged()
            }
        }
    }

    override fun onSendRequest() {
        // Opens the social search screen without arguments.
        getNavigationManager().openScreen(SocialSearchFragment::class.java)
    }

    /**
     * Stores the new friend-request status on the contact, found by number or else by extId, and
     * sends it to that contact.
     */
    private fun updateInviteStatus(status: Int, number: String?, extId: Long) {
        // The extId lookup runs only when no contact matches the number; if neither finds one, the
        // method returns without changing anything.
        val contact = getContactManager().findContactByNumber(number)
            ?: Engine.getInstance().transportService.getContactByExtId(extId) ?: return
        // The stored status is the FriendRequestType ordinal, so reordering that enum changes what
        // saved values mean.
        contact.inviteFriendsStatus = status
        com.zalrebex.zangi.core.utils.contactcache.ContactCache.updateContact(contact)
        getInviteManager().setContactName(contact, "")
    }

    override fun onCancelInvite(contact: ContactWrapper) {
        updateInviteStatus(FriendRequestType.SENDCANCEL.ordinal, contact.fullNumber, contact.extId)
    }

    override fun onAcceptRequest(contact: ContactWrapper) {
        updateInviteStatus(FriendRequestType.REQUESTACCEPT.ordinal, contact.fullNumber, contact.extId)
        // Accepting a request also asks the messages tab to refresh, passing the extId as text;
        // cancelling does not post this.
        NotificationCenter.postNotification(NotificationCenter.NotificationId.UPDATE_SMS_TAB_LIST, contact.extId.toString())
    }

    override fun onDeclineRequest(contact: ContactWrapper) {
        updateInviteStatus(FriendRequestType.REQUESTDECLINE.ordinal, contact.fullNumber, contact.extId)
        // Declining posts the same refresh as accepting.
        NotificationCenter.postNotification(NotificationCenter.NotificationId.UPDATE_SMS_TAB_LIST, contact.extId.toString())
    }

    fun setupAvatarClick() {
        tabContactView?.let { view ->
            view.scAvatarView?.let { avatarView ->
                avatarView.profileImageView.let { imageView ->
                    imageView.setOnClickListener {
                        // The image is looked up for the signed-in user, not for a contact.
                        val destJid = UserProfileHelper.getUsername()
                        var contactImageFileName: String? = NotificationHelper.getInstance().locationService.getEncrypted(destJid)
                        var profileImageFile: File? = File(contactImageFileName)
                        // If no file exists at the first path, the path from getValue is tried
                        // instead.
                        if (profileImageFile?.exists() == false) {
                            contactImageFileName = NotificationHelper.getInstance().locationService.getValue(destJid)
                            profileImageFile = File(contactImageFileName)
                        }
                        if (profileImageFile?.exists() == true) {
                            // An empty file is treated like a missing one, so the tap does
                            // nothing.
                            if (profileImageFile.length() > 0) {
                                val intent = Intent(activity, ProfileImageActivity::class.java)
                                val bundle = Bundle()
                                bundle.putString("profile_image", "profile_image")
                                bundle.putBoolean("show_only_photo", true)
                                intent.putExtras(bundle)
                                // The username goes along so ProfileImageActivity can resolve the
                                // image itself.
                                intent.putExtra("com.zalrebex.sociosnetwork.PROFILE_IMAGE_KEY", destJid)
                                startActivity(intent)
                            }
                        }

                    }
                }
            }
        }
    }
}
