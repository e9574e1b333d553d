/*
 * Shows the recent-calls tab: a fragment that loads call history in the background, filters it by
 * search text and feeds it into a RecentAdapter, whose row callbacks come back here to place
 * calls, join conferences, delete entries or open a profile. Loading goes through
 * RecentListLoadTask, which calls back into this fragment through the UpdateAllRecentGroupDelegate
 * interface it implements, so filtering runs on a worker thread and results are applied on the UI
 * thread. onCreate must run before onCreateView, because it creates the adapter and sets
 * recentDelegate, which getAllRecents dereferences with !!. onCreateView registers
 * NotificationCenter observers and two broadcast receivers that trigger reloads or row refreshes,
 * and onDestroy removes them and cancels pending loads.
 */
package com.zalrebex.zangi.screens.recent

import android.app.Activity
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.RecentAdapter
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.api2.BadgeManager
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.CallType
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.utils.CollectionUtils
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.IntMapper
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.listener.ProfileListener
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.groupcall.GroupMembersFragment
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.MediaSender
import com.zalrebex.zangi.socios.fragments.ContactProfileFragment
import com.zalrebex.zangi.socios.screens.ScScreenTabRecentView
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.calls.CallUtils
import org.jsoup.helper.StringUtil

/**
 * Implements the adapter listener and the load delegate itself, so both row events and
 * background-load results arrive on this instance.
 */
class ScreenTabRecent : BaseScreen(), RecentAdapter.RecentAdapterListener, UpdateAllRecentGroupDelegate {
    /**
     * Serves as both the screen id and the log tag; it is nullable because canonicalName is
     * nullable.
     */
    private val logTag3: String? = this.javaClass.canonicalName
    /**
     * Set to this in onCreate; getAllRecents reads it with !!, so a load requested before onCreate
     * throws.
     */
    private var recentDelegate: UpdateAllRecentGroupDelegate? = null

    private var contactChangeReceiver: BroadcastReceiver? = null
    private var avatarUpdateReceiver: BroadcastReceiver? = null
    /**
     * Holds the most recent load; getAllRecents replaces it on each call and onDestroy cancels it.
     */
    private var recentLoadTask: AsyncTask<Void, Void, List<RecentConversation>>? = null
    private var filterLoadTask: AsyncTask<Void, Void, List<RecentConversation>>? = null
    private var adapter: RecentAdapter? = null

    private var searchView: SearchView? = null
    private var recentView: ScScreenTabRecentView? = null
    /**
     * Shown or hidden by setRecentGroups only when the list moves between empty and non-empty, and
     * enabled by onRecentGroupsLoaded only when results exist.
     */
    private var hideWhenEmptyItem: MenuItem? = null
    private var searchItem: MenuItem? = null
    private var recyclerView: RecyclerView? = null
    private var hostActivity: Activity? = null
    private var noResultText: TextView? = null

    private var itemClickListener: AdapterView.OnItemClickListener? = null
    private var itemLongClickListener: AdapterView.OnItemLongClickListener? = null

    /**
     * Runs at construction, so the screen id and type are registered with BaseScreen before any
     * lifecycle callback.
     */
    init {
        setScreenId(logTag3)
        setScreenType(BaseScreen.ScreenType.TAB_RECENT_T)
    }

