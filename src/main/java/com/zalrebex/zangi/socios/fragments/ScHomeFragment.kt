/*
 * Drives the social home tab. One request fills the outer list with titled sections: new members,
 * members matched to interests, and recent avatar and focus updates. Three endless-scroll
 * listeners then page more items into the outer feed and into the two horizontal child lists. Each
 * paging path uses a "requested" flag and a "loading" flag: loading is raised before a loader row
 * is added and cleared in every branch of that path's result handler. Taps arrive through the
 * UserProfileListener and ProfileCallbacks interfaces, which ScHomeAdapter holds weakly, and lead
 * to a member dialog, a chat, an invite dialog or the contact profile screen. Observers registered
 * in onCreateView are removed in onDestroyView.
 */
package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import android.app.Dialog
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.utils.contactcache.DisplayUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter2.EndlessScrollListener
import com.zalrebex.zangi.adapter2.HomeFeedAdapter
import com.zalrebex.zangi.adapter2.ScHomeAdapter
import com.zalrebex.zangi.adapter2.ScHomeChildAdapter
import com.zalrebex.zangi.core.enums.FriendRequestType
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.http.HomePageAvatarAndFocusListUpdate
import com.zalrebex.zangi.core.model.http.NewUsersAndBasedOnInterestsUsersModel
import com.zalrebex.zangi.core.model.http.ProfileRecuestObject
import com.zalrebex.zangi.core.model.http.SCHomePageRequestObject
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.listener.BitmapListener
import com.zalrebex.zangi.listener.ProfileCallbacks
import com.zalrebex.zangi.listener.UserProfileListener
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.socios.components.CollectionSection
import com.zalrebex.zangi.socios.components.ProfileFields
import com.zalrebex.zangi.socios.components.ProfileModel
import com.zalrebex.zangi.socios.components.SCHomeMemberDialog
import com.zalrebex.zangi.socios.screens.ScScreenTabHomeFragmentView
import com.zalrebex.zangi.socios.utils.DescriptionFormatter
import com.zalrebex.zangi.socios.utils.ProfileSerializer
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.CountryCodes
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList

class ScHomeFragment : BaseCallScreenFragment(), UserProfileListener, ProfileCallbacks {

    /**
     * Working list rebuilt by each successful loadHomeItems and then copied into the adapter's own
     * sections; it is cleared first, so a reload never appends to the previous content.
     */
    private var sections: ArrayList<CollectionSection> = arrayListOf()
    /**
     * Read once when the fragment is constructed. Only the stored value 1 enables the section, and
     * 1 is also the default when nothing is stored, so 0 or any other number hides it. The flag
     * gates only the first load, not loadMorePreferenceItems.
     */
    private val basedOnPreferenceEnabled = NotificationHelper.getInstance().profileService.getInt("SC_SETUP_HOME_PAGE_BASED_ON_PREFERENCE", 1) == 1
    /**
     * Same rule as above for the new-members section; loadMoreNewMembers does not consult it.
     */
    private val newMemberEnabled = NotificationHelper.getInstance().profileService.getInt("SC_SETUP_HOME_PAGE_NEW_MEMBER", 1) == 1
    /**
     * Both dimensions are filled in onCreateView from the shared settings and stay 0 until then;
     * the member dialog sizes itself from them.
     */
    private var screenHeight: Float = 0f
    private var screenWidth: Float = 0f
    /**
     * Captured in onCreate and used as the owner of the error dialogs shown from loadHomeItems.
     */
    private var hostActivity: Activity? = null
    /**
     * Readable from outside but assigned only here, once per onCreateView.
     */
    var homeAdapter: ScHomeAdapter? = null
        private set
    private var recyclerView: RecyclerView? = null
    /**
     * Paging pair for the outer feed. isLoadingHome is true from the moment loadMoreHomeItems adds
     * its loading row until its result handler removes it. homeLoading is what the outer listener
     * reports as hasMoreItems.
     */
    var isLoadingHome: Boolean = false
    var homeLoading: Boolean = false
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Paging pair for the bottom child list (interests); read by the listener attached in onHide
     * and reset by swipe-to-refresh.
     */
    var preferenceRequested: Boolean = false
    var preferenceLoading: Boolean = false
    /**
     * Paging pair for the top child list (new members); read by the listener attached in onShow
     * and reset by swipe-to-refresh.
     */
    var newMembersRequested: Boolean = false
    var newMembersLoading: Boolean = false

