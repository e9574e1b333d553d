/*
 * Shows the user's conversation list as a fragment tab and keeps it current. onCreateView builds a
 * ScScreenTabSmsView whose RecyclerView is backed by a ConversationListAdapter, fills it from the
 * transport service, then registers a broadcast receiver and NotificationCenter observers;
 * onDestroyView removes them again. Events that arrive while a chat is open are skipped and
 * recorded in pendingUpdate, and reloadConversations applies them later. Search text is kept in
 * currentFilter, and while it is non-empty, per-conversation updates are not applied. Selected
 * conversation JIDs in selectedJids drive selection mode, an ExtendedBar of action buttons, and
 * the buttonsClick actions.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.screens.settings.more.settings.ChatSettingsFragment
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ConversationListAdapter
import com.zalrebex.zangi.callbacks.ItemSource
import com.zalrebex.zangi.callbacks.ToolbarVisibilityListener
import com.zalrebex.zangi.callbacks.ViewPositionListener
import com.zalrebex.zangi.core.api2.BadgeManager
import com.zalrebex.zangi.core.enums.FriendRequestType
import com.zalrebex.zangi.core.enums.GalleryObjectType
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.managers.TypingManager
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.mute.MuteItem.MuteType
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.core.utils.Typed
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.items.ConversationListItem
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ProfileImageActivity
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.listener.ComponentListener
import com.zalrebex.zangi.listener.ProfileListener
import com.zalrebex.zangi.socios.components.InviteRequestItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.ScScreenTabSmsView
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.zalrebex.zangi.utils.DialogUtils
import com.google.android.material.appbar.AppBarLayout
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask

/**
 * Is the conversation list adapter's listener and selection source (ItemSource), the ExtendedBar's
 * button handler, and a RegistrationDelegate whose calls are passed straight to that interface's
 * own implementations.
 */