    /**
     * Builds the dialog title in this order: the address-book contact name, then the profile
     * display name, and for a group jid with no profile, the group's filedName. The group is read
     * once here, so the pos used by the delete button is the one tapped, even if the list reloads
     * while the dialog is open.
     */
    private fun showDeleteRecentDialog(pos: Int) {
        val recentGroup = getRecentAdapter()?.getRecentGroup(pos)
        if (recentGroup != null) {
            val contact = ContactsManager.getContact(recentGroup.jid)
            val title = if (contact != null) contact.name else {
                val profile = ZangiEngine.getInstance().locationService.findProfile(recentGroup.jid)
                if (profile == null) {
                    if (recentGroup.isGroupJid) {
                        ProfileServiceImpl.getDisplayName(profile, recentGroup.group.filedName)
                    } else {
                        ProfileServiceImpl.getDisplayName(profile, recentGroup.jid)
                    }
                } else {
                    ProfileServiceImpl.getDisplayName(profile, recentGroup.jid)
                }
            }

            var finalTitle = title
            // A title made only of digits is replaced by the caller-id display name. For example,
            // "+37499123456" becomes "37499123456" after the '+' is removed, which is numeric, so
            // a non-empty displayName is shown instead. This happens only when CALLER_ID_ENABLED
            // is set.
            if (!TextUtils.isEmpty(recentGroup.displayName) && StringUtil.isNumeric(title?.replace("+", "")) && Constants.CALLER_ID_ENABLED) {
                finalTitle = recentGroup.displayName
            }
            val builder = DialogUtils.createDialogBuilder(activity)
            builder.setTitle(finalTitle)
            builder.setMessage(R.string.delete_all_numbers)
            // Deletes every call in the group by its callId string, removes the row locally for
            // immediate feedback, tells other recent fragments to update and then forces a full
            // reload, so the list matches the store again.
            builder.setPositiveButton(R.string.delete) { dialog, which ->
                for (call in recentGroup.items) {
                    ZangiEngine.getInstance().transportService.deleteRecent(call.callId.toString())
                }
                adapter?.removeItem(pos)
                notifyUiRecentFrags("screenTabRecent")
                getAllRecents(true, null)
            }
            builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            val dialog = builder.create()
            dialog.show()
            // Width comes from DialogUtils and height wraps the content; the size is applied to
            // the window of the dialog already shown.
            dialog.window?.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
            DialogUtils.styleDialog(dialog)
        }
    }

    override fun onItemLongClick(pos: Int) {
        this.showDeleteRecentDialog(pos)
    }

    override fun onInfoClick(pos: Int) {
        updateContactAvatar(pos)
    }

    /**
     * Opens the profile of the tapped row's number. The jid is also converted with toLong() as the
     * contact external id, so it must be plain digits; a jid containing '+' or letters makes
     * toLong throw.
     */
    private fun updateContactAvatar(pos: Int) {
        val recentGroup = adapter?.getRecentGroup(pos)
        if (recentGroup != null) {
            val ppUri = PhoneUtils.formatNumber(recentGroup.jid, PhoneUtils.getCountryCode(), false)
            val contact = ContactsManager.getContact(recentGroup.jid)
            // Stores the country-formatted number as the contact's picture suffix, and only when
            // an address-book contact exists.
            contact?.ppUriSuffix = ppUri
            updateContactAvatarImage(contact, recentGroup.jid, recentGroup.jid.toLong())
        }
    }

    /**
     * Clears the badge count and broadcasts the badge intent before choosing a call path, so the
     * badge resets whichever branch runs. Outgoing entries are redialed with callNumber. Every
     * other type goes through makeCall with calls first marked disabled.
     */
    private fun handleSelectedRecentGroup(recentGroup: RecentConversation) {
        BadgeManager.setBadgeCount(0)
        MainApplication.appContext.sendBroadcast(Intent("com.zalrebex.sociosnetwork.ScreenRecent.badge"))
        val number = recentGroup.jid
        val callerId = recentGroup.displayName

        if (recentGroup.type == CallType.CALL_OUT) {
            CallUtils.callNumber(hostActivity, number, callerId)
        } else {
            val callType = recentGroup.type
            if (callType != null) {
                when (callType) {
                    CallType.CALL_OUT -> {
                        CallUtils.callNumber(hostActivity, number, callerId)
                        return
                    }
                    else -> {
                    }
                }
            }

            CallUtils.setCallsEnabled(false)
            CallUtils.makeCall(hostActivity, number, callerId)
            // The configuration key is written with an empty value when a caller id is present,
            // and otherwise with the dialed number.
            if (!TextUtils.isEmpty(callerId)) {
                BaseScreen.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
            } else {
                BaseScreen.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
            }
        }
    }

