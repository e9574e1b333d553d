/*
 * Declares a storage contract, extending Startable, for conversations, messages and their status,
 * links and media, contacts and profiles, groups and members, and recent calls. It also covers
 * virtual networks, mutes, settings, and end-to-end keys and subscriptions. Several members come
 * with and without an SQLiteDatabase parameter, such as the two insertMessage overloads, so a
 * caller can run them on a handle it already holds. One ConversationCallback is set through
 * setListener and paired with getListener. Most parameters and many results are nullable, so
 * implementations must accept null input and callers must check what comes back.
 */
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
import com.zalrebex.zangi.core.mute.MuteItem
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.model.sms.links.MessageLink
import com.zalrebex.zangi.core.storage.entries.StoredEntry
import java.util.ArrayList
import java.util.TreeSet

interface ZangiDatabase : Startable {
    fun hasConversation(jid: String?): Boolean
    fun deleteSms(userId: String?)
    /**
     * One of three lookups from a nullable jid to a nullable Conversation, with findConversation
     * and getConversationByJid further down. Each is a separate member an implementation defines
     * on its own.
     */
    fun getConversation(jid: String?): Conversation?
    fun getAllJids(): List<String?>?
    fun getSecurityKey(jid: String?): SecurityKey?
    fun getAllConversations(): List<Conversation>?
    fun getLastMessage(conversationId: String?): ZangiMessage?
    fun getPendingMessages(): List<ZangiMessage>
    fun getContactNumber(number: String?): ContactNumber?
    fun getGiphy(messageId: String?): Giphy?
    fun getConversationByName(name: String?): Conversation?
    fun getMessagesByJid(jid: String?): List<ZangiMessage>?
    fun getMessageById(msgId: String?): ZangiMessage?
    fun getLatestMessage(msgId: String?): ZangiMessage?
    fun clearMessageFlags(message: ZangiMessage?)
    /**
     * Returns a non-null ArrayList, unlike getGiphyList below, whose result may be null.
     */
    fun getAdditionalProfileFields(jid: String?): ArrayList<AdditionalProfileField>
    fun getGiphyList(): ArrayList<Giphy>?
    fun getSmsList(userId: String?): ArrayList<ImageAndVideo?>?
    fun getAllProfiles(): List<Profile?>?
    fun profileFromCursor(cursor: Cursor): Profile?
    fun saveAdditionalProfileFields(additionalProfileField: ArrayList<AdditionalProfileField>): ArrayList<String>
    /**
     * Both this and loadAllMessages accept a nullable handle and return a nullable list whose
     * elements may also be null.
     */
    fun loadMessages(msgId: Long, db: SQLiteDatabase?): List<ZangiMessage?>?
    fun loadAllMessages(db: SQLiteDatabase?): List<ZangiMessage?>?
    fun getMessageStatusInfos(messageId: String?, status: Int): List<MessageStatusInfo?>?
    fun saveContactNumber(contactNumber: ContactNumber?)
    fun updateContactNumber(contactNumber: ContactNumber?)
    fun updateEngineVersion(engineVersion: String?, number: String?, email: String?)
    /**
     * The Profile parameter is named contact. updateProfile and deleteProfile share the same
     * (Profile?, jid) shape.
     */
    fun saveProfile(contact: Profile?, jid: String?)
    fun saveContact(contact: ZangiContact?)
    fun updateContactFlag(contact: ZangiContact?, flag: Boolean)
    fun saveVirtualNetwork(vn: VirtualNetwork?)
    /**
     * Writes the network's call name into its recent calls.
     */
    fun updateNetwork(networkId: Long?, callName: String?)
    fun saveChatMember(chatMember: ChatMember?)
    fun updateConversation(conversation: Conversation?)
    /**
     * Requires a non-null SQLiteDatabase while the conversation may be null, unlike
     * saveConversationWith, which accepts a nullable handle.
     */
    fun saveConversation(conversation: Conversation?, db: SQLiteDatabase)
    fun saveGiphy(giphy: Giphy?)
    fun saveLiveDuration(liveDuration: LiveDuration?)
    /**
     * saveMessage opens its own access. insertMessage writes through the given
     * db.
     */
    fun saveMessage(message: ZangiMessage?)
    /**
     * The handle here is nullable; the insertMessage overload further down takes no handle.
     */
    fun insertMessage(message: ZangiMessage?, db: SQLiteDatabase?)
    /**
     * Rewrites an existing message's chat, sender and recipient columns in the given database.
     */
    fun saveMessageWith(message: ZangiMessage?, db: SQLiteDatabase?)
    /**
     * Shares the (message, handle) shape of saveMessageWith and insertMessage, with both arguments
     * nullable.
     */
    fun deleteMessageWith(message: ZangiMessage?, db: SQLiteDatabase?)
    fun saveConversationWith(conversation: Conversation?, db: SQLiteDatabase?)
    fun saveConversationSize(conversationSize: ConversationSize?)
    /**
     * Status infos are saved and updated one at a time and read back through getMessageStatus,
     * getMessageStatusInfos and getMsgStatusByMsgIdAndStatus.
     */
    fun saveMessageStatusInfo(statusInfo: MessageStatusInfo?)
    fun setListener(listener: ConversationCallback?)
    fun saveVirtualNetworks(collection: Collection<VirtualNetwork>?)
    /**
     * saveRecent, saveGroup and saveConversationInfo return a Boolean, while most other save
     * members here return nothing.
     */
    fun saveRecent(recent: RecentCall?): Boolean
    fun saveGroup(group: ZangiGroup?): Boolean
    fun getContact(number: String?): ZangiContact?
    fun loadConversations(db: SQLiteDatabase?): List<Conversation?>?
    fun deleteContactNumber(contactNumber: ContactNumber?)
    fun updateProfile(contact: Profile?, jid: String?)
    fun deleteGiphy(giphy: Giphy?)
    fun updateMessage(message: ZangiMessage?)
    /**
     * Takes a non-null ConversationSize, unlike saveConversationSize, which accepts null.
     */
    fun updateConversationSize(_conversationSize: ConversationSize)
    fun updateMessageStatusInfo(statusInfo: MessageStatusInfo?)
    fun updateGroup(group: ZangiGroup?): Boolean
    fun deleteMessageById(messageId: String?)
    fun deleteProfile(contact: Profile?, jid: String?)
    fun updateConversationFlag(conversation: Conversation?, flag: Boolean): Boolean
    fun deleteGroup(group: ZangiGroup?): Boolean
    fun getProfile(jid: String?): Profile?
    fun getListener(): ConversationCallback?
    fun deleteContact(contact: ZangiContact?)
    fun deleteMessage(message: ZangiMessage?)
    fun getSmsByJid(id: String?): ImageAndVideo?
    fun deleteSecurityKey(jid: String?)
    fun getMessageCount(conversationId: String?): Int
    fun getContactById(jidId: Long): ZangiContact?
    fun clearConversation(contact: Conversation?)
    /**
     * One of the updateMessage members that each take a whole nullable ZangiMessage: status, text,
     * file, progress, time, transfer state, delivered, encryption, seen and file path.
     */
    fun updateMessageStatus(message: ZangiMessage?)
    fun findConversation(jid: String?): Conversation?
    fun getProfilesMap(jid: String?, flag: Boolean): Map<Long, Profile?>?
    fun getGroup(jid: String?): ZangiGroup?
    fun getGroupById(id: Long): ZangiGroup?
    fun getMessageByIdFiltered(messageId: String?, filtered: Boolean): ZangiMessage?
    fun deleteConversation(conversation: Conversation?)
    fun updateMessageText(message: ZangiMessage?)
    fun getConversationById(conversationId: Long): Conversation?
    fun updateMessageFile(message: ZangiMessage?)
    fun getSmsByUuid(uid: String?): ImageAndVideo?
    fun getMessageLink(messageId: String?): MessageLink?
    fun getConversationByJid(jid: String?): Conversation?
    fun getStringValue(key: String?, defaultValue: String?): String?
    fun updateMessageProgress(message: ZangiMessage?)
    fun getVirtualNetworks(): List<VirtualNetwork?>?
    fun updateMessageTime(message: ZangiMessage?)
    fun getChatMember(id: String?): ChatMember?
    fun getConversationSize(conversationId: String?): ConversationSize?
    fun getSmsListByJid(userIds: String?): ArrayList<ImageAndVideo?>?

