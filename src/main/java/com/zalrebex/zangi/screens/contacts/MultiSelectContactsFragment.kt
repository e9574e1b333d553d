package com.zalrebex.zangi.screens.contacts

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.actions.ContactListMode
import com.zalrebex.zangi.adapter.ContactListAdapter
import com.zalrebex.zangi.adapter.MultiSelectAdapter
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.items.ContactEntry
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ContactsFragment
import com.zalrebex.zangi.screens.widget.CustomCheckBox
import java.lang.ref.WeakReference

/**
 * Contact picker opened with a ContactListMode under AppConstants.contactListModeKey. In
 * CONVERSTAION_CONTACTS mode a tap leaves the contact in ContactsManager and opens ContactsFragment
 * to send it; in the other modes contacts are ticked (the ticked ones also show in a horizontal
 * strip) and the done button invites, blocks or adds them to favorites.
 */
class MultiSelectContactsFragment : BaseCallScreenFragment(), ContactListAdapter.OnContactClickListener,
    MultiSelectAdapter.MultiSelectListener {

    /**
     * This mode applies when the opening extras carry no ContactListMode.
     */
    private var mode: ContactListMode = ContactListMode.INVITE_FRIENDS
    private var contactAdapter: ContactListAdapter? = null
    private var selectedAdapter: MultiSelectAdapter? = null
    private var selectedListView: RecyclerView? = null
    private var doneButton: Button? = null
    private val entries = ArrayList<ContactEntry>()
    /**
     * Holds the same ContactEntry objects as entries. An entry's isSelected must match whether it
     * is in this list.
     */
    private val selected = ArrayList<ContactEntry>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the activity's intent has any extras they are used, even without the mode key, which
        // leaves the mode at INVITE_FRIENDS.
        val extras = activity?.intent?.extras ?: getActivityArgs2()
        (extras.getSerializable(AppConstants.contactListModeKey) as? ContactListMode)?.let { mode = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL

        val searchView = EditText(ctx)
        searchView.setHint(R.string.search)
        searchView.setSingleLine()
        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                contactAdapter?.filter?.filter(s?.toString() ?: "")
            }
        })
        root.addView(searchView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        selectedAdapter = MultiSelectAdapter(ctx, selected)
        selectedAdapter?.setListener(WeakReference(this))
        selectedListView = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
            adapter = selectedAdapter
            // The strip is hidden until the first tick; updateSelection shows and hides it.
            visibility = View.GONE
        }
        root.addView(selectedListView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        contactAdapter = ContactListAdapter(ctx)
        contactAdapter?.setMultiSelectMode(mode == ContactListMode.CONVERSTAION_CONTACTS)
        contactAdapter?.setOnItemClickListener(this)
        val listView = RecyclerView(ctx)
        listView.layoutManager = LinearLayoutManager(ctx)
        listView.adapter = contactAdapter
        root.addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // CONVERSTAION_CONTACTS has no done button. doneButton then stays null, so updateSelection
        // skips it.
        if (mode != ContactListMode.CONVERSTAION_CONTACTS) {
            doneButton = Button(ctx).apply {
                setText(doneTitle())
                // The button stays off until a contact is ticked.
                isEnabled = false
                setOnClickListener { applyToSelected() }
            }
            root.addView(doneButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // This runs after contactAdapter exists, because loadEntries hands the list to it.
        loadEntries()
        return root
    }

    /** The contacts this mode offers: invites go to non-Zangi contacts, Zangi favorites to Zangi ones. */
    private fun loadEntries() {
        // Clearing first keeps a reload from duplicating entries.
        entries.clear()
        for (contact in Engine.getInstance().contactService.getContactsCache().getSortedContacts()) {
            // Modes not listed, such as BLOCK_CONTACTS and CONVERSTAION_CONTACTS, offer every
            // contact.
            val offered = when (mode) {
                ContactListMode.INVITE_FRIENDS, ContactListMode.INVITE_FRIENDS_FOR_GET_GIFT -> !contact.isZangi
                ContactListMode.ADD_TO_FAVORITES_ZANGI -> contact.isZangi && !contact.isFavorite
                ContactListMode.ADD_TO_FAVORITES_All -> !contact.isFavorite
                else -> true
            }
            if (offered) {
                entries.add(ContactEntry().apply { setContact(contact) })
            }
        }
        contactAdapter?.updateContacts(entries)
    }

    private fun doneTitle(): Int = when (mode) {
        ContactListMode.BLOCK_CONTACTS -> R.string.block_contact
        ContactListMode.ADD_TO_FAVORITES_All, ContactListMode.ADD_TO_FAVORITES_ZANGI -> R.string.add_to_favorites
        else -> R.string.invite
    }

    override fun onItemClick(checkBox: CustomCheckBox, position: Int, contact: ZangiContact) {
        if (mode == ContactListMode.CONVERSTAION_CONTACTS) {
            // The adapter has left the tapped contact in ContactsManager, where ContactsFragment reads it.
            getNavigationManager().openScreen(ContactsFragment::class.java)
            return
        }
        // A tapped contact that is not among the offered entries is ignored.
        val entry = entries.firstOrNull { it.contact == contact } ?: return
        entry.isSelected = !entry.isSelected
        // The tapped row's checkbox is updated directly instead of rebinding the row.
        checkBox.isCheked = entry.isSelected
        if (entry.isSelected) selected.add(entry) else selected.remove(entry)
        updateSelection()
    }

    /** A tap on a contact in the strip unticks it. */
    override fun onItemSelected(position: Int) {
        // A stale position from the strip is ignored.
        if (position < 0 || position >= selected.size) return
        // Clearing the flag and redrawing the list shows the entry unticked in the main list too.
        selected.removeAt(position).isSelected = false
        contactAdapter?.notifyDataSetChanged()
        updateSelection()
    }

    /**
     * Keeps the strip and the done button in step with selected: an empty selection hides the
     * strip and turns the button off.
     */
    private fun updateSelection() {
        selectedAdapter?.updateItems(selected)
        selectedListView?.visibility = if (selected.isEmpty()) View.GONE else View.VISIBLE
        doneButton?.isEnabled = selected.isNotEmpty()
    }

    private fun applyToSelected() {
        val contacts = selected.map { it.contact }
        when (mode) {
            ContactListMode.BLOCK_CONTACTS -> {
                // Numbers are normalised with the same zip code that is passed to block.
                val zipCode = PhoneUtils.getArmenianZipCode()
                val numbers = ArrayList<String>()
                for (contact in contacts) {
                    for (number in contact.numbers) {
                        PhoneUtils.toNumberWithoutPlus(number.number, zipCode, false)?.let {
                            // A number shared by several contacts is blocked once, and numbers
                            // that fail to normalise are skipped.
                            if (!numbers.contains(it)) numbers.add(it)
                        }
                    }
                }
                Engine.getInstance().callService.block(numbers, zipCode, null)
            }
            ContactListMode.ADD_TO_FAVORITES_All, ContactListMode.ADD_TO_FAVORITES_ZANGI -> {
                for (contact in contacts) {
                    Engine.getInstance().contactService.getContactsCache().setFavorite(contact, true)
                }
            }
            else -> {
                // Each contact gives only its first number, and contacts without numbers are
                // skipped. For example, numbers 111 and 222 give "111;222".
                val numbers = contacts.mapNotNull { contact -> contact.numbers.firstOrNull()?.number }
                sendInvitation(numbers.joinToString(";"))
            }
        }
        // The picker closes after every action.
        closeScreen()
    }
}
