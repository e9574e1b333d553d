/*
 * Runnable that shows an error on a ContactsTabFragment and picks the message by whether the
 * captured list has elements.
 */
package com.zalrebex.zangi.screens.contacts;

import com.zalrebex.sociosnetwork.R;

import java.util.List;

class InvalidInputRunnable implements Runnable {
    final ContactsTabFragment owner;
    final List contacts;

    InvalidInputRunnable(ContactsTabFragment owner, List contacts) {
        this.owner = owner;
        this.contacts = contacts;
    }

    @Override
    public void run() {
        // A non-empty list selects invalid_email; null or empty selects invalid_number, so a list
        // of one entry shows the email error.
        if (contacts != null && contacts.size() != 0) {
            owner.showErrorMessage(R.string.invalid_email);
        } else {
            owner.showErrorMessage(R.string.invalid_number);
        }
    }
}
