/*
 * Lets the user pick chats or contacts and either forwards messages to them (FORWARD mode) or
 * sends a transfer to a chosen contact or typed number, reading forwardMode for everything else.
 * loadDataSource rebuilds the shared dataSource list of section titles, the user's own chat,
 * recent chats and Zangi contacts. onCreateView builds the adapters for the current mode, so
 * forwardMode must be set before the view is created. In forward mode the send button runs
 * forwardSelectedItems, which gathers the messages and hands each target to forwardToConversation
 * or startChatWithFlag before finishing the activity. In transfer mode onSelected shows a
 * ConfirmTransferFragment through replaceListener, and the server calls run on background threads
 * that post back to the main thread.
 */
package com.zalrebex.zangi.screens.sms

import com.google.android.material.floatingactionbutton.FloatingActionButton
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.ForwardHorizontalAdapter
import com.zalrebex.zangi.adapter.ForwardListAdapter
import com.zalrebex.zangi.adapter.TransferContactListAdapter
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.calls.CallUtils
import com.zalrebex.zangi.core.enums.ContactFilter
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.HttpRequestService
import com.zalrebex.zangi.core.services.impl.SettingsManager
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.settings.transfer.ConfirmTransferFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ForwardItem
import com.zalrebex.zangi.utils.ForwardItem.ForwardItemType
import com.zalrebex.zangi.utils.MessageTextHelper
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList

/**
 * Acts as the callback target for all three adapters: forward-list selection changes, chip removal
 * in the horizontal strip, and row picks in the transfer list.
 */
class MessageForwardFragment : BaseCallScreenFragment(), ForwardListAdapter.SelectionListener, ForwardHorizontalAdapter.ItemDelegate, TransferContactListAdapter.SelectionListener {
    /**
     * The canonical class name serves as the log tag and is also handed to setPendingNumber in
     * init.
     */
    private val tag = MessageForwardFragment::class.java.canonicalName
    /**
     * Index into displayedItems, written by onSelected and read by startSelectedConversation, so
     * onSelected must run before startSelectedConversation.
     */
    private var selectedPosition: Int? = -1
    /**
     * Passed to ConfirmTransferFragment, sent as the second argument of addCreditTransfer and,
     * after a successful request, stored under the setting key "last_balance_transfer_amount".
     */
    var currentNumber = ""
    /**
     * Raw number of the entry picked in onSelected; startSelectedConversation sends it when the
     * picked row has a contact.
     */
    var selectedNumber: String = ""
    /**
     * A single message object is reused for every transfer target: startChatWithFlag overwrites
     * its msgInfo and msg on each call before adding it.
     */
    private val draftMessage = ZangiMessage()
    /**
     * Copied into draftMessage.msgInfo and passed along to every ConfirmTransferFragment this
     * screen creates.
     */
    var messageInfo = ""
    /**
     * Receives the confirm screen to display; when it is null, the safe calls skip it and nothing
     * is shown.
     */
    var replaceListener: ReplaceFragmentListener? = null
    /**
     * Most recently created confirm screen; sendTransferRequest shows and hides the view returned
     * by its startRecordVideo() around the network call.
     */
    var transferFragment: ConfirmTransferFragment? = null
    /**
     * Snapshot of the transfer adapter's list taken in onSelected, so the stored position refers
     * to the filtered list the user actually tapped.
     */
    private var displayedItems: List<ForwardItem>? = null

    init {
        // Screen id and pending number are set at construction, before any lifecycle callback
        // runs.
        setCurrentScreen(ScreenId.ABOUT_T)
        setPendingNumber(tag)
    }

    /**
     * The send button is shown only while at least one item is selected; it runs after every
     * selection change or chip removal and touches verticalAdapter, so it only applies in forward
     * mode.
     */
    private fun updateSandButtonVisibility() {
        if (verticalAdapter.selectedItems.size > 0) {
            sandButton.visibility = View.VISIBLE
        } else {
            sandButton.visibility = View.GONE
        }
    }

    /**
     * Implemented by the host so this fragment can swap itself for a ConfirmTransferFragment.
     */
    interface ReplaceFragmentListener {
        fun replaceFragment(fragment: Fragment)
    }

    /**
     * Every branch compares against FORWARD only, so TRANSFER and a null forwardMode both take the
     * transfer paths.
     */
    enum class ForwardMode(value: Int) {
        FORWARD(0),
        TRANSFER(1)
    }

    lateinit var rootView: View
    /**
     * Initialized only in forward mode; anything that reads it (send, refresh, selection
     * callbacks) must stay on forward-mode paths or the lateinit access throws.
     */
    private lateinit var verticalAdapter: ForwardListAdapter
    /**
     * Built on verticalAdapter.selectedItems itself, so both adapters read one list and the strip
     * needs only change notifications, not copies.
     */
    private lateinit var horizontalAdapter: ForwardHorizontalAdapter
    private lateinit var layoutManagerHorizontal: LinearLayoutManager
    /**
     * Initialized only in transfer mode, in onCreateView.
     */
    private lateinit var transferVerticalAdapter: TransferContactListAdapter
    /**
     * Full unfiltered list, rebuilt in place by loadDataSource; adapters are given this same
     * instance, so a clear and refill changes their contents before any notify call.
     */
    private val dataSource = ArrayList<ForwardItem>()
    private lateinit var recyclerViewHorizontal: RecyclerView
    private lateinit var sandButton: FloatingActionButton
    private lateinit var recyclerViewMsg: RecyclerView
    var forwardMode: ForwardMode? = null
    private var progressBarView: View? = null
    /**
     * Message ids read from the host intent; when present they take precedence over every other
     * message source.
     */
    private var forwardIds: List<String>? = null
    /**
     * Messages resolved by forwardSelectedItems; forwardToConversation does nothing while this is
     * null, and startChatWithFlag dereferences it with !! in forward mode.
     */
    private var messages: MutableList<ZangiMessage>? = null
    /**
     * Set by canStartChatWith when a target is blocked, which keeps forwardSelectedItems from
     * finishing; onResume clears it.
     */
    private var navigationBlocked = false