class ScreenTabSMS : BaseCallScreenFragment(), ConversationListAdapter.ConversationAdapterListener, ExtendedBar.ButtonsClickListener,
    ItemSource, ComponentListener, RegistrationDelegate {

    /**
     * Created in onCreateView. Many methods dereference it with !!, so they must not run before
     * the view has been created.
     */
    private var adapter: ConversationListAdapter? = null
    private var screenView: ScScreenTabSmsView? = null
    /**
     * Set by isScreenActive when an event is dropped because a chat is open. reloadConversations
     * clears it after reloading.
     */
    private var pendingUpdate = false
    /**
     * Not reassigned in this class, so filterConversations always sets hideKicked to false here.
     */
    private var mode: SmsScreenType = SmsScreenType.SMS_TAB
    private var itemListener: ViewPositionListener? = null
    private var receiver: BroadcastReceiver? = null
    /**
     * Set by openItemAt so that the next onPrepareOptionsMenu call skips rebuilding the menu once,
     * then resets itself.
     */
    private var suppressMenu = false
    /**
     * The last query text seen by the search listener. Receiving the same text again turns off
     * search mode instead of filtering again.
     */
    private var lastQuery = ""
    private var extendedBar: ExtendedBar? = null
    /**
     * Maps a MessageButtonType value to a drawable. toggleSelection rebuilds it on every toggle,
     * and onItemSelectionChanged turns it into a new ExtendedBar. LinkedHashMap keeps the buttons
     * in insertion order.
     */
    private var menuButtons: LinkedHashMap<Int, Int>? = null
    private var profile: Profile? = null
    /**
     * The active search text. Null or empty means no filter, and only in that case does
     * updateConversation push single-conversation updates into the adapter.
     */
    private var currentFilter: String? = ""
    private var searchMenuItem: MenuItem? = null
    private var recyclerView: RecyclerView? = null
    /**
     * JIDs in the order they were selected. A non-empty list means selection mode (isActive).
     * getItemList returns this same list object, not a copy.
     */
    private val selectedJids: MutableList<String> = ArrayList()
    /**
     * Receives each new ExtendedBar built in onItemSelectionChanged.
     */
    private var listener: ItemLongClickListener? = null
    private var noMessagesText: TextView? = null
    /**
     * Running sum of vertical scroll deltas. For example, scrolling down 300 px and then up 100 px
     * leaves 200. updateConversation uses it to decide whether to jump back to the top.
     */
    private var scrollOffset: Float = 0f
    /**
     * Set only when the host activity implements ToolbarVisibilityListener. toggleSelection calls
     * it with !!, so it throws when this is null.
     */
    private var toolbarHost: ToolbarVisibilityListener? = null
    private var toolbar: Toolbar? = null
    /**
     * Fields are initialised while the fragment is constructed and not yet attached, so
     * getContext() is null and this starts as ORIENTATION_PORTRAIT. refreshOrientationIfChanged
     * updates it later.
     */
    private var orientation = context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT

    /**
     * Registers the screen tag and screen id with the base call-screen fragment.
     */
    init {
        setScreenTag(SmsScreenTag.getTag())
        setCurrentScreen(BaseCallScreenFragment.ScreenId.TAB_SMS_T)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true)

        // If the stored profile is missing or has no nickname, it is fetched asynchronously. The
        // callback only updates the field, while the view below is built with whatever profile is
        // present at this point.
        profile = ZangiEngine.getInstance().zangiProfileService.myProfile
        if (profile == null || TextUtils.isEmpty(profile?.nickName)) {
            getSociosProfile(PhoneUtils.getUserNumber(), object : ProfileListener {
                override fun onProfileLoaded(profile: Profile?) {
                    setProfile(profile)
                }
            })
        }

        // Falls back to the application context when the fragment has no context yet.
        screenView = ScScreenTabSmsView(context ?: MainApplication.getContext(), profile)
        val contentHeight = getConfigurationService().getScreenHeight()
        val screenWidth = getConfigurationService().getScreenWidth()
        // The view's frame spans the full screen size reported by the configuration service, with
        // its origin at 0,0.
        screenView?.frame =
            Frame(
                0f,
                0f,
                screenWidth.toFloat(),
                contentHeight.toFloat()
            )
        val homeActivity = activity as HomeActivity?
        if (homeActivity != null) {
            // The toolbar is only known when the host is a HomeActivity. Otherwise the search-mode
            // helpers leave the toolbar untouched.
            toolbar = homeActivity.toolbar
        }
        noMessagesText = screenView?.noMessagesText
        ArrayList<Any>()

        // The position listener is created once and kept across view re-creations, since the field
        // outlives the view.
        if (null == itemListener) {
            itemListener = object : ViewPositionListener {
                // A plain tap on a row opens the delete-conversation dialog for that position.
                override fun onItemClick(view: View, position: Int) {
                    showDeleteConversationDialog(position)
                }

                // A long press opens the row's item through openItemAt.
                override fun onItemLongClick(view: View, position: Int) {
                    // ignore repeated taps within one second
                    if (SystemClock.elapsedRealtime() - AppConstants.lastClickTime < 1000) {
                        return
                    } else {
                        // AppConstants.lastClickTime is shared state. With it set at time t,
                        // another long press at t + 400 ms is ignored, and one at t + 1200 ms is
                        // handled.
                        AppConstants.lastClickTime = SystemClock.elapsedRealtime()
                    }
                    // Uses the row's display_name text when present, otherwise an empty name.
                    val title = view.findViewById<TextView>(R.id.display_name)
                    val convName: CharSequence = if (title != null) title.text else ""
                    openItemAt(position, convName)
                    // When search is open, the window is set to ADJUST_NOTHING before the keyboard
                    // is hidden and the search view collapsed, so the layout is not resized while
                    // the chat screen opens. The !! is covered, since isSearchExpanded already
                    // checked the item.
                    if (isSearchExpanded()) {
                        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                        hideKeyboard(searchMenuItem!!.actionView)
                        collapseSearchView()
                    }
                }
            }
        }
        // The fragment is the adapter's listener and its selection source. The request listener is
        // held weakly so that the adapter does not keep the fragment alive.
        adapter = ConversationListAdapter(this@ScreenTabSMS, itemListener)
        adapter!!.listener = this@ScreenTabSMS
        adapter!!.requestListener = WeakReference(this)
        adapter!!.setSelection(this)
        if (activity is ToolbarVisibilityListener) {
            toolbarHost = activity as ToolbarVisibilityListener
        }
        recyclerView = screenView?.recyclearView
        recyclerView?.let {
            // Only the vertical delta is accumulated, into scrollOffset.
            it.setOnScrollListener(object: RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    scrollOffset += dy
                }
            })
            it.setHasFixedSize(true)
            val linearLayoutManager = LinearLayoutManager(homeActivity)
            it.layoutManager = linearLayoutManager
            it.adapter = adapter
        }
        // Order matters: the first fill needs the adapter, and createReceiver must run before
        // registerUiListeners, which registers that receiver object. unregisterReceivers later
        // removes the same object.
        refreshConversationList()
        createReceiver()
        registerUiListeners()

        // A chat closed: the updates skipped while it was open are loaded.
        activity!!.supportFragmentManager.addOnBackStackChangedListener { reloadConversations() }
        screenView?.delegate = WeakReference(this)
        // The avatar click needs screenView, which was set above.
        setupAvatarClick()
        return screenView
    }

    private fun createReceiver() {
        receiver =
            object : BroadcastReceiver() {
                override fun onReceive(arg0: Context, intent: Intent) {
                    // Broadcasts that arrive while a chat is open are dropped, and pendingUpdate
                    // is set so that the next reload catches up.
                    if(!isScreenActive()) {
                        return
                    }
                    Logger.info(SmsScreenTag.getTag(), "contct change recent update")
                    if (null != adapter) {
                        adapter!!.items
                        // Work is handed to the executor and then posted back, so
                        // the refresh always runs on the main thread.
                        MainApplication.getExecutor().submit(Runnable {
                            MainApplication.getMainHandler().post { adapter!!.refresh() }
                        })
                    }
                }
            }
    }

    /**
     * Several supertypes declare this method, so the RegistrationDelegate implementation is chosen
     * explicitly. The same pattern is used for the other RegistrationDelegate overrides below.
     */
    override fun onBackBtnClick() {
        super<RegistrationDelegate>.onBackBtnClick()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearSearchState()
        // Undoes registerUiListeners: it unregisters the broadcast receiver and removes this
        // fragment from every NotificationCenter id. Because activity is dereferenced with !!,
        // this must run while the fragment is still attached.
        unregisterReceivers()
    }

    override fun onCreateOptionsMenu(menuTier: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menuTier, inflater)
        // While a calling screen instance exists, the tab adds no menu of its own.
        val hasCallScreen: Boolean = CallingFragmentActivity.getInstance() != null

        if (hasCallScreen) {
            return
        }
        menuTier.clear()
        inflater.inflate(R.menu.tab_sms_menu, menuTier)
        searchMenuItem = menuTier.findItem(R.id.searchSms)
    }

    /**
     * The create-group entry opens the chat screen on a fresh Conversation marked isNew, with the
     * group and group-call flags false and AppConstants.isNewConversation set. The settings entry
     * opens ChatSettingsFragment. Every item is still passed on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId != R.id.sc_menu_create_group) {
            if (itemId == R.id.settings_button) {
                openSettings()
            }
        } else {
            val conversation = Conversation()
            conversation.isNew = true
            conversation.isGroup = false
            conversation.isGroupCall = false
            AppConstants.isNewConversation = true
            ChatScreenManager.openConversation(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun registerUiListeners() {
        // This observer checks isVisible instead of isScreenActive, so it never sets
        // pendingUpdate. A contact payload adds an invite-request row. A String payload removes
        // the request row whose subtitle equals it.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_SMS_TAB_LIST) { notification ->
            if (isVisible) {
                if (notification is ZangiContact) {
                    val contact = notification
                    val requestModel = InviteRequestItem().apply {
                        title = contact.displayName
                        // The subtitle holds the first number's full form. It is the key that a
                        // later String payload is matched against and that acceptRequest looks the
                        // contact up by.
                        subtitle = contact.numbers[0]?.fullNumber
                        count = contact.extId
                        footer = contact.inviteFriendText
                        timestamp = contact.createDate
                    }
                    adapter?.addRequestItem(requestModel)
                    adapter?.notifyDataSetChanged()
                } else if (notification is String) {
                    // Only the first match is removed and the loop then returns, so shifting
                    // indices never matter. For example, with rows [conversation, request "+1",
                    // conversation] and payload "+1", index 1 is removed and notified.
                    val size = adapter?.items!!.size
                    for (i in 0 until size) {
                        if (adapter?.items!![i] is InviteRequestItem) {
                            if ((adapter?.items!![i] as InviteRequestItem).subtitle == notification) {
                                adapter?.items?.removeAt(i)
                                adapter?.notifyItemRemoved(i)
                                return@addObserver
                            }
                        }
                    }
                }
            }
        }
        // Rebuilds every conversation row and then hides the empty-state text unconditionally.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_ALL_CONVERSATIONS) {
            if (!isScreenActive()) {
                return@addObserver
            }
            refreshConversationList()
            noMessagesText!!.visibility = View.GONE
        }
        // The payload is the changed Conversation. Its row is refreshed in place, without
        // re-sorting.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.GROUP_CHANGED) {
            if (!isScreenActive()) {
                return@addObserver
            }
            val conv = it as Conversation?
            val escapedJid = conv!!.conversationJid
            val data = Intent()
            data.putExtra("com.zalrebex.sociosnetwork.c_jid", escapedJid)

            updateConversation(escapedJid, false)
        }
        // The payload is the deleted JID. The row is removed and the empty-state text is updated.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.CONVERSATION_DELETED) { notification ->
            if (!isScreenActive()) {
                return@addObserver
            }
            val jid = notification as String?
            adapter!!.removeConversation(jid)
            updateEmptyViewVisibility()
        }
        // One handler serves both badge and conversation changes. It clears the typing indicator
        // state, then updates the JID carried in the Intent, re-sorting when the c_update_position
        // extra is true (the default is false).
        NotificationCenter.addObservers(
            this,
            { observable ->
                if (!isScreenActive()) {
                    return@addObservers
                }
                val intent = observable as Intent?
                TypingManager.typingObject = null
                TypingManager.notifyForTyping()
                val jid = intent!!.getStringExtra("com.zalrebex.sociosnetwork.c_jid")
                val sortingFlag = intent.getBooleanExtra("com.zalrebex.sociosnetwork.c_update_position",
                    false)
                updateConversation(jid, sortingFlag)
            },
            NotificationCenter.NotificationId.CONVERSATION_BADGES_CHANGED,
            NotificationCenter.NotificationId.CONVERSATION_CHANGED
        )
        // Removes the cached bitmaps keyed by the group room id and by the JID, plus the avatar
        // loader's entry for the JID, so that redrawing the row loads the new avatar.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.GROUP_AVATAR_CHANGED) {
            if (!isScreenActive()) {
                return@addObserver
            }
            val intent = it as Intent?
            val jid =
                intent!!.getStringExtra("com.zalrebex.sociosnetwork.c_jid")
            val groupChat = intent.getStringExtra("com.zalrebex.sociosnetwork.GROUP_CHAT_ROOMID").toString()
            ImageLoader.getCache().removeBitmapFromCache(groupChat)
            ImageLoader.getCache().removeBitmapFromCache(intent.getStringExtra("com.zalrebex.sociosnetwork.c_jid"))
            AvatarImageLoader.remove(jid)
            updateConversation(jid, false)
        }

        // Looks the conversation up by the id extra, which defaults to 0. If none is found, the
        // adapter's first item is used when it is a Conversation. That conversation's JID is also
        // written back into the Intent it came with.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.MUTE_CHANGED) { observable ->
            if (!isScreenActive()) {
                return@addObserver
            }
            val data = observable as Intent?
            var conversation =
                Engine.getInstance().transportService.getConversationById(data!!.getLongExtra("com.zalrebex.sociosnetwork.MUTE_CHANGED_CONVID", 0L))
            if (conversation == null) {
                conversation = adapter!!.getItem(0) as? Conversation
            }
            if (null != conversation) {
                data.putExtra("com.zalrebex.sociosnetwork.c_jid", conversation.conversationJid)
                updateConversation(conversation.conversationJid, false)
            }
        }

        // The scan runs on a background thread. Only the first conversation whose JID equals the
        // changed number is redrawn, and notifyItemChanged is posted to the main thread because
        // adapter notifications must run there.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.PROFILE_CHANGED) { observable ->
            if (!isScreenActive()) {
                return@addObserver
            }
            val iClientConversation = observable as Intent?
            val number = iClientConversation!!.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER")
            ThreadUtils.runInBackground {
                if (adapter == null) {
                    return@runInBackground
                }
                val size = adapter!!.items.size
                for (i in 0 until size) {
                    val object1 = adapter!!.items[i] as Typed
                    if (object1.type === GalleryObjectType.CHAT_CONTACTS) {
                        val conv = object1 as Conversation
                        if (conv.conversationJid == number) {
                            ThreadUtils.runOnMainThread {
                                adapter!!.notifyItemChanged(i)
                            }
                            return@runInBackground
                        }
                    }
                }
            }
        }
        // The payload is the Conversation the user was removed from. Its row is refreshed without
        // re-sorting.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.GROUP_KICK) { observable ->
            if (!isScreenActive()) {
                return@addObserver
            }
            val groupChatInfo = observable as Conversation?
            val chatJid = groupChatInfo!!.conversationJid
            updateConversation(chatJid, false)
        }
        // The receiver from createReceiver is registered for the image-cache and contact-list
        // update actions.
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.zalrebex.sociosnetwork.updateImageCache")
        intentFilter.addAction("com.zalrebex.sociosnetwork.updateContactList")
        activity!!.registerReceiver(receiver, intentFilter)
    }

    /**
     * This is not a pure query. Whenever a chat is open it also marks that an update was missed.
     */
    private fun isScreenActive(): Boolean {
        if(ChatScreenManager.isConversationOpen) {
            pendingUpdate = true
            return false
        }
        return true
    }

    /**
     * The menu is cleared and re-inflated on every call, except for the single call right after
     * openItemAt, which only calls super.
     */
    override fun onPrepareOptionsMenu(menuTier: Menu) {
        if (suppressMenu) {
            suppressMenu = false
            super.onPrepareOptionsMenu(menuTier)
            return
        }
        activity ?: return
        menuTier.clear()
        activity!!.menuInflater.inflate(R.menu.tab_sms_menu, menuTier)
        searchMenuItem = menuTier.findItem(R.id.searchSms)
        searchMenuItem?.isVisible = true
        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = searchMenuItem?.actionView as? SearchView
        // Lets the expanded search view take the whole toolbar width.
        searchView?.maxWidth = Int.MAX_VALUE
        val searchEditText: AutoCompleteTextView? =
            searchView?.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)
        val searchEditFrameLayout = searchView?.findViewById<LinearLayout>(androidx.appcompat.R.id.search_edit_frame)

        // The edit frame's horizontal margins and the text field's horizontal padding are set to
        // zero. Top and bottom values are kept.
        if (null != searchEditFrameLayout) {
            val layoutParams =
                searchEditFrameLayout.layoutParams as LinearLayout.LayoutParams
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin)
            searchEditText?.layoutParams = layoutParams
        }
        searchEditText?.setPadding(0, searchEditText.paddingTop, 0, searchEditText.paddingBottom)
        searchEditText?.setTextColor(resources.getColor(R.color.color_white))
        searchEditText?.setHintTextColor(resources.getColor(R.color.search_view_text_color))
        searchEditText?.setHint(R.string.search)
        // Losing focus while the search view stays expanded lets the toolbar scroll away. Any
        // other focus change pins the toolbar again.
        searchView?.setOnQueryTextFocusChangeListener { _, queryTextFocused ->
            if (!queryTextFocused && isSearchExpanded()) {
                enableSearchMode()
            } else {
                disableSearchMode()
            }
        }
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean = false
            // For example, "ab" then "abc" filters for "abc". A repeated "abc" does not filter
            // again and only pins the toolbar. Returning false leaves the default handling in
            // place.
            override fun onQueryTextChange(newText: String): Boolean {
                if (lastQuery == newText) {
                    disableSearchMode()
                } else {
                    lastQuery = newText
                    filterConversations(lastQuery)
                }
                return false
            }
        })
        // Links the search view to the activity's searchable configuration, when the activity has
        // a component name.
        if (null != activity!!.componentName && searchView != null) {
            searchView.setSearchableInfo(
                searchManager.getSearchableInfo(activity!!.componentName)
            )
        }
        super.onPrepareOptionsMenu(menuTier)
    }

    /**
     * Makes the toolbar hide on scroll, reappear on any upward scroll and snap fully open or
     * closed. The window switches to ADJUST_RESIZE after one second, and activity is checked again
     * at that point because the fragment may have been detached meanwhile.
     */
    private fun enableSearchMode() {
        toolbar?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val params: AppBarLayout.LayoutParams =
                    it.layoutParams as AppBarLayout.LayoutParams
                params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            }
        }
        if (activity != null) {
            MainApplication.getMainHandler().postDelayed({
                if (activity != null) {
                    activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                }
            }, 1000L)
        }
    }

    /**
     * NO_SCROLL keeps the toolbar fixed in place.
     */
    private fun disableSearchMode() {
        toolbar?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val params: AppBarLayout.LayoutParams =
                    it.layoutParams as AppBarLayout.LayoutParams
                params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Nothing here runs during a call session or while a chat is open. Otherwise the list
        // reloads, mutes are cleared, and a live-duration refresh is scheduled. Tablets may rotate
        // freely, while phones are locked to portrait. The menu stays hidden while a selection
        // exists.
        if (!AvSession.hasActiveSession() && !ChatScreenManager.isConversationOpen) {
            reloadConversations()
            getMuteManager().clearMutes()
            scheduleLiveDurationUpdate()
            if (isTabletLayout(requireContext())) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            if (selectedJids.size > 0) {
                HomeActivity.getInstance()?.setVisibilityMenu(false)
            }
        }
    }

    /**
     * Runs once, one second later, on a new Timer thread. The adapter refresh is posted to the
     * main handler because views must be touched on the main thread.
     */
    private fun scheduleLiveDurationUpdate() {
        val task: TimerTask =
            object : TimerTask() {
                override fun run() {
                    LiveDuration.checkLiveDurationTimes()
                    MainApplication.getMainHandler().post { adapter?.refresh() }
                }
            }
        Timer().schedule(task, 1000L)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with clearMutes in onResume.
        getMuteManager().loadMutes()
        HomeActivity.getInstance()?.setVisibilityToolbar()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (activity != null) {
            // When the tab is hidden during selection, rows and toolbar are redrawn. selectedJids
            // itself is not cleared here.
            if (!isVisibleToUser && isActive()) {
                resetSelectionUi()
            }
        }
    }

    private fun unregisterReceivers() {
        activity!!.unregisterReceiver(receiver)
        NotificationCenter.removeObserverFromAll(this)
    }

    fun setItemLongClickListener(listener: ItemLongClickListener?) {
        this.listener = listener
    }

    fun setProfile(profile: Profile?) {
        this.profile = profile
    }

    /**
     * Handles entries of the popup menu opened from the ExtendedBar's more button (buttonsClick id
     * 6).
     */
    fun onMenuItemSelected(menuItem: MenuItem) {
        if (menuItem.itemId == R.id.settings_button_more) {
            openSettings()
        }
        if (menuItem.itemId == R.id.delete_history_list_more) {
            showDeleteAllDialog()
        }
    }

    /**
     * The item's type decides the action. A conversation opens directly. A contact goes through
     * showContactNumbers. A message opens its chat at that message id, but only when a
     * conversation exists for the message's chat. Items of any other type, or items that are not
     * Typed, are ignored.
     */
    private fun openItemAt(i: Int, convName: CharSequence) {
        suppressMenu = true
        val typed = adapter!!.getItem(i) as? Typed
        if (null != typed) {
            when (typed.type) {
                GalleryObjectType.CHAT_CONTACTS -> {
                    val conv = typed as Conversation
                    ChatScreenManager.openConversation(conv, activity, R.id.drawer_layout, null, false, false)
                }
                GalleryObjectType.ZANGI_CONTACT -> {
                    val zangiContact = typed as ZangiContact
                    showContactNumbers(zangiContact)
                }
                GalleryObjectType.ZANGI_MESSAGE -> {
                    val line = typed as ZangiMessage
                    val conv = Engine.getInstance().transportService.getConversationByJid(line.chat)
                    if (conv != null) {
                        conv.isComplete = true
                        ChatScreenManager.openConversation(conv, activity, R.id.drawer_layout, line.id, false, false)
                    }
                }
                else -> {
                }
            }
        }
    }

    /** A contact found by search: its chat, after a choice when it has several numbers. */
    private fun showContactNumbers(contact: ZangiContact) {
        val numbers = contact.numbers.orEmpty().mapNotNull { it?.fullNumber }
        // Null numbers were dropped above. For example, numbers [A, null, B] give a two-entry
        // dialog, [A] starts the chat at once, and no numbers does nothing.
        if (numbers.size == 1) {
            startChat(numbers[0], false)
        } else if (numbers.size > 1) {
            DialogUtils.createBuilder(context).setItems(numbers.toTypedArray()) { _, which -> startChat(numbers[which], false) }.show()
        }
    }

    private fun clearSearchState() {
    }

    fun reloadConversations() {
        // && binds tighter than ||, so this reads (no chat open and an update pending) or no chat
        // visible. For example, a chat that is open but not visible still triggers a reload.
        if (!ChatScreenManager.isConversationOpen && pendingUpdate || !ChatScreenManager.isConversationVisible) {
            if (adapter != null) {
                val entities = Engine.getInstance().transportService.getAllConversations().orEmpty()
                // Request contacts only take part in deciding whether the list is empty. The list
                // itself is rebuilt from conversations alone.
                val contacts = com.zalrebex.zangi.core.utils.contactcache.ContactCache.getRequestContacts()
                if (entities.isEmpty() && contacts.isEmpty()) {
                    adapter!!.clearAll()
                    showEmptyState()
                } else {
                    // The current filter is passed along so that a rebuilt list keeps the active
                    // search applied.
                    adapter?.updateItems(ArrayList<Any>(entities), currentFilter)
                    if (isAdded) onListChanged()
                }
            }
            // pendingUpdate is cleared whenever the condition held, even when there was no adapter
            // to reload.
            pendingUpdate = false
        }
    }

    /**
     * The no-messages text is shown only if the adapter really holds nothing.
     */
    private fun showEmptyState() {
        if (adapter!!.itemCount == 0) {
            noMessagesText!!.visibility = View.VISIBLE
            noMessagesText!!.setText(R.string.no_messages_title)
        }
    }

    /**
     * Calls updateConversation with re-sorting for each stored conversation. That method skips
     * every JID while a filter is set, and each applied call may scroll the list back to the top.
     */
    fun refreshConversationList() {
        if (adapter != null) {
            val entities = Engine.getInstance().transportService.getAllConversations().orEmpty()
            if (entities.isNotEmpty()) {
                for (conversation in entities) {
                    updateConversation(conversation.conversationJid, true)
                }
                if (isAdded) onListChanged()
            } else {
                adapter!!.clearAll()
                showEmptyState()
            }
        }
    }

    /**
     * Syncs the no-messages text with the adapter's item count, changing visibility only when it
     * differs.
     */
    override fun onListChanged() {
        if (adapter!!.itemCount == 0) {
            noMessagesText!!.setText(R.string.no_messages_title)
            if (noMessagesText!!.visibility == View.GONE) noMessagesText!!.visibility =
                View.VISIBLE
        } else if (noMessagesText!!.visibility == View.VISIBLE) {
            noMessagesText!!.visibility = View.GONE
        }
    }

    override fun getItemList(): List<String> {
        return selectedJids
    }

    /**
     * Returns whether the JID is now selected. The button map is rebuilt from scratch on every
     * toggle. For example, with nothing selected, toggling "a" adds it, shows the selection
     * toolbar (size 1) and returns true. Toggling "a" again removes it and returns false.
     */
    fun toggleSelection(jid: String): Boolean {
        menuButtons = LinkedHashMap()
        val contains = selectedJids.contains(jid)
        val muteIcon = R.drawable.ic_action_mute
        val selected: Boolean
        if (contains) {
            menuButtons!![MessageButtonType.UNMUTE_MESSAGE_BUTTON.value] = muteIcon
            selectedJids.remove(jid)
            selected = false
        } else {
            selectedJids.add(jid)
            if (selectedJids.size == 1) {
                toolbarHost!!.showSelectionToolbar()
            }
            selected = true
        }
        // While items remain selected, the bar's counter shows their number. Once the last item is
        // removed, the normal toolbar returns.
        if (isActive()) {
            if (null != extendedBar) {
                if (extendedBar!!.countOfSelectionTextView != null) {
                    extendedBar!!.countOfSelectionTextView!!.setText(selectedJids.size.toString())
                }
            }
        } else {
            toolbarHost!!.setVisibilityToolbar()
        }
        // A lone personal conversation hides both mute buttons. Any other selection shows them and
        // maps the entry to the icon matching the selection's mute state.
        if (selectedJids.size == 1 && getSelectedConversations()[0].isPersonal) {
            extendedBar?.let {
                it.isShowInfoOrCopyOrReplyButton(false, MessageButtonType.MUTE_MESSAGE_BUTTON.value)
                it.isShowInfoOrCopyOrReplyButton(false, MessageButtonType.UNMUTE_MESSAGE_BUTTON.value)
            }
        } else {
            if (hasMutedSelected()) {
                menuButtons!![MessageButtonType.MUTE_MESSAGE_BUTTON.value] = R.drawable.ic_action_unmute
            } else {
                menuButtons!![MessageButtonType.UNMUTE_MESSAGE_BUTTON.value] = muteIcon
            }
            extendedBar?.let {
                it.isShowInfoOrCopyOrReplyButton(true, MessageButtonType.MUTE_MESSAGE_BUTTON.value)
                it.isShowInfoOrCopyOrReplyButton(true, MessageButtonType.UNMUTE_MESSAGE_BUTTON.value)
            }
        }
        // If any selected conversation is pinned, the pin key carries the unpin icon. Otherwise
        // the unpin key carries the pin icon.
        if (hasPinnedSelected()) {
            menuButtons!![MessageButtonType.PIN_MESSAGE_BUTTON.value] = R.drawable.ic_action_unpin
        } else {
            menuButtons!![MessageButtonType.UNPIN_MESSAGE_BUTTON.value] = R.drawable.ic_action_pin
        }
        return selected
    }

    /**
     * An empty result shows the empty state, and results are otherwise checked with onListChanged.
     * With a non-empty filter the method stops there. Without one, the no-messages text simply
     * follows whether the results are empty.
     */
    override fun onSearchResults(searchItems: List<Any>) {
        if (adapter == null) {
            return
        }
        if (searchItems.isEmpty()) {
            showEmptyState()
        } else if (isAdded) {
            onListChanged()
        }
        val filter = currentFilter
        if (filter != null) {
            if (filter.length != 0) {
                return
            }
        }
        if (!searchItems.isEmpty()) {
            if (searchItems.size == 1) {
                val firstElem = searchItems[0]
            }
            noMessagesText!!.visibility = View.GONE
        } else {
            noMessagesText!!.visibility = View.VISIBLE
        }
    }

    /**
     * Reached through updateConversation when an event carries no JID. It rebuilds the whole list.
     */
    private fun logReceived(type: String?) {
        refreshConversationList()
        Logger.info(SmsScreenTag.getTag(), "!!!!!Receive $type")
    }

    /**
     * An empty JID is ignored and a null JID triggers a full refresh. Any other JID updates its
     * row, but only when no search filter is active. The list jumps to the top when it is scrolled
     * less than one item height: for example, with that dimension at 72 px and scrollOffset at 40,
     * it scrolls to position 0.
     */
    private fun updateConversation(entry: String?, updatePosition: Boolean) {
        if (entry == "") {
            return
        }
        if (entry != null && entry.length != 0) {
            val filter = currentFilter
            if (filter == null || filter == "") {
                adapter!!.updateConversation(entry, updatePosition)
                updateEmptyViewVisibility()
                if (scrollOffset < activity!!.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_height)) {
                    recyclerView!!.scrollToPosition(0)
                }
            }
        } else {
            logReceived(entry)
        }
    }

    /**
     * Selection mode is on while at least one JID is selected.
     */
    override fun isActive() = selectedJids.size > 0

    override fun getOpenedItemViewType(iComponent: SociosListItem): ItemViewType  {
       return super<RegistrationDelegate>.getOpenedItemViewType(iComponent)
    }

    /**
     * Adds delete and more buttons to the map that toggleSelection built, so toggleSelection must
     * have run first or menuButtons!! throws. A new ExtendedBar is handed to the long-click
     * listener each time.
     */
    override fun onItemSelectionChanged(item: ConversationListItem?) {
        menuButtons!![MessageButtonType.DELETE_MESSAGE_BUTTON.value] = R.drawable.ic_drowbale_delete_button_tab_sms_screen
        menuButtons!![MessageButtonType.MENU_MESSAGE_BUTTON.value] = R.drawable.ic_more
        extendedBar = ExtendedBar(context!!, menuButtons!!)
        extendedBar!!.count = selectedJids.size.toString()
        extendedBar!!.delegate = this
        listener?.onItemLongClicked(extendedBar!!)
    }

    /**
     * Sets each conversation's pinned flag to the given value, re-sorts the adapter and redraws
     * it. Buttons 3 and 4 call it with true and false.
     */
    fun setConversationsMuted(convJID: List<Conversation>, mute: Boolean) {
        for (i in convJID.indices) {
            getConversationService().setConversationPinned(convJID[i], mute)
        }
        adapter!!.sortItems()
        notifyAdapterChanged()
    }

    /**
     * currentFilter is stored before filtering, so updateConversation already sees the new query
     * while results arrive. hideKicked is true only on the forward screen.
     */
    fun filterConversations(query: String?) {
        clearSearchState()
        currentFilter = query
        val filter = adapter!!.filter
        val f = filter as ConversationListAdapter.SearchFilter
        f.hideKicked = mode == SmsScreenType.FORWARD_SCREEN
        f.filter(query)
    }

    fun reloadAdapter() {
        adapter?.refresh()
    }

    /**
     * Also hides the keyboard opened by the search view.
     */
    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
        hideKeyboard(searchMenuItem?.actionView)
    }

    /**
     * On confirm, all history is cleared, the badge is recomputed, and the last query is run again
     * so that the visible list reflects the deletion.
     */
    fun showDeleteAllDialog() {
        val builder = DialogUtils.createBuilder(activity)
        builder.setTitle(R.string.delete_all)
        builder.setMessage(R.string.delete_all_conversations)
        builder.setPositiveButton(
            activity!!.getString(R.string.delete).toUpperCase(),
            object :
                DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    getConversationService().clearHistory()
                    BadgeManager.refreshBadge()
                    filterConversations(lastQuery)
                    if(HomeActivity.getInstance() != null) {
                        HomeActivity.getInstance().setVisibilityToolbar()
                    }
                    onNumberChanged("ScreenTAbSms all")
                }
            })
        builder.setNegativeButton(
            activity!!.getString(R.string.cancel).toUpperCase(),
            null
        )
        val dialog = builder.create()
        dialog?.show()
        dialog?.window?.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Returns the adapter's own item list. The selection helpers scan it.
     */
    fun getAdapterItems(): List<Any> {
        return adapter!!.items
    }

    /**
     * Only conversation rows get a dialog. The title is the group name, or "Group" when the group
     * object is missing. For a personal chat it is the contact's name, then the contact's number,
     * then the conversation's raw number. The number is formatted with the local zip code before
     * the contact lookup.
     */
    fun showDeleteConversationDialog(position: Int) {
        val convInfo = adapter!!.getItem(position) as? Typed
        if (convInfo != null && convInfo.type != null) {
            if (convInfo.type == GalleryObjectType.CHAT_CONTACTS) {
                val conv: Conversation = convInfo  as Conversation
                val name: String?
                if (conv.isGroup) {
                    val zangiGroup = conv.zangiGroup
                    name = if (zangiGroup != null) zangiGroup.filedName else "Group"
                } else {
                    val number = PhoneUtils.formatPhoneNumber(conv.displayNumber, PhoneUtils.getZipCode(), false)
                    val contact = getContactManager().findContactByNumber(number)
                    if (contact != null) {
                        name = contact.name ?: contact.displayNumber
                    } else {
                        name = conv.displayNumber
                    }
                }
                val builder = DialogUtils.createBuilder(activity)
                builder.setTitle(name)
                builder.setMessage(R.string.delete_conversation)
                builder.setPositiveButton(
                    activity!!.getString(R.string.delete).toUpperCase(),
                    object :
                        DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            getConversationService().deleteConversation(conv.conversationJid)
                            BadgeManager.refreshBadge()
                            if (isSearchExpanded()) {
                                collapseSearchView()
                            }
                        }
                    })
                builder.setNegativeButton(
                    activity!!.getString(R.string.cancel).toUpperCase(),
                    null
                )
                val dialog = builder.create()
                dialog?.show()
                dialog?.window?.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    /**
     * Returns false when the menu has not been built yet and there is no search item to collapse.
     */
    fun collapseSearchView(): Boolean {
        val item = searchMenuItem
        if (item != null) {
            MenuItemCompat.collapseActionView(item)
            return true
        }
        return false
    }

    fun isSearchExpanded(): Boolean {
        val item = searchMenuItem
        return item != null && MenuItemCompat.isActionViewExpanded(item)
    }

    /**
     * Chooses singular or plural text by selection size. The wording comes from the state before
     * the change: if any selected chat is pinned, it reports "unpinned".
     */
    private fun showPinToast() {
        var message: String? = null
        if (selectedJids.size == 1) {
            message = if (hasPinnedSelected()) {
                this.context!!.resources.getString(R.string.chat_unpinned)
            } else {
                this.context!!.resources.getString(R.string.chat_pinned)
            }
        } else {
            message = if (hasPinnedSelected()) {
                this.context!!.resources.getString(R.string.chats_unpinned)
            } else {
                this.context!!.resources.getString(R.string.chats_pinned)
            }
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Keeps selection order. JIDs that have no conversation row in the adapter are skipped. For
     * each JID the adapter list is scanned until the first match.
     */
    private fun getSelectedConversations(): List<Conversation> {
        val result: MutableList<Conversation> = ArrayList()
        for (i in selectedJids.indices) {
            val jid = selectedJids[i]
            for (o in getAdapterItems()) {
                if (o is Conversation && (o).conversationJid == jid) {
                    result.add(o)
                    break
                }
            }
        }
        return result
    }

    /**
     * Each selected conversation is deleted through the messaging service, its chat notification
     * is cancelled and the badge recomputed. At the first JID with no adapter row the method
     * returns, leaving selectedJids unchanged.
     */
    private fun applySelectedConversations() {
        for (i in selectedJids.indices) {
            val jid = selectedJids[i]
            var conv: Conversation? = null
            for (o in getAdapterItems()) {
                if (o is Conversation && o.conversationJid == jid) {
                    conv = o
                    break
                }
            }
            if (conv == null) {
                return
            }
            Engine.getInstance().getMessagingService().deleteConversation(conv.conversationJid)
            com.zalrebex.zangi.NotificationHelper.getInstance().cancelChatNotification(jid)
            BadgeManager.refreshBadge()
        }
        if (selectedJids.size > 0) {
            toolbarHost?.setVisibilityToolbar()
            selectedJids.clear()
        }
    }

    fun openSettings() {
        getScreenService().openScreen(ChatSettingsFragment::class.java)
    }

    /**
     * A CONVERSATION_LIST_ITEM_SET_UNCHECKED notification is posted for each JID so that rows
     * clear their check marks. Then the selection is emptied.
     */
    fun uncheckSelectedConversations() {
        if (selectedJids.size > 0 && adapter != null) {
            toolbarHost?.setVisibilityToolbar()
            for (i in selectedJids.indices) {
                NotificationCenter.postNotification(
                    NotificationCenter.NotificationId.CONVERSATION_LIST_ITEM_SET_UNCHECKED,
                    selectedJids[i]
                )
            }
            selectedJids.clear()
        }
    }

    /**
     * Ids 0 to 6 come from the ExtendedBar: 0 clears the selection, 1 and 2 pass the selected
     * conversations to deleteConversations, 3 and 4 set the pinned flag to true or false, 5 asks
     * before deleting, and 6 opens the more menu.
     */
    override fun buttonsClick(id: Int) {
        when (id) {
            0 -> uncheckSelectedConversations()
            1 -> {
                val selectedConversations = getSelectedConversations()
                if (selectedConversations.size != 0) {
                    deleteConversations(selectedConversations)
                }
                // resetSelectionUi does nothing once the selection is empty, so it has to run
                // before the clear.
                resetSelectionUi()
                selectedJids.clear()
            }
            2 -> {
                val selectedConversations = getSelectedConversations()
                if (!selectedConversations.isEmpty()) {
                    deleteConversations(selectedConversations)
                }
                resetSelectionUi()
                selectedJids.clear()
            }
            3 -> {
                showPinToast()
                setConversationsMuted(getSelectedConversations(), true)
                resetSelectionUi()
                selectedJids.clear()
            }
            4 -> {
                showPinToast()
                setConversationsMuted(getSelectedConversations(), false)
                resetSelectionUi()
                selectedJids.clear()
            }
            5 -> {
                // The "more" wording is used whenever anything is selected.
                val builder = DialogUtils.createBuilder(context)
                if (selectedJids.size > 0) {
                    builder.setMessage(R.string.sc_delete_selected_more_conversation)
                } else {
                    builder.setMessage(R.string.sc_delete_selected_conversation)
                }
                builder.setPositiveButton(
                    context!!.getString(R.string.delete).toUpperCase(),
                    object :
                        DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            // The UI is reset first because applySelectedConversations may empty
                            // selectedJids, after which resetSelectionUi would no longer act.
                            resetSelectionUi()
                            applySelectedConversations()
                        }
                    })
                builder.setNegativeButton(
                    context!!.getString(R.string.cancel).toUpperCase(),
                    object :
                        DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            resetSelectionUi()
                            selectedJids.clear()
                        }
                    })
                val dialog = builder.create()
                dialog?.show()
                dialog?.window?.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
                DialogUtils.customizeDialog(dialog)
            }
            6 -> {
                if (context == null) {
                    return
                }
                // The theme is applied to the context before the PopupMenu is built from it, and
                // the menu is anchored to the bar's more button.
                context!!.setTheme(R.style.ConversationTheme)
                val menuContext = context!!
                val btn = extendedBar!!.getItemByTag(MessageButtonType.MENU_MESSAGE_BUTTON.value)!!
                val menu = PopupMenu(menuContext, btn)
                menu.menuInflater.inflate(R.menu.extend_bar_menu, menu.menu)
                menu.gravity = Gravity.END
                menu.setOnMenuItemClickListener { menuItem ->
                    onMenuItemSelected(menuItem)
                    false
                }
                menu.show()
            }
            else -> {
            }
        }
    }

    fun notifyAdapterChanged() {
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Redraws rows and restores the normal toolbar, but only while something is still selected and
     * the adapter exists.
     */
    fun resetSelectionUi() {
        if (selectedJids.size > 0) {
            if (adapter != null) {
                adapter!!.notifyDataSetChanged()
                toolbarHost?.setVisibilityToolbar()
            }
        }
    }

    /**
     * Prefers the image at the encrypted path and falls back to the plain path. The full-screen
     * viewer opens only when a non-empty file exists at the chosen path.
     */
    fun setupAvatarClick() {
        screenView?.let {
            val pictureView = it.scAvatarView?.profileImageView
            pictureView?.setOnClickListener {
                val userName = UserProfileHelper.getUsername()
                var loadedImageFile =
                    File(Engine.getInstance().zangiProfileService.getEncrypted(userName))
                if (!loadedImageFile.exists()) {
                    loadedImageFile =
                        File(Engine.getInstance().zangiProfileService.getValue(userName))
                }
                if (loadedImageFile.exists() && loadedImageFile.length() > 0) {
                    val activity = activity
                    val intent = Intent(activity, ProfileImageActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("profile_image", "profile_image")
                    bundle.putBoolean("show_only_photo", true)
                    intent.putExtras(bundle)
                    intent.putExtra(
                        "com.zalrebex.sociosnetwork.PROFILE_IMAGE_KEY",
                        userName
                    )
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Each of these three callbacks answers the friend request row with a different
     * FriendRequestType, passing the row's number and title.
     */
    override fun onComponentRemoved(scRequestModel: InviteRequestItem) {
        acceptRequest(FriendRequestType.REQUESTACCEPT.ordinal, scRequestModel.subtitle, scRequestModel.title)
    }

    override fun onComponentChanged(scRequestModel: InviteRequestItem) {
        acceptRequest(FriendRequestType.REQUESTIGNORE.ordinal, scRequestModel.subtitle, scRequestModel.title)
    }

    override fun onComponentAdded(scRequestModel: InviteRequestItem) {
        acceptRequest(FriendRequestType.REQUESTDECLINE.ordinal, scRequestModel.subtitle, scRequestModel.title)
    }

    /**
     * With the configuration unavailable, the rows are still redrawn and the stored orientation
     * falls back to portrait. For example, portrait stored and landscape reported redraws the list
     * and stores landscape.
     */
    fun refreshOrientationIfChanged() {
        val previousOrientation = orientation
        val config = context?.resources?.configuration
        if (config != null && previousOrientation == config.orientation) return

        adapter?.notifyDataSetChanged()
        orientation = context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * A JID with no mute entry counts as not muted. Any other state besides NOT_MUTED makes this
     * true.
     */
    private fun hasMutedSelected(): Boolean {
        val chatService = Engine.getInstance().getChatService()
        for (i in selectedJids.indices) {
            val type = Engine.getInstance().notificationService.getMuteByJid(selectedJids[i])
            if (type != null && type !== MuteType.NOT_MUTED) {
                return true
            }
        }
        return false
    }

    fun deleteConversations(convList: List<Conversation>) {
        showMuteListDialog(convList)
    }

    /**
     * Muted selections are unmuted at once; otherwise the user picks how long to mute them, row i
     * of R.array.mute_array being MuteType.fromValue(i).
     */
    private fun showMuteListDialog(convList: List<Conversation>) {
        // One muted selection is enough to unmute the whole list.
        if (hasMutedSelected()) {
            convList.forEach { getMuteManager().removeMute(it) }
            notifyAdapterChanged()
            return
        }
        val names = resources.getStringArray(R.array.mute_array)
        // Row 0 of the array is left out, so the dialog's index is shifted by one. For example,
        // with four names the dialog lists names 1 to 3, and picking the first passes
        // MuteType.fromValue(1).
        DialogUtils.createBuilder(context).setItems(names.copyOfRange(1, names.size)) { _, which ->
            convList.forEach { getMuteManager().setMute(it, MuteType.fromValue(which + 1)) }
            notifyAdapterChanged()
        }.show()
    }

    /** Answers a friend request shown in the list: stores the answer and sends it to the number. */
    private fun acceptRequest(status: Int, number: String?, name: String?) {
        // A number with no matching contact is ignored. Otherwise the status ordinal is stored,
        // the contact cache is updated, and the name is passed on (empty when null).
        val contact = getContactManager().findContactByNumber(number) ?: return
        contact.inviteFriendsStatus = status
        com.zalrebex.zangi.core.utils.contactcache.ContactCache.updateContact(contact)
        getInviteManager().setContactName(contact, name ?: "")
    }

    /**
     * True as soon as one selected conversation that is present in the adapter is pinned.
     */
    private fun hasPinnedSelected(): Boolean {
        val conversations = getSelectedConversations()
        for (i in conversations.indices) {
            val isPinned = conversations[i].isPinned
            if (isPinned) {
                return true
            }
        }
        return false
    }

    /**
     * Unlike onListChanged, this only toggles visibility and leaves the text as it is.
     */
    fun updateEmptyViewVisibility() {
        if (adapter!!.itemCount == 0) {
            noMessagesText!!.visibility = View.VISIBLE
        } else {
            noMessagesText!!.visibility = View.GONE
        }
    }

    /**
     * These ItemSource methods let the adapter query and change the selection, which is held in
     * selectedJids.
     */
    override fun containsItem(_key: String): Boolean {
        return selectedJids.contains(_key)
    }

    override fun removeItem(item: String): Boolean = selectedJids.remove(item)

    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
    }

    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        super<RegistrationDelegate>.onKeepCheckBoxClick(isChecked)
    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun collectionViewItemClick(
        _section: Int,
        _sender: ZCollectionView<SociosListItem>?,
        _item: SociosListItem?
    ) {
        super<RegistrationDelegate>.collectionViewItemClick(_section, _sender, _item)
    }

    override fun onStatusScreenGenderItemModel(
        model: SociosListItem,
        section: ArrayList<SociosListItem>,
        pos: Int
    ) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, section, pos)
    }

    override fun onTextChangetListner(t: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(t)
    }

    fun onNumberChanged(newNumber: String?) = Unit

    override fun onContinueButtonClicked() {
       super<RegistrationDelegate>.onContinueButtonClicked()
    }

}
