package com.zalrebex.zangi.screens.contacts

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.ContactListMode
import com.zalrebex.zangi.adapter.ContactsAdapter2
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager

/**
 * The contacts tab and contact picker: a searchable ContactsAdapter2 list whose taps depend on the
 * mode it was opened in (under the "ContactsMode" argument). In the contacts tab a tap opens the
 * contact's info screen; in SINGLE_CHAT it opens a chat with the contact; in the group modes it
 * ticks the contact. In GROUP_INFO the group's members (ChatScreenManager.contactList) show ticked
 * and the contacts ticked here are added to the group (the "conversation" argument) on confirm; in
 * GROUP_CHAT (a contact's "Create group", that contact ticked, or a new conversation's title) confirm
 * creates a group of the ticked, under the name typed in the group name field above it.
 */
class ContactsTabFragment : BaseCallScreenFragment() {

    enum class ContactsMode {
        CONTACTS, SINGLE_CHAT, GROUP_CHAT, GROUP_INFO, GROUP_CALL
    }

    /** Rows of the favorites strip report here. */
    interface FavoriteClickListener {
        fun onFavoriteClick(contact: ZangiContact?)
        fun onFavoriteLongClick(contact: ZangiContact?)
    }

    companion object {
        /** The group's current members, left here by the group info screen before it opens a picker. */
        @JvmStatic var pendingMembers: List<ChatMember>? = null
    }

    @JvmField var progressLayout: View? = null
    private var mode = ContactsMode.CONTACTS
    private var contactsAdapter: ContactsAdapter2? = null
    private val checkedMap = HashMap<Long, Boolean>()
    /** GROUP_INFO's ticks: the members' numbers (keys below memberCount), then the contacts picked here. */
    private val numberMap = HashMap<Int, ContactNumber>()
    private var memberCount = 0
    /** GROUP_CHAT's group name field. */
    private var groupName: EditText? = null

