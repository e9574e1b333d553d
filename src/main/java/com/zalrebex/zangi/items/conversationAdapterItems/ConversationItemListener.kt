package com.zalrebex.zangi.items.conversationAdapterItems

import android.view.View
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.ReplyedView

/**
 * Taps and long presses on a conversation cell, its reply preview, avatar, link preview and media,
 * handed from the cell's items up to the conversation adapter.
 */
interface ConversationItemListener {
    /**
     * position is the cell's adapter position and view its whole cell, in every method that takes
     * them.
     */
    fun bubbleClick(position: Int, view: ConversationItemView, message: ZangiMessage)
    fun itemsOnClickFunctionality(position: Int, view: ConversationItemView)
    /**
     * Nullable parameters here may arrive as null, so implementations must check them.
     */
    fun onReplyViewClick(view: ReplyedView?)
    fun forwardMessage(message: ZangiMessage?)
    fun itemsOnLongClickFunctionality(position: Int, view: ConversationItemView)
    fun onAvatarTaped(message: ZangiMessage?)
    fun openUserProfileInfoPage(contact: String?)
    fun updateLinkItem(message: ZangiMessage, position: Int)
    fun mediaImageClick(position: Int, view: ConversationItemView, message: ZangiMessage, v: View, msgId: String)
}
