package com.zalrebex.zangi.screens.sms

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import com.zalrebex.zangi.Engine
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.show
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.callbacks.ContactSelectionListener
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.FileWorker.TransferModel
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModel
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.zangi.core.enums.SearchBy
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.zalrebex.zangi.mediabrowser.AnimatorView
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.navigation.VoiceMessageManager
import com.zalrebex.zangi.screens.sms.gallery.DocumentFileListFragment
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ChatEventListener
import com.zalrebex.zangi.screens.ChatScreenHelper
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ConversationPresenter
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.JsonUtils
import java.io.File
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

/**
 * The one-to-one chat screen. Its view is a [ConversationTitleView] title bar (with the in-chat
 * search item) over a [ConversationScreen] with the [BottomSheet] input bar under the message
 * list; messages come from the chat service through a [ConversationPresenter] and are shown
 * by a [ConversationAdapter], whose callbacks go through [MessageActionHandler].
 * The conversation comes from [ChatScreenManager.takePendingConversation], or else from the
 * "com.zalrebex.sociosnetwork.c_jid" argument.
 */
class ConversationFragment : BaseCallScreenFragment(), ChatEventListener, BottomSheet.BottomSheetDelegate,
    ConversationScreen.Delegate, FilterableContactsAdapter.ContactSelectionListener,
    GalleryBrowserFragment.GalleryBrowserCallback, SearchResultListener, ConversationTitleView.TitleClickDelegate {

    /** Tells a caller whether an action (a call, an unblock) went ahead. */
    interface VisibilityListener2 {
        fun onResult(checked: Boolean)
    }

    enum class MenuId {
        /**
         * The ordinal is the search item's menu id, 0. Reordering the constants changes that id.
         */
        SEARCH_MENU_ID
    }

    var conversation2: Conversation? = null
    var conversationScreen2: ConversationScreen? = null
    var bottomSheet2: BottomSheet? = null

    /** The id of the message last scrolled to, see [scrollToMessage]. */
    var timestamp: Long = 0

    val isKeyboardVisible: Boolean
        get() = bottomSheet2?.keyboardIsOpen == true

    private var presenter: ConversationPresenter? = null
    private var messageAdapter: ConversationAdapter? = null
    private var contactsAdapter: FilterableContactsAdapter? = null
    private var mediaBrowser: GalleryBrowserFragment? = null
    private var searchHolder: ChatSearchHolder? = null
    private var titleView: ConversationTitleView? = null
    /** What the in-chat search looks in: messages, or their senders once "Search by contact" is picked. */
    private var searchBy = SearchBy.MESSAGE
    /**
     * Read and written only through getSelectedMessageId and setLastTimestamp.
     */
    private var lastMediaTapTime: Long = 0
    private var isOutgoingSms = false
    /**
     * Set through setScrollFlag and read through isAttached.
     */
    private var scrollFlag = false
    private var backgroundChanged = false
    private var rowChatHeight = 0
    /**
     * Keeps a second load from starting before runRefreshMessages has finished.
     */
    private var isLoadingPage = false

    init {
        setScreenTag(TAG_CONVERSATION)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no argument, this is not an outgoing SMS; that also decides whether the mic lock is
        // set up below.
        isOutgoingSms = arguments?.getBoolean("com.zalrebex.sociosnetwork.is_outgoing_sms", false) ?: false
        // A pending conversation takes precedence; the jid argument is looked up only when none is
        // pending. With neither, conversation2 stays null and showConversation shows nothing.
        conversation2 = ChatScreenManager.takePendingConversation()
            ?: arguments?.getString("com.zalrebex.sociosnetwork.c_jid", null)?.let { Engine.getInstance().transportService.getConversationByJid(it) }
        // lastJid follows conversation2 here and in updateConversation.
        ChatScreenManager.lastJid = conversation2?.conversationJid
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Falls back to the application context when the fragment has none.
        val ctx = context ?: MainApplication.getContext()
        val screen = ConversationScreen(ctx, false, false)
        screen.delegate = this
        conversationScreen2 = screen

        // The keyboard height is 0 when it was never stored.
        val sheet = BottomSheet(ctx, false, isOutgoingSms, getSettings().getInt(AppConstants.keyboardHeightKey, 0), conversation2)
        sheet.setDelegate(this)
        screen.bottomSheet = sheet
        screen.contentLayout?.addView(sheet)
        bottomSheet2 = sheet
        // the mic group's lock (outgoing SMS has no mic group)
        if (!isOutgoingSms) sheet.fantasticGroup.setLockView(screen.lottieAnimationView)

        val adapter = ConversationAdapter(ctx, activity, screen, false)
        adapter.callback = MessageActionHandler(this)
        // The item is cast to ZangiMessage; the adapter's options always refer to a message.
        adapter.setListener(ContactSelectionListener { options, item, _, _ -> showMessageMenu(options, item as ZangiMessage) })
        screen.recyclerView.adapter = adapter
        messageAdapter = adapter
        screen.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // dy < 0 means scrolling toward older messages. Each such scroll that reaches position
            // 0 asks for another page.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Reaching the top of the loaded messages loads the page before them.
                if (dy < 0 && screen.linearLayoutManager.findFirstVisibleItemPosition() == 0) {
                    runRefreshMessages(this@ConversationFragment)
                }
            }
        })

        val p = ConversationPresenter()
        // The presenter holds only a weak reference, so it doesn't keep the fragment alive after
        // its view is gone.
        p.setListener(WeakReference(this))
        getInviteManager().setChatListener(p)
        presenter = p

        // These shared references are cleared in onDestroyView only while they still point at this
        // fragment and screen.
        ChatScreenManager.conversationScreenRef = WeakReference(this)
        ChatScreenManager.conversationScreen = WeakReference(screen)
        ChatScreenManager.activityRef = activity?.let { WeakReference(it) }

        val title = ConversationTitleView(ctx, false)
        title.delegate = WeakReference(this)
        titleView = title
        createSearchItem(title, screen)
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 makes the chat fill the space under the title.
        root.addView(screen, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Both observers are added on every onCreateView, so onDestroyView must remove both each
        // time.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.SHOW_TYPING) { showTyping(it as? Intent) }
        // the group picked from a new conversation's title opens in its place
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.SC_CONFIRM_CREATE_GROUP) { group ->
            if (conversation2?.isNew == true) ChatScreenManager.openConversation(group as Conversation, activity, R.id.drawer_layout, null, false, false)
        }
        // This runs last because it needs the title, adapter, presenter and input bar already set.
        showConversation(conversation2)
        return root
    }

    /**
     * The title bar's search item and its SearchView, made as SearchToolbarFragment makes its own:
     * opening it shows the search-by popup; a submitted text searches this chat, and the bottom
     * search view (ChatScreenManager.hideSearchView) takes the popup's and the input's place.
     */
    private fun createSearchItem(title: ConversationTitleView, screen: ConversationScreen) {
        val item = title.menu.add(0, MenuId.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search))
        // COLLAPSE_ACTION_VIEW lets the item expand into its SearchView in the title bar.
        item.setIcon(R.drawable.search_button).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        val searchView = SearchView(title.context)
        // Lifts the default width cap so the expanded search fills the bar.
        searchView.maxWidth = Integer.MAX_VALUE
        item.actionView = searchView
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                screen.searchLayout.visibility = View.VISIBLE
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // INVISIBLE rather than GONE keeps the layout's space while the search is closed.
                screen.searchLayout.visibility = View.INVISIBLE
                bottomSheet2?.backToFirstState()
                return true
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                ChatScreenManager.hideSearchView(screen.searchLayout)
                searchHolder?.setSearchState(query, true, searchBy)
                // Returning false leaves the SearchView's default submit handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean = false
        })
    }

    /** A typing event of this chat (NotificationCenter's SHOW_TYPING, as the chats tab's rows read it) shows in the title. */
    private fun showTyping(intent: Intent?) {
        // The key starts with a space and must match the sender's key exactly. A missing extra, or
        // one that is not a TypingObject, is ignored.
        val typing = intent?.getSerializableExtra(" TYPING_INFO") as? TypingObject ?: return
        // Typing events from other chats, or with no jid, don't change this title.
        if (typing.jid != null && typing.jid == conversation2?.conversationJid) {
            titleView?.setOnlineStatus(ConversationTitleView.StatusState.TYPING, -1, typing)
        }
    }

    /** The title bar: the conversation's name and avatar, and a group's member count as its status. */
    private fun showTitle(conversation: Conversation) {
        val title = titleView ?: return
        if (conversation.isNew) {
            // a new conversation keeps the status its title was made with ("0 / 50 members")
            title.setOnlineStatus(ConversationTitleView.StatusState.GROUP, title.statusTextView.text?.toString() ?: "")
            return
        }
        // a chat not stored yet has no contact number to name it by: its contact's name
        title.setConversationTitle(conversation.name.ifEmpty { ContactCache.findContactByNumber(conversation.conversationJid, null)?.displayName ?: "" })
        title.configureAvatar(conversation)
        // A one-to-one chat's status is not set here.
        if (conversation.isGroup) {
            title.setOnlineStatus(ConversationTitleView.StatusState.GROUP,
                "${conversation.membersCount} ${title.resources.getString(R.string.members_lowercase_text)}")
        }
    }

    /**
     * A tap on the title: a new conversation's member picker (the group picker of a contact's
     * "Create group"), a group's info screen (as the calls tab opens it), or the other party's profile.
     */
    override fun onTitleClicked() {
        val conversation = conversation2 ?: return
        if (conversation.isNew) {
            val bundle = Bundle()
            bundle.putSerializable("ContactsMode", ContactsTabFragment.ContactsMode.GROUP_CHAT)
            getNavigationManager().openScreen(ContactsTabFragment::class.java, bundle)
        } else if (conversation.isGroup) {
            val intent = Intent(activity, GroupMembersActivity::class.java)
            intent.putExtra("com.zalrebex.sociosnetwork.CURRENT_CONVERSATION", conversation.conversationJid)
            intent.putExtra("com.zalrebex.sociosnetwork.GET_GROUP_CHAT", conversation)
            intent.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
            startActivity(intent)
        } else {
            openProfile(conversation.conversationJid)
        }
    }

    override fun onResume() {
        super.onResume()
        ChatScreenManager.isConversationVisible = true
        // The jid is re-selected on every resume.
        conversation2?.conversationJid?.let { presenter?.onJidSelected(it) }
    }

    override fun onPause() {
        super.onPause()
        ChatScreenManager.isConversationVisible = false
        // The draft is kept with the conversation, as the presenter stores it.
        val conversation = conversation2 ?: return
        // Runs on every pause, with "" when the input is empty. The empty callback means nothing
        // here waits for the result.
        bottomSheet2?.messageInput?.let { presenter?.sendText(conversation, it.text ?: "") {} }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Compared first so that a newer conversation screen's references are not cleared.
        if (ChatScreenManager.conversationScreenRef?.get() === this) {
            ChatScreenManager.conversationScreenRef = null
        }
        if (ChatScreenManager.conversationScreen?.get() === conversationScreen2) {
            ChatScreenManager.conversationScreen = null
        }
        // The input bar and screen stop calling back into a fragment that has no view.
        bottomSheet2?.setDelegate(null)
        conversationScreen2?.delegate = null
        NotificationCenter.removeObserver(this, NotificationCenter.NotificationId.SHOW_TYPING)
        NotificationCenter.removeObserver(this, NotificationCenter.NotificationId.SC_CONFIRM_CREATE_GROUP)
    }

    /** Loads the first page of the conversation and fills the input with its draft. */
    private fun showConversation(conversation: Conversation?) {
        // A null conversation or jid leaves the screen as it is.
        val jid = conversation?.conversationJid ?: return
        conversationScreen2?.checkUserBackground(conversation)
        showTitle(conversation)
        // a new conversation has no one to send to until its members are picked
        bottomSheet2?.visibility = if (conversation.isNew) View.GONE else View.VISIBLE
        messageAdapter?.setConversation(jid, SearchBy.MESSAGE)
        messageAdapter?.setUnreadCount(presenter?.getUnreadCount(jid) ?: 0)
        val page = presenter?.getMessagesPage(jid, PAGE_SIZE, 0, null)
        // reset true replaces whatever was shown with this first page.
        updateContacts(this, page?.let { ArrayList(it) }, true)
        bottomSheet2?.setUnsendedText(conversation.incompleteText ?: "")
        // A new holder on every call drops any search in progress.
        searchHolder = ChatSearchHolder(context, jid, this)
        if (conversation.isGroup) {
            // The member names for the @-filter are collected off the main thread.
            Thread(MemberNameCollector(this, conversation.zangiGroup?.actualMembers ?: emptyList(), ArrayList())).start()
        }
    }

    private fun scrollToBottom() {
        val count = messageAdapter?.itemCount ?: 0
        // An empty list has no position to scroll to.
        if (count > 0) conversationScreen2?.recyclerView?.scrollToPosition(count - 1)
    }

    fun isScreenVisible(): Boolean = isAdded && isVisible && isResumed

    fun updateConversation(conversation: Conversation?, animate: Boolean) {
        conversation2 = conversation
        ChatScreenManager.lastJid = conversation?.conversationJid
        showConversation(conversation)
    }

    fun refreshConversationData() {
        showConversation(conversation2)
    }

    fun handleBack() {
        when {
            // The first back press only closes the keyboard or smile panel; a second one leaves
            // the chat.
            bottomSheet2?.keyboardIsOpen == true || bottomSheet2?.chatSmilesView?.visibility == View.VISIBLE -> {
                bottomSheet2?.keyboardIsOpen = false
                hideKeyboard(bottomSheet2?.messageInput)
                bottomSheet2?.backToFirstState()
            }
            else -> goBack()
        }
    }

    override fun goBack() {
        // The keyboard is hidden first so it doesn't stay up after the pop.
        hideKeyboard(bottomSheet2?.messageInput)
        activity?.supportFragmentManager?.popBackStack()
    }

    fun addMessage(message: ZangiMessage, scroll: Boolean) {
        messageAdapter?.appendMessage(message)
        if (scroll) scrollToBottom()
    }

    fun deleteMessage(message: ZangiMessage) {
        messageAdapter?.deleteSingle(message, false)
    }

    fun clearMessageFocus() {
        bottomSheet2?.messageInput?.clearFocus()
        hideKeyboard(bottomSheet2?.messageInput)
    }

    fun closeMediaBrowserIfOpen(activity: FragmentActivity) {
        val browser = activity.supportFragmentManager.findFragmentByTag(GalleryBrowserFragment.TAG) ?: return
        // State loss is allowed so the browser can close after the state was saved. mediaBrowser
        // is cleared only when the fragment was found.
        activity.supportFragmentManager.beginTransaction().remove(browser).commitAllowingStateLoss()
        mediaBrowser = null
    }

    fun showReplyView(show: Boolean, message: ZangiMessage) {
        val sheet = bottomSheet2 ?: return
        if (show) {
            // A message with no text gives the reply view "".
            sheet.initReplyView(requireContext(), message, message.msg ?: "")
            sheet.messageInput?.requestFocus()
            showKeyboard(sheet.messageInput)
        } else {
            clearReply()
        }
    }

    /** The menu a tap on a message opens: the adapter's options, each acting on that message. */
    private fun showMessageMenu(options: List<Int>, message: ZangiMessage) {
        val ctx = context ?: return
        // Each option is a string resource id, used both as the label and as the action. An id not
        // listed below does nothing.
        AlertDialog.Builder(ctx).setItems(options.map { ctx.getString(it) }.toTypedArray()) { _, which ->
            when (options[which]) {
                R.string.reply -> showReplyView(true, message)
                R.string.copy_title_message -> messageAdapter?.saveConversationText(message.msg)
                R.string.forward_title -> messageAdapter?.forwardSingle(message)
                R.string.delete -> messageAdapter?.deleteSingle(message, false)
                R.string.msg_status_info -> prepareMessageInfo(message)
            }
        }.show()
    }

    /** A tap on a sender's avatar opens that sender's profile. */
    fun handleMessageAction(message: ZangiMessage) {
        openProfile(message.from)
    }

    fun openProfile(jid: String?) {
        // A null jid opens nothing.
        val number = PhoneUtils.getNumberFromJid(jid ?: return)
        // The bundle is passed in a Ref holder, the form ProfileFragmentOpener takes.
        val bundle = Ref.ObjectRef<Any?>()
        bundle.element = Bundle().apply { putString("com.zalrebex.sociosnetwork.c_jid", number) }
        getSociosProfile(number, ProfileFragmentOpener(bundle))
    }

    fun prepareMessageInfo(message: ZangiMessage) {
        messageAdapter?.openMessageInfo(message)
    }

    /** Scrolls to the message with this id, if it is loaded. */
    fun scrollToMessage(messageId: Long) {
        val screen = conversationScreen2 ?: return
        // The progress stays up until onNoResults or onMatchCount hides it. The scroll is posted
        // so it runs after the pending layout.
        screen.searchMsgProgressLayout.visibility = View.VISIBLE
        screen.recyclerView.post(ScrollToMessageTask(screen, this, messageId))
    }

    fun setConversationBackgroundFlag(changed: Boolean) {
        backgroundChanged = changed
        // false is only recorded; the background is checked again only when it changed.
        if (changed) refreshUserBackground()
    }

    fun setScrollFlag(flag: Boolean) {
        scrollFlag = flag
    }

    fun setRowChatHeight(rowHeight: Int) {
        rowChatHeight = rowHeight
        messageAdapter?.notifyDataSetChanged()
    }

    fun refreshUserBackground() {
        conversationScreen2?.checkUserBackground(conversation2)
    }

    fun onMessageUpdated(message: ZangiMessage) {
        messageAdapter?.notifyMessageUpdated(message)
    }

    fun onRecordEvent(state: VoiceMessageManager.VoiceState) {
        // Any state other than playing hides the playback bar.
        if (state != VoiceMessageManager.VoiceState.IN_PLAY) bottomSheet2?.hideVoicePlayView()
        if (state == VoiceMessageManager.VoiceState.STOP_RECORDING) {
            bottomSheet2?.recordState = ChatScreenHelper.RecordState.NONE
            conversationScreen2?.lottieAnimationView?.hide()
        }
    }

    fun releaseAdapter() {
        messageAdapter?.notifyDataSetChanged()
    }

    fun refreshRecordingWave() {
        if (getCallSessionManager().recordState == VoiceMessageManager.VoiceState.RECORDING) {
            bottomSheet2?.showRecordBottomView()
        }
    }

    fun sendLocation(latitude: Double, longitude: Double) {
        val conversation = conversation2 ?: return
        // Example: latitude 40.5 and longitude 44.25 give "40.5*44.25". The reply set at that
        // moment goes with the location, then is cleared.
        val message = getInviteManager().createLocationMessage(conversation.conversationJid, "$latitude*$longitude",
            conversation.isGroup, "", bottomSheet2?.mReplyMessage)
        clearReply()
        addMessage(message, true)
    }

    fun replaceSearchView(searchView: View) {
        searchView.visibility = View.GONE
        bottomSheet2?.showBottomSearchView()
    }

    // ChatEventListener: events of the open conversation, from the presenter.

    override fun onConversationUpdated(conversation: Conversation?, state: String?) {
        // Updates for other chats are ignored.
        if (conversation != null && conversation.conversationJid == conversation2?.conversationJid) {
            conversation2 = conversation
        }
    }

    override fun onRefresh() {
        refreshConversationData()
    }

    override fun onTitleChanged(title: String?) {
        // The title is posted to the main handler, since these events may arrive from another
        // thread.
        MainApplication.getMainHandler().post { conversation2?.let { showTitle(it) } }
        messageAdapter?.notifyDataSetChanged()
    }

    override fun onStatusText(text: String?) {
        MainApplication.getMainHandler().post { conversation2?.let { showTitle(it) } }
        messageAdapter?.notifyDataSetChanged()
    }

    override fun onSessionReset() {
        conversationScreen2?.destroyOldContactFilterListView()
    }

    override fun onContactUpdated(contactNumber: String?, displayUsername: String?, status: String) {
        messageAdapter?.notifyDataSetChanged()
    }

    override fun onFileTransferProgress(state: MessagingService.CompressState?, progress: Int, id: String?, fileSize: Long) {
        if (state != null && id != null) messageAdapter?.onVideoConvertProgress(id, state, progress, fileSize)
    }

    override fun onMessageFailed(message: ZangiMessage?, errorText: String?) {
        message?.let { messageAdapter?.updateMessageStatus(it) }
    }

    override fun onMessageRemoved(message: ZangiMessage?) {
        message?.let { messageAdapter?.updateMessageStatus(it) }
    }

    override fun onMessageReceived(message: ZangiMessage?) {
        message ?: return
        // The append is posted; the seen notice is sent right away, for the message's own chat.
        MainApplication.getMainHandler().post { messageAdapter?.appendMessage(message) }
        message.chat?.let { SignalingMessageHandler.sendSeenForUid(it) }
    }

    override fun onMessageSentChanged(state: Boolean, message: ZangiMessage?) {
        message?.let { messageAdapter?.updateMessageStatus(it) }
    }

    override fun onMessageDelivered(message: ZangiMessage?) {
        message?.let { messageAdapter?.updateMessageStatus(it) }
    }

    override fun onMessageRead(message: ZangiMessage?) {
        message?.let { messageAdapter?.updateMessageStatus(it) }
    }

    override fun onMessageStateUpdated(statems: ZangiMessage?, state: String?) {
        statems?.let { messageAdapter?.updateMessageStatus(it) }
    }

    override fun onRegistrationEvent(args: RegistrationEventArgs?) {
        messageAdapter?.notifyDataSetChanged()
    }

    // BottomSheetDelegate: the input bar.

    /** The send button outside edit mode: sends the typed text, as a reply when one is set. */
    override fun onSmileClick() {
        val sheet = bottomSheet2 ?: return
        val conversation = conversation2 ?: return
        // Trimmed text is sent. Whitespace-only input sends nothing and stays in the input.
        val text = sheet.getText().toString().trim()
        if (text.isEmpty()) return
        val message = getInviteManager().createTextMessage(conversation.conversationJid, text, conversation.displayEmail,
            conversation.isGroup, null, sheet.mReplyMessage, isOutgoingSms)
        // The input and the reply are cleared before the message shows.
        sheet.setText("")
        clearReply()
        addMessage(message, true)
    }

    /** The send button in edit mode. */
    override fun editMessage() {
        val sheet = bottomSheet2 ?: return
        val edited = sheet.editedMessage ?: return
        // The edit takes the text as typed, without trimming.
        getInviteManager().editMessage(edited, sheet.getText().toString())
        sheet.setEditedMessage(null)
        sheet.setText("")
        messageAdapter?.notifyMessageUpdated(edited)
    }

    /** The locked recording's cancel: it stops and its file goes. */
    override fun onEditCancel() {
        onAttachClick2()
    }

    override fun onMediaSelected(models: List<ImageVideoTransferModel>?) {
        models?.forEach { sendFile(it) }
    }

    private fun sendFile(model: TransferModel) {
        // Without a conversation nothing is stored or sent.
        model.conversationId = conversation2?.conversationJid ?: return
        // The message is looked up after it is stored. If none is found, nothing is added to the
        // list.
        model.createMessageToDBAndSendFile()
        // the stored message shows in the chat, as a typed text does
        Engine.getInstance().transportService.getMessageByMsgId(model.msgId)
            ?.let { message -> MainApplication.getMainHandler().post { addMessage(message, true) } }
    }

    override fun onAttachClick() {
        hideKeyboard(bottomSheet2?.messageInput)
    }

    override fun clearInput() {
        bottomSheet2?.setText("")
    }

    /** The mic slid to cancel: the recording stops and its file goes, so the release sends nothing. */
    override fun onAttachClick2() {
        val recorder = getCallSessionManager()
        recorder.stopWithCallback(null)
        // The recording is stopped before its file is deleted.
        recorder.filePath?.let { recorder.deleteFile(it) }
    }

    override fun onAttachClick3() {
        bottomSheet2?.backToFirstState()
    }

    /** Typing in the input: the typing state goes to the chat (1 marks a group). */
    override fun onEditModeChanged(isEnabled: Boolean) {
        val conversation = conversation2 ?: return
        conversation.conversationJid?.let { presenter?.onSendResult(isEnabled, it, if (conversation.isGroup) 1 else 0) }
    }

    /** The mic pressed: a recording starts, with the lock to drag it to; the locked mic is its send button. */
    override fun onAttachClick4() {
        // In LOCK state the mic press sends the locked recording instead of starting a new one.
        if (bottomSheet2?.recordState == ChatScreenHelper.RecordState.LOCK) return sendRecording()
        if (getCallSessionManager().tryStartRecording()) conversationScreen2?.lottieAnimationView?.show()
    }

    /** A sticker picked in the smile panel (its name, from BottomSheet.onStickerClick), as a reply when one is set. */
    override fun onTextChanged2(text: String?) {
        val conversation = conversation2 ?: return
        // A null sticker name sends nothing. The reply comes from
        // ChatScreenManager.currentMessage, not from the input bar.
        val message = getInviteManager().createStickerMessage(conversation.conversationJid, text ?: return, conversation.isGroup,
            ChatScreenManager.currentMessage)
        clearReply()
        addMessage(message, true)
    }

    override fun addViewToSheet(view: View?) {
        bottomSheet2?.requestLayout()
    }

    override fun showAudioWave(audioWave: AudioWaveView?) {
        audioWave?.visibility = View.VISIBLE
    }

    override fun hideAudioWave(audioWave: AudioWaveView?) {
        audioWave?.visibility = View.GONE
    }

    override fun arrowDownClick() {
        searchHolder?.searchNext()
    }

    /** The mic dragged to the lock: the recording goes on without the finger, with a cancel button. */
    override fun onBackPressed2() {
        bottomSheet2?.recordState = ChatScreenHelper.RecordState.LOCK
        bottomSheet2?.configureRecordCancelView()
        bottomSheet2?.showRecordBottomView()
    }

    override fun arrowUpClick() {
        searchHolder?.searchPrevious()
    }

    override fun openNativeFiles() {
        hideKeyboard(bottomSheet2?.messageInput)
        getNavigationManager().openScreen(DocumentFileListFragment::class.java)
    }

    /** The GIF search strip, put on the chat screen (ConversationScreen.showGifLayout) when the sheet first asks for it. */
    override fun getGifLayout(): GifLinearLayout? = conversationScreen2?.apply { showGifLayout() }?.gifsLinearLayout

    override fun onEmotionsClose() {
        conversationScreen2?.removeGifLayout()
    }

    override fun onAttachClick5() {
        hideKeyboard(bottomSheet2?.messageInput)
    }

    override fun onVoiceRecordStart() {
        getCallSessionManager().tryStartRecording()
    }

    override fun showLottieAnimation(lottieAnimationView: LottieAnimationView?) {
        lottieAnimationView?.playAnimation()
    }

    override fun hideView(view: View?) {
        hideKeyboard(view)
    }

    override fun onGifLongPress(giphy: GiphyResult?) {
        onGifLongPressFromGifLinearLayout(giphy)
    }

    /** The mic's release sends the recording, unless it is locked. */
    override fun onReplyClose() {
        if (bottomSheet2?.recordState != ChatScreenHelper.RecordState.LOCK) sendRecording()
    }

    /**
     * The recording stops and is sent as a voice message, as QuickChatFragment sends one; a clip
     * under a second is dropped.
     */
    private fun sendRecording() {
        val recorder = getCallSessionManager()
        // Does nothing unless a recording is running.
        if (recorder.recordState != VoiceMessageManager.VoiceState.RECORDING) return
        recorder.stopWithCallback(null)
        val path = recorder.filePath ?: return
        val seconds = AppUtils.millisToSeconds(recorder.getDurationOf(path).toLong())
        if (seconds < 1) {
            recorder.deleteFile(path)
        } else if (File(path).exists()) {
            // 50 amplitude samples, sent both as values and as JSON in msgInfo.
            val waveform = recorder.getWaveform(50)
            val params = VoiceTransferModelParametrs()
            params.amplitudes = waveform
            params.msgInfo = JsonUtils.toJson(waveform)
            // The id is "msgId" followed by the current milliseconds, so two recordings in the
            // same millisecond share an id.
            params.msgId = "msgId" + System.currentTimeMillis()
            // Whole seconds as text, e.g. "3".
            params.duration = "" + seconds
            params.path = path
            val model = VoiceTransferModel()
            model.voiceParametrs = params
            sendFile(model)
        }
    }

    private fun clearReply() {
        bottomSheet2?.mReplyMessage = null
        ChatScreenManager.currentMessage = null
    }

    override fun onCancelRecording() {
        getCallSessionManager().stopPlayback()
        bottomSheet2?.backToFirstState()
    }

    // ConversationScreen.Delegate

    override fun onScrollButtonClick() {
        scrollToBottom()
    }

    override fun onStoredInfoClick() {
        conversationScreen2?.hideNotStoredInfo()
    }

    override fun onContactFilterReady() {
        contactsAdapter?.let { conversationScreen2?.contactFilterListView?.adapter = it }
    }

    override fun onSearchByContactClick() {
        // CONTACTS stays the mode for later submitted queries. Date search doesn't change
        // searchBy.
        searchBy = SearchBy.CONTACTS
        searchHolder?.setSearchState(null, false, SearchBy.CONTACTS)
    }

    override fun onSearchByDateClick() {
        searchHolder?.setSearchState(null, false, SearchBy.DATE)
    }

    override fun onDeletedFromGroupClick() {
        goBack()
    }

    override fun onGifLongPressFromGifLinearLayout(giphyResult: GiphyResult?) {
        val jid = conversation2?.conversationJid ?: return
        giphyResult ?: return
        // Any reply set in the input bar goes with the GIF.
        SignalingMessageHandler.sendGif(giphyResult, jid, conversation2!!.isGroup, false, bottomSheet2?.mReplyMessage)
    }

    // FilterableContactsAdapter.ContactSelectionListener: the @-mention list of a group.

    override fun onContactSelected(contact: Any?) {
        conversationScreen2?.contactFilterListView?.visibility = View.GONE
    }

    override fun onNumberSelected(number: String?) {
        number ?: return
        // A space follows the number so typing can go on after it.
        bottomSheet2?.messageInput?.append("$number ")
        conversationScreen2?.contactFilterListView?.visibility = View.GONE
    }

    // GalleryBrowserFragment.GalleryBrowserCallback

    override fun resolveItem(parentId: Long?, msgId: Long?): AnimatorView? {
        val id = msgId ?: return null
        // A message that isn't loaded or isn't on screen gives null, so the browser has no view to
        // animate from.
        val index = messageAdapter?.indexOfMessageId(id) ?: return null
        val view = conversationScreen2?.linearLayoutManager?.findViewByPosition(index) ?: return null
        val bounds = android.graphics.Rect()
        view.getGlobalVisibleRect(bounds)
        return AnimatorView(null, view, bounds, id)
    }

    override fun setBusy(isBusy: Boolean) {
        // Chat actions are disabled while the browser is busy.
        ChatScreenManager.isEnabled = !isBusy
    }

    // SearchResultListener: the in-chat search.

    override fun onMessagesLoaded(messages: List<ZangiMessage>) {
        updateContacts(this, ArrayList(messages), true)
    }

    override fun onSearchKeyChanged(searchKey: String?) {
        messageAdapter?.notifyDataSetChanged()
    }

    override fun onNoResults() {
        conversationScreen2?.searchMsgProgressLayout?.visibility = View.GONE
        bottomSheet2?.bottomSearchView?.showSearchResultInfoText(getString(R.string.no_results))
        showToastRes(R.string.no_results)
    }

    override fun onMatchCount(count: Int) {
        conversationScreen2?.searchMsgProgressLayout?.visibility = View.GONE
        bottomSheet2?.bottomSearchView?.showSearchResultInfoText(count.toString())
    }

    /** The result shown is the position-th of the total, as "1 / 3". */
    override fun onNavigate(messageId: Long, position: Int, total: Int) {
        timestamp = messageId
        bottomSheet2?.bottomSearchView?.showSearchResultInfoText("${position + 1} / $total")
        scrollToMessage(messageId)
    }

    companion object {
        const val TAG_CONVERSATION = "ConversationFragment"
        /**
         * Messages per page, for the first load and for every older page.
         */
        private const val PAGE_SIZE = 50

        // Accessors the chat helpers (MessageActionHandler, MessageLoader, ...) use.

        @JvmStatic
        fun getCallService(fragment: ConversationFragment): ConversationPresenter? = fragment.presenter

        @JvmStatic
        fun getMessageAdapter(fragment: ConversationFragment): ConversationAdapter? = fragment.messageAdapter

        @JvmStatic
        fun getContactsAdapter(fragment: ConversationFragment): FilterableContactsAdapter? = fragment.contactsAdapter

        @JvmStatic
        fun setContactsAdapter(fragment: ConversationFragment, adapter: FilterableContactsAdapter?) {
            fragment.contactsAdapter = adapter
        }

        @JvmStatic
        fun getMediaBrowser(fragment: ConversationFragment): GalleryBrowserFragment? = fragment.mediaBrowser

        @JvmStatic
        fun setMediaBrowser(fragment: ConversationFragment, browser: GalleryBrowserFragment?) {
            fragment.mediaBrowser = browser
        }

        /** The time the media browser was last opened from a tap, to drop double taps. */
        @JvmStatic
        fun getSelectedMessageId(fragment: ConversationFragment): Long = fragment.lastMediaTapTime

        @JvmStatic
        fun setLastTimestamp(fragment: ConversationFragment, time: Long) {
            fragment.lastMediaTapTime = time
        }

        /** Whether the user is scrolling the list himself, so the unread marker stays. */
        @JvmStatic
        fun isAttached(fragment: ConversationFragment): Boolean = fragment.scrollFlag

        /** An empty conversation shows the personal-chat or the not-stored info. */
        @JvmStatic
        fun setPersonalChat(fragment: ConversationFragment, personal: Boolean) {
            val screen = fragment.conversationScreen2 ?: return
            if (personal) {
                screen.emptyPersonalConvInfoContainer.visibility = View.VISIBLE
            } else {
                screen.emptyConvInfo.visibility = View.VISIBLE
            }
        }

        /** Loads the page of older messages before the first loaded one. */
        @JvmStatic
        fun runRefreshMessages(fragment: ConversationFragment) {
            val adapter = fragment.messageAdapter ?: return
            val jid = fragment.conversation2?.conversationJid ?: return
            if (fragment.isLoadingPage) return
            fragment.isLoadingPage = true
            // The offset is the count already loaded. Example: with 50 shown, this asks for
            // messages 50 to 99 counting back from the newest.
            val page = fragment.presenter?.getMessagesPage(jid, PAGE_SIZE, adapter.messages.size, null)
            // An empty page means no older messages, so the list is left as is.
            if (!page.isNullOrEmpty()) adapter.prependMessages(page)
            fragment.isLoadingPage = false
        }

        /** Replaces the shown messages with this page. */
        @JvmStatic
        fun updateContacts(fragment: ConversationFragment, messages: MutableList<ZangiMessage>?, reset: Boolean) {
            val adapter = fragment.messageAdapter ?: return
            // null shows an empty chat.
            adapter.setMessages(messages ?: ArrayList(), reset)
            adapter.notifyDataSetChanged()
        }
    }
}
