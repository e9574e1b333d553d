/*
 * Runnable that scrolls the message list to the adapter position of a message id and then hides
 * the search progress layout.
 */
package com.zalrebex.zangi.screens.sms

import android.view.View

import com.zalrebex.zangi.screens.ConversationScreen

internal class ScrollToMessageTask(
    private val screen: ConversationScreen,
    private val fragment: ConversationFragment,
    private val messageId: Long
) : Runnable {

    override fun run() {
        // Requires a message adapter; the asserted index goes straight to scrollToPosition.
        val i: Int = ConversationFragment.getMessageAdapter(fragment)?.indexOfMessageId(messageId)!!
        screen.recyclerView.scrollToPosition(i)
        fragment.conversationScreen2?.searchMsgProgressLayout?.visibility = View.GONE
    }
}