    /**
     * Tapping a row rejoins or starts a group call. Checks run in a fixed order, and each one can
     * end the handling: a blocked number is ignored without feedback; an active session for a
     * different call shows a toast; an active session whose id matches the row's firstExtra
     * reopens the call screen. Only when no session exists does the member count decide between
     * the picker and a direct start.
     */
    override fun onItemClick(pos: Int) {
        adapter?.let {
            val recentGroup = it.getRecentGroup(pos) ?: return
            val phone = recentGroup.group
            if (Engine.getInstance().callService.getBlockedNumber(recentGroup.jid) != null) {
                return
            }
            // firstExtra holds the session id the row belongs to. A mismatch means the user is
            // already in another call.
            if (AVSession.getSessionCount() > 0) {
                if (AVSession.getCurrentSession()?.sessionId != recentGroup.firstExtra) {
                    Toast.makeText(MainApplication.appContext, MainApplication.appContext.getString(R.string.is_on_anoter_call), Toast.LENGTH_SHORT).show()
                    return
                }
            }

            if (AVSession.getSessionCount() > 0) {
                if (AVSession.getCurrentSession()?.sessionId == recentGroup.firstExtra) {
                    BaseScreen.getScreenService().openCallScreen()
                    return
                }
            }

            // More than 4 members opens the member picker so the user can choose whom to call. For
            // example, 5 members show GroupMembersFragment over drawer_layout and keep it on the
            // back stack, while 4 members start the conference at once.
            if (phone.allMembers.size > 4) {
                if (activity != null) {
                    val fragment = GroupMembersFragment()
                    fragment.setMembers(phone.allMembers)
                    val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                    fragmentTransaction?.addToBackStack(null as String?)
                    fragmentTransaction?.replace(R.id.drawer_layout, fragment, GroupMembersFragment.TAG)
                    fragmentTransaction?.commit()
                }
            } else {
                ConferenceManager.startCall(phone, true)
            }
        }
    }

    /**
     * Looks up the stored conversation by the group's filedUid and passes its jid and the object
     * itself to GroupMembersActivity. If the lookup returns null, both extras are null.
     */
    override fun onCallButtonClick(recentGroup: RecentConversation) {
        val conversation = recentGroup.group
        if (conversation != null) {
            val conversations = ZangiEngine.getInstance().transportService.getConversationByJid(conversation.filedUid)

            val intent = Intent(MainApplication.appContext, GroupMembersActivity::class.java)
            intent.putExtra("com.zalrebex.sociosnetwork.CURRENT_CONVERSATION", conversations?.conversationJid)
            intent.putExtra("com.zalrebex.sociosnetwork.GET_GROUP_CHAT", conversations)
            intent.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
            startActivity(intent)
        }
    }

    override fun onCallRequested(recentGroup: RecentConversation) {
        handleSelectedRecentGroup(recentGroup)
    }

    /**
     * Any active session blocks joining, even one that belongs to the same conference.
     */
    override fun onJoinClick(recentGroup: RecentConversation) {
        if (AVSession.getSessionCount() > 0) {
            Toast.makeText(MainApplication.appContext, MainApplication.appContext.getString(R.string.is_on_anoter_call), Toast.LENGTH_SHORT).show()
        } else {
            ConferenceManager.joinCall(recentGroup.group.filedUid, recentGroup.firstExtra)
        }
    }

    override fun onLoadCancelled() {
    }

    /**
     * Returns true whenever a search item exists, whether or not it was expanded; it returns false
     * only before the options menu has been prepared.
     */
    fun collapseSearchView(): Boolean {
        if (searchItem != null) {
            MenuItemCompat.collapseActionView(searchItem as MenuItem)
            return true
        }
        return false
    }

    /**
     * True only when the menu has been prepared and the search action view is currently expanded.
     */
    fun isSearchItemExpanded(): Boolean {
        val item = searchItem
        return item != null && MenuItemCompat.isActionViewExpanded(item)
    }

    override fun isDestroyed(): Boolean {
        return isScreenDestroyed()
    }

