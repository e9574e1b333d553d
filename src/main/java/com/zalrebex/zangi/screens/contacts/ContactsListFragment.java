/*
 * Contacts list fragment that fills its adapter directly from the contact list service instead of
 * starting a background task.
 */
package com.zalrebex.zangi.screens.contacts;

import android.os.Bundle;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.adapter.ContactsAdapter;

public class ContactsListFragment extends BaseContactsFragment {

    public ContactsListFragment() {
        setGroupMode(false);
    }

    @Override
    public void setupAdapter() {
        if (adapter == null) {
            adapter = new ContactsAdapter(this, getActivity());
            setListAdapter(adapter);
            // Runs on the calling thread; the list from getAllContacts() is shown at once.
            adapter.update(Engine.getInstance().getContactListService().getAllContacts());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate already calls this override through setupAdapter, so this call finds the
        // adapter set and does nothing.
        setupAdapter();
    }
}
