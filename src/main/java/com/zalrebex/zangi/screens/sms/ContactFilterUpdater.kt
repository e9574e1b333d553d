/*
 * Runs after MemberNameCollector has filled its names list. It builds a FilterableContactsAdapter
 * from those names, makes the fragment the adapter's delegate and attaches the adapter to the
 * screen's contact filter list view.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.screens.ConversationScreen

internal class ContactFilterUpdater(private val collector: MemberNameCollector) :
    Runnable {
    override fun run() {
        // The whole step is skipped when the fragment has no context, as when it is detached
        // before this posted task runs.
        collector.fragment.context?.let {
            val screen: ConversationScreen? = collector.fragment.conversationScreen2

            ConversationFragment.setContactsAdapter(collector.fragment, FilterableContactsAdapter(
                collector.fragment.context,
                collector.names,
                screen?.contactFilterListView
            ))

            ConversationFragment.getContactsAdapter(collector.fragment)!!.delegate = collector.fragment

            collector.fragment.conversationScreen2?.contactFilterListView?.adapter = ConversationFragment.getContactsAdapter(collector.fragment)
        }
    }
}
