/*
 * Runs on the main handler after a successful lookup: adds the number as a contact, then clears
 * the search field and resets the search query.
 */
package com.zalrebex.zangi.screens.groupcall

import com.zalrebex.zangi.core.model.contact.ContactNumber

internal class ContactAddedRunnable(private val lookup: ContactLookupRunnable,
                                    private val number: ContactNumber) : Runnable {

    override fun run() {
        // ref.element holds the raw input that was checked.
        lookup.presenter.addNumberAsContact(number, lookup.ref.element as String)
        lookup.presenter.viewRef?.get()?.getView()?.contactScreen?.searchView?.setQuery("",false)
        lookup.presenter.onSearchQueryChanged(" ")
    }
}