    /**
     * Fills an SCHomeMemberDialog from a ProfileModel whose fields carry server values under the
     * mapping used in loadHomeItems: firstName is the nickname, email the expertise, lastName the
     * focus text and phone the country code.
     */
    private fun showMemberDialog(usersModel: ProfileModel, bitmap: Bitmap?) {
        val dialog = SCHomeMemberDialog(context ?: MainApplication.mainContext)
        dialog.userName?.text = usersModel.firstName
        dialog.expertise?.text = usersModel.email
        dialog.userDesc?.text = usersModel.lastName
        // The focus text is set first and then replaced by the linkified content of the same view,
        // so the formatter reads the text just set.
        dialog.userDesc?.text = DescriptionFormatter.linkifyView(dialog.userDesc, context ?: MainApplication.mainContext)
        // A null bitmap, as produced by a failed avatar download, falls back to the shared green
        // background from IconCache.
        if (bitmap != null) {
            dialog.backGroundImageView?.setImageBitmap(bitmap)
        } else {
            dialog.backGroundImageView?.setImageBitmap(IconCache.getInstance().caruselGreenBackBitmap)
        }
        val countryName = CountryCodes.getInstance().getCountryNameByIso(usersModel.phone)
        var isContact = false
        // When the country code has no known name, the raw code is shown instead.
        dialog.country?.text = if (TextUtils.isEmpty(countryName)) usersModel.phone else countryName

        // Looks the member up by number first. Only when that fails and the number is all digits
        // does it look up by numeric id, so a non-numeric address never reaches toLong.
        var findContact: ZangiContact? = NotificationHelper.getInstance().connectionService.findContactByNumber(usersModel.address)
        if (findContact == null && AppUtils.isNumeric(usersModel.address)) {
            findContact = NotificationHelper.getInstance().connectionService.getContactById(usersModel.address.toLong())
        }
        // A member counts as a contact when the stored invite status equals REQUESTACCEPT's
        // ordinal or NONE's code. Any other status, a null status or no contact at all leaves
        // isContact false, and that flag decides the button icon and action below.
        if (findContact != null) {
            val status = findContact.inviteFriendsStatus
            if (status != null && status == FriendRequestType.REQUESTACCEPT.ordinal) {
                isContact = true
            } else if (status != null && status == FriendRequestType.NONE.code) {
                isContact = true
            }
        }
        // The Android dialog is built only while the fragment has an activity; otherwise nothing
        // is shown.
        activity?.let {
            val androidDialog = Dialog(it)
            androidDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            androidDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            // Width is the screen width less 32 dp. Height starts at two thirds of screenHeight:
            // if that figure minus 50 dp is under 410 dp, 50 dp is added; otherwise 10 dp is taken
            // off. Example: screenHeight 1200, dpToPx(50) 150 and dpToPx(410) 1230 give 800 - 150
            // = 650 < 1230, so the height is 800 + 150 = 950.
            if (screenHeight * 2 / 3 - DisplayUtils.dpToPx(50) < DisplayUtils.dpToPx(410)) {
                androidDialog.setContentView(dialog, ViewGroup.LayoutParams((screenWidth - DisplayUtils.dpToPx(32)).toInt(), (screenHeight * 2 / 3 + DisplayUtils.dpToPx(50)).toInt()))
            } else {
                androidDialog.setContentView(dialog, ViewGroup.LayoutParams((screenWidth - DisplayUtils.dpToPx(32)).toInt(), (screenHeight * 2 / 3 - DisplayUtils.dpToPx(10)).toInt()))
            }
            androidDialog.setCancelable(true)
            dialog.cancel?.setOnClickListener {
                androidDialog.dismiss()
            }
            // Each button dismisses the dialog before acting. The network check comes after
            // dismissal, so an offline tap closes the dialog and only shows a toast.
            dialog.goToProfile?.setOnClickListener {
                androidDialog.dismiss()
                if (!isNetworkConnected()) {
                    showResourceToast(R.string.not_connected)
                } else {
                    openMemberProfile(usersModel, isContact)
                }
            }
            // Contacts get a message bubble that opens a chat; everyone else gets an add icon that
            // leads to the invite flow.
            if (isContact) {
                dialog.addContactBtn?.setImageResource(R.drawable.ic_sc_messages_bubble_big_white)
                dialog.addContactBtn?.setOnClickListener {
                    androidDialog.dismiss()
                    startConversationWith(usersModel.address)
                }
            } else {
                dialog.addContactBtn?.setImageResource(R.drawable.ic_sc_single_neutral_actions_add_small_white)
                dialog.addContactBtn?.setOnClickListener {
                    androidDialog.dismiss()
                    if (!isNetworkConnected()) {
                        showResourceToast(R.string.not_connected)
                    } else {
                        addMemberAsContact(usersModel)
                    }
                }
            }
            androidDialog.show()
        }
    }