    override fun isScreenDetached(): Boolean {
        return isDetached
    }

    /**
     * Called from RecentListLoadTask.doInBackground, so it runs off the UI thread. For each entry
     * the mapper returns -1 when the screen is destroyed or detached or the cancel flag is set, 1
     * when the search text is found, and 0 otherwise; filterUntil decides how these codes shape
     * the result. isCancelled is a value taken when the call is made, so only destruction and
     * detachment are checked again for each entry.
     */
    override fun filterRecentGroups(allLst: List<RecentConversation>, searchText: String?, isCancelled: Boolean): List<RecentConversation> {
        val smallList = CollectionUtils.filterUntil(allLst, object : IntMapper<RecentConversation> {
            override fun apply(recentGroup: RecentConversation): Int {
                if (this@ScreenTabRecent.isScreenDestroyed() || isDetached || isCancelled) {
                    return -1
                }

                // A match is tried against the jid, then the address-book name, then the profile
                // display, first and last names. The first hit returns 1, and each candidate is
                // lowercased before the contains check.
                if (recentGroup.jid != null) {
                    if (searchText != null && recentGroup.jid.toLowerCase().contains(searchText)) {
                        return 1
                    }

                    val contact = ContactsManager.getContact(recentGroup.jid)

                    if (searchText != null && contact != null && contact.name != null && contact.name.toLowerCase().contains(searchText)) {
                        return 1
                    }

                    val profile = ZangiEngine.getInstance().locationService.findProfile(recentGroup.jid)
                    if (profile != null) {
                        val pDisplayName = profile.getDisplayName()
                        val pFirstName = profile.getFirstName()
                        val pLastName = profile.getLastName()
                        if (searchText != null) {
                            if (pDisplayName != null && pDisplayName.toLowerCase().contains(searchText)) {
                                return 1
                            }

                            if (pFirstName != null && pFirstName.toLowerCase().contains(searchText)) {
                                return 1
                            }

                            if (pLastName != null && pLastName.toLowerCase().contains(searchText)) {
                                return 1
                            }
                        }
                    }
                }
                return 0
            }
        })
        return smallList
    }

    /**
     * Runs on the UI thread from onPostExecute. An empty result with no search text shows the
     * no-recents message. An empty result during a search hides the message instead. In every case
     * the adapter receives the list, and the menu item is enabled only when the list has entries.
     */
    override fun onRecentGroupsLoaded(result: List<RecentConversation>, searchText: String?) {
        if (result.isEmpty()) {
            if (StringUtils.isEmpty(searchText)) {
                noResultText?.visibility = View.VISIBLE
                noResultText?.setText(R.string.no_recent_title)
                onNoRecents()
            } else {
                noResultText?.visibility = View.GONE
            }
        } else {
            noResultText?.visibility = View.GONE
        }
        setRecentGroups(result, true)
        setMenuItemEnabled(hideWhenEmptyItem, result.size > 0)
    }

    private fun onNoRecents() {
    }

    private fun setMenuItemEnabled(item: MenuItem?, enabled: Boolean) {
        item?.isEnabled = enabled
    }

