/*
 * Binds one row of a cache-size list: a conversation's avatar, name and group icon, plus its cache
 * size. A progress bar shows until the size is known. bindCacheSize is the entry point. Once a
 * size arrives it shows the formatted total and resolves the conversation by the size's jid. It
 * looks first in the shared map and then asks the transport service, and hands the result to
 * bindConversation, which picks the avatar source.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.SimpleTextView

/**
 * conversations is keyed by jid and shared with the caller. It must be non-null by the time a size
 * is bound, because bindCacheSize uses !! on it.
 */
class ConversationCacheViewHolder(itemView: CacheItemView, private val conversations: HashMap<String, Conversation>?) : RecyclerView.ViewHolder(itemView) {
    private val avatarView: AvatarImageView? = itemView.avatar
    private val nameView: TextView? = itemView.userName
    private val cacheSizeView: SimpleTextView? = itemView.cacheSize
    private val progressBar: ProgressBar? = itemView.progress
    private val groupIconView: AvatarImageView? = itemView.groupIcon

    fun bindCacheSize(context: Context, size: ConversationSize?) {
        // A null size means the size is still being computed, so the spinner replaces the size
        // text.
        if (size == null) {
            cacheSizeView?.visibility = View.GONE
            progressBar?.visibility = View.VISIBLE
        } else {
            cacheSizeView?.visibility = View.VISIBLE
            progressBar?.visibility = View.GONE
            cacheSizeView?.text = PhoneUtils.formatFileSizeLong(size.total)
            // If the jid is not cached, the conversation comes from the transport service. The
            // result is not stored back into the map.
            if (conversations!![size.jid] == null) {
                bindConversation(ZangiEngine.getInstance().getTransportService().getConversation(size.jid), avatarView, nameView,
                        groupIconView)
            } else {
                bindConversation(conversations[size.jid], avatarView, nameView, groupIconView)
            }
        }
    }

    /**
     * The name is always set, and a null conversation clears it. For a conversation that is not a
     * system message, the avatar comes first from a contact matched by jid or display email, using
     * the contact's ext id with the group icon hidden. Otherwise a group shows the icon and loads
     * the avatar as a group, and any other conversation loads it by jid. Null conversations and
     * system messages get the app icon through the view parameter.
     */
    fun bindConversation(conversation: Conversation?, view: AvatarImageView?, view1: TextView?, view2: AvatarImageView?) {
        view1?.text = conversation?.name
        if (conversation != null && !conversation.isSystemMessage) {
            val contact = Engine.getInstance().getContactService().getContactsCache()
                    .findContactByNumber(conversation.conversationJid, conversation.displayEmail)
            if (contact != null) {
                avatarView?.loadAvatar(contact.getExtId())
                CacheSettingsAdapter.setGroupIconVisible(view2, false)
            } else if (conversation.isGroup) {
                CacheSettingsAdapter.setGroupIconVisible(view2, true)
                avatarView?.loadAvatar(conversation.conversationJid, true)

            } else {
                CacheSettingsAdapter.setGroupIconVisible(view2, false)
                avatarView?.loadAvatar(conversation.conversationJid, false)
            }
        } else {
            CacheSettingsAdapter.setGroupIconVisible(view2, false)
            view?.imageResource = R.drawable.zangi_icon
        }
    }
}