    /**
     * Normalizes the number to a form without a leading plus, using the code from
     * getArmenianZipCode. It then opens the stored conversation for that number, or a new single
     * chat, and finally closes all chat screens.
     */
    private fun startConversationWith(contactNumber: String) {
        var number = PhoneUtils.toNumberWithoutPlus(contactNumber, PhoneUtils.getArmenianZipCode(), false)
        Logger.info("TAG", "!!!!!Start conversation with $number")
        // A number that cannot be normalized yields null; the user sees an invalid-number toast
        // and nothing opens.
        if (number == null) {
            Toast.makeText(MainApplication.mainContext, R.string.invalid_number, Toast.LENGTH_SHORT).show()
            return
        }
        var conversation = NotificationHelper.getInstance().transportService.getConversation(number)
        // An existing conversation opens inside HomeActivity's drawer layout when an instance
        // exists, otherwise with no host. The method then returns before any new chat is created.
        if (conversation != null) {
            val instance = HomeActivity.getInstance()
            if (instance == null) {
                ChatScreenManager.openConversation(conversation, null, null, null, false, true)
            } else {
                ChatScreenManager.openConversation(conversation, instance, R.id.drawer_layout, null, false, true)
            }
            ChatScreenManager.closeAllScreens()
            return
        } else {
            // No stored conversation exists, so a fresh one is created for this number and opened
            // the same way as above.
            conversation = Conversation()
            conversation.createSingleChat(number)
        }
        val instance = HomeActivity.getInstance()
        if (instance == null) {
            ChatScreenManager.openConversation(conversation, null, null, null, false, true)
        } else {
            ChatScreenManager.openConversation(conversation, instance, R.id.drawer_layout, null, false, true)
        }
        ChatScreenManager.closeAllScreens()
    }

    /**
     * Attaches an endless-scroll listener to the outer feed recycler, when the adapter has one;
     * its layout manager must be a LinearLayoutManager or the cast throws. RecyclerView keeps
     * every listener added to it, so each call adds one more listener reading the same flags.
     */
    override fun onRefresh() {
        homeAdapter?.outerRecycler?.let { view ->
            val linearLayoutManager = homeAdapter?.outerRecycler?.layoutManager as LinearLayoutManager
            view.addOnScrollListener(object : EndlessScrollListener(linearLayoutManager) {
                override fun isLoading(): Boolean {
                    return isLoadingHome
                }

                override fun hasMoreItems(): Boolean {
                    return homeLoading
                }

                // Sets homeLoading and starts the next page; loadMoreHomeItems itself resets
                // homeLoading to false and holds isLoadingHome true for the length of the request.
                override fun loadMore() {
                    homeLoading = true
                    loadMoreHomeItems()
                }
            })
        }
    }