    /**
     * Works on a new thread because it does contact, profile and database lookups for each entry.
     * Adapter removals are posted to the main handler, since the adapter must only be changed on
     * the UI thread. An exception skips only its own entry, including that entry's removal, and
     * the loop continues with the next one.
     */
    override fun onListChanged(recentGroups: List<RecentConversation>, checkContacts: Boolean) {
        Thread(Runnable {
            val insertArray = ArrayList<String>()
            for (recent in recentGroups) {
                try {
                    val number = recent.jid
                    // Checks the in-memory contact manager first and falls back to the contact
                    // service lookup by number.
                    var phone = ContactsManager.getContact(number)
                    if (phone == null) {
                        phone = Engine.getInstance().contactService.findContactByNumber(number)
                    }

                    val jid = PhoneUtils.formatNumber(number, PhoneUtils.getCountryCode(), true)
                    if (phone == null) {
                        // Without a contact, the profile is tried by the formatted jid and then by
                        // the jid with '+' removed. If neither is found, setStatus is called with
                        // the stripped jid. updateProfile then gets whatever was found, which may
                        // be null.
                        var profile: Profile? = ZangiEngine.getInstance().locationService.getProfile(jid)
                        if (profile == null) {
                            profile = ZangiEngine.getInstance().locationService.getProfile(recent.jid.replace("+", ""))
                            if (profile == null) {
                                ZangiEngine.getInstance().locationService.setStatus(recent.jid.replace("+", ""))
                            }
                        }
                        ZangiEngine.getInstance().locationService.updateProfile(number, profile)
                    }

                    // insertArray removes duplicates, so a number that appears in several recents
                    // is saved once. A number qualifies only when it has no contact and no
                    // internal stored contact number.
                    if (checkContacts && !insertArray.contains(jid)) {
                        val dbContactNumber = ZangiEngine.getInstance().transportService.getContactNumber(jid)
                        if (phone == null && (dbContactNumber == null || !dbContactNumber.isInternal)) {
                            insertArray.add(jid)
                        }
                    }
                    MainApplication.getMainHandler().post { getRecentAdapter()?.removeRecentGroup(recent) }
                } catch (e: Exception) {
                    // entries that fail to resolve are skipped
                }
            }
            // Saving happens after the loop so that each collected number is written once, still
            // on the worker thread.
            if (checkContacts && !insertArray.isEmpty()) {
                for (jid in insertArray) {
                    ZangiEngine.getInstance().transportService.saveContactNumber(MediaSender.createContactNumber(jid, null))
                }
            }
        }).start()
    }

    override fun onLoadStarted(forceRefresh: Boolean) {
        if (forceRefresh) {
            searchView?.query?.length
        }
    }

    /**
     * The adapter exists only if an activity is attached at this point; the empty filter starts it
     * unfiltered. Every later adapter use is null-guarded for the case where it was not created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recentDelegate = this
        hostActivity = activity

        if (activity != null) {
            adapter = RecentAdapter(activity as FragmentActivity)
            adapter!!.filter.filter("")
        }
        adapter?.listener = this
        val drawerSize = resources.getDimension(R.dimen.text_size_18sp) /
                resources.displayMetrics.density
        val headerTextSize = resources.getDimension(R.dimen.header_text_size_sp) /
                resources.displayMetrics.density
    }

    /**
     * onCreateView has already run by now and bound recyclerView, so the layout manager and
     * adapter can be attached here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter
    }

    /**
     * The root view is sized to the full screen width and the screen height minus the status bar.
     * For example, 1080x1920 with a 72-pixel status bar gives a 1080x1848 frame. Tapping the root
     * hides the keyboard.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        recentView = ScScreenTabRecentView(context!!)
        val viewHeight = BaseScreen.getConfigurationService().screenHeight - BaseScreen.getConfigurationService().statusBarHeight
        val viewWidth = BaseScreen.getConfigurationService().screenWidth
        recentView?.frame = Frame(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        recentView?.setOnClickListener {
            val search = searchView
            if (search != null) {
                hideKeyPad(search)
            }
        }

        setItemClickListener(itemClickListener)
        setItemLongClickListener(itemLongClickListener)
        // Views are bound before the first load, so noResultText and recyclerView exist when the
        // asynchronous result arrives.
        bindViews(recentView)
        registerUiReceivers()
        getAllRecents(false, null)

        return recentView
    }

    /**
     * Removes all NotificationCenter observers registered for this fragment and unregisters both
     * receivers from the activity. cancel(false) lets a running doInBackground finish, but
     * AsyncTask then calls onCancelled instead of onPostExecute, so no result reaches the
     * destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObserverFromAll(this)
        activity!!.unregisterReceiver(contactChangeReceiver)
        activity!!.unregisterReceiver(avatarUpdateReceiver)
        Logger.info(logTag3, "!!! onPause")

        if (recentLoadTask != null) {
            recentLoadTask!!.cancel(false)
        }

        if (filterLoadTask != null) {
            filterLoadTask!!.cancel(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recyclerView?.isNestedScrollingEnabled = true
        }
    }

    /**
     * Only a RUNNING task is cancelled, with interruption; a task still PENDING on the executor is
     * left to run. The cancelled task's onPostExecute is skipped, so results from an older load do
     * not override the newer one. Tasks run on the application executor with an empty argument
     * array.
     */
    fun getAllRecents(forceRefresh: Boolean, searchPart: String?) {
        if (recentLoadTask != null && recentLoadTask!!.status == AsyncTask.Status.RUNNING) {
            recentLoadTask!!.cancel(true)
        }
        recentLoadTask = RecentListLoadTask(recentDelegate!!, forceRefresh, searchPart).executeOnExecutor(MainApplication.getExecutor(), *arrayOfNulls<Void>(0))
    }