    /**
     * With more than one selected target, returns the selected conversations' JIDs, setting the
     * result only when the host is ForwardMessageActivity, then finishes and returns early.
     * Contact items have no conversation, so filterNotNull drops them; two chats plus one contact
     * give a list of two JIDs. With one or no selection it finishes and then either clears
     * ChatScreenManager.forwardIsSalected or, in send-file mode, closes the gallery browser.
     */
    private fun finishWithResult() {
        verticalAdapter.let {
            if (it.selectedItems.size > 1) {
                val conversationList = it.selectedItems.map { item -> item.conversation?.conversationJid }.filterNotNull()
                val intent1 = Intent()
                intent1.putExtra("SENDED", true)
                intent1.putExtra("SELECTED_CONVERSATIONS_LIST", conversationList as ArrayList<String>)
                if (activity is ForwardMessageActivity) {
                    activity?.setResult(Activity.RESULT_OK, intent1)
                }
                activity?.finish()
                return
            }
        }
        activity?.finish()
        if (!sendFileMode) {
            ChatScreenManager.forwardIsSalected = false
        } else {
            ApplicationGalleryBrowser.sInstance?.finish()
        }
    }

    /**
     * The chip is deselected in the vertical adapter first, which shrinks the shared selectedItems
     * list. The strip is then told about the removal and about the range from that position
     * onward, so later chips rebind at their shifted positions.
     */
    override fun onItemRemoved(position: Int) {
        verticalAdapter.deselectItem(position)
        horizontalAdapter.notifyItemRemoved(position)
        horizontalAdapter.notifyItemRangeChanged(position, verticalAdapter.selectedItems.size)
        updateSandButtonVisibility()
    }

    /**
     * Set by forwardSelectedItems when the intent title is the send-file title; it changes the
     * cleanup done in finishWithResult and after a chat opens.
     */
    private var sendFileMode = false

    /**
     * Rebuilds dataSource in a fixed order: "you" title, own chat, recent-chats title and chats,
     * contacts title and contacts. A section title is added only when its section has entries.
     */
    private fun loadDataSource() {
        dataSource.clear()
        Logger.info(tag, "getDataSource -> START")
        val msgList = MessageTextHelper.searchChats("", false)
        Logger.info(tag, "getDataSource -> MSG LIST FINISH")
        // Only contacts flagged isZangi become forward targets.
        val list = ZangiEngine.getInstance().contactService.contactsCache.getSortedContacts().filter { it.isZangi }
        Logger.info(tag, "getDataSource -> DB FINISH")
        val myPhone = Engine.getInstance().zangiProfileService.myProfile
        // When there is no profile, the personal row holds an empty Conversation; otherwise it is
        // a single chat with the user's own number, normalized to E.164 with the local zip code.
        val myConversation = Conversation()
        myPhone?.let {
            val validatedNumber = PhoneUtils.getE164Number(it.key,
                    PhoneUtils.getZipCode(), false)
            myConversation.createSingleChat(validatedNumber)
        }
        val favoriteTypeObj = LinkedList<ForwardItem>()
        val chatTypeObj = LinkedList<ForwardItem>()

        // conversations matching one of the empty branches are left out
        for (obj in msgList) {
            val item = obj as Conversation
            when {
                // Personal and kicked conversations are excluded.
                item.isPersonal || item.isKicked -> {
                }
                // Conversations with a blocked number are excluded.
                engine.callService.getBlockedNumber(item.e164number) != null -> {
                }
                // Conversations from the server are excluded; the !! throws if isFromServer is
                // null.
                item.isFromServer!! -> {
                }
                // A chat whose number is a cached contact id is excluded from the chat section. A
                // number containing "gid" in any case fails the check before toLong, so it is kept
                // as a chat.
                item.e164number != null && (!TextUtils.isEmpty(item.e164number) && !item.e164number!!.contains("gid", true) && ContactCache.containsId(item.e164number!!.toLong())) -> {
                }
                else -> {
                    // Chat rows use id -100L and carry only the conversation.
                    chatTypeObj.add(ForwardItem(-100L, null, item, ForwardItemType.CHAT_TYPE, null, false))
                }
            }
        }

        Logger.info(tag, "getDataSource -> MSG LIST FINISH")

        list?.let { contacts ->
            for (i in contacts.indices) {
                // A contact is hidden only when all three hold: SHOW_MY_CONTACT is off, the
                // contact isMe, and its extId is in ContactCache. With SHOW_MY_CONTACT off, a
                // cached isMe contact is skipped while every non-me contact is added.
                if (!(AppConstants.SHOW_MY_CONTACT || !contacts[i].isMe) && ContactCache.containsId(contacts[i].extId)) {
                    // own contact is hidden here
                } else {
                    // extId is dereferenced with !!, so each listed contact must have one.
                    favoriteTypeObj.add(ForwardItem(contacts[i].extId!!, contacts[i], null, ForwardItemType.CONTACT_TYPE, null, false))
                }
            }
        }

        Logger.info(tag, "getDataSource -> contact LIST FINISH")

        // This title comes from the application context, while the later titles use the fragment's
        // getString, which needs the fragment to be attached.
        dataSource.add(ForwardItem(0L, null, null, ForwardItemType.TITLE_TYPE, MainApplication.getMainContext().getString(R.string.you), false))
        dataSource.add(ForwardItem(0L, null, myConversation, ForwardItemType.PERSONAL_TYPE, null, false))

        if (chatTypeObj.size > 0) {
            dataSource.add(ForwardItem(0L, null, null, ForwardItemType.TITLE_TYPE, getString(R.string.recent_chats), false))
        }
        dataSource.addAll(chatTypeObj)

        if (favoriteTypeObj.size > 0) {
            dataSource.add(ForwardItem(0L, null, null, ForwardItemType.TITLE_TYPE, getString(R.string.indicator_contacts), false))
        }

        dataSource.addAll(favoriteTypeObj)

        Logger.info(tag, "getDataSource -> FINISH")
    }