    /**
     * Connectivity returning triggers a full reload of the home items; the UPDATE_HOME_PAGE
     * observer is registered with an empty handler. Both are removed in onDestroyView through
     * removeObserverFromAll.
     */
    fun registerObservers() {
        NotificationCenter.getInstance().addObserver(this, NotificationId.INTERNET_CONECTED) { loadHomeItems() }
        NotificationCenter.getInstance().addObserver(this, NotificationId.UPDATE_HOME_PAGE) { }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept so that error dialogs in loadHomeItems have an owner to show against.
        hostActivity = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setHasOptionsMenu(true)
        // The root view's frame is built from these two values, so they are read before the view
        // is created.
        screenHeight = BaseCallScreenFragment.getSettings().navigationBarHeight.toFloat()
        screenWidth = BaseCallScreenFragment.getSettings().screenWidth.toFloat()
        val view = ScScreenTabHomeFragmentView(requireContext())
        view.frame = Frame(0f, 0f, screenWidth, screenHeight)
        recyclerView = view.recyclerView
        swipeRefreshLayout = view.swipeRefreshLayout
        homeAdapter = ScHomeAdapter(context!!)
        // Both listeners are handed over as weak references, so the adapter alone does not keep
        // the fragment reachable.
        homeAdapter?.listener = WeakReference(this as UserProfileListener)
        homeAdapter?.childListener = WeakReference(this as ProfileCallbacks)
        // The adapter is attached before registerObservers and loadHomeItems run, because the load
        // result writes straight into homeAdapter's sections.
        recyclerView?.adapter = homeAdapter
        registerObservers()
        loadHomeItems()
        // A pull to refresh clears all six paging flags, so every list restarts idle, and then
        // reloads everything from the first page.
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                preferenceRequested = false
                newMembersRequested = false
                preferenceLoading = false
                newMembersLoading = false
                homeLoading = false
                isLoadingHome = false
                loadHomeItems()
            }
        })
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with registerObservers in onCreateView, so each new view starts without the
        // previous view's observers.
        NotificationCenter.getInstance().removeObserverFromAll(this)
    }

    /**
     * Time of the last accepted tap, compared against the elapsedRealtime clock, which wall-clock
     * changes do not affect.
     */
    private var lastProfileOpenTime: Long = 0
    override fun openUserProfileInfoPage(username: String) {
        // ignore repeated taps within two seconds
        if (SystemClock.elapsedRealtime() - lastProfileOpenTime < 2000) {
            return
        }
        // The time is recorded before any network check, so even an offline tap blocks further
        // taps for the next two seconds.
        lastProfileOpenTime = SystemClock.elapsedRealtime()
        val bundle = Bundle()
        bundle.putBoolean("isMyProfile", false)
        // The contact is looked up by number, then by numeric id; a username that is not a number
        // becomes id 0. When neither lookup matches, the profile is marked as pending.
        var contact: ZangiContact? = ZangiEngine.getInstance().connectionService.findContactByNumber(username)
        if (contact == null) {
            contact = ZangiEngine.getInstance().connectionService.getContactById(username?.toLongOrNull() ?: 0L)
        }
        if (contact == null) {
            bundle.putBoolean("isPending", true)
        }
        // contactExId follows the same rule: numeric usernames pass as their value and everything
        // else as 0.
        bundle.putLong("contactExId", username?.toLongOrNull() ?: 0L)
        bundle.putString("contactNumber", username)
        // Online, the profile is fetched and OpenProfileCallback opens ContactProfileFragment with
        // this bundle; offline, only a toast appears.
        if (isNetworkConnected()) {
            getSociosProfile(username, OpenProfileCallback(bundle))
        } else {
            BaseCallScreenFragment.showCustomToastRes(MainApplication.mainContext, R.string.not_connected)
        }
    }

    /**
     * Downloads and decodes an image on the calling thread, blocking it; loadMemberAvatar calls it
     * from doInBackground. Returns null on any IOException, including MalformedURLException for an
     * unparsable URL, and also when BitmapFactory cannot decode the stream.
     */
    fun downloadBitmap(src: String): Bitmap? {
        var bmp: Bitmap? = null
        var connection: HttpURLConnection? = null
        try {
            val url: URL = URL(src)
            connection = url.openConnection() as HttpURLConnection
            connection.setDoInput(true)
            connection.connect()
            val input = connection.inputStream
            // use closes the input stream even if decoding throws, and the finally block
            // disconnects the connection on every path.
            bmp = input.use { BitmapFactory.decodeStream(it) }
            return bmp
        } catch (e: IOException) {
        } finally {
            connection?.disconnect()
        }
        return bmp
    }

    /**
     * Fetches the next page of the outer feed and appends it to the HomeFeedAdapter held by the
     * outer recycler; the cast requires that adapter to exist. The first request argument is the
     * current item count plus 10 and the second is always "10": with 25 items the call sends "35"
     * and "10".
     */
    fun loadMoreHomeItems() {
        val adapter = homeAdapter?.outerRecycler?.adapter as HomeFeedAdapter
        val items = CollectionSection(CollectionSection.types.NORMAL)
        // homeLoading is dropped and isLoadingHome raised before the loader row is added, so the
        // scroll listener sees a load in progress until the handler clears the flag.
        homeLoading = false
        isLoadingHome = true
        adapter.addLoadingItem()
        NotificationHelper.getInstance().registrationService.requestScGetHomePageUpdates((adapter.items.size + 10).toString(), "10", object : ResultCallback {
            override fun handleResult(result: ServiceResult<*>?): Any? {
                if (result != null) {
                    if (result.isOk) {
                        (result.body as HomePageAvatarAndFocusListUpdate).let { model ->
                            if (model.focusUpdateModelList != null || model.avatarUpdateList != null) {
                                // Focus updates are added before avatar updates here, the reverse
                                // of the order used in loadHomeItems. Entries whose number equals
                                // the signed-in username are skipped.
                                val sectionUserFocus = CollectionSection(CollectionSection.types.USERS_UPDATE)
                                model.focusUpdateModelList?.let {
                                    it.forEach {
                                        if (it.number?.equals(UserProfileHelper.getUsername())!!) {
                                            // don't show my user
                                        } else {
                                            val itemFocus = ProfileModel(CollectionSection.types.UPDATE_FOCUS)
                                            itemFocus.firstName = it.nickname ?: ""
                                            itemFocus.lastName = it.focus ?: ""
                                            // A missing time becomes 0; the update's URL is kept
                                            // in note and the number in address.
                                            itemFocus.timestamp = it.time?.toLong() ?: 0L
                                            itemFocus.note = it.url ?: ""
                                            itemFocus.address = it.number ?: ""
                                            sectionUserFocus.items.add(itemFocus)
                                        }
                                    }
                                }
                                model.avatarUpdateList?.let {
                                    it.forEach {
                                        if (it.number?.equals(UserProfileHelper.getUsername())!!) {
                                            // don't show my user
                                        } else {
                                            val sectionUserAvatar = ProfileModel(CollectionSection.types.UPDATE_AVATAR)
                                            sectionUserAvatar.firstName = it.nickname ?: ""
                                            sectionUserAvatar.timestamp = it.time?.toLong() ?: 0L
                                            sectionUserAvatar.note = it.url ?: ""
                                            sectionUserAvatar.address = it.number ?: ""
                                            sectionUserFocus.items.add(sectionUserAvatar)
                                        }
                                    }
                                }
                                // Only the items of the USERS_UPDATE section are copied into the
                                // page; the section object itself is never added to the feed.
                                items.items.addAll(sectionUserFocus.items)
                            }
                            // This runs even when both update lists are null, so an empty page
                            // still removes the loader row and ends loading.
                            adapter.removeLoadingItem()
                            adapter.items.addAll(items.items)
                            adapter.notifyDataSetChanged()
                            isLoadingHome = false
                        }
                    } else {
                        // failed
                        isLoadingHome = false
                        // A failed or null result ends loading and removes the loader row without
                        // appending anything.
                        adapter.removeLoadingItem()
                    }
                } else {
                    // failed
                    isLoadingHome = false
                    adapter.removeLoadingItem()
                }
                return null
            }

            override fun getResult(): Any? {
                return null
            }
        })
    }

    /**
     * Requests the whole home page and rebuilds the outer adapter's sections from scratch, in this
     * order: new-members header and row, interests header and row, then one updates section. Each
     * part is skipped when its list is null or its feature flag is off, and the user's own entries
     * are filtered out everywhere.
     */
    fun loadHomeItems() {
        BaseCallScreenFragment.getSociosService().requestScGetHomePageItems(object : ResultCallback {
            override fun handleResult(result: ServiceResult<*>?): Any? {
                // The refresh spinner stops first, on success, error and null result alike.
                swipeRefreshLayout?.isRefreshing = false
                if (result != null) {
                    if (result.isOk) {
                        // Both the adapter's sections and the working sections are cleared before
                        // the body is parsed, so a successful response replaces the old content
                        // entirely.
                        homeAdapter?.sections?.clear()
                        sections.clear()
                        (result.body as SCHomePageRequestObject)?.let { model ->
                            model.newUserList?.let {
                                if (newMemberEnabled) {
                                    val sectionNewMembers = CollectionSection(CollectionSection.types.NEW_MEMBERS)
                                    sectionNewMembers.title = MainApplication.mainContext.getString(R.string.sc_new_members_text)
                                    // sections was just cleared, so inserting at index 0 puts the
                                    // header first, ahead of the MEMBER row added at the end of
                                    // this block.
                                    sections.add(0, sectionNewMembers)
                                    val section1 = CollectionSection(CollectionSection.types.MEMBER)
                                    model.newUserList?.forEachIndexed { index, it ->
                                        if (it.number == UserProfileHelper.getUsername()) {
                                            // don't show my user
                                        } else {
                                            // ProfileModel fields carry other data: nickname goes
                                            // to firstName, focus to lastName, firstname to
                                            // company, lastname to jobTitle, email to website,
                                            // avatar URL to note, country to phone, expertise to
                                            // email and number to address. showMemberDialog and
                                            // openMemberProfile read them back under this mapping.
                                            val itemModel = ProfileModel()
                                            itemModel.firstName = it.nickname ?: ""
                                            itemModel.lastName = it.focus ?: ""
                                            itemModel.company = it.firstname ?: ""
                                            itemModel.jobTitle = it.lastname ?: ""
                                            itemModel.website = it.email ?: ""
                                            itemModel.note = it.avatar ?: ""
                                            itemModel.phone = it.country ?: ""
                                            itemModel.email = it.expertise ?: ""
                                            itemModel.address = it.number ?: ""
                                            // unreadCount carries the entry's index in the server
                                            // list, counted before the own-user skip. It is passed
                                            // to notifyTopItemChanged when the avatar arrives.
                                            itemModel.unreadCount = index
                                            section1.items.add(itemModel)
                                            loadMemberAvatar(itemModel, it.avatar ?: "", object : BitmapListener {
                                                override fun onBitmapReadyForModel(bitmap: Bitmap?, model: ProfileModel) {
                                                    if (bitmap != null) {
                                                        // Avatars are cached under number plus nickname:
                                                        // "1001" and "ann" give the key "1001ann". The
                                                        // bitmap is then stored on the model and the
                                                        // matching top list item is refreshed.
                                                        ImageLoader.getCache()?.addBitmapToCache(model.address + model.firstName, bitmap)
                                                        model.avatar = bitmap
                                                        homeAdapter?.notifyTopItemChanged(itemModel.unreadCount)
                                                    }
                                                }
                                            })
                                        }
                                    }
                                    sections.add(section1)
                                }
                            }
                            // Same mapping and avatar handling as the new-members block, but the
                            // row is a NORMAL section and avatar arrivals refresh the bottom list
                            // through notifyBottomItemChanged.
                            model.basedOnInterestsUsersModelList?.let {
                                if (basedOnPreferenceEnabled) {
                                    val sectionBasedOnInterests = CollectionSection(CollectionSection.types.BASED_ON_INTERESTS)
                                    sectionBasedOnInterests.title = MainApplication.mainContext.getString(R.string.sc_based_in_your_interests_text)
                                    sections.add(sectionBasedOnInterests)
                                    val section1 = CollectionSection(CollectionSection.types.NORMAL)
                                    model.basedOnInterestsUsersModelList?.forEachIndexed { index, it ->
                                        if (it.number == UserProfileHelper.getUsername()) {
                                            //Don't show my user
                                        } else {
                                            val itemModel = ProfileModel()
                                            itemModel.firstName = it.nickname ?: ""
                                            itemModel.company = it.firstname ?: ""
                                            itemModel.jobTitle = it.lastname ?: ""
                                            itemModel.lastName = it.focus ?: ""
                                            itemModel.phone = it.country ?: ""
                                            itemModel.website = it.email ?: ""
                                            itemModel.email = it.expertise ?: ""
                                            itemModel.address = it.number ?: ""
                                            itemModel.note = it.avatar ?: ""
                                            itemModel.unreadCount = index
                                            section1.items.add(itemModel)
                                            loadMemberAvatar(itemModel, it.avatar ?: "", object : BitmapListener {
                                                override fun onBitmapReadyForModel(bitmap: Bitmap?, model: ProfileModel) {
                                                    if (bitmap != null) {
                                                        ImageLoader.getCache()?.addBitmapToCache(model.address + model.firstName, bitmap)
                                                        model.avatar = bitmap
                                                        homeAdapter?.notifyBottomItemChanged(itemModel.unreadCount)
                                                    }
                                                }
                                            })
                                        }
                                    }
                                    sections.add(section1)
                                }
                            }
                            // The updates section takes avatar changes first, then focus changes.
                            // It is added even if every entry belongs to the signed-in user and
                            // the section ends up empty.
                            if (model.focusUpdateModelList != null || model.avatarUpdateList != null) {
                                val sectionUserFocus = CollectionSection(CollectionSection.types.USERS_UPDATE)
                                model.avatarUpdateList?.let {
                                    it.forEach {
                                        if (it.number?.equals(UserProfileHelper.getUsername())!!) {
                                            // don't show my user
                                        } else {
                                            val sectionUserAvatar = ProfileModel(CollectionSection.types.UPDATE_AVATAR)
                                            sectionUserAvatar.firstName = it.nickname ?: ""
                                            sectionUserAvatar.timestamp = it.time?.toLong() ?: 0L
                                            sectionUserAvatar.note = it.url ?: ""
                                            sectionUserAvatar.address = it.number ?: ""
                                            sectionUserFocus.items.add(sectionUserAvatar)
                                        }
                                    }
                                }
                                model.focusUpdateModelList?.let {
                                    it.forEach {
                                        if (it.number?.equals(UserProfileHelper.getUsername())!!) {
                                            // don't show my user
                                        } else {
                                            val itemFocus = ProfileModel(CollectionSection.types.UPDATE_FOCUS)
                                            itemFocus.firstName = it.nickname ?: ""
                                            itemFocus.lastName = it.focus ?: ""
                                            itemFocus.timestamp = it.time?.toLong() ?: 0L
                                            itemFocus.note = it.url ?: ""
                                            itemFocus.address = it.number ?: ""
                                            sectionUserFocus.items.add(itemFocus)
                                        }
                                    }
                                }
                                sections.add(sectionUserFocus)
                            }
                        }
                        // Sections reach the adapter in one batch, followed by a single full
                        // refresh.
                        homeAdapter?.sections?.addAll(sections)
                        homeAdapter?.notifyDataSetChanged()
                    } else {
                        // Only these two server messages get a dialog, shown against hostActivity
                        // with the message text itself; any other error message is ignored. A null
                        // result shows the server-error toast instead.
                        when (result.message) {
                            "USER_SOCIOS_ACCESS_TOKEN_DOES_NOT_EXIST" -> {
                                DialogUtils.showMessageTextDialog(hostActivity, "USER_SOCIOS_ACCESS_TOKEN_DOES_NOT_EXIST", true)
                            }
                            "INTERNAL_ERROR" -> {
                                DialogUtils.showMessageTextDialog(hostActivity, "INTERNAL_ERROR", true)
                            }
                        }
                    }
                } else {
                    //failed
                    showResourceToast(R.string.not_connected_server_error)
                }
                return null
            }

            override fun getResult(): Any? {
                return null
            }
        })
    }

    /**
     * Pages the interests list in the bottom child recycler, whose adapter must be a
     * ScHomeChildAdapter. Arguments follow the same rule as the other paging calls: 12 members
     * sends "22" and "10". Members are mapped as in loadHomeItems, and basedOnPreferenceEnabled is
     * not checked here.
     */
    fun loadMorePreferenceItems() {
        val adapter = homeAdapter?.bottomChildRecycler?.adapter as ScHomeChildAdapter
        val items = CollectionSection(CollectionSection.types.NORMAL)
        // preferenceRequested is reset before the request, so hasMoreItems reports false until the
        // listener's loadMore sets it again.
        preferenceRequested = false
        preferenceLoading = true
        adapter.addLoader()
        NotificationHelper.getInstance().registrationService.requestScGetHomePageBasedOnPreference((adapter.members.size + 10).toString(), "10", object : ResultCallback {
            override fun handleResult(result: ServiceResult<*>?): Any? {
                if (result != null) {
                    if (result.isOk) {
                        (result.body as ArrayList<NewUsersAndBasedOnInterestsUsersModel>).let {
                            it.forEachIndexed { index, it ->
                                if (it.number == UserProfileHelper.getUsername()) {
                                    //Don't show my user
                                } else {
                                    val itemModel = ProfileModel()
                                    itemModel.firstName = it.nickname ?: ""
                                    itemModel.lastName = it.focus ?: ""
                                    itemModel.company = it.firstname ?: ""
                                    itemModel.jobTitle = it.lastname ?: ""
                                    itemModel.website = it.email ?: ""
                                    itemModel.note = it.avatar ?: ""
                                    itemModel.phone = it.country ?: ""
                                    itemModel.email = it.expertise ?: ""
                                    itemModel.address = it.number ?: ""
                                    // The index counts from 0 within this page only, and
                                    // notifyBottomItemChanged receives it when the avatar arrives.
                                    itemModel.unreadCount = index
                                    items.items.add(itemModel)
                                    loadMemberAvatar(itemModel, it.avatar ?: "", object : BitmapListener {
                                        override fun onBitmapReadyForModel(bitmap: Bitmap?, model: ProfileModel) {
                                            if (bitmap != null) {
                                                ImageLoader.getCache()?.addBitmapToCache(model.address + model.firstName, bitmap)
                                                model.avatar = bitmap
                                                homeAdapter?.notifyBottomItemChanged(itemModel.unreadCount)
                                            }
                                        }
                                    })
                                }
                            }
                        }
                        // The loader row is removed before the new members are appended and the
                        // list is redrawn; loading ends only after that.
                        adapter.removeLoader()
                        adapter.members.addAll(items.items)
                        adapter.notifyDataSetChanged()
                        preferenceLoading = false
                    } else {
                        // failed
                        preferenceLoading = false
                        adapter.removeLoader()
                    }
                } else {
                    // failed
                    preferenceLoading = false
                    adapter.removeLoader()
                }
                return null
            }

            override fun getResult(): Any? {
                return null
            }
        })
    }

    /**
     * Attaches the new-members paging listener to the top child recycler. The same
     * LinearLayoutManager requirement and the same stacking of listeners on repeated calls apply
     * as in onRefresh.
     */
    override fun onShow() {
        homeAdapter?.topChildRecycler?.let { view ->
            val linearLayoutManager = homeAdapter?.topChildRecycler?.layoutManager as LinearLayoutManager
            view.addOnScrollListener(object : EndlessScrollListener(linearLayoutManager) {
                override fun isLoading(): Boolean {
                    return newMembersLoading
                }

                override fun hasMoreItems(): Boolean {
                    return newMembersRequested
                }

                override fun loadMore() {
                    newMembersRequested = true
                    loadMoreNewMembers()
                }
            })
        }
    }

    /**
     * Mirror of loadMorePreferenceItems for the top child list: same request arguments, mapping
     * and loader handling. Here avatars are refreshed through notifyTopItemChanged, and
     * newMemberEnabled is not checked.
     */
    fun loadMoreNewMembers() {
        val adapter = homeAdapter?.topChildRecycler?.adapter as ScHomeChildAdapter
        val items = CollectionSection(CollectionSection.types.MEMBER)
        newMembersRequested = false
        newMembersLoading = true
        adapter.addLoader()
        NotificationHelper.getInstance().registrationService.requestScGetHomePageNewMembers((adapter.members.size + 10).toString(), "10", object : ResultCallback {
            override fun handleResult(result: ServiceResult<*>?): Any? {
                if (result != null) {
                    if (result.isOk) {
                        (result.body as ArrayList<NewUsersAndBasedOnInterestsUsersModel>).let {
                            it.forEachIndexed { index, it ->
                                if (it.number == UserProfileHelper.getUsername()) {
                                    //Don't show my user
                                } else {
                                    val itemModel = ProfileModel()
                                    itemModel.firstName = it.nickname ?: ""
                                    itemModel.lastName = it.focus ?: ""
                                    itemModel.company = it.firstname ?: ""
                                    itemModel.jobTitle = it.lastname ?: ""
                                    itemModel.website = it.email ?: ""
                                    itemModel.note = it.avatar ?: ""
                                    itemModel.phone = it.country ?: ""
                                    itemModel.email = it.expertise ?: ""
                                    itemModel.address = it.number ?: ""
                                    // The index counts from 0 within this page, as in
                                    // loadMorePreferenceItems.
                                    itemModel.unreadCount = index
                                    items.items.add(itemModel)
                                    loadMemberAvatar(itemModel, it.avatar ?: "", object : BitmapListener {
                                        override fun onBitmapReadyForModel(bitmap: Bitmap?, model: ProfileModel) {
                                            if (bitmap != null) {
                                                ImageLoader.getCache()?.addBitmapToCache(model.address + model.firstName, bitmap)
                                                model.avatar = bitmap
                                                homeAdapter?.notifyTopItemChanged(itemModel.unreadCount)
                                            }
                                        }
                                    })
                                }
                            }
                        }
                        adapter.removeLoader()
                        adapter.members.addAll(items.items)
                        adapter.notifyDataSetChanged()
                        newMembersLoading = false
                    } else {
                        // failed
                        newMembersLoading = false
                        adapter.removeLoader()
                    }
                } else {
                    // failed
                    newMembersLoading = false
                    adapter.removeLoader()
                }
                return null
            }

            override fun getResult(): Any? {
                return null
            }
        })
    }

    /**
     * Attaches the interests paging listener to the bottom child recycler; loadMore raises
     * preferenceRequested and fetches the next page.
     */
    override fun onHide() {
        homeAdapter?.bottomChildRecycler?.let { view ->
            val linearLayoutManager = homeAdapter?.bottomChildRecycler?.layoutManager as LinearLayoutManager
            view.addOnScrollListener(object : EndlessScrollListener(linearLayoutManager) {
                override fun isLoading(): Boolean {
                    return preferenceLoading
                }

                override fun hasMoreItems(): Boolean {
                    return preferenceRequested
                }

                override fun loadMore() {
                    preferenceRequested = true
                    loadMorePreferenceItems()
                }
            })
        }
    }

    /**
     * Called with a tapped member and its image. The dialog opens only when the activity exists
     * and is not finishing and the user is non-null; a null bitmap still opens it, with the
     * fallback background.
     */
    override fun onUserImageLoaded(user: ProfileModel?, bitmap: Bitmap?) {
        if (activity != null && !activity!!.isFinishing && user != null) {
            showMemberDialog(user, bitmap)
        }
    }

    /**
     * Downloads on MainApplication.mainExecutor. The listener runs on the main thread in onPostExecute
     * and gets a null bitmap when the download fails.
     */
    private fun loadMemberAvatar(model: ProfileModel, url: String, listener: BitmapListener?) {
        object : AsyncTask<String, Void, Bitmap?>() {
            override fun doInBackground(vararg url: String?): Bitmap? {
                // A null URL skips the download; an unparsable one comes back as null from
                // downloadBitmap.
                if (url[0] == null) return null
                return downloadBitmap(url[0]!!)
            }

            override fun onPostExecute(result: Bitmap?) {
                super.onPostExecute(result)
                // The model travels with the result, so the listener knows which item the bitmap
                // belongs to.
                listener?.onBitmapReadyForModel(result, model)
            }
        }.executeOnExecutor(MainApplication.mainExecutor, url)
    }

    /**
     * Fetches the member's full profile by number and, on success, opens ContactProfileFragment;
     * an empty address returns at once without a request.
     */
    fun openMemberProfile(model: ProfileModel, isContact: Boolean) {
        if (TextUtils.isEmpty(model.address)) return
        BaseCallScreenFragment.getSociosService().requestGetSociosProfie(model.address, object : ResultCallback {
            // This callback's getResult shows a progress dialog with the verify text. If the
            // fragment's resources cannot be read, the exception is logged and the title stays
            // empty. No dialog is shown once the activity is gone or finishing.
            override fun getResult(): Any? {
                var progressTitleStr = ""
                try {
                    progressTitleStr = resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error("TAG", e.message)
                } catch (e: Resources.NotFoundException) {
                    Logger.error("TAG", e.message)
                }
                if (activity != null && !activity!!.isFinishing) {
                    ProgressDialogHelper.showProgress(activity, "", progressTitleStr, true)
                }
                return null
            }

            override fun handleResult(result: ServiceResult<*>?): Any? {
                // The progress dialog is dismissed first, whatever the outcome.
                ProgressDialogHelper.dismissProgressDialog()
                if (result != null) {
                    if (result.isOk) {
                        (result.body as ProfileRecuestObject)?.let { profile ->
                            ProfileSerializer.fromRequest(profile)
                            // The parsed profile is stored through ProfileSerializer and the
                            // cached bitmap keyed by the number alone is dropped. The page then
                            // opens with the member's server email, which is carried in website.
                            ImageLoader.getCache().removeBitmapFromCache(model.address)
                            openProfilePage(model.address, model.website, isContact)
                        }
                    } else {
                        // Only INTERNAL_ERROR shows a dialog; other messages and a null result end
                        // silently once the progress dialog closes.
                        when (result.message) {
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

    /**
     * Opens ContactProfileFragment for another user's profile. The third argument receives
     * isContact from openMemberProfile, so non-contacts open in the pending state.
     */
    fun openProfilePage(userNumber: String, userEmail: String, isMy: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean("isMyProfile", false)
        if (!isMy) {
            bundle.putBoolean("isPending", true)
        }
        bundle.putString("contactNumber", userNumber)
        bundle.putString("contactEmail", userEmail)
        BaseCallScreenFragment.getNavigationManager().openScreen(ContactProfileFragment::class.java, bundle)
    }

    /**
     * Wraps the member in a single-entry ProfileFields list, copying five of the ProfileModel
     * fields as set in loadHomeItems. It then passes the list to the inherited
     * showSociosInviteDialog.
     */
    fun addMemberAsContact(model: ProfileModel) {
        val profileFieldsList = ArrayList<ProfileFields>()
        val fields = ProfileFields()
        fields.name = model.website
        fields.email = model.company
        fields.phone = model.jobTitle
        fields.address = model.firstName
        fields.notes = model.address
        profileFieldsList.add(fields)
        showSociosInviteDialog(profileFieldsList, context)
    }
}