    fun getRecentAdapter(): RecentAdapter? {
        return adapter
    }

    fun setItemClickListener(listener: AdapterView.OnItemClickListener?) {
        this.itemClickListener = listener
    }

    fun setItemLongClickListener(listener: AdapterView.OnItemLongClickListener?) {
        this.itemLongClickListener = listener
    }

    fun bindViews(recentView: ScScreenTabRecentView?) {
        this.noResultText = recentView?.noResultText
        this.recyclerView = recentView?.recyclerView
        recyclerView?.setHasFixedSize(true)
    }

    /**
     * Menu visibility changes only on transitions. For example, going from 0 to 3 rows shows the
     * item, going from 3 to 0 hides it, and going from 3 to 5 leaves it as it was.
     */
    fun setRecentGroups(result: List<RecentConversation>, enableHideWhenEmptyItem: Boolean) {
        val oldSize = if (getRecentAdapter() != null) getRecentAdapter()!!.itemCount else 0
        val newSize = result.size
        this.getRecentAdapter()?.setRecentGroups(result)
        if (oldSize == 0 && newSize > 0) {
            hideWhenEmptyItem?.setVisible(true)
        } else if (newSize == 0 && oldSize > 0) {
            hideWhenEmptyItem?.setVisible(false)
        }
    }

    /**
     * Prepares the arguments for ContactProfileFragment: the number without '+', exId, or 0 when
     * exId is null, and isPending when the given contact is null and the contact service has no
     * contact with that id. The profile is fetched only while connected; when offline, a toast is
     * shown and nothing opens.
     */
    fun updateContactAvatarImage(contact: ZangiContact?, number: String?, exId: Long?) {
        val bundle = Bundle()
        val contactNumber = number?.replace("+", "")
        bundle.putBoolean("isMyProfile", false)
        bundle.putLong("contactExId", exId ?: 0L)
        bundle.putString("contactNumber", contactNumber ?: "")
        if (contact == null && BaseScreen.getContactService().getContactById(exId) == null) {
            bundle.putBoolean("isPending", true)
        }
        if (isConnected()) {
            getSociosProfile(contactNumber, ProfileLoadedCallback(bundle))
        } else {
            BaseScreen.showCustomToast(MainApplication.appContext, R.string.not_connected)
        }
    }

