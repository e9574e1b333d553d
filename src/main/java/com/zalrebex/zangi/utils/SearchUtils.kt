package com.zalrebex.zangi.utils

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import java.util.Locale

/** Searches over the stored chats. */
object SearchUtils {

    /**
     * The chats whose name or number contains query (all chats for an empty query), in stored
     * order; with groupsOnly, group chats alone.
     */
    @JvmStatic
    fun getChatSearchList(query: String?, groupsOnly: Boolean): List<Conversation> {
        val all = ZangiEngine.getInstance().transportService.getAllConversations() ?: return emptyList()
        val q = query?.trim()?.lowercase(Locale.getDefault()) ?: ""
        return all.filter { c ->
            (!groupsOnly || c.isGroup()) && (q.isEmpty() ||
                    c.displayName?.lowercase(Locale.getDefault())?.contains(q) == true ||
                    c.conversationJid.lowercase(Locale.getDefault()).contains(q))
        }
    }
}
