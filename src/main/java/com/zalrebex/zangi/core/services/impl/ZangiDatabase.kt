package com.zalrebex.zangi.core.services.impl

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zalrebex.zangi.core.api2.Startable
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideo
import com.zalrebex.zangi.core.endtoend.SecurityKey
import com.zalrebex.zangi.core.endtoend.UserSubscription
import com.zalrebex.zangi.core.endtoend.enums.CryptStatusInfo
import com.zalrebex.zangi.core.enums.ContactFilter
import com.zalrebex.zangi.core.enums.MediaCategory
import com.zalrebex.zangi.core.enums.SearchBy
import com.zalrebex.zangi.core.model.contact.AdditionalProfileField
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.model.sms.links.MessageLink
import com.zalrebex.zangi.core.storage.entries.StoredEntry
import java.util.ArrayList
import java.util.TreeSet

/**
 * Storage contract for conversations, messages, contacts, groups, recents and keys. It takes part
 * in the start lifecycle through Startable.
 */
interface ZangiDatabase : Startable {
    fun deleteAllData()
    /**
     * A null jid is accepted by the signature.
     */
    fun hasConversation(jid: String?): Boolean
    fun deleteRecentByJid(jid: String?)
    fun deleteSms(userId: String?)
    /**
     * Returns null when there is no match.
     */
    fun getConversation(jid: String?): Conversation?
    fun getAllJids(): List<String?>?
    fun getSecurityKey(jid: String?): SecurityKey?
    val allConversations: List<Conversation?>?
    fun getLastMessage(conversationId: String?): ZangiMessage?
    fun getProfilesByJid(jid: String?): List<Profile?>?
    fun getPendingMessages(userJid: String?): List<ZangiMessage?>?
    fun getContactNumber(number: String?): ContactNumber?
    val allMessages: List<ZangiMessage?>?
    fun isBlocked(jid: String?): Boolean
    /**
     * Lists are nullable and may hold null elements.
     */
    fun getFailedMessages(userJid: String?): List<ZangiMessage?>?
    fun getGiphy(messageId: String?): Giphy?
    fun getConversationByName(name: String?): Conversation?
    fun getAllEntries(): List<StoredEntry?>?
    fun deleteConversationByJid(jid: String?)
    /**
     * All messages for a jid, with no paging.
     */
    fun getMessagesByJid(jid: String?): List<ZangiMessage?>?
    fun getMessageById(msgId: String?): ZangiMessage?
    fun getAdditionalProfileFields(jid: String?): ArrayList<AdditionalProfileField?>?
    fun deleteAllContacts()
    /**
     * The parameter is a conversation id passed as a String.
     */
    fun getUnsentMessagesByJid(conversationId: String?): List<ZangiMessage?>?
    fun getSubscription(jid: String?): UserSubscription?
    fun getGiphyList(): ArrayList<Giphy?>?
    fun getSmsList(userId: String?): ArrayList<ImageAndVideo?>?
    fun getAllProfiles(): List<Profile?>?
    fun updateSms(sms: ImageAndVideo?): Int
    /**
     * Derives a status from a subscription, which may be null.
     */
    fun getCryptStatus(subscription: UserSubscription?): CryptStatusInfo?
    fun profileFromCursor(pCursor: Cursor?): Profile?
    fun queryConversation(jid: String?, email: String?, isGroup: Boolean, create: Boolean): Conversation?
    fun getMessageByKey(id: Long): ZangiMessage?
    fun getBooleanValue(key: String?, defaultValue: Boolean?): Boolean?
    fun saveAdditionalProfileFields(fields: ArrayList<AdditionalProfileField?>?): ArrayList<String?>?
    fun loadMessages(msgId: Long, db: SQLiteDatabase?): List<ZangiMessage?>?
    fun loadAllMessages(db: SQLiteDatabase?): List<ZangiMessage?>?
    fun getMessageStatusInfos(messageId: String?, status: Int): List<MessageStatusInfo?>?
    fun getMessagesPage(jid: String?, start: Int, limit: Int): List<ZangiMessage?>?
    fun getMessagesPageSince(jid: String?, start: Int, limit: Int, since: Long): List<ZangiMessage?>?
    fun getContacts(jid: String?, type: Int, isSMS: Boolean): List<ZangiContact?>?
    fun getMessageKeys(jid: String?, db: SQLiteDatabase?): List<Long?>?
    fun getMessagesByType(jid: String?, word: String?, category: MediaCategory?): List<ZangiMessage?>?
    fun searchMessages(jid: String?, word: String?, searchBy: SearchBy?): List<ZangiMessage?>?
    fun getContactsSorted(filter: ContactFilter?): TreeSet<ZangiContact?>?
    fun setConversationState(state: Int, conversation: Conversation?)
    /**
     * Changes a stored conversation's id from oldId to newId. The cache is keyed by id, so it must
     * be updated to match.
     */
    fun updateConversationId(oldId: Long, newId: Long)
    fun updateNameForId(id: Long, value: String?)
    fun saveSecurityKey(key: SecurityKey?)
    fun saveContactNumber(contactNumber: ContactNumber?)
    fun saveProfile(contact: Profile?, jid: String?)
    fun saveContact(contact: ZangiContact?)
    fun updateContactFlag(contact: ZangiContact?, flag: Int)
    fun setContactFlag(contact: ZangiContact?, flag: Boolean)
    fun saveVirtualNetwork(vn: VirtualNetwork?)
    fun saveChatMember(chatMember: ChatMember?)
    /**
     * Overloads that take an SQLiteDatabase let callers pass in the open database.
     */
    fun updateConversation(conversation: Conversation?)
    fun saveConversation(conversation: Conversation?, db: SQLiteDatabase?)
    fun updateConversationLastMsg(conversation: Conversation?, message: ZangiMessage?, db: SQLiteDatabase?)
    fun saveGiphy(giphy: Giphy?)
    fun saveLiveDuration(liveDuration: LiveDuration?)
    /**
     * saveMessage opens its own access. insertMessage and replaceMessage write through the given
     * db.
     */
    fun saveMessage(message: ZangiMessage?)
    fun insertMessage(message: ZangiMessage?, db: SQLiteDatabase?)
    fun setMessageMembers(message: ZangiMessage?, ids: List<Long?>?)
    fun saveConversationSize(conversationSize: ConversationSize?)
    fun saveMessageStatusInfo(statusInfo: MessageStatusInfo?)
    fun saveMessageInfo(messageInfo: ZangiMessageInfo?)
    fun saveMessageLink(m: MessageLink?)
    /**
     * Takes a single listener, which may be null.
     */
    fun setListener(listener: ConversationCallback?)
    fun updateJidForId(id: Long?, jid: String?)
    fun saveVirtualNetworks(networks: Collection<VirtualNetwork?>?)
    /**
     * The Boolean results report whether the save succeeded.
     */
    fun saveRecent(recent: RecentCall?): Boolean
    fun saveGroup(group: ZangiGroup?): Boolean
    fun storeEntry(entry: StoredEntry?): Boolean
    /**
     * The only lookup here that takes a non-null jid.
     */
    fun getContact(jid: String): ZangiContact?
    fun saveSms(sms: ImageAndVideo?): Long?
    fun loadConversations(db: SQLiteDatabase?): List<Conversation?>?
    fun deleteContactNumber(contactNumber: ContactNumber?)
    fun updateProfile(contact: Profile?, jid: String?)
    fun setContactBlocked(contact: ZangiContact?, blocked: Boolean)
    fun deleteGiphy(giphy: Giphy?)
    fun updateMessage(message: ZangiMessage?)
    fun replaceMessage(message: ZangiMessage?, db: SQLiteDatabase?)
    fun updateConversationSize(conversationSize: ConversationSize?)
    fun updateMessageStatusInfo(statusInfo: MessageStatusInfo?)
    fun deleteMessageInfo(messageInfo: ZangiMessageInfo?)
    fun updateRecentField(jid: String?, flag: String?)
    fun updateValue(key: String?, field: String?, value: String?)
    fun updateGroup(group: ZangiGroup?): Boolean
    fun updateEntry(entry: StoredEntry?): Boolean
    /**
     * Reads a stored per-jid flag.
     */
    fun readFlag(jid: String?, flag: Boolean): Boolean
    fun deleteMessageById(messageId: String?)
    /**
     * Returns defaultValue when nothing is stored.
     */
    fun getLongValue(jid: String?, defaultValue: Long): Long
    fun getContactByJid(jidId: Long): ZangiContact?
    val allContacts: List<ZangiContact?>?
    fun getStringsForJid(jid: String?, count: Int): List<String?>?
    fun deleteSmsItem(sms: ImageAndVideo?)
    fun deleteProfile(contact: Profile?, jid: String?)
    fun resendMessage(message: ZangiMessage?)
    fun markMessagesAsRead(jid: String?)
    fun updateConversationName(jid: String?, name: String?)
    fun setFlag(group: String?, remember: Boolean)
    /**
     * Sets the conversation's flag and reports success.
     */
    fun updateConversationFlag(conversation: Conversation?, flag: Boolean): Boolean
    fun deleteGroup(group: ZangiGroup?): Boolean
    fun clearRecents()
    fun getProfile(jid: String?): Profile?
    fun getListener(): ConversationCallback?
    fun getChatMembers(jid: Long): List<ChatMember?>?
    fun deleteContact(contact: ZangiContact?)
    fun deleteMessage(message: ZangiMessage?)
    fun updateGroupName(jid: String?, name: String?)
    fun getSmsByJid(id: String?): ImageAndVideo?
    fun getRecentList(): List<RecentCall?>?
    fun deleteSecurityKey(jid: String?)
    /**
     * Counts messages in one conversation, keyed by a String id.
     */
    fun getMessageCount(conversationId: String?): Int
    fun getContactById(jidId: Long): ZangiContact?
    fun clearConversation(contact: Conversation?)
    fun updateMessageStatus(message: ZangiMessage?)
    fun getSmsById(smsId: Long): ImageAndVideo?
    fun findConversation(conversation: Conversation?): Conversation?
    fun getMessageByUid(uid: String?): ZangiMessage?
    fun getProfilesMap(jid: String?, flag: Boolean): Map<Long, Profile?>?
    fun updateMessageSeenStatus(message: ZangiMessage?)
    fun getGroup(jid: String?): ZangiGroup?
    fun getGroupById(id: Long): ZangiGroup?
    fun getMessageByIdFiltered(messageId: String?, filtered: Boolean): ZangiMessage?
    fun updateMessageDeliveredStatus(message: ZangiMessage?)
    /**
     * Returns true when a row was deleted.
     */
    fun deleteConversation(conversation: Conversation?): Boolean
    fun getRecentById(id: Long): RecentCall?
    fun resetDatabase()
    fun updateMessageText(message: ZangiMessage?)
    fun deleteGroupByJid(jid: String?)
    /**
     * Looks up by numeric id, not by jid.
     */
    fun getConversationById(conversationId: Long): Conversation?
    fun getMessageStatusInfo(messageId: String?, jid: String?): MessageStatusInfo?
    fun getMessagesFiltered(jid: String?, filtered: Boolean): List<ZangiMessage?>?
    fun updateMessageFile(message: ZangiMessage?)
    fun getSmsByUuid(uid: String?): ImageAndVideo?
    fun getRecentChats(): List<RecentCall?>?
    fun getContactsByType(type: Int): TreeSet<ZangiContact?>?
    fun updateConversationsAfterStatusUpdate(conversation: Conversation?)
    fun getMessageLink(messageId: String?): MessageLink?
    fun getConversationByJid(jid: String?): Conversation?
    fun getStringsByType(type: Int): List<String?>?
    fun updateMessageUrl(message: ZangiMessage?)
    fun updateContactName(jid: String?, name: String?)
    /**
     * Unread total for a jid, as stored.
     */
    fun getUnreadTotal(jid: String?): Int
    fun getConversationForMessage(message: ZangiMessage?): Conversation?
    fun getStringValue(key: String?, defaultValue: String?): String?
    val pendingSms: List<ZangiMessage?>?
    fun isConversationPinned(conversation: Conversation?): Boolean
    /**
     * id is a String here, while getChatMembers takes a Long.
     */
    fun deleteChatMember(id: String?)
    fun containsMessage(message: ZangiMessage?): Boolean
    /**
     * Messages that hold GIFs.
     */
    val gifs: List<ZangiMessage?>?
    fun getCountForJid(jid: String?): Int
    fun getStringByJid(jid: String?): List<String?>?
    fun deleteMessageLink(messageId: String?)
    fun updateMessageProgress(message: ZangiMessage?)
    fun getVirtualNetworks(): List<VirtualNetwork?>?
    fun updateMessageTime(message: ZangiMessage?)
    fun getChatMember(id: String?): ChatMember?
    fun updateMessageExtra(message: ZangiMessage?)
    /**
     * Counts messages across all conversations.
     */
    fun getMessageTotal(): Int
    fun hasMessages(contactNumber: String?): Boolean
    fun updateMessageEditInfo(message: ZangiMessage?)
    /**
     * Database counterpart of ConversationCache.getUnreadCountByJid.
     */
    fun getUnreadCountByJid(jid: String?): Int
    fun updateMessageDeleted(message: ZangiMessage?)
    /**
     * Returns stored size data for a conversation, or null.
     */
    fun getConversationSize(conversationId: String?): ConversationSize?
    val unsentMessages: List<ZangiMessage?>?
    fun getRecentByJid(jid: String?): RecentCall?
    fun getRecentByKey(uuid: String?): RecentCall?
    val deletedContacts: List<ZangiContact?>?
    val conversationsOneTime: List<Conversation?>?
    fun getSmsListByJid(userIds: String?): ArrayList<ImageAndVideo?>?
    val unreadMessages: List<ZangiMessage?>?
    fun getJidsForGroup(jbGroupId: String?): List<String?>?
    fun getEntry(key: String?): StoredEntry?
}