    // Members ChatDataServiceImpl implements under these names.
    fun resetGroupsSyncProfile()
    fun hasCreatedGroupMessage(jid: String?): Boolean
    fun markGroupSyncProfile(uid: String?)
    fun resetNumbersSyncProfile()
    fun markNumberSyncProfile(number: String?, email: String?)
    fun deleteMessageLinks(msgId: String?)
    fun searchProfileByNumber(number: String?): List<Profile>
    fun getSeenUndeliveredMessages(from: String?): List<ZangiMessage>
    fun getMessagesWithLiveDuration(): List<ZangiMessage>
    fun hasRecent(callId: String?): Boolean
    fun getUnreadMessages(jid: String?): List<ZangiMessage>
    fun deleteMessageWithFiles(msgId: String?)
    /**
     * Same shape as getUnreadMessages except for the parameter name from instead of jid. Both
     * return non-null lists.
     */
    fun getUnrededMessages(from: String?): List<ZangiMessage>
    fun findMessage(key: String?): ZangiMessage?
    fun clearVirtualNetworks()
    /**
     * The three-argument overload further down also takes a jid and a SearchBy.
     */
    fun getSearchMessages(searchKey: String?): List<ZangiMessage>
    fun getUserSubscription(jid: String?): UserSubscription?
    fun getImageAndVideoList(userId: String): ArrayList<ImageAndVideo>
    fun getUnfinishedProfiles(): List<Profile>
    fun updateNumberName(number: String?, firstName: String?, lastName: String?)
    fun updateNumberProfile(number: String?, profile: String?)
    fun clearCache()
    /**
     * userId here is non-null, while getSmsList and getSmsListByJid accept null.
     */
    fun getLastImageAndVideo(userId: String): ImageAndVideo?
    fun getRecentMissedHistory(): List<RecentCall>
    fun getGroupByUid(uid: String?): ZangiGroup?
    fun getRecentByGroupId(groupId: Long): RecentCall?
    fun getConversationMediaFiles(jid: String?, onlyDownloaded: Boolean): List<ZangiMessage>
    fun getImageAndVideoByName(name: String): ImageAndVideo?
    fun getZangiContactsSet(params: Int): TreeSet<ZangiContact>
    fun updateMessageTransferState(message: ZangiMessage?)
    fun getUndeliveredFiles(): List<ZangiMessage>
    fun deleteContactNumberByValue(number: String?)
    fun loadLocationImage(message: ZangiMessage?): Boolean
    fun getAllFailedConversations(): List<ZangiMessage>
    /**
     * Returns Strings rather than ZangiMessage objects. getUnreadMessagesCount and
     * getConversationUnreadCount give Int counts for a jid instead.
     */
    fun getUnreadMessagesText(jid: String?): List<String>
    fun markConversationAsRead(jid: String?)
    fun saveMessageLinks(message: ZangiMessage?)
    fun saveMessageToConversation(message: ZangiMessage?)
    fun updateMessageDelivered(message: ZangiMessage?)
    fun getUnreadConversationsCount(): Int
    fun updateMessageEncryption(message: ZangiMessage?)
    fun getProfilesCount(number: String?): Int
    fun getRecentByCallId(callId: String?): RecentCall?
    fun getAllContactsList(): List<ZangiContact>
    /**
     * Nullable like getAllConversations, unlike the non-null lists most query members below
     * return.
     */
    fun getConversationList(): List<Conversation>?
    fun getSearchCodes(searchKey: String?): List<String>
    fun getMuteItem(id: String?): MuteItem?
    fun getAllMutes(): List<MuteItem>
    fun getZangiContactsList(): List<ZangiContact>
    fun updateMessageSeen(message: ZangiMessage?)
    fun clearContacts()
    fun updateMessageFilePath(message: ZangiMessage?)
    fun getRecentHistory(): List<RecentCall>
    fun getOrCreateGroupConversation(jid: String?): Conversation?
    fun getUnreadMessagesCount(jid: String?): Int
    fun getFileMessages(): List<ZangiMessage>
    fun getRecentByNumber(number: String): RecentCall?
    fun searchImageAndVideo(key: String): ArrayList<ImageAndVideo>?
    fun updateRecentCallId(id: Long, callId: String?)
    fun saveOrUpdateContact(contact: ZangiContact?, flag: Boolean)
    fun getContactByExtId(extId: Long): ZangiContact?
    fun updateMessageId(oldMsgId: String?, newMsgId: String?)
    fun getConversationUnreadCount(jid: String?): Int
    fun getMessageByMsgId(msgId: String?): ZangiMessage?
    fun updateConversationDetails(conversation: Conversation?): Boolean
    /**
     * The overload further down also takes a jid. Both return non-null String lists.
     */
    fun getMegIdListByType(type: Int): List<String>
    /**
     * Key, default and result are all non-null, unlike getStringValue, whose default and result
     * may be null. getLongSetting, getBooleanSetting and getBooleanSettingValue follow the same
     * key-plus-default pattern.
     */
    fun getStringSetting(key: String, defaultValue: String): String
    fun updateRecentDuration(id: Long, duration: Long)
    fun deleteRecent(callId: String?)
    fun removeConversation(conversation: Conversation?)
    fun insertConversation(conversation: Conversation?): Conversation?
    fun getMessageByMsgId(msgId: String?, flag: Boolean): ZangiMessage?
    fun deleteSetting(key: String?)
    fun getMessageStatus(msgId: String?, jid: String?): MessageStatusInfo?
    fun saveEmojiSearchCode(code: String?, keyword: String?)
    fun saveConversationInfo(conversation: Conversation?): Boolean
    fun searchContacts(searchKey: String?, isInternal: Int, forChat: Boolean): List<ZangiContact>
    /**
     * The overload of insertMessage that takes no database handle.
     */
    fun insertMessage(message: ZangiMessage?)
    fun getImageAndVideoById(id: Long): ImageAndVideo?
    fun addMessageToConversation(message: ZangiMessage?): Conversation?
    fun getFavoritContacts(filterType: ContactFilter): TreeSet<ZangiContact>
    fun getLongSetting(key: String?, defaultValue: Long): Long
    fun getGroupMembersById(groupId: Long): List<ChatMember>
    fun insertMessageInfo(info: ZangiMessageInfo?)
    /**
     * Key and value are both nullable, while getStringSetting requires a non-null key.
     */
    fun saveSetting(key: String?, value: String?)
    fun updateContactStatus(contact: ZangiContact?, status: Int)
    fun deleteMediaMessage(msgId: String?, flag: Boolean)
    fun updateMessageInfo(info: ZangiMessageInfo?)
    fun getBooleanSetting(key: String, defaultValue: Boolean): Boolean
    /**
     * The count comes first, then the conversation it applies to.
     */
    fun updateUnreadMessageCount(count: Int, conversation: Conversation?)
    fun saveOrUpdateProfile(profile: Profile?, id: String?)
    fun insertMessageToConversation(message: ZangiMessage?, database: SQLiteDatabase?)
    /**
     * count comes before offset. The overload below adds a Long msgId.
     */
    fun getMessages(jid: String?, count: Int, offset: Int): List<ZangiMessage>
    fun getMessage(id: Long): ZangiMessage?
    fun getMessages(jid: String?, count: Int, offset: Int, msgId: Long): List<ZangiMessage>
    fun getSearchMessages(searchKey: String?, jid: String?, searchBy: SearchBy): List<ZangiMessage>
    fun removeMute(item: MuteItem?): Boolean
    fun getConversationMediaMessages(jid: String?, searchKey: String?, mediaTypes: MediaCategory): List<ZangiMessage>
    fun updateGiphy(giphy: Giphy?)
    fun updateRecentName(id: Long?, name: String?)
    /**
     * Default and result are both nullable, so callers must handle null, unlike getBooleanSetting.
     */
    fun getBooleanSettingValue(key: String, defaultValue: Boolean?): Boolean?
    fun insertProfile(profile: Profile?, id: String?)
    /**
     * Returns a nullable Long, while updateImageAndVideo returns an Int.
     */
    fun insertImageAndVideo(item: ImageAndVideo?): Long?
    fun updateConversationLastMessage(conversation: Conversation?, message: ZangiMessage?, database: SQLiteDatabase?)
    fun getMessagesHistoryList(database: SQLiteDatabase?): List<ZangiMessage>
    fun getMegIdListByType(jid: String?, type: Int): List<String>
    fun deleteImageAndVideo(item: ImageAndVideo?)
    fun updateMessageLink(link: MessageLink?)
    fun addMute(item: MuteItem?): Boolean
    fun getMsgStatusByMsgIdAndStatus(msgId: String?, status: Int): List<MessageStatusInfo>
    fun getMessagesByConvIdVER25(convId: Long, database: SQLiteDatabase?): List<ZangiMessage>
    /**
     * Requires a non-null handle and returns Long ids, the element type deleteGroupedMessages
     * takes.
     */
    fun getMessageIds(jid: String?, db: SQLiteDatabase): List<Long>?
    fun deleteGroupedMessages(message: ZangiMessage?, messagesIdsList: List<Long>)
    fun setSecurityKey(key: SecurityKey?)
    /**
     * Returns a nullable CryptStatusInfo, while setSecurityKey above returns nothing.
     */
    fun setUserSubscription(subscription: UserSubscription?): CryptStatusInfo?
    fun updateImageAndVideo(item: ImageAndVideo?): Int
    /**
     * The jid is non-null and the email nullable. The two Booleans are isGroup and isNotification,
     * in that order.
     */
    fun createConversation(jid: String, email: String?, isGroup: Boolean, isNotification: Boolean): Conversation?
}