    private val favoriteClickListener = object : FavoriteClickListener {
        override fun onFavoriteClick(contact: ZangiContact?) {
            contact?.let { openContact(it) }
        }

        override fun onFavoriteLongClick(contact: ZangiContact?) {
            showContactOptions(contact)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (arguments?.getSerializable("ContactsMode") as? ContactsMode)?.let { mode = it }
        // the contact whose info screen asked for a group is its first member
        arguments?.getLong("com.zalrebex.sociosnetwork.selectedcontactextid")?.takeIf { it != 0L }?.let { checkedMap[it] = true }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = FrameLayout(ctx)
        val content = LinearLayout(ctx)
        content.orientation = LinearLayout.VERTICAL

        val searchView = EditText(ctx)
        searchView.setHint(R.string.search)
        searchView.setSingleLine()
        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                contactsAdapter?.filter?.filter(s?.toString() ?: "")
            }
        })
        content.addView(searchView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        contactsAdapter = ContactsAdapter2(this, ctx, mode)
        contactsAdapter?.setCheckedMap(checkedMap)
        if (mode == ContactsMode.GROUP_INFO) {
            ChatScreenManager.contactList?.forEachIndexed { i, number -> numberMap[i] = number }
            memberCount = numberMap.size
            contactsAdapter?.setNumberMap(numberMap)
        }
        val listView = RecyclerView(ctx)
        listView.layoutManager = LinearLayoutManager(ctx)
        listView.adapter = contactsAdapter
        content.addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        if (mode == ContactsMode.GROUP_CHAT) {
            val name = EditText(ctx)
            name.setHint(R.string.room_settings_name_title)
            name.setSingleLine()
            content.addView(name, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            groupName = name
        }
        if (mode == ContactsMode.GROUP_INFO || mode == ContactsMode.GROUP_CHAT) {
            val confirm = Button(ctx)
            confirm.setText(if (mode == ContactsMode.GROUP_INFO) R.string.add_members_text else R.string.create_group)
            confirm.setOnClickListener { if (mode == ContactsMode.GROUP_INFO) addPickedMembers() else createGroupOfPicked() }
            // as in group info's name editor, confirm stays off while the group name is blank
            groupName?.let { name ->
                confirm.isEnabled = false
                name.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        confirm.isEnabled = !s.isNullOrBlank()
                    }
                })
            }
            content.addView(confirm, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        root.addView(content)

        val progress = FrameLayout(ctx)
        progress.isClickable = true
        progress.addView(ProgressBar(ctx), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        progress.visibility = View.GONE
        root.addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        progressLayout = progress

        // An empty query loads the list for the mode.
        contactsAdapter?.filter?.filter("")
        return root
    }

    fun showErrorMessage(resId: Int) {
        progressLayout?.visibility = View.GONE
        showToastRes(resId)
    }

    /** The handler of the favorites rows. */
    fun startRecordVideo(): FavoriteClickListener = favoriteClickListener

    fun onItemClick(view: View, position: Int) {
        val item = contactsAdapter?.getItem(position) ?: return
        val contact = item.contactObj
        if (contact == null) {
            // A "not found" row carries the typed number or email.
            if (item.notFinded.isNotEmpty()) {
                if (mode == ContactsMode.CONTACTS || mode == ContactsMode.SINGLE_CHAT) {
                    startChat(item.notFinded, false)
                } else {
                    showErrorMessage(if (item.notFinded.contains("@")) R.string.invalid_email else R.string.invalid_number)
                }
            }
            return
        }
        when (mode) {
            ContactsMode.CONTACTS -> openContact(contact)
            ContactsMode.SINGLE_CHAT -> {
                startChat(item.fullNumber.ifEmpty { contact.numbers.firstOrNull()?.number }, false)
                closeScreen()
            }
            ContactsMode.GROUP_INFO -> {
                val ticked = numberMap.entries.firstOrNull { contact.numbers.contains(it.value) }
                // a member's contact stays ticked
                if (ticked == null) {
                    contact.numbers.firstOrNull()?.let { numberMap[(numberMap.keys.maxOrNull() ?: -1) + 1] = it }
                } else if (ticked.key >= memberCount) {
                    numberMap.remove(ticked.key)
                }
                contactsAdapter?.notifyItemChanged(position)
            }
            else -> {
                val extId = contact.extId ?: return
                checkedMap[extId] = checkedMap[extId] != true
                contactsAdapter?.notifyItemChanged(position)
            }
        }
    }

    /** Adds each contact picked in GROUP_INFO to the group and closes the picker. */
    private fun addPickedMembers() {
        val conversation = arguments?.getSerializable("conversation") as? Conversation ?: return
        for ((key, number) in numberMap) {
            val jid = PhoneUtils.toNumberWithoutPlus(number.number, PhoneUtils.getZipCode(), false)
            if (key >= memberCount && !jid.isNullOrEmpty()) {
                ZangiEngine.getInstance().socketService.addMember2(conversation, ChatMember(jid, MemberRole.MEMBER), true)
            }
        }
        closeScreen()
    }

    /** Creates a group of the contacts ticked in GROUP_CHAT under the name typed, this user its owner, and closes the picker. */
    private fun createGroupOfPicked() {
        val numbers = checkedMap.filterValues { it }.keys.mapNotNull { ContactCache.findContactById(it)?.numbers?.firstOrNull() }
        if (numbers.isEmpty()) return
        val group = ZangiGroup()
        group.createGroupChat(numbers, groupName?.text?.toString()?.trim() ?: "", "")
        val conversation = ZangiEngine.getInstance().transportService.getOrCreateGroupConversation(group.filedUid) ?: return
        conversation.zangiGroup?.let { group.filedId = it.filedId }
        conversation.zangiGroup = group
        (ZangiEngine.getInstance().socketService as MessagingService).setConversationPinnedState(conversation)
        // a new conversation that asked for the picker opens the group in its place
        NotificationCenter.postNotification(NotificationCenter.NotificationId.SC_CONFIRM_CREATE_GROUP, conversation)
        closeScreen()
    }

    fun openNewContact() {
        AbstractZangiActivity.startAddContactActivity(activity, false)
    }

    fun openAddToFavorites() {
        val bundle = Bundle()
        bundle.putSerializable(AppConstants.contactListModeKey, ContactListMode.ADD_TO_FAVORITES_All)
        getNavigationManager().openScreen(MultiSelectContactsFragment::class.java, bundle)
    }

    /** A contact that is not on Zangi is offered an invitation. */
    fun showContactOptions(contact: ZangiContact?) {
        if (contact?.isZangi == true) return
        val number = contact?.numbers?.firstOrNull()?.number ?: return
        sendInvitation(number)
    }

    private fun openContact(contact: ZangiContact) {
        ContactsManager.setCurrentContact(contact)
        getNavigationManager().openScreen(ContactInfoFragmentView::class.java)
    }
}
