package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.BlockContactsListAdapter
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.items.ContactProfile
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment

/**
 * Lists the numbers held by the block service, each under its contact's name when the number is
 * in the contacts, else under the number itself.
 */
class BlockContactsFragment : BaseCallScreenFragment() {

    companion object {
        private val TAG = BlockContactsFragment::class.java.canonicalName
    }

    init {
        // Registered the same way as the other settings screens under MORE_T.
        setPendingNumber(TAG)
        setCurrentScreen(ScreenId.MORE_T)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.block_contact_list_fragment, container, false)
        val listView = view.findViewById<ListView>(R.id.blocked_contact_list)!!
        // The list is read once, when the view is created. Numbers blocked or unblocked while the
        // screen is open don't show until it is rebuilt.
        val items = ZangiEngine.getInstance().blockService.blockedNumbers.map { toContactProfile(it) }
        listView.adapter = BlockContactsListAdapter(items, inflater.context)
        return view
    }

    private fun toContactProfile(blocked: ZangiBlockNumber): ContactProfile {
        // A null blocked number becomes "", so the contact lookup and the row still get a string.
        val number = blocked.blockedNumber ?: ""
        val contact = ContactsManager.findContactByNumber(number)
        // The label is always the mobile title, and the number fills both number fields.
        return ContactProfile(contact?.name ?: number, number, getString(R.string.title_mobile), number)
    }
}
