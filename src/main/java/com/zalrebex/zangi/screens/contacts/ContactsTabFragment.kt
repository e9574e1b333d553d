package com.zalrebex.zangi.screens.contacts

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.actions.ContactListMode
import com.zalrebex.zangi.adapter.ContactsAdapter2
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment

/**
 * The contacts tab and contact picker: a searchable ContactsAdapter2 list whose taps depend on the
 * mode it was opened in (under the "ContactsMode" argument). In the contacts tab a tap opens the
 * contact's info screen; in SINGLE_CHAT it opens a chat with the contact; in the group modes it
 * ticks the contact.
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
        val listView = RecyclerView(ctx)
        listView.layoutManager = LinearLayoutManager(ctx)
        listView.adapter = contactsAdapter
        content.addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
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
            else -> {
                val extId = contact.extId ?: return
                checkedMap[extId] = checkedMap[extId] != true
                contactsAdapter?.notifyItemChanged(position)
            }
        }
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
        val number = contact?.numbers?.firstOrNull()?.number ?: return
        sendInvitation(number)
    }

    private fun openContact(contact: ZangiContact) {
        ContactsManager.setCurrentContact(contact)
        getNavigationManager().openScreen(ContactInfoFragmentView::class.java)
    }
}