    /**
     * Runs each time the menu is prepared. It clears and re-inflates the menu, then rebuilds the
     * search view and its listeners from scratch, so state from earlier menus does not carry over.
     * hostActivity must be non-null, because the SearchManager cast is not nullable.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (menu == null) {
            return
        }
        menu.clear()
        hostActivity?.menuInflater?.inflate(R.menu.tab_recent_menu, menu)
        searchItem = menu.findItem(R.id.search_calls)
        if (adapter != null && adapter!!.itemCount == 0) {
            hideWhenEmptyItem?.setVisible(false)
        }

        val searchManager = hostActivity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = searchItem?.actionView as SearchView
        searchView?.maxWidth = Integer.MAX_VALUE
        // Losing focus while search is still expanded restores resize mode after a delay; any
        // other focus change sets adjust-nothing at once, so the list does not jump while typing.
        searchView?.setOnQueryTextFocusChangeListener { v, hasFocus ->
            if (!hasFocus && this.isSearchItemExpanded()) {
                postSoftInputResize()
            } else {
                setSoftInputNothing()
            }
        }
        // Removes the horizontal margins and padding of the SearchView's inner text field and edit
        // frame, keeping the vertical values, so the text spans the full action bar width.
        val searchAutoComplete = searchView?.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete
        val searchLayout = searchView?.findViewById<View>(R.id.search_edit_frame) as LinearLayout
        val layoutParams = searchLayout.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin)
        searchAutoComplete.layoutParams = layoutParams
        searchAutoComplete.setPadding(0, searchAutoComplete.paddingTop, 0, searchAutoComplete.paddingBottom)
        searchAutoComplete.setTextColor(resources.getColor(R.color.color_white))
        searchAutoComplete.setHintTextColor(resources.getColor(R.color.search_view_text_color))
        searchAutoComplete.setHint(R.string.search)
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting filters the adapter without a completion callback, so noResultText is
                // not updated here; returning false leaves the default submit handling in place.
                adapter?.filter?.filter(query)
                activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                adapter?.filter?.filter(newText, object : Filter.FilterListener {
                    // i is the number of filtered rows. Zero shows the no-result text; otherwise
                    // it is made INVISIBLE, which keeps its layout space, unlike GONE.
                    override fun onFilterComplete(i: Int) {
                        if (i > 0) {
                            noResultText?.visibility = View.INVISIBLE
                        } else {
                            noResultText?.visibility = View.VISIBLE
                        }
                        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                    }
                })
                return false
            }
        })
        if (searchView != null)
            searchView?.setSearchableInfo(searchManager.getSearchableInfo(hostActivity?.componentName))
        super.onPrepareOptionsMenu(menu)
    }

    private fun postSoftInputResize() {
        // Resize mode is restored after 1000 ms rather than immediately. If activity is no longer
        // attached when the delay ends, nothing is changed.
        MainApplication.mainHandler.postDelayed(Runnable { activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) }, 1000L)
    }

    private fun setSoftInputNothing() {
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * Observers are registered with this fragment as owner, so onDestroy can remove all of them
     * with one call. UPDATE_RECENT_LIST and UPDATE_TME_ZONE reload the whole list, while
     * contact-list and rotation events only rebind the rows that already exist.
     */
    private fun registerUiReceivers() {

        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_RECENT_LIST) {
            Logger.info(logTag3, "recent update")
            getAllRecents(false, null)
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.CONTACT_LIST_CHANGED) {
            Logger.info(logTag3, "contactListUpdateUIReceiver")
            getRecentAdapter()?.notifyDataSetChanged()
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_TME_ZONE) {
            Logger.info(logTag3, "upDateTimeZoneUIReceiver")
            getAllRecents(false, null)
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.DEVICE_WAS_ROTATED) {
            Logger.info(logTag3, "contactListUpdateUIReceiver")
            getRecentAdapter()?.notifyDataSetChanged()
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_RECENT_ITEM) { intent ->
            Logger.info(logTag3, "UPDATE_RECENT_ITEM")
            if (intent != null) {
                // Removes a single row by call id and ignores events that have a null or empty id.
                val callId = (intent as Intent).getStringExtra("callId")
                if (callId != null && callId.length != 0) {
                    getRecentAdapter()?.removeByCallId(callId)
                }
            }
        }