    /**
     * Rebuilds the list whenever contacts change and notifies whichever adapter the current mode
     * uses; onDestroyView removes the observer.
     */
    fun registerEventBus() {
        NotificationCenter.addObserver(this, NotificationId.CONTACT_LIST_CHANGED) {
            loadDataSource()
            if (forwardMode == ForwardMode.FORWARD) {
                verticalAdapter.notifyDataSetChanged()
            } else {
                transferVerticalAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Messages are taken from the first source that yields them: FORWARD_MESSAGE_IDS (looked up by
     * id, with unknown ids dropped), a non-empty FORWARD_MESSAGE_LIST, the static sharedMessages,
     * or a single FORWARD_MESSAGE. Every selected target is then dispatched, and the activity
     * finishes unless a blocked number stopped navigation.
     */
    fun forwardSelectedItems(mView: View) {
        val itemIntent = activity?.intent
        // The host intent must carry FORWARD_TITLE as an Int; if it is missing, the cast throws.
        val r = itemIntent?.getSerializableExtra(AppConstants.FORWARD_TITLE) as Int
        if (r == R.string.forward_title_send_file) {
            sendFileMode = true
        }
        forwardIds = itemIntent?.getStringArrayListExtra(AppConstants.FORWARD_MESSAGE_IDS)
        val otherItems = itemIntent?.getSerializableExtra(AppConstants.FORWARD_MESSAGE_LIST)
        progressBarView = mView.findViewById(R.id.progress_bar_rel)
        if (forwardIds != null) {
            messages = ArrayList(forwardIds!!.size)
            forwardIds!!.forEach { id ->
                val mess = Engine.getInstance().transportService.getMessageById(id)
                if (mess != null) {
                    messages!!.add(mess)
                }
            }
        } else if (otherItems != null && (otherItems as ArrayList<*>).size > 0) {
            messages = otherItems as MutableList<ZangiMessage>
        } else {
            // The progress bar is hidden and the 30-message limit applied only on this fallback
            // path, not on the id or list paths.
            progressBarView!!.visibility = View.GONE
            sharedMessages?.let {
                messages = it
            } ?: run {
                val selectedMess = itemIntent?.getSerializableExtra(AppConstants.FORWARD_MESSAGE)
                if (selectedMess != null) {
                    val message = selectedMess as ZangiMessage
                    messages = ArrayList(1)
                    messages!!.add(message)
                }
            }
            // For example, 31 shared messages show the limit toast and return before anything is
            // forwarded, leaving the screen open.
            if (messages != null && messages!!.size > 30) {
                Toast.makeText(context, context?.getString(R.string.gallery_selected_items_limit, 30),
                        Toast.LENGTH_SHORT).show()
                return
            }
        }

        Logger.info(tag, "FORWARD -> forward Item Count")
        val selectedItemsList = verticalAdapter.selectedItems
        // Duplicate entries are merged by ForwardItem equality before dispatch, while the "single
        // target" checks below still use the size of the original list.
        val uniqueSelectedItems = HashSet(selectedItemsList)

        for (item in uniqueSelectedItems) {
            if (item.conversation != null && item.conversation!!.conversationJid != "") {
                // With several targets each chat only receives the messages; with a single target
                // the chat is also opened and unread state is cleared through a notification.
                if (verticalAdapter.selectedItems.size > 1) {
                    forwardToConversation(item.conversation, false)
                } else {
                    forwardToConversation(item.conversation, true)
                    NotificationCenter.postNotification(NotificationId.REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE, null)
                }
            } else if (item.contact != null) {
                // A contact row with several numbers in items forwards to each number without
                // opening a chat; a single number opens the chat only when at most one target is
                // selected.
                if (item.items.size > 1) {
                    for (num in item.items) {
                        startChatWithFlag(num, item.contact, false)
                    }
                } else if (item.items.size > 0) {
                    startChatWithFlag(item.items[0], item.contact, verticalAdapter.selectedItems.size <= 1)
                }
            }
        }
        // When a blocked-number dialog set navigationBlocked, the screen stays open and selections
        // are kept.
        if (!navigationBlocked) {
            finishWithResult()
            val intent = Intent()
            NotificationCenter.postNotification(NotificationId.CLEAR_SELECTED_ITEMS, intent)
        }
    }

    /**
     * The list is loaded before any adapter exists, so each adapter starts with full data. Forward
     * mode builds the vertical list and the chip strip and registers this screen with
     * ChatScreenManager; transfer mode builds only the transfer list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.message_forward_fragment, container, false)
        sandButton = rootView.findViewById<FloatingActionButton>(R.id.sand_button)!!

        sandButton.setOnClickListener {
            forwardSelectedItems(rootView)
        }

        recyclerViewMsg = rootView.findViewById<RecyclerView>(R.id.forward_list)!!
        val layoutManager = LinearLayoutManager(context)
        recyclerViewMsg.layoutManager = layoutManager
        loadDataSource()

        if (forwardMode == ForwardMode.FORWARD) {
            verticalAdapter = ForwardListAdapter(activity!!, dataSource)
            verticalAdapter.setDelegate(WeakReference(this))
            recyclerViewMsg.adapter = verticalAdapter
            verticalAdapter.setLayoutManager(WeakReference(layoutManager))
            layoutManagerHorizontal = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

            recyclerViewHorizontal = rootView.findViewById<RecyclerView>(R.id.horizontal_recycler)!!
            recyclerViewHorizontal.setLayoutManager(layoutManagerHorizontal)

            // The 6dp side padding with clipToPadding off lets the first and last chips scroll
            // into the padded area rather than being cut off.
            recyclerViewHorizontal.setPadding(dpToPx(6), 0, dpToPx(6), 0)
            recyclerViewHorizontal.clipToPadding = false

            horizontalAdapter = ForwardHorizontalAdapter(context!!, verticalAdapter.selectedItems)
            horizontalAdapter.setDelegate(WeakReference(this))
            recyclerViewHorizontal.setItemAnimator(DefaultItemAnimator())
            recyclerViewHorizontal.adapter = horizontalAdapter

            // Held weakly, so ChatScreenManager can reach this screen without keeping it alive.
            ChatScreenManager.forwardScreenRef = WeakReference(this)
        } else {
            transferVerticalAdapter = TransferContactListAdapter(activity!!, dataSource)
            transferVerticalAdapter.setSelectionListener(this)
            recyclerViewMsg.adapter = transferVerticalAdapter
        }
        // Registered on each view creation and removed in onDestroyView, so observers follow the
        // view lifecycle.
        registerEventBus()
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The static handoff is cleared so a later forward screen does not pick up these messages.
        sharedMessages = null
        unregisterContactListener()
    }

    override fun onResume() {
        super.onResume()
        // Clears the blocked flag so a later send can finish the screen again.
        navigationBlocked = false
    }

    companion object {
        /**
         * Process-wide handoff read by forwardSelectedItems when the intent carries neither ids
         * nor a message list.
         */
        var sharedMessages: ArrayList<ZangiMessage>? = null
    }

    /**
     * Prefix search over dataSource: names are compared lowercased, and number fields are compared
     * against the lowercased query. A section title is remembered when it is passed and inserted
     * just before the first matching row of its section. For example, with query "an" the
     * recent-chats title is emitted before chat "Anna" and not again before "Andrew". A null or
     * empty query restores the full list.
     */
    fun filterItems(text: String?) {
        if (text != null && text.isNotEmpty()) {
            val filterText = text.toLowerCase()
            val filtered = LinkedList<ForwardItem>()
            var recentTitle: ForwardItem? = null
            var contactTitleItem: ForwardItem? = null
            var favoritesTitleItem: ForwardItem? = null
            for (item in dataSource) {
                // Only chat, contact and favorite rows can match; the personal row and titles
                // never appear in results by themselves.
                if (item.type == ForwardItemType.FAVORITE_TYPE ||
                        item.type == ForwardItemType.CONTACT_TYPE ||
                        item.type == ForwardItemType.CHAT_TYPE) {
                    if (item.contact != null) {
                        if (item.contact!!.name.toLowerCase().startsWith(filterText)) {
                            if (item.type == ForwardItemType.CONTACT_TYPE) {
                                if (contactTitleItem != null) {
                                    filtered.add(contactTitleItem)
                                    contactTitleItem = null
                                }
                            } else if (item.type == ForwardItemType.FAVORITE_TYPE) {
                                if (favoritesTitleItem != null) {
                                    filtered.add(favoritesTitleItem)
                                    contactTitleItem = null
                                }
                            }
                            filtered.add(item)
                        } else if (item.contact!!.getNumbers() != null) {
                            for (number in item.contact!!.getNumbers()) {
                                if (number.fullNumber!!.startsWith(filterText)) {
                                    if (item.type == ForwardItemType.CONTACT_TYPE) {
                                        if (contactTitleItem != null) {
                                            filtered.add(contactTitleItem)
                                            contactTitleItem = null
                                        }
                                    } else if (item.type == ForwardItemType.FAVORITE_TYPE) {
                                        if (favoritesTitleItem != null) {
                                            filtered.add(favoritesTitleItem)
                                            contactTitleItem = null
                                        }
                                    }

                                    filtered.add(item)
                                    break
                                } else {
                                    if (number.number != null && number.number!!.startsWith(filterText)) {
                                        if (item.type == ForwardItemType.CONTACT_TYPE) {
                                            if (contactTitleItem != null) {
                                                filtered.add(contactTitleItem)
                                                contactTitleItem = null
                                            }
                                        } else if (item.type == ForwardItemType.FAVORITE_TYPE) {
                                            if (favoritesTitleItem != null) {
                                                filtered.add(favoritesTitleItem)
                                                contactTitleItem = null
                                            }
                                        }

                                        filtered.add(item)
                                        break
                                    } else {
                                        if (number.e164Number != null && number.e164Number!!.startsWith(filterText)) {
                                            if (item.type == ForwardItemType.CONTACT_TYPE) {
                                                if (contactTitleItem != null) {
                                                    filtered.add(contactTitleItem)
                                                    contactTitleItem = null
                                                }
                                            } else if (item.type == ForwardItemType.FAVORITE_TYPE) {
                                                if (favoritesTitleItem != null) {
                                                    filtered.add(favoritesTitleItem)
                                                    contactTitleItem = null
                                                }
                                            }

                                            filtered.add(item)
                                            break
                                        }
                                    }
                                }
                            }

                        }
                    } else if (item.conversation != null) {
                        // Conversation rows match on name, then e164number, then displayNumber;
                        // the recent-chats title is emitted only for CHAT_TYPE rows.
                        if (item.conversation!!.name != null && item.conversation!!.name.toLowerCase().startsWith(filterText)) {
                            if (item.type == ForwardItemType.CHAT_TYPE) {
                                if (recentTitle != null) {
                                    filtered.add(recentTitle)
                                    recentTitle = null
                                }
                            }
                            filtered.add(item)
                        } else if (item.conversation!!.e164number != null && item.conversation!!.e164number!!.startsWith(filterText)) {
                            if (item.type == ForwardItemType.CHAT_TYPE) {
                                if (recentTitle != null) {
                                    filtered.add(recentTitle)
                                    recentTitle = null
                                }
                            }

                            filtered.add(item)

                        } else if (item.conversation!!.displayNumber != null && item.conversation!!.displayNumber.startsWith(filterText)) {
                            if (item.type == ForwardItemType.CHAT_TYPE) {
                                if (recentTitle != null) {
                                    filtered.add(recentTitle)
                                    recentTitle = null
                                }
                            }

                            filtered.add(item)
                        }
                    }
                } else if (item.type == ForwardItemType.TITLE_TYPE) {
                    if (item.title == getString(R.string.favorites)) {
                        favoritesTitleItem = item
                    }
                    if (item.title == getString(R.string.recent_chats)) {
                        recentTitle = item
                    }
                    if (item.title == getString(R.string.indicator_contacts)) {
                        contactTitleItem = item
                    }
                }
            }
            if (this.forwardMode == ForwardMode.FORWARD) {
                // Forward mode shows the filtered rows as they are, even when empty.
                verticalAdapter.setDataSource(filtered)
            } else {
                // In transfer mode, when nothing matched locally, a contact search is tried. If
                // anything is found, SEARCH_TYPE rows are dropped; otherwise a single SEARCH_TYPE
                // row with id 1000L holding the typed text is shown, and onSelected later treats
                // its title as a number.
                if (filtered.size == 0) {
                    collectForwardInfos(filterText, filtered)
                }
                if (filtered.size > 0) {
                    for (i in filtered.size - 1 downTo 0) {
                        if (filtered[i].type == ForwardItemType.SEARCH_TYPE) {
                            filtered.removeAt(i)
                        }
                    }
                } else {
                    filtered.add(ForwardItem(1000L, null, null, ForwardItemType.SEARCH_TYPE, filterText, false))
                }

                transferVerticalAdapter.setDataSource(filtered)
            }

        } else {

            if (this.forwardMode == ForwardMode.FORWARD) {
                verticalAdapter.setDataSource(dataSource)
            } else {
                transferVerticalAdapter.setDataSource(dataSource)
            }
        }

    }

    /**
     * The contact search uses the last filter section saved in settings, defaulting to ALL, and
     * appends every dataSource row whose contact extId equals a result's extId, comparing every
     * row with every result.
     */
    fun collectForwardInfos(text: String?, forwardInfos: LinkedList<ForwardItem>) {
        val filterSection = SettingsManager.getInstance().getInt("lastSelectedMenuOption", ContactFilter.ALL.value())
        val contactList = getContactManager().searchContacts(text, filterSection, false)
        for (item in dataSource) {
            for (contact in contactList) {
                if (item.contact?.extId == contact.extId) {
                    forwardInfos.add(item)
                }
            }
        }
    }

    /**
     * The number is normalized to E.164 with the local zip code, and the !! throws if
     * normalization fails. An existing conversation with that name is reused, otherwise a new
     * single chat is created. After resetting ChatScreenManager, the chat opens in HomeActivity's
     * drawer layout when that activity exists.
     */
    override fun startChat(number: String?, ignoreTransfer: Boolean) {
        val jid = PhoneUtils.getE164Number(number,
                PhoneUtils.getZipCode(), false)
        Logger.info(tag, "!!!!!Start conversation with ${jid!!}")
        var conversation = Engine.getInstance().transportService.getConversationByName(jid)
        if (conversation == null) {
            conversation = Conversation()
            conversation.createSingleChat(jid)
        }

        ChatScreenManager.reset()
        val homeActivity = HomeActivity.getInstance()
        if (homeActivity == null) {
            ChatScreenManager.openConversation(conversation, null, null, null)
        } else {
            ChatScreenManager.openConversation(conversation, homeActivity, R.id.drawer_layout, null)
        }
    }

    /**
     * Invalid numbers show a toast, and blocked numbers stop here through canStartChatWith.
     * Forward mode sends the resolved messages; transfer mode sends draftMessage. When finish is
     * set, the chat is opened, any media browser or gallery preview over a visible chat is closed,
     * and the activity finishes with RESULT_OK.
     */
    private fun startChatWithFlag(number: String, contact: ZangiContact?, finish: Boolean) {
        Logger.info("ssssssssss", "FORWARD -> startConversation START")
        val jid = PhoneUtils.getE164Number(number, PhoneUtils.getZipCode(),
                false)
        if (jid != null) {
            if (activity != null && canStartChatWith(jid, activity!!)) {
                if (forwardMode == ForwardMode.FORWARD) {
                    ChatScreenManager.forwardMessages(jid, messages!!, false)
                } else {
                    val msgList = ArrayList<ZangiMessage>()
                    draftMessage.msgInfo = messageInfo
                    if (contact != null) {
                        // The draft text is the contact's name; for example, first name "Ann" with
                        // last name "Lee" gives "Ann Lee", and with a null last name just "Ann".
                        draftMessage.msg = contact.firstName + (if (contact.lastName != null) " " + contact.lastName else "")
                    } else {
                        // Without a contact, the number itself is used, with "+" prepended when
                        // absent; "12345" becomes "+12345".
                        if (!number.contains("+")) {
                            draftMessage.msg = "+$number"
                        } else {
                            draftMessage.msg = number
                        }
                    }
                    msgList.add(draftMessage)

                    ChatScreenManager.forwardMessages(jid, msgList, false)
                }
                if (finish) {
                    // The chat opens by the first path that applies: by JID when ChatScreenManager
                    // has an activity, by broadcast into the visible video-call screen, or else
                    // through startChat.
                    val ref = ChatScreenManager.activityRef
                    if (null != ref) {
                        val intent = Intent()
                        intent.putExtra("com.zalrebex.sociosnetwork.c_jid", jid)
                        val hActivity = HomeActivity.getInstance()
                        if (hActivity != null) {
                            ChatScreenManager.openConversation(intent, hActivity, R.id.drawer_layout)
                        } else {
                            ChatScreenManager.openConversation(intent, null, null)
                        }
                    } else if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.isVideoScreenVisible) {
                        MainApplication.getMainContext().sendBroadcast(Intent(AppConstants.SHOW_CHAT_IN_VIDEO_CALL_ACTION).putExtra("com.zalrebex.sociosnetwork.c_jid", jid).putExtra("show", true))
                        Logger.info("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_instrue")
                    } else if (contact == null) {
                        startChat(number, false)
                    } else {
                        startChat(number, false)
                    }
                    // A conversation screen that is visible and actually on screen gets its media
                    // browser closed, or, in send-file mode, the gallery's full preview dismissed.
                    val cRef = ChatScreenManager.conversationScreenRef
                    if (cRef != null) {
                        val cFragment = cRef.get()
                        if (cFragment != null && cFragment.isVisible()) {
                            val homeActivity = HomeActivity.getInstance()
                            if (cFragment.getView() != null && cFragment.getView()!!.getGlobalVisibleRect(Rect()) && homeActivity != null) {
                                if (!sendFileMode) {
                                    cFragment.closeMediaBrowserIfOpen(homeActivity)
                                } else {
                                    val galleryFragment = homeActivity.supportFragmentManager.findFragmentByTag(GalleryBrowserFragment.TAG)
                                    if (galleryFragment != null) {
                                        (galleryFragment as GalleryBrowserFragment).dismissFullPreview()
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs after whichever open path was taken.
                if (finish) {
                    activity?.setResult(Activity.RESULT_OK)
                    activity?.finish()
                }
            }
        } else {
            showToastRes(R.string.invalid_number)
        }
    }

    /**
     * A contact row sends selectedNumber directly. Otherwise the row title is used as the number:
     * kept as is when it has no "+" and does not start with '0', and normalized to E.164
     * otherwise. An unknown number is checked with the server on a background thread first; a
     * known internal number is sent at once, and a known non-internal one is ignored. The method
     * returns false in every case.
     */
    fun startSelectedConversation(): Boolean {
        val item = displayedItems!![selectedPosition!!]
        val contact = item.contact
        if (contact != null) {
            sendTransferRequest(selectedNumber, contact)
        } else {
            displayedItems!![selectedPosition!!].title!!.let { num ->
                val number1 = if (!num.contains("+") && num[0] != '0') {
                    num
                } else {
                    PhoneUtils.getE164Number(num, PhoneUtils.getZipCode(), false)
                }
                val contactNumber = Engine.getInstance().transportService.getContactNumber(number1)
                if (contactNumber == null) {
                    Thread {
                        val nums = ArrayList<String>()
                        nums.add(number1)
                        val result = HttpRequestService.getInstance().checkNumbers(nums, false)
                        if (result != null && result.isOk) {
                            // A body equal to "INVALID" shows the invalid toast, a non-empty body
                            // sends the transfer, and an empty body shows the not-a-Zangi-number
                            // toast. A failed request shows the connection error; each UI step is
                            // posted to the main handler.
                            if (result.body.equals("INVALID") && activity != null) {
                                MainApplication.getMainHandler().post {
                                    showToastRes(R.string.invalid_number)
                                }
                            } else if (result.body.size > 0) {
                                MainApplication.getMainHandler().post {
                                    // The original title is passed, because sendTransferRequest
                                    // applies its own normalization.
                                    sendTransferRequest(num, null)
                                }
                                // The blocked-number notice is posted after the transfer, so both
                                // can happen for one number.
                                if (Engine.getInstance().callService.getBlockedNumber(num) != null && activity != null) {
                                    MainApplication.getMainHandler().post {
                                        showInfoMessage(activity, R.string.could_not_add_blocked_num)
                                    }
                                }
                            } else if (activity != null) {
                                MainApplication.getMainHandler().post {
                                    showToastRes(R.string.titel_not_zangi_number)
                                }
                            }
                        } else if (activity != null) {
                            MainApplication.getMainHandler().post {
                                showToastRes(R.string.not_connected_system_error)
                            }
                        }
                    }.start()
                } else if (contactNumber.isInternal) {
                    sendTransferRequest(num, null)
                }
            }
        }
        return false
    }

    /**
     * AddContact is handed a static ContactInfoItem with one empty number slot and started with
     * request code 100.
     */
    override fun onCreateContactClicked() {
        val contactInfoItem = ContactInfoItem()
        val intent = Intent(context, AddContact::class.java)
        val numbers = ArrayList<String>()
        numbers.add("")
        contactInfoItem.numbers = numbers
        AddContact.contactInfoItem = contactInfoItem
        startActivityForResult(intent, 100)
    }

    /**
     * Posts the rebuild to the main handler and gives the vertical adapter the full list. It uses
     * verticalAdapter, so it is meant for forward mode only. The isAdded check runs before
     * posting, not when the post executes.
     */
    fun refreshDataSource() {
        if (isAdded && context != null) {
            MainApplication.getMainHandler().post {
                loadDataSource()
                verticalAdapter.setDataSource(dataSource)
                verticalAdapter.notifyDataSetChanged()
            }
        }
    }

    fun unregisterContactListener() {
        // Removes this fragment from every notification id, not only the contact-list one.
        NotificationCenter.removeObserverFromAll(this)
    }

    /**
     * A newly selected item is treated as the last entry of the shared list; after a third
     * selection the strip inserts at index 2 and scrolls there with a 2px offset. A deselection
     * refreshes the whole strip, because its index is not passed in.
     */
    override fun onSelectionChanged(position: Int, selected: Boolean) {
        if (selected) {
            horizontalAdapter.notifyItemInserted(verticalAdapter.selectedItems.size - 1)
            layoutManagerHorizontal.scrollToPositionWithOffset(verticalAdapter.selectedItems.size - 1, 2)
        } else {
            horizontalAdapter.notifyDataSetChanged()
        }

        updateSandButtonVisibility()
    }

    /**
     * Null, system and JID-less conversations are skipped, and nothing is sent while messages is
     * null. The block check uses e164number, while forwarding uses conversationJid with the group
     * flag. With icForLogic set, the chat is also opened and the screen finishes; otherwise the
     * messages are only sent.
     */
    private fun forwardToConversation(conv: Conversation?, icForLogic: Boolean) {
        Logger.info(tag, "FORWARD -> chatItemClickFunctional START")
        if (conv != null && !conv.isSystemMessage && conv.conversationJid != null) {
            val number = conv.e164number

            if (canStartChatWith(number, activity!!) && messages != null) {
                Logger.info(tag, "FORWARD -> chatItemClickFunctional in function")
                ChatScreenManager.forwardMessages(conv.conversationJid!!, messages!!, conv.isGroup)
                if (icForLogic) {
                    val ref = ChatScreenManager.activityRef
                    if (null != ref) {
                        val intent = Intent()
                        intent.putExtra("com.zalrebex.sociosnetwork.c_jid", conv.conversationJid)
                        val hActivity = HomeActivity.getInstance()
                        if (hActivity != null) {
                            ChatScreenManager.openConversation(intent, hActivity, R.id.drawer_layout)
                        } else {
                            ChatScreenManager.openConversation(intent, null, null)
                        }
                    } else if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.isVideoScreenVisible) {
                        MainApplication.getMainContext().sendBroadcast(Intent(AppConstants.SHOW_CHAT_IN_VIDEO_CALL_ACTION).putExtra("com.zalrebex.sociosnetwork.c_jid", conv.conversationJid).putExtra("show", true))
                        Logger.info("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_rtom videotrue")
                    } else {
                        // Marked complete before it is opened directly by ChatScreenManager.
                        conv.isComplete = true
                        ChatScreenManager.openConversation(conv)
                    }
                    val cRef = ChatScreenManager.conversationScreenRef
                    if (cRef != null) {
                        val cFragment = cRef.get()
                        if (cFragment != null && cFragment.isVisible()) {
                            val rect = Rect()
                            val homeActivity = HomeActivity.getInstance()
                            if (cFragment.getView() != null && cFragment.getView()!!.getGlobalVisibleRect(rect) && homeActivity != null) {
                                if (!sendFileMode) {
                                    cFragment.closeMediaBrowserIfOpen(homeActivity)
                                } else {
                                    val galleryFragment = homeActivity.supportFragmentManager.findFragmentByTag(GalleryBrowserFragment.TAG)
                                    if (galleryFragment != null) {
                                        (galleryFragment as GalleryBrowserFragment).dismissFullPreview()
                                    }
                                }
                            }
                        }
                    }
                    finishWithResult()
                }
            }
        }
    }

    /**
     * Stores the tapped position and a snapshot of the adapter list, and refreshes the contact
     * from ContactCache by extId, falling back to the row's copy. A contact with several Zangi
     * numbers gets a picker dialog, and one with a single number goes straight to the confirm
     * screen. A row without a contact uses its title as both name and number after a server check.
     */
    override fun onSelected(pos: Int?) {
        selectedPosition = pos
        displayedItems = transferVerticalAdapter.dataSource
        val item = displayedItems!![pos!!]
        var contact = item.contact
        contact?.let {
            val extId = it.extId
            if (extId != null) {
                contact = ContactCache.findContactById(extId) ?: it
            }
        }
        val c = contact
        if (c != null) {
            val firstName = c.name
            val numbers = c.onlyZangiNumbersList
            // A null number list does nothing; the single-number branch expects at least one
            // entry.
            numbers?.let { nums ->
                if (nums.size > 1) {
                    val dialogBuilder = DialogUtils.createBuilder(context)
                    dialogBuilder.setAdapter(AledtDialogAdapter(context, c, AledtDialogAdapter.ContactSelectionMode.ZANGI_CONTACTS)) { _, position ->
                        val newPhone = nums[position]
                        val newLabel = newPhone.label ?: ""
                        // The shown target is the email when one is present, otherwise the number,
                        // while selectedNumber always keeps the number.
                        val newNumber = if (TextUtils.isEmpty(nums[position].email)) nums[position].number else nums[position].email
                        selectedNumber = newPhone.number ?: ""
                        transferFragment = ConfirmTransferFragment.newInstance(firstName, currentNumber, newNumber ?: "", newLabel, pos, messageInfo)
                        replaceListener?.replaceFragment(transferFragment!!)
                    }
                    val dialog = dialogBuilder.create()
                    dialog.show()
                    val window = dialog.window!!
                    window.setLayout(DialogUtils.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
                } else {
                    val number = if (TextUtils.isEmpty(nums[0].email)) nums[0].number ?: "" else nums[0].email ?: ""
                    selectedNumber = nums[0].number ?: ""
                    val label = nums[0].label ?: ""
                    val confirmFr = ConfirmTransferFragment.newInstance(firstName, currentNumber, number, label, pos, messageInfo)
                    transferFragment = confirmFr
                    replaceListener?.replaceFragment(confirmFr!!)
                }
            }
        } else {
            val name = item.title!!
            val number = item.title!!
            var label = ""

            item.contact?.let {
                it.numbers?.let { zNumbers ->
                    val found = zNumbers.find { num -> num.number == number }
                    found?.let { labeledNumber ->
                        labeledNumber.label?.let { numberLabel ->
                            label = numberLabel
                        }
                    }
                }
            }

            selectedNumber = number

            // The check runs on its own thread, and the result is handled through runOnUiThread,
            // which is skipped when the fragment has no activity.
            Thread {
                val nums = ArrayList<String>()
                nums.add(selectedNumber)
                val result = HttpRequestService.getInstance().checkNumbers(nums, false)
                activity?.runOnUiThread {
                    if (result != null && result.isOk) {
                        if (result.body.equals("INVALID")) {
                            showToastRes(R.string.invalid_number)
                        } else if (result.body.size > 0) {
                            transferFragment = ConfirmTransferFragment.newInstance(name, currentNumber, number, label, pos, messageInfo)
                            replaceListener?.replaceFragment(transferFragment!!)
                        } else {
                            showToastRes(R.string.titel_not_zangi_number)
                        }
                    } else {
                        showToastRes(R.string.not_connected_system_error)
                    }
                }
            }.start()
        }
    }

    /**
     * Text starting with "+" or '0' is normalized to E.164, and any other text is sent raw; if
     * normalization fails, the empty result means nothing is sent and no toast appears. The
     * confirm screen's progress view is shown during the request. Only an "OK" status saves
     * currentNumber, opens the chat with finish set and hides the view; every other outcome hides
     * it and shows the failure toast.
     */
    private fun sendTransferRequest(text: String, contact: ZangiContact?) {
        val number: String
        if (text.startsWith("+") ||
                text.startsWith('0')) {
            number = PhoneUtils.getE164Number(text,
                    PhoneUtils.getZipCode(), false) ?: ""
        } else {
            number = text
        }
        if (number.isNotEmpty()) {
            transferFragment?.startRecordVideo()?.setVisibility(View.VISIBLE)
            Thread {
                val result = HttpRequestService.getInstance().addCreditTransfer(number, currentNumber, false)
                activity?.runOnUiThread {
                    if (result != null && result.body != null) {
                        val status = result.status
                        if (status.result == "OK") {
                            settings.setString("last_balance_transfer_amount", currentNumber, true)
                            // The original text, not the normalized number, goes to
                            // startChatWithFlag, which normalizes again.
                            startChatWithFlag(text, contact, true)
                            transferFragment?.startRecordVideo()?.setVisibility(View.GONE)
                            return@runOnUiThread
                        }
                    }
                    transferFragment?.startRecordVideo()?.setVisibility(View.GONE)
                    showToastRes(R.string.transfer_faild_text)
                }
            }.start()
        }
    }

    /**
     * A blocked number shows the block dialog, returns false, and leaves navigationBlocked set
     * until onResume, so forwardSelectedItems will not close the screen.
     */
    fun canStartChatWith(number: String?, activity: Activity): Boolean {
        if (Engine.getInstance().callService.getBlockedNumber(number) != null) {
            navigationBlocked = true
            CallUtils.showBlockDialog(activity, number, null)
            return false
        }
        return true
    }
}
