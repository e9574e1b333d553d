/*
 * Keeps one in-memory set of conversations, indexed by id, by jid and by display email, and
 * mirrored in a list sorted newest first by lastUpdateDate. The jid is the identity key:
 * addConversation inserts only when the jid is unknown, and updateConversation copies fields into
 * the object already cached. addOrUpdateConversation checks the jid to choose between the two.
 * Because updates change the cached instance in place, any holder of a reference from a lookup
 * sees the new values. One lock object guards the maps and the list, and getConversations hands
 * out copies of the list.
 */
package com.zalrebex.zangi.core.services.impl

import android.text.TextUtils
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.Logger

object ConversationCache {
    /**
     * Keyed by conversationFildId. When two conversations with different jids share an id, the
     * later addConversation overwrites this entry.
     */
    private val conversationsById: HashMap<Long, Conversation> = HashMap()
    private val conversationsByJid: HashMap<String, Conversation> = HashMap()
    /**
     * Filled only at add time and only for a non-empty displayEmail, so the key is the email the
     * conversation had when it was added.
     */
    private val conversationsByEmail: HashMap<String, Conversation> = HashMap()
    /**
     * Re-sorted after every addConversation and every successful updateConversation. Callers never
     * receive this list itself, only copies or filtered lists.
     */
    private var conversations: ArrayList<Conversation> = ArrayList()
    /**
     * Single monitor for the three maps and the list. The private helpers run with it already
     * held.
     */
    private val lock = Object()

    /**
     * Called only from updateConversation, under lock. A conversation whose jid is set but not
     * cached returns null even if its id is cached. With a null jid and conversationFildId 5 it
     * reads conversationsById[5], and with a null jid and a negative id it returns null.
     */
    private fun findCachedConversation(conversation: Conversation): Conversation? {
        var cachedConversation: Conversation? = null
        // Looks up by jid when present, otherwise falls back to the id
        if (conversation.conversationJid != null) {
            cachedConversation = conversationsByJid[conversation.conversationJid!!]
        } else if (conversation.conversationFildId >= 0) {
            cachedConversation = conversationsById[conversation.conversationFildId]
        }
        return cachedConversation
    }

    /**
     * A valid conversation whose jid is already cached is ignored, not merged. The first object
     * stays in every index, but the list is still re-sorted.
     */
    fun addConversation(conversation: Conversation) {
        if (!isValidConversation(conversation)) {
            Logger.error(tag, "can't add conversation to cache, conversationId is null")
            return
        }
        synchronized(lock) {
            val key = conversation.conversationJid!!
            if (conversationsByJid[key] == null) {
                conversationsById[conversation.conversationFildId] = conversation
                conversationsByJid[key] = conversation
                if (!TextUtils.isEmpty(conversation.displayEmail)) {
                    conversationsByEmail[conversation.displayEmail!!] = conversation
                }
                conversations.add(conversation)
            }
            sortConversations()
        }
    }

    /**
     * Each element takes the lock and sorts separately, so n conversations cost n sorts. Invalid
     * ones are logged and skipped without stopping the loop.
     */
    fun addConversations(conversations: List<Conversation>) {
        for (conversation in conversations) {
            addConversation(conversation)
        }
    }

    /**
     * Validates first so the non-null jid read below holds. An unknown jid then goes to
     * addConversation and a known one to updateConversation.
     */
    fun addOrUpdateConversation(conversation: Conversation) {
        if (!isValidConversation(conversation)) {
            Logger.error(tag, "can't addOrUpdateConversation conversation to cache, conversationId is null")
            return
        }

        val jid = conversation.conversationJid!!
        if (!containsJid(jid)) {
            addConversation(conversation)
        } else {
            updateConversation(conversation)
        }
    }

    /**
     * Returns a snapshot copy of the list; later adds, removes and sorts do not show through it.
     */
    fun getConversations(): List<Conversation> {
        synchronized(lock) {
            return ArrayList(conversations)
        }
    }

    fun getConversationByJid(jid: String): Conversation? {
        synchronized(lock) {
            return conversationsByJid[jid]
        }
    }

    fun getConversationById(id: Long): Conversation? {
        synchronized(lock) {
            return conversationsById[id]
        }
    }

    /**
     * Keeps the cached object and overwrites its fields from the argument, leaving its jid and
     * conversationFildId alone so the id and jid map keys stay valid. For example, an update
     * carrying a newer lastUpdateDate moves the cached object to the front after the sort. With no
     * cached match nothing is inserted; the miss is only logged.
     */
    fun updateConversation(conversation: Conversation) {
        synchronized(lock) {
            val newConversation = findCachedConversation(conversation)
            if (newConversation != null) {
                copyFields(newConversation, conversation)
                sortConversations()
                return
            }

            Logger.error(tag, "can't update conversation to cache, conversation in map is null")
        }
    }

