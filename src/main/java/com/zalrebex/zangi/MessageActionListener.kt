/*
 * Declares the callbacks a conversation list uses to bind a ConversationAdapter.MessageHolder at
 * position i, either from the position alone or from a given ZangiMessage.
 */
package com.zalrebex.zangi

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface MessageActionListener {
    fun bindHolder(i: Int, holder: ConversationAdapter.MessageHolder)
    fun bindHolderMessage(i: Int, holder: ConversationAdapter.MessageHolder, zangiMessage: ZangiMessage)

    /**
     * Every view parameter is nullable, so an implementation has to cope with a holder that lacks
     * a status text, status icon, date or background layout.
     */
    fun bindMessageViews(
        zangiMessage: ZangiMessage,
        tvStatus: TextView?,
        status: ImageView?,
        date: TextView?,
        backgroundLayout: LinearLayout?,
        holder: ConversationAdapter.MessageHolder,
        i: Int
    )
}