        // Unregisters any earlier receiver before creating a new one, so a second onCreateView
        // does not leave two registrations behind.
        contactChangeReceiver?.let { hostActivity?.unregisterReceiver(it) }
        contactChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(arg0: Context, intent: Intent) {
                Logger.info(logTag3, "contct change recent update")
                // Clears the image cache before reloading, so rebound rows load fresh pictures
                // instead of cached ones.
                ImageLoader.getCache()?.clearCache()
                getAllRecents(false, null)
            }

        }

        hostActivity?.registerReceiver(contactChangeReceiver, IntentFilter("com.zalrebex.sociosnetwork.updateImageCache"))

        avatarUpdateReceiver?.let { hostActivity?.unregisterReceiver(it) }
        avatarUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(arg0: Context, intent: Intent) {
                val number = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER")
                Logger.debug(logTag3, "singleContactAvatarUpdateReceiver")
                if (!TextUtils.isEmpty(number)) {
                    // Row positions for the number are looked up on a background task, and only
                    // those rows are redrawn.
                    AvatarUpdateTask().execute(adapter, number)
                }
            }
        }

        hostActivity?.registerReceiver(avatarUpdateReceiver, IntentFilter("com.zalrebex.sociosnetwork.UPDATE_SINGLE_CONTACT_AVATAR"))
    }


    /**
     * A nested, non-inner class, so it holds the delegate but no implicit reference to the
     * fragment. onPreExecute, onPostExecute and onLoadCancelled reach the screen on the UI thread,
     * while filtering runs in doInBackground.
     */
    class RecentListLoadTask(
            /* load all recents*/
            private val updateAllRecentGroupDelegate: UpdateAllRecentGroupDelegate,
            private val forceRefresh: Boolean,
            private val searchQuery: String?
    ) : AsyncTask<Void, Void, List<RecentConversation>>() {

        override fun onPreExecute() {
            updateAllRecentGroupDelegate.onLoadStarted(forceRefresh)
        }

        override fun doInBackground(vararg params: Void?): List<RecentConversation>? {
            val allRecents = BaseScreen.getRecentService().getRecents(false)
            // An empty query returns every recent unfiltered. A non-empty query is filtered only
            // while the screen is alive and the task is not cancelled; otherwise the result is
            // null. For example, "ann" on an attached screen returns the entries whose jid or
            // names contain "ann".
            return if (StringUtils.isEmpty(searchQuery)) allRecents else if (!updateAllRecentGroupDelegate.isDestroyed() && !this.updateAllRecentGroupDelegate.isScreenDetached() && !this.isCancelled) {
                return updateAllRecentGroupDelegate.filterRecentGroups(allRecents!!, this.searchQuery, this.isCancelled)
            } else null
        }

        override fun onPostExecute(recentGroups: List<RecentConversation>?) {
            // A null result, a dead screen or a cancelled task all lead to onLoadCancelled instead
            // of delivering results.
            if (!updateAllRecentGroupDelegate.isDestroyed() && !updateAllRecentGroupDelegate.isScreenDetached() && !isCancelled && recentGroups != null) {
                updateAllRecentGroupDelegate.onRecentGroupsLoaded(recentGroups, searchQuery)
            } else {
                updateAllRecentGroupDelegate.onLoadCancelled()
            }
        }
    }

    /**
     * Expects two arguments: the adapter at index 0 and the number at index 1; any other types
     * fail the casts. The adapter is kept in a field because doInBackground receives it, but the
     * rows must be redrawn later in onPostExecute on the UI thread.
     */
    private class AvatarUpdateTask : AsyncTask<Any?, Void, List<Int>>() {
        private var adapter: RecentAdapter? = null
        private var number: String? = null

        override fun onPostExecute(integers: List<Int>) {
            super.onPostExecute(integers)
            for (position in integers) {
                adapter?.notifyItemChanged(position)
            }
        }

        override fun doInBackground(vararg objects: Any?): List<Int> {
            val adapter = objects[0] as RecentAdapter
            this.adapter = adapter
            val number = objects[1] as String
            this.number = number
            return adapter.findPositionsByNumber(number)
        }
    }

    /**
     * Opens ContactProfileFragment with the prepared bundle whatever profile arrives, including
     * null; the loaded profile itself is not used.
     */
    class ProfileLoadedCallback(private val bundle: Bundle) : ProfileListener {

        override fun onProfileLoaded(profile: Profile?) {
            BaseScreen.getScreenService().openScreen(ContactProfileFragment::class.java, bundle)
        }
    }
}