    /**
     * newConversation is the cached target and conversation is the source. The jid and the id are
     * not among the copied fields.
     */
    private fun copyFields(newConversation: Conversation, conversation: Conversation) {
        newConversation.incompleteText = conversation.incompleteText
        newConversation.backgroundPath = conversation.backgroundPath
        newConversation.lastMessageId = conversation.lastMessageId
        newConversation.lastUpdateDate = conversation.lastUpdateDate

        newConversation.groupId = conversation.groupId
        newConversation.zangiGroup = conversation.zangiGroup
        newConversation.zangiMessages = conversation.zangiMessages

        newConversation.isSystemMessage = conversation.isSystemMessage
        newConversation.displayEmail = conversation.displayEmail
        newConversation.isComplete = conversation.isComplete
        newConversation.isPinned = conversation.isPinned
        newConversation.pinnedDate = conversation.pinnedDate
        newConversation.isFromServer = conversation.isFromServer
        newConversation.isNew = conversation.isNew
        newConversation.isGroupCall = conversation.isGroupCall
        newConversation.unreadMsgCount = conversation.unreadMsgCount
        newConversation.displayDate = conversation.displayDate
        newConversation.currentMute = conversation.currentMute
        newConversation.isOutgoingSMS = conversation.isOutgoingSMS

        newConversation.lastMessage = conversation.lastMessage
        newConversation.lastMessageSpanable = conversation.lastMessageSpanable
        newConversation.contactNumber = conversation.contactNumber
    }

    /**
     * A conversationFildId of 0 passes and -1 fails. The jid must be non-null but may be empty.
     */
    fun isValidConversation(conversation: Conversation): Boolean =
        conversation.conversationJid != null && conversation.conversationFildId >= 0

    /**
     * Reads the jid index without taking lock.
     */
    fun containsJid(jid: String): Boolean =
        conversationsByJid[jid] != null

    /**
     * Sorts in place and expects the caller to hold lock. Collections.sort is stable, so
     * conversations with equal lastUpdateDate keep their current order.
     */
    private fun sortConversations() {
        java.util.Collections.sort(conversations, SortByLastUpdate)
    }

    /**
     * Builds a new list of the conversations whose zangiGroup is set, in cached order. The list is
     * empty, not null, when there are none.
     */
    fun getGroupConversations(): List<Conversation>? {
        synchronized(lock) {
            val groupConversations = ArrayList<Conversation>()
            for (conversation in conversations) {
                if (conversation.zangiGroup != null) {
                    groupConversations.add(conversation)
                }
            }
            return groupConversations
        }
    }

    /**
     * Sums unreadMsgCount over the list with plain Int addition. Counts of 3, 0 and 4 give 7, and
     * an empty cache gives 0.
     */
    fun getTotalUnreadCount(): Int {
        synchronized(lock) {
            var count = 0
            for (conversation in conversations) {
                count += conversation.unreadMsgCount
            }
            return count
        }
    }

    /**
     * An unknown jid gives 0, the same as a conversation with no unread messages.
     */
    fun getUnreadCountByJid(jid: String): Int {
        synchronized(lock) {
            val conversation = conversationsByJid[jid]
            return conversation?.unreadMsgCount ?: 0
        }
    }

    /**
     * Removes from the list, the email index, the id index and the jid index.
     */
    fun removeConversation(jid: String) {
        synchronized(lock) {
            val oldConversation = conversationsByJid[jid]
            if (oldConversation != null) {
                conversations.remove(oldConversation)
                conversationsByEmail.remove(oldConversation.displayEmail)
                // The id entry is dropped only if it still points at this object. Suppose A is
                // added under jid a and B later under jid b with the same id: removing a leaves
                // B's id entry in place.
                if (conversationsById[oldConversation.conversationFildId] === oldConversation) {
                    conversationsById.remove(oldConversation.conversationFildId)
                }
            }
            // Runs even when no conversation was found, in which case it changes nothing.
            conversationsByJid.remove(jid)
        }
    }

    fun clear() {
        synchronized(lock) {
            conversationsById.clear()
            conversationsByJid.clear()
            conversationsByEmail.clear()
            conversations.clear()
        }
    }

    fun getConversationByEmail(email: String): Conversation? {
        synchronized(lock) {
            return conversationsByEmail[email]
        }
    }

    // Most recently updated conversations come first
    private object SortByLastUpdate : Comparator<Conversation> {
        /**
         * Orders by descending lastUpdateDate. With obj1 at 200 and obj2 at 100, time2 < time1
         * gives -1, so obj1 sorts first.
         */
        override fun compare(obj1: Conversation, obj2: Conversation): Int {
            val time2 = obj2.lastUpdateDate
            val time1 = obj1.lastUpdateDate

            return when {
                time2 < time1 -> -1
                time2 == time1 -> 0
                else -> 1
            }
        }
    }
}
