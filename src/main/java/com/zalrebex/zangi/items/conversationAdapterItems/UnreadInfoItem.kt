package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.ConversationAdapterHelper

/**
 * The "New messages" bar the conversation list shows above the first unread message; a tap on it
 * removes the marker.
 */
class UnreadInfoItem(context: Context, presenter: ConversationAdapterHelper?) : TextView(context) {

    init {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER
        setPadding(0, dpToPx(6), 0, dpToPx(6))
        // 0x33000000 is black at 20% opacity (0x33 = 51 of 255).
        setBackgroundColor(0x33000000)
        setTextColor(Color.WHITE)
        text = context.getString(R.string.new_unread_messages)
    }

    fun configure(position: Int) {
        // The tag keeps the adapter position, so whoever handles the tap can tell which row to
        // remove.
        tag = position
        text = context.getString(R.string.new_unread_messages)
    }
}
