/*
 * Provides the app's chat storage layer by implementing ZangiDatabase over a set of DAOs for
 * messages, conversations, contacts, profiles, groups, recents, settings, mutes, links, media and
 * encryption keys. Each DAO is built on first use from the main application context and then
 * reused. Most methods forward to a single DAO. The rest combine several DAOs: saving a message
 * finds or creates its conversation, stores the row, moves the conversation's last-message
 * pointer, posts a shared-media notification, caches the conversation and extracts links. Deleting
 * a message or conversation removes dependent rows and local files, then recomputes the
 * conversation's last message. A registered ConversationCallback hears about conversation updates,
 * and start and stop handle per-identity resets and closing the database.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.text.style.URLSpan

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.api2.BadgeManager
import com.zalrebex.zangi.core.dataaccess.dao.AdditionalProfileFieldDao
import com.zalrebex.zangi.core.dataaccess.dao.ChatMemberDao
import com.zalrebex.zangi.core.dataaccess.dao.ContactDao
import com.zalrebex.zangi.core.dataaccess.dao.ConversationDao
import com.zalrebex.zangi.core.dataaccess.dao.ConversationSizeDao
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseManager
import com.zalrebex.zangi.core.dataaccess.dao.EmojiDao
import com.zalrebex.zangi.core.dataaccess.dao.End2EndSubscriptionDao
import com.zalrebex.zangi.core.dataaccess.dao.GiphyDao
import com.zalrebex.zangi.core.dataaccess.dao.GroupDao
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideo
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideoDao
import com.zalrebex.zangi.core.dataaccess.dao.LiveDurationDao
import com.zalrebex.zangi.core.dataaccess.dao.MessageDao
import com.zalrebex.zangi.core.dataaccess.dao.MessageInfoDao
import com.zalrebex.zangi.core.dataaccess.dao.MessageLinkDao
import com.zalrebex.zangi.core.dataaccess.dao.MessageStatusDao
import com.zalrebex.zangi.core.dataaccess.dao.MuteItemDao
import com.zalrebex.zangi.core.dataaccess.dao.ProfileDao
import com.zalrebex.zangi.core.dataaccess.dao.RecentDao
import com.zalrebex.zangi.core.dataaccess.dao.SecurityKeyDAO
import com.zalrebex.zangi.core.dataaccess.dao.SettingsDao
import com.zalrebex.zangi.core.dataaccess.dao.VirtualNetworkDao
import com.zalrebex.zangi.core.db.DatabaseHelper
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
import com.zalrebex.zangi.core.mute.MuteItem
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.MessageConversationType
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.model.sms.links.MessageLink
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.contactcache.DisplayUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.TreeSet

/**
 * Service object behind ZangiDatabase; every DAO field starts null and is filled only by its
 * matching private getter, so all code below goes through the getters rather than reading the
 * fields directly.
 */
class ChatDataServiceImpl : EngineServiceBase(), ZangiDatabase {
    /**
     * Receives onConversationUpdated from updateConversationLastMessage whenever a stored message
     * is newer than its conversation's lastUpdateDate; while null, those updates happen silently.
     */
    private var chatListener: ConversationCallback? = null

    /**
     * Holds the ImageAndVideoDao behind the image-and-video methods and the getSms* members near
     * the end of the class.
     */
    private var userDao: ImageAndVideoDao? = null
    private var contactDao: ContactDao? = null
    private var userProfileDao: ProfileDao? = null
    private var messageLinkDao: MessageLinkDao? = null
    private var msgStatusDao: MessageStatusDao? = null
    private var messageDao: MessageDao? = null
    private var conversationDao: ConversationDao? = null
    private var groupDao: GroupDao? = null
    private var recentDao: RecentDao? = null
    private var settingsDao: SettingsDao? = null
    private var groupMembersDao: ChatMemberDao? = null
    private var muteDao: MuteItemDao? = null
    private var giphyDao: GiphyDao? = null
    private var messageInfoDao: MessageInfoDao? = null
    private var conversationSizeDao: ConversationSizeDao? = null
    private var liveDurationDao: LiveDurationDao? = null
    private var securityKeyDao: SecurityKeyDAO? = null
    private var end2EndSubscriptionDao: End2EndSubscriptionDao? = null
    private var virtualNetworkDao: VirtualNetworkDao? = null
    private var emojiUsDao: EmojiDao? = null
    private var additionalProfileFieldDao: AdditionalProfileFieldDao? = null
    /**
     * Parent directory of the application's files directory, captured once when the service is
     * constructed.
     */
    private val dataDirPath: String

    /**
     * Construction reads the main context and prepares image storage, so MainApplication must
     * already have its context before this service is created.
     */
    init {
        dataDirPath = MainApplication.getMainContext().filesDir.parent
        ImageFileUtils.prepareStorage()
    }

    /**
     * Lazy getter: builds the DAO with the application context on the first call, caches it in the
     * field and returns it; the same shape repeats in the getters below, and the field is non-null
     * by the return.
     */
    private fun getAdditionalProfileFieldDao(): AdditionalProfileFieldDao {
        if (additionalProfileFieldDao == null) {
            additionalProfileFieldDao = AdditionalProfileFieldDao(MainApplication.getMainContext())
        }
        return additionalProfileFieldDao!!
    }

    private fun getContactDao(): ContactDao {
        if (contactDao == null) {
            contactDao = ContactDao(MainApplication.getMainContext())
        }
        return contactDao!!
    }

    /**
     * Unlike the neighbouring getters, this one checks again inside a lock on the service, so
     * threads that pass the first null test together do not each build a ConversationDao.
     */
    private fun getConversationDao(): ConversationDao {
        if (conversationDao == null) {
            synchronized(this) {
                if (conversationDao == null) {
                    conversationDao = ConversationDao(MainApplication.getMainContext())
                }
            }
        }
        return conversationDao!!
    }

    private fun getConversationSizeDao(): ConversationSizeDao {
        if (conversationSizeDao == null) {
            conversationSizeDao = ConversationSizeDao(MainApplication.getMainContext())
        }
        return conversationSizeDao!!
    }

    private fun getEmojiUsDao(): EmojiDao {
        if (emojiUsDao == null) {
            emojiUsDao = EmojiDao(MainApplication.getMainContext())
        }
        return emojiUsDao!!
    }

    private fun getEnd2EndSubscriptionDao(): End2EndSubscriptionDao {
        if (end2EndSubscriptionDao == null) {
            end2EndSubscriptionDao = End2EndSubscriptionDao(MainApplication.getMainContext())
        }
        return end2EndSubscriptionDao!!
    }

    private fun getGiphyDao(): GiphyDao {
        if (giphyDao == null) {
            giphyDao = GiphyDao(MainApplication.getMainContext())
        }
        return giphyDao!!
    }

    private fun getGroupDao(): GroupDao {
        if (groupDao == null) {
            groupDao = GroupDao(MainApplication.getMainContext())
        }
        return groupDao!!
    }

    private fun getGroupMembersDao(): ChatMemberDao {
        if (groupMembersDao == null) {
            groupMembersDao = ChatMemberDao(MainApplication.getMainContext())
        }
        return groupMembersDao!!
    }

    /**
     * This DAO is built without a context; its methods are instead handed context on each call, as
     * in getByUserId and getById below.
     */
    private fun getUserDao(): ImageAndVideoDao {
        if (userDao == null) {
            userDao = ImageAndVideoDao()
        }
        return userDao!!
    }

    private fun getMessageLinkDao(): MessageLinkDao {
        if (messageLinkDao == null) {
            messageLinkDao = MessageLinkDao(MainApplication.getMainContext())
        }
        return messageLinkDao!!
    }

    private fun getLiveDurationDao(): LiveDurationDao {
        if (liveDurationDao == null) {
            liveDurationDao = LiveDurationDao(MainApplication.getMainContext())
        }
        return liveDurationDao!!
    }

    private fun getMessageDao(): MessageDao {
        if (messageDao == null) {
            messageDao = MessageDao(MainApplication.getMainContext())
        }
        return messageDao!!
    }

    private fun getMessageInfoDao(): MessageInfoDao {
        if (messageInfoDao == null) {
            messageInfoDao = MessageInfoDao(MainApplication.getMainContext())
        }
        return messageInfoDao!!
    }

    private fun getMsgStatusDao(): MessageStatusDao {
        if (msgStatusDao == null) {
            msgStatusDao = MessageStatusDao(MainApplication.getMainContext())
        }
        return msgStatusDao!!
    }

    private fun getMuteDao(): MuteItemDao {
        if (muteDao == null) {
            muteDao = MuteItemDao(MainApplication.getMainContext())
        }
        return muteDao!!
    }

    private fun getRecentDao(): RecentDao {
        if (recentDao == null) {
            recentDao = RecentDao(MainApplication.getMainContext())
        }
        return recentDao!!
    }

    private fun getSecurityKeyDao(): SecurityKeyDAO {
        if (securityKeyDao == null) {
            securityKeyDao = SecurityKeyDAO(MainApplication.getMainContext())
        }
        return securityKeyDao!!
    }

    private fun getSettingsDao(): SettingsDao {
        if (settingsDao == null) {
            settingsDao = SettingsDao(MainApplication.getMainContext())
        }
        return settingsDao!!
    }

    private fun getUserProfileDao(): ProfileDao {
        if (userProfileDao == null) {
            userProfileDao = ProfileDao(MainApplication.getMainContext())
        }
        return userProfileDao!!
    }

    private fun getVirtualNetworkDao(): VirtualNetworkDao {
        if (virtualNetworkDao == null) {
            virtualNetworkDao = VirtualNetworkDao(MainApplication.getMainContext())
        }
        return virtualNetworkDao!!
    }

    override fun resetGroupsSyncProfile() {
        getGroupDao().resetSyncProfile()
    }

    /**
     * Logs the jid at info level before asking the message table whether a group-creation message
     * exists for that chat.
     */
    override fun hasCreatedGroupMessage(jid: String?): Boolean {
        Logger.info(ServiceTags.tag(), "!!!!!hasCreatedGroupMessage jid = $jid")
        return getMessageDao().hasGroupCreateMessage(jid)
    }

    override fun markGroupSyncProfile(uid: String?) {
        getGroupDao().markSyncProfileByUid(uid)
    }

    override fun resetNumbersSyncProfile() {
        getContactDao().resetSyncProfile()
    }

    override fun markNumberSyncProfile(number: String?, email: String?) {
        getContactDao().setNumberSyncProfile(number, email)
    }

    override fun deleteMessageLinks(msgId: String?) {
        getMessageLinkDao().deleteByMessageId(msgId)
    }

    override fun getAllJids(): List<String>? {
        return getConversationDao().getAllJids()
    }

    override fun getSecurityKey(jid: String?): SecurityKey? {
        return getSecurityKeyDao().getSecurityKey(jid)
    }

    /**
     * Returns the same cached list as getConversationList.
     */
    override fun getAllConversations(): List<Conversation>? {
        return getConversationDao().getCachedConversations()
    }

    override fun getLastMessage(jid: String?): ZangiMessage? {
        return getMessageDao().getLastMessage(jid)
    }

    /**
     * Removes every message row of one chat; deleteConversation calls it as the first of several
     * per-chat cleanups.
     */
    fun deleteMessagesByJid(jid: String?) {
        getMessageDao().deleteMessagesByChat(jid)
    }

    override fun searchProfileByNumber(number: String?): List<Profile> {
        return getUserProfileDao().getProfilesById(number)
    }

    /**
     * Removes the per-recipient status rows of one message; both delete paths call it before the
     * message row goes.
     */
    fun deleteMessageStatuses(msgId: String?) {
        getMsgStatusDao().deleteByMessageId(msgId)
    }

    override fun getSeenUndeliveredMessages(from: String?): List<ZangiMessage> {
        return getMessageDao().getLastDeliveredIncomingMessages(from)
    }

    override fun getContactNumber(number: String?): ContactNumber? {
        return getContactDao().getNumberByValue(number)
    }

    override fun getMessagesWithLiveDuration(): List<ZangiMessage> {
        return getMessageDao().getMediaMessagesWithLiveDuration()
    }

    override fun hasRecent(callId: String?): Boolean {
        return getRecentDao().hasRecentByCallId(callId)
    }

    override fun getUnreadMessages(jid: String?): List<ZangiMessage> {
        return getMessageDao().getUnreadIncomingMessages(jid)
    }

    /**
     * Removes all link rows of one conversation; used by deleteConversation.
     */
    fun removeMessageLinks(jid: String?) {
        getMessageLinkDao().deleteByConversation(jid)
    }

    override fun getGiphy(id: String?): Giphy? {
        return getGiphyDao().getById(id)
    }

    override fun getConversation(jid: String?): Conversation? {
        return getConversationDao().getCachedByJid(jid)
    }

    // Removes the message together with its reply, links, statuses and local media files
    override fun deleteMessageWithFiles(msgId: String?) {
        // Everything below depends on the stored row, so an unknown or null msgId makes the whole
        // call a no-op.
        val message = getMessageByMsgId(msgId)
        if (message != null) {
            // A reply message is deleted as rows only, its links, statuses and message row; local
            // files belonging to the reply are not looked at.
            if (message.replyMessage != null) {
                val replyMsgId = message.replyMessage!!.msgId
                deleteMessageLinks(replyMsgId)
                deleteMessageStatuses(replyMsgId)
                getMessageDao().deleteByMsgId(replyMsgId)
            }
            deleteMessageLinks(msgId)
            deleteMessageStatuses(msgId)
            // File cleanup depends on the message type; each branch checks existence first, so
            // missing files are skipped and no error is raised.
            when (message.messageType) {
                MessageType.text -> {
                    // For text messages imageUrl is treated as a local file path and that file is
                    // deleted when present.
                    if (!TextUtils.isEmpty(message.imageUrl)) {
                        val file = File(message.imageUrl!!)
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                }

                MessageType.voice -> {
                    // The temporary copy sits at tempDir plus msgId plus file name, for example
                    // msgId "m1" and file name "a.m4a" give tempDir + "m1a.m4a".
                    val tempPath = StoragePaths.tempDir + message.msgId + message.getFileName()
                    val file = File(tempPath)
                    if (file.exists()) {
                        file.delete()
                    }
                    // Incoming voice notes live in incomingDir as msgId plus ".m4a"; outgoing ones
                    // use their own filePath, and a null path becomes an empty path that names no
                    // existing file, so nothing is deleted.
                    val voicePath = if (message.isIncoming) StoragePaths.incomingDir + message.msgId + ".m4a"
                    else message.filePath ?: ""
                    val voiceFile = File(voicePath)
                    if (voiceFile.exists()) {
                        voiceFile.delete()
                    }
                    // ConversationSize.recalculate runs for voice, image, video and file messages,
                    // after their files are removed.
                    ConversationSize.recalculate(message, false)
                }

                MessageType.video, MessageType.image -> {
                    // GIF messages keep their thumbnail and image files, but their size is still
                    // recalculated below.
                    if (!message.isGif()) {
                        val thumbPath = message.getThumbPath()
                        val file = File(thumbPath)
                        if (file.exists()) {
                            file.delete()
                        }
                        if (message.isIncoming) {
                            // Incoming images and videos keep a full picture in incomingDir named
                            // msgId plus ".jpg"; outgoing ones have only the thumbnail removed
                            // here.
                            val imagePath = StoragePaths.incomingDir + message.msgId + ".jpg"
                            val imageFile = File(imagePath)
                            if (imageFile.exists()) {
                                imageFile.delete()
                            }
                        }
                    }
                    ConversationSize.recalculate(message, false)
                }

                MessageType.file -> {
                    ConversationSize.recalculate(message, false)
                }

                else -> {}
            }
            // A positive parentId marks this message as one child of a grouped message, so the
            // parent's list of children is rewritten without it.
            if (message.parentId > 0L) {
                // Rebuild the grouped ids ("id/aspectRatio,") of the parent without this message
                val parentMessage = getMessageDao().getMessageById(message.parentId)
                val builder = StringBuilder()
                if (parentMessage.messagesIdsList != null) {
                    val size = parentMessage.messagesIdsList!!.size
                    // Example: a parent with ids [5, 6, 7] and aspect ratios [1.0, 0.75, 1.5]
                    // losing message 6 ends up with groupMessagesIds "5/1.0,7/1.5,"; ids and
                    // ratios are read at the same index, so the two lists must line up.
                    for (i in 0 until size) {
                        if (parentMessage.messagesIdsList!![i] != message.id) {
                            builder.append(parentMessage.messagesIdsList!![i].toString())
                            builder.append("/")
                            builder.append(parentMessage.aspectRatioList!![i])
                            builder.append(",")
                        }
                    }
                }
                // When the deleted message was the parent's only child, the builder stays empty
                // and the parent row is left unchanged.
                if (!TextUtils.isEmpty(builder)) {
                    parentMessage.groupMessagesIds = builder.toString()
                    getMessageDao().updateAllFields(parentMessage)
                }
            }
            // The row is deleted before the last-message lookup below, so getLastMessage can no
            // longer return the message being removed.
            getMessageDao().deleteByMsgId(msgId)
            // A convId of 0 means the message has no conversation to fix up.
            if (message.convId != 0L) {
                val conversation = getConversationById(message.convId)
                if (conversation != null) {
                    val id = message.id
                    val lastMessageId = conversation.lastMessageId
                    // Only when the deleted message was the conversation's last one is the pointer
                    // moved to the newest remaining message; with none left,
                    // updateConversationLastMessage receives null and stores a last message id of
                    // 0.
                    if (lastMessageId != null && id == lastMessageId) {
                        updateConversationLastMessage(conversation, getLastMessage(conversation.conversationJid!!), null)
                    }
                }
            }
        }
    }

    override fun getUnrededMessages(from: String?): List<ZangiMessage> {
        return getMessageDao().getUnseenIncomingMessages(from)
    }

    override fun findMessage(key: String?): ZangiMessage? {
        return getMessageDao().getMessageByMsgId(key)
    }

    override fun clearVirtualNetworks() {
        getVirtualNetworkDao().deleteAll()
    }

    override fun getSearchMessages(searchKey: String?): List<ZangiMessage> {
        return getMessageDao().searchMessagesByText(searchKey)
    }

    override fun getUserSubscription(jid: String?): UserSubscription? {
        return getEnd2EndSubscriptionDao().getUserSubscription(jid)
    }

    override fun getGiphyList(): ArrayList<Giphy>? {
        return getGiphyDao().getAll()
    }

    /**
     * Sorting reads every item's date with !!, so each returned item must carry a date; for
     * example dates 10, 30, 20 come back as 30, 20, 10.
     */
    override fun getImageAndVideoList(userId: String): ArrayList<ImageAndVideo> {
        val list = getUserDao().getByUserId(userId, context)
        // Newest first
        list.sortWith(Comparator { o1, o2 -> o2.date!!.compareTo(o1.date!!) })
        return list
    }

    override fun getUnfinishedProfiles(): List<Profile> {
        return getUserProfileDao().getAllProfiles()
    }

    override fun setListener(manager: ConversationCallback?) {
        chatListener = manager
    }

    override fun updateNumberName(number: String?, firstName: String?, lastName: String?) {
        getUserProfileDao().updateName(number, firstName, lastName)
    }

    override fun deleteGiphy(giphy: Giphy?) {
        getGiphyDao().deleteById(giphy?.id)
    }

    override fun updateNumberProfile(number: String?, profile: String?) {
        getUserProfileDao().updatePhotoHash(number, profile)
    }

    /**
     * Wipes links, conversations, conversation sizes, groups and then all messages; contacts,
     * profiles, settings, recents and mutes are not touched by this call.
     */
    override fun clearCache() {
        getMessageLinkDao().deleteAll()
        getConversationDao().clearAll()
        getConversationSizeDao().deleteAllSizes()
        getGroupDao().deleteAll()
        deleteAllMessages()
    }

    override fun getListener(): ConversationCallback? {
        return chatListener
    }

    override fun getLastImageAndVideo(userId: String): ImageAndVideo? {
        return getUserDao().getFirstByUserId(userId, context)
    }

    override fun getRecentMissedHistory(): List<RecentCall> {
        return getRecentDao().getMissedRecentsLastMonth()
    }

    override fun deleteSecurityKey(jid: String?) {
        Logger.debug(ServiceTags.tag(), "END2END -> deleteSecurityKey of user $jid")
        getSecurityKeyDao().deleteSecurityKey(jid)
    }

    override fun getContactById(id: Long): ZangiContact? {
        return getContactDao().getContactById(id)
    }

    fun deleteAllMessages() {
        getMessageDao().deleteAllMessages()
    }

    override fun updateMessage(message: ZangiMessage?) {
        // SignalingMessageHandler.storeMessage hands new outgoing messages here: one not stored yet
        // is added to its conversation, which gives it the row and conversation ids it is sent with.
        if (message != null && message.id <= 0L) {
            addMessageToConversation(message)
            return
        }
        // Stored messages get every column rewritten; the updateMessage* variants below (transfer
        // state, encryption, progress, text, file path, file, time) all end in this same full-row
        // update.
        getMessageDao().updateAllFields(message)
    }

    override fun getGroupByUid(uid: String?): ZangiGroup? {
        return getGroupDao().getGroupByUid(uid)
    }

    override fun getGroupById(id: Long): ZangiGroup? {
        return getGroupDao().getGroupById(id)
    }

    override fun getRecentByGroupId(groupId: Long): RecentCall? {
        return getRecentDao().getRecentByGroupFledUid(groupId)
    }

    override fun getConversationMediaFiles(jid: String?, onlyDownloaded: Boolean): List<ZangiMessage> {
        return getMessageDao().getMediaMessagesForChat(jid, onlyDownloaded)
    }

    override fun getImageAndVideoByName(name: String): ImageAndVideo? {
        return getUserDao().getByFileName(name, context)
    }

    override fun getZangiContactsSet(params: Int): TreeSet<ZangiContact> {
        return getContactDao().getContactsByZangi(params)
    }

    override fun getMessageLink(url: String?): MessageLink? {
        return getMessageLinkDao().getByUri(url)
    }

    override fun updateMessageTransferState(message: ZangiMessage?) {
        getMessageDao().updateAllFields(message)
    }

    override fun getUndeliveredFiles(): List<ZangiMessage> {
        return getMessageDao().getActiveTransferMessages()
    }

    override fun deleteContactNumberByValue(number: String?) {
        getContactDao().deleteNumber(number)
    }

    // Downloads a static map preview for a location message ("lat*lng" in msgInfo)
    override fun loadLocationImage(message: ZangiMessage?): Boolean {
        // Returns true only when a new map image was downloaded and written; a null message, an
        // existing image or any caught failure gives false.
        if (message == null) {
            return false
        }
        val imagePath = StoragePaths.tempDir + message.msgId + ".png"
        val file = File(imagePath)
        // An existing png for this msgId counts as already loaded, so no download is started.
        if (file.exists()) {
            return false
        }
        try {
            // msgInfo is split at the first '*': "40.1*44.5" gives latitude "40.1" and longitude
            // "44.5"; without a '*', indexOf returns -1, substring throws
            // StringIndexOutOfBoundsException, and the IndexOutOfBoundsException handler below
            // returns false.
            val latitude = message.msgInfo?.substring(0, message.msgInfo!!.indexOf("*"))
            val longitude = message.msgInfo?.substring(message.msgInfo!!.indexOf("*") + 1)
            // The request URL puts the coordinates in as a single marker and adds a size from
            // AppUtils.getMapImageSize and a key that ZangiWrapper looks up by the GOOGLE_MAP_KAY
            // ordinal.
            val mapUrl = ("http://maps.googleapis.com/maps/api/staticmap?markers=" + latitude + "," + longitude
                    + "&zoom=19&size=" + AppUtils.getMapImageSize(MainApplication.getMainContext()) + "&sensor=false&key="
                    + ZangiWrapper.getUrlByType(ApiMethod.GOOGLE_MAP_KAY.ordinal))
            val connection = URL(mapUrl).openConnection()
            val stream = ByteArrayOutputStream()
            // The response is read in 16384-byte chunks into memory until read returns -1, so the
            // whole image is buffered before any file is written.
            val buffer = ByteArray(16384)
            while (true) {
                val read = connection.getInputStream().read(buffer, 0, 16384)
                if (read == -1) {
                    break
                }
                stream.write(buffer, 0, read)
            }
            stream.flush()
            // The target file is created only after the whole body has been read, so a connection
            // or read failure before this point leaves no file behind and a later call will try
            // again.
            file.createNewFile()
            val fileStream = FileOutputStream(imagePath)
            fileStream.write(stream.toByteArray())
            fileStream.close()
            return true
        } catch (e: FileNotFoundException) {
            Logger.error(ServiceTags.tag(), e.message)
            return false
        } catch (e: IOException) {
            Logger.error(ServiceTags.tag(), e.message)
            return false
        } catch (e: IndexOutOfBoundsException) {
            Logger.error(ServiceTags.tag(), e.message)
            return false
        }
    }

    /**
     * Returns the same pending-message query as getPendingMessages.
     */
    override fun getAllFailedConversations(): List<ZangiMessage> {
        return getMessageDao().getPendingMessages()
    }

    override fun getMessageCount(jid: String?): Int {
        return getMessageDao().countMessages(jid)
    }

    override fun getUnreadMessagesText(jid: String?): List<String> {
        return getMessageDao().getLastMessagePreviews(jid)
    }

    /**
     * Marks the chat's messages seen and then zeroes the cached conversation's unread count, which
     * also persists it and refreshes badges; if no conversation is cached for the jid, only the
     * messages are marked and a warning is logged.
     */
    override fun markConversationAsRead(jid: String?) {
        getMessageDao().markChatAsSeen(jid)
        updateUnreadMessageCount(0, getConversationDao().getCachedByJid(jid))
    }

    /**
     * Stores one MessageLink per URL span found in the text; a null message, or text with no
     * spans, stores nothing.
     */
    override fun saveMessageLinks(message: ZangiMessage?) {
        if (message == null) {
            return
        }
        val spans: Array<URLSpan>? = DisplayUtils.extractUrlSpans(message.msg)
        if (spans != null) {
            for (i in spans.indices) {
                val urlSpan = spans[i]
                val link = MessageLink(message.msgId, urlSpan.url)
                // Image names are the msgId followed by the span's index, for example msgId "m1"
                // with two URLs gives "m10" and "m11".
                link.imageName = message.msgId + i
                saveMessageLink(link)
            }
        }
    }

    override fun getVirtualNetworks(): List<VirtualNetwork>? {
        return getVirtualNetworkDao().getAll()
    }

    /**
     * Same flow as addMessageToConversation but without a return value; saveMessage routes
     * messages without a row id here.
     */
    override fun saveMessageToConversation(message: ZangiMessage?) {
        // Computed before the null check; for a null message the comparison is simply false and
        // the method returns on the next test.
        val isGroupChat = message?.conversationType == MessageConversationType.GROUP_CHAT
        val chat: String? = if (message != null) message.chat else null
        if (message == null || chat == null) {
            return
        }
        // Only a msgInfo exactly equal to "NOTIFICATION" makes the conversation a notification
        // conversation when it is created.
        val isNotification = message.msgInfo != null && message.msgInfo == "NOTIFICATION"
        val conversation = getConversationDao().getOrCreateConversation(chat, message.email, isGroupChat, isNotification)
        if (conversation != null) {
            // The outgoing-SMS flag is copied onto the conversation before the message is stored
            // with it.
            conversation.isOutgoingSMS = message.isOutgoingSMS
            getMessageDao().saveMessage(conversation, message)
            // After saving, the message carries the id of the conversation row it belongs to,
            // which deleteMessageWithFiles later reads.
            message.convId = conversation.conversationFildId
            // Delete, crypt and edit messages are stored but never become the conversation's last
            // message.
            if (message.messageType != MessageType.delete && message.messageType != MessageType.crypt
                && message.messageType != MessageType.edit
            ) {
                updateConversationLastMessage(conversation, message, null)
            }
            // File, image and video messages, and text messages whose info has hasLink other than
            // 0, post INCOMING_SHARED_MEDIA_MESSAGE carrying the conversation jid; text with null
            // info posts nothing.
            if (message.messageType == MessageType.file || message.messageType == MessageType.image
                || message.messageType == MessageType.video
                || (message.messageType == MessageType.text && message.zangiMessageInfo != null
                        && message.zangiMessageInfo?.hasLink != 0)
            ) {
                val intent = Intent()
                intent.putExtra("conversationJid", conversation.conversationJid)
                NotificationCenter.postNotification(NotificationCenter.NotificationId.INCOMING_SHARED_MEDIA_MESSAGE, intent)
            }
            // A conversation found or created here is added to ConversationCache when the cache
            // has no entry for this chat, so later cached lookups by jid find it.
            if (ConversationCache.getConversationByJid(chat) == null) {
                ConversationCache.addConversation(conversation)
            }
            // Links are extracted last, after the message row exists.
            saveMessageLinks(message)
        }
    }

    override fun getChatMember(jid: String?): ChatMember? {
        return getGroupMembersDao().getMemberByChatJid(jid)
    }

    override fun updateMessageDelivered(message: ZangiMessage?) {
        getMessageDao().updateMessageStatus(message)
    }

    override fun getUnreadConversationsCount(): Int {
        return getConversationDao().getTotalUnreadCount()
    }

    /**
     * When the logged-in username differs from the one stored under the identity key, the badge
     * count goes to 0, both contact-sync flags are cleared and the new username is stored; in both
     * branches the sync-in-progress flag ends up false. Always returns true.
     */
    override fun start(): Boolean {
        val username = UserProfileHelper.getUsername()
        if (username != configurationService.getString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")) {
            BadgeManager.setBadgeCount(0)
            configurationService.putBoolean(AppConstants.CONTACTS_SYNC_DONE, false, true)
            configurationService.putBoolean(AppConstants.CONTACTS_SYNC_IN_PROGRESS, false, true)
            configurationService.putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", username, true)
        } else {
            configurationService.putBoolean(AppConstants.CONTACTS_SYNC_IN_PROGRESS, false, true)
        }
        Logger.debug(ServiceTags.tag(), "starting...")
        return true
    }

    /**
     * Closes the database helper and the core database when a helper is available; always returns
     * true.
     */
    override fun stop(): Boolean {
        Logger.debug(ServiceTags.tag(), "stopping...")
        if (DatabaseHelper.getOrCreate(context) != null) {
            DatabaseHelper.getOrCreate(context)!!.close()
            DatabaseManager.closeCoreDb()
        }
        return true
    }

    override fun updateMessageEncryption(message: ZangiMessage?) {
        getMessageDao().updateAllFields(message)
    }

    /**
     * Counts the profiles returned for the number by the same query as searchProfileByNumber.
     */
    override fun getProfilesCount(number: String?): Int {
        return getUserProfileDao().getProfilesById(number).size
    }

    override fun updateMessageProgress(message: ZangiMessage?) {
        getMessageDao().updateAllFields(message)
    }

    override fun getConversationSize(jid: String?): ConversationSize? {
        return getConversationSizeDao().getByJid(jid)
    }

    override fun getRecentByCallId(callId: String?): RecentCall? {
        return getRecentDao().getRecentByCallId(callId)
    }

    override fun getAllContactsList(): List<ZangiContact> {
        return getContactDao().getAllContacts()
    }

    override fun getConversationList(): List<Conversation>? {
        return getConversationDao().getCachedConversations()
    }

    override fun getPendingMessages(): List<ZangiMessage> {
        return getMessageDao().getPendingMessages()
    }

    override fun getSearchCodes(searchKey: String?): List<String> {
        return getEmojiUsDao().searchByName(searchKey)
    }

    override fun getMuteItem(id: String?): MuteItem? {
        return getMuteDao().getByStrId(id)
    }

    override fun findConversation(jid: String?): Conversation? {
        return getConversationDao().getCachedByJid(jid)
    }

    fun deleteMessageStatus(jid: String?) {
        getMsgStatusDao().deleteByConversation(jid)
    }

    override fun getAllMutes(): List<MuteItem> {
        return getMuteDao().getAll()
    }

    /**
     * Takes a comma-separated list of field ids and returns the stored fields in list order; a
     * null list gives an empty result and ids with no stored field are skipped, so "3,9" with only
     * 3 stored returns one field.
     */
    override fun getAdditionalProfileFields(ids: String?): ArrayList<AdditionalProfileField> {
        if (ids == null) {
            return ArrayList()
        }
        val list = ArrayList<AdditionalProfileField>()
        val parts = ids.split(",")
        val size = parts.size
        for (i in 0 until size) {
            if ((!TextUtils.isEmpty(parts[i]) || parts[i] != "null")
                && getAdditionalProfileFieldDao().getById(parts[i]) != null
            ) {
                val field = getAdditionalProfileFieldDao().getById(parts[i])!!
                list.add(field)
            }
        }
        return list
    }

    /**
     * A null group returns false without touching storage; otherwise the group is inserted and
     * true is returned whatever the insert does.
     */
    override fun saveGroup(group: ZangiGroup?): Boolean {
        getGroupDao().insertGroup(group ?: return false)
        return true
    }

    override fun getContact(number: String?): ZangiContact? {
        return getContactDao().getContactByNumber(number)
    }

    override fun getZangiContactsList(): List<ZangiContact> {
        return getContactDao().getZangiContacts()
    }

    override fun deleteContact(contact: ZangiContact?) {
        getContactDao().deleteContact(contact)
    }

    override fun updateMessageSeen(message: ZangiMessage?) {
        getMessageDao().updateMessageStatus(message)
    }

    override fun getProfilesMap(number: String?, flag: Boolean): Map<Long, Profile>? {
        return getUserProfileDao().searchProfiles(number, flag)
    }

    override fun updateMessageText(message: ZangiMessage?) {
        getMessageDao().updateAllFields(message)
    }

    override fun clearContacts() {
        getContactDao().deleteAll()
    }

    override fun updateMessageFilePath(message: ZangiMessage?) {
        getMessageDao().updateAllFields(message)
    }

    override fun getRecentHistory(): List<RecentCall> {
        return getRecentDao().getRecentsLastMonth()
    }

    /**
     * Finds or creates a conversation for the jid as a group chat, with no email and not as a
     * notification conversation; a null jid returns null.
     */
    override fun getOrCreateGroupConversation(jid: String?): Conversation? {
        if (jid == null) {
            return null
        }
        return getConversationDao().getOrCreateConversation(jid, null, true, false)
    }

    override fun getUnreadMessagesCount(jid: String?): Int {
        return getMessageDao().getUnreadIncomingMessages(jid).size
    }

    /**
     * A null jid returns false without a database query.
     */
    override fun hasConversation(jid: String?): Boolean {
        if (jid == null) {
            return false
        }
        return (jid != null && getConversationDao().containsJid(jid))
    }

    override fun getFileMessages(): List<ZangiMessage> {
        return getMessageDao().getFileMessages()
    }

    override fun getRecentByNumber(number: String): RecentCall? {
        return getRecentDao().getRecentByNumber(number)
    }

    override fun searchImageAndVideo(key: String): ArrayList<ImageAndVideo>? {
        return getUserDao().getByPath(key, context)
    }

    override fun updateRecentCallId(id: Long, callId: String?) {
        getRecentDao().updateRecentCallId(id, callId)
    }

    /**
     * The contact must not be null; its extId decides the path: a contact found through
     * getContactByExtId gets its flag updated, otherwise it is inserted and the flag is not used.
     */
    override fun saveOrUpdateContact(contact: ZangiContact?, flag: Boolean) {
        val extId: Long = contact!!.extId
        if (getContactByExtId(extId) != null) {
            updateContactFlag(contact, flag)
        } else {
            saveContact(contact)
        }
    }

    override fun getContactByExtId(extId: Long): ZangiContact? {
        return getContactDao().getContactById(extId)
    }

    override fun updateMessageId(oldMsgId: String?, newMsgId: String?) {
        getMessageDao().updateMsgId(oldMsgId, newMsgId)
    }

    /**
     * A null jid gives 0 without a query.
     */
    override fun getConversationUnreadCount(jid: String?): Int {
        if (jid == null) {
            return 0
        }
        return if (jid == null) 0 else getConversationDao().getUnreadCount(jid)
    }

    override fun getMessageByMsgId(msgId: String?): ZangiMessage? {
        return getMessageDao().getMessageByMsgId(msgId)
    }

    /**
     * Returns false for a null conversation, otherwise whatever the DAO reports for the update.
     */
    override fun updateConversationDetails(conversation: Conversation?): Boolean {
        if (conversation == null) {
            return false
        }
        return getConversationDao().updateConversation(conversation)
    }

    override fun updateMessageFile(message: ZangiMessage?) {
        getMessageDao().updateAllFields(message)
    }

    override fun getConversationById(id: Long): Conversation? {
        return getConversationDao().getCachedById(id)
    }

    override fun updateConversation(conversation: Conversation?) {
        if (conversation == null) {
            return
        }
        getConversationDao().updateConversation(conversation)
    }

    override fun getMegIdListByType(type: Int): List<String> {
        return getMessageDao().getMsgIdsByType(type)
    }

    /**
     * Any stored value, including an empty string, wins over the default; the default is used only
     * when getSetting returns null.
     */
    override fun getStringSetting(key: String, defaultValue: String): String {
        val value = getSettingsDao().getSetting(key)
        if (value != null) {
            return value
        }
        return defaultValue
    }

    override fun updateRecentDuration(id: Long, duration: Long) {
        getRecentDao().updateRecentDuration(id, duration)
    }

    override fun deleteRecent(callId: String?) {
        getRecentDao().deleteRecent(callId)
    }

    override fun getProfile(id: String?): Profile? {
        return getUserProfileDao().getProfileById(id)
    }

    /**
     * Deletes only the conversation row for the jid; messages, links and statuses stay, unlike
     * deleteConversation.
     */
    override fun removeConversation(conversation: Conversation?) {
        getConversationDao().deleteByJid(conversation?.conversationJid)
    }

    /**
     * Inserts using the conversation's own isGroup flag and returns the same object, or null for
     * null input.
     */
    override fun insertConversation(conversation: Conversation?): Conversation? {
        if (conversation == null) {
            return null
        }
        getConversationDao().insertConversation(conversation, conversation.isGroup)
        return conversation
    }

    override fun getMessageByMsgId(msgId: String?, flag: Boolean): ZangiMessage? {
        return getMessageDao().getMessageByMsgIdFlag(msgId, flag)
    }

    override fun deleteSetting(key: String?) {
        getSettingsDao().deleteSetting(key)
    }

    override fun getMessageStatus(msgId: String?, jid: String?): MessageStatusInfo? {
        return getMsgStatusDao().getByMsgAndUser(msgId, jid)
    }

    override fun saveEmojiSearchCode(code: String?, keyword: String?) {
        getEmojiUsDao().insertEmoji(keyword, code)
    }

    override fun saveConversationInfo(conversation: Conversation?): Boolean {
        return getConversationDao().updateConversation(conversation)
    }

    override fun searchContacts(searchKey: String?, isInternal: Int, forChat: Boolean): List<ZangiContact> {
        return getContactDao().searchContacts(searchKey, isInternal, forChat)
    }

    override fun updateMessageStatus(message: ZangiMessage?) {
        getMessageDao().updateMessageStatus(message)
    }

    override fun insertMessage(message: ZangiMessage?) {
        if (message == null) {
            return
        }
        getMessageDao().addMessage(message)
        saveMessageLinks(message)
    }

    override fun getImageAndVideoById(id: Long): ImageAndVideo? {
        return getUserDao().getById(id, context)
    }

    override fun addMessageToConversation(message: ZangiMessage?): Conversation? {
        val isGroupChat = message?.conversationType == MessageConversationType.GROUP_CHAT
        val chat: String? = if (message != null) message.chat else null
        if (message == null || chat == null) {
            return null
        }
        val isNotification = message.msgInfo != null && message.msgInfo == "NOTIFICATION"
        // Same steps as saveMessageToConversation; the difference is that the found or created
        // conversation is returned, or null when the message or its chat is null or no
        // conversation could be obtained.
        val conversation = getConversationDao().getOrCreateConversation(chat, message.email, isGroupChat, isNotification)
        if (conversation != null) {
            conversation.isOutgoingSMS = message.isOutgoingSMS
            getMessageDao().saveMessage(conversation, message)
            message.convId = conversation.conversationFildId
            if (message.messageType != MessageType.delete && message.messageType != MessageType.crypt
                && message.messageType != MessageType.edit
            ) {
                updateConversationLastMessage(conversation, message, null)
            }
            if (message.messageType == MessageType.file || message.messageType == MessageType.image
                || message.messageType == MessageType.video
                || (message.messageType == MessageType.text && message.zangiMessageInfo != null
                        && message.zangiMessageInfo?.hasLink != 0)
            ) {
                val intent = Intent()
                intent.putExtra("conversationJid", conversation.conversationJid)
                NotificationCenter.postNotification(NotificationCenter.NotificationId.INCOMING_SHARED_MEDIA_MESSAGE, intent)
            }
            if (ConversationCache.getConversationByJid(chat) == null) {
                ConversationCache.addConversation(conversation)
            }
            saveMessageLinks(message)
        }
        return conversation
    }

    override fun getFavoritContacts(filterType: ContactFilter): TreeSet<ZangiContact> {
        return getContactDao().getFavoriteContacts(filterType)
    }

    /**
     * Returns the stored number only when it parses as a Long greater than 0; a missing key,
     * unparseable text or any other exception, and values of 0 or below all give the default, for
     * example "1500" gives 1500 while "0" and "abc" give defaultValue.
     */
    override fun getLongSetting(key: String?, defaultValue: Long): Long {
        var value = defaultValue
        try {
            val setting: String = getSettingsDao().getSetting(key)
            val parseLong = setting.toLong()
            if (parseLong > 0L) {
                value = parseLong
            }
        } catch (e: Exception) {
        }
        return value
    }

    override fun saveContact(contact: ZangiContact?) {
        getContactDao().insertContact(contact)
    }

    override fun saveContactNumber(number: ContactNumber?) {
        getContactDao().insertNumber(number)
    }

    override fun updateContactNumber(contactNumber: ContactNumber?) {
        getContactDao().updateNumber(contactNumber)
    }

    override fun updateEngineVersion(engineVersion: String?, number: String?, email: String?) {
        getContactDao().setNumberEngineVersion(engineVersion, number, email)
    }

    override fun updateProfile(profile: Profile?, id: String?) {
        getUserProfileDao().updateProfile(profile, id)
    }

    override fun getGroupMembersById(groupId: Long): List<ChatMember> {
        return getGroupMembersDao().getMembersByGroupId(groupId)
    }

    override fun updateContactFlag(contact: ZangiContact?, flag: Boolean) {
        getContactDao().updateContact(contact, flag)
    }

    override fun insertMessageInfo(info: ZangiMessageInfo?) {
        getMessageInfoDao().insert(info)
    }

    override fun updateGroup(group: ZangiGroup?): Boolean {
        return if (group == null) false else getGroupDao().updateGroup(group)
    }

    override fun deleteContactNumber(number: ContactNumber?) {
        getContactDao().deleteNumber(number?.number)
    }

    /**
     * Updates the row when the key already has a value and inserts otherwise.
     */
    override fun saveSetting(key: String?, value: String?) {
        if (getSettingsDao().getSetting(key) != null) {
            getSettingsDao().updateSetting(key, value)
        } else {
            getSettingsDao().saveSetting(key, value)
        }
    }

    /**
     * Hands the flag to the DAO's setPinned and returns its result.
     */
    override fun updateConversationFlag(conversation: Conversation?, flag: Boolean): Boolean {
        return getConversationDao().setPinned(conversation, flag)
    }

    override fun updateContactStatus(contact: ZangiContact?, status: Int) {
        getContactDao().setContactFavorite(contact, status)
    }

    /**
     * Narrower than deleteMessageWithFiles: GIF messages are left entirely in place, the reply
     * message and text attachments are not touched, and grouped children are deleted as whole rows
     * rather than removed from a parent's list.
     */
    override fun deleteMediaMessage(msgId: String?, flag: Boolean) {
        val message = getMessageByMsgId(msgId)
        if (message != null && !message.isGif()) {
            deleteMessageLinks(msgId)
            deleteMessageStatuses(msgId)
            when (message.messageType) {
                MessageType.voice -> {
                    val tempPath = StoragePaths.tempDir + message.msgId + message.getFileName()
                    val file = File(tempPath)
                    if (file.exists()) {
                        file.delete()
                    }
                    val voicePath = if (message.isIncoming) StoragePaths.incomingDir + message.msgId + ".m4a"
                    else message.filePath ?: ""
                    val voiceFile = File(voicePath)
                    if (voiceFile.exists()) {
                        voiceFile.delete()
                    }
                    ConversationSize.recalculate(message, false)
                }

                MessageType.video, MessageType.image -> {
                    val thumbPath = message.getThumbPath()
                    val file = File(thumbPath)
                    if (file.exists()) {
                        file.delete()
                    }
                    if (message.isIncoming) {
                        val imagePath = StoragePaths.incomingDir + message.msgId + ".jpg"
                        val imageFile = File(imagePath)
                        if (imageFile.exists()) {
                            imageFile.delete()
                        }
                    }
                    ConversationSize.recalculate(message, false)
                }

                MessageType.file -> {
                    ConversationSize.recalculate(message, false)
                }

                else -> {}
            }
            // Grouped children, listed in messagesIdsList, have their files and rows removed
            // before the parent row below.
            if (message.messagesIdsList != null) {
                if (!message.messagesIdsList!!.isEmpty()) {
                    val storage: ZangiDatabase = this
                    storage.deleteGroupedMessages(message, message.messagesIdsList!!)
                }
            }
            getMessageDao().deleteByMsgId(msgId)
            // There is no convId check here; a message without a conversation simply finds none
            // and the last-message step is skipped.
            val conversation = getConversationById(message.convId)
            if (conversation != null) {
                val id = message.id
                val lastMessageId = conversation.lastMessageId
                // If the deleted message was the conversation's last one, the newest remaining
                // message takes its place, or null when the chat is now empty.
                if (lastMessageId != null && id == lastMessageId) {
                    updateConversationLastMessage(conversation, getLastMessage(conversation.conversationJid!!), null)
                }
            }
        }
    }

    override fun updateMessageInfo(info: ZangiMessageInfo?) {
        getMessageInfoDao().update(info, false)
    }

    override fun updateMessageTime(message: ZangiMessage?) {
        getMessageDao().updateAllFields(message)
    }

    /**
     * Kotlin's toBoolean is true only for "true" in any letter case, so a stored "yes" or "1"
     * reads as false; the default applies only when no value is stored.
     */
    override fun getBooleanSetting(key: String, defaultValue: Boolean): Boolean {
        val value = getSettingsDao().getSetting(key)
        if (value != null) {
            return value.toBoolean()
        }
        return defaultValue
    }

    override fun saveLiveDuration(duration: LiveDuration?) {
        getLiveDurationDao().insert(duration)
    }

    /**
     * Stores the new count, persists the conversation, then refreshes the overall badge and
     * signals a badge change for this conversation's jid, in that order.
     */
    override fun updateUnreadMessageCount(count: Int, conversation: Conversation?) {
        if (conversation == null) {
            Logger.warn(ServiceTags.tag(), "can't update conversation unread msg count conversation is Null")
            return
        }
        conversation.unreadMsgCount = count
        getConversationDao().updateConversation(conversation)
        BadgeManager.refreshBadge()
        BadgeManager.notifyConversationBadgeChanged(conversation.conversationJid)
    }

    /**
     * Updates when a profile with this id exists and inserts one otherwise.
     */
    override fun saveOrUpdateProfile(profile: Profile?, id: String?) {
        if (getProfile(id) != null) {
            updateProfile(profile, id)
        } else {
            insertProfile(profile, id)
        }
    }

    /**
     * Writes through the caller's database handle for both the message row and the last-message
     * update, so both run on that handle; the chat must be non-null. Unlike
     * addMessageToConversation, it sets no convId, posts no notification, updates no cache and
     * saves no links.
     */
    override fun insertMessageToConversation(message: ZangiMessage?, database: SQLiteDatabase?) {
        if (message == null) {
            return
        }
        val group = message.isGroup
        val conversation = getConversationDao().getOrCreateConversation(message.chat!!, message.email, group, false)
        if (conversation != null) {
            getMessageDao().saveMessage(conversation, message, database)
            updateConversationLastMessage(conversation, message, database)
        }
    }

    /**
     * Returns one page of count messages after skipping offset for the chat; getMessagesByJid uses
     * this with the largest Int count to read the whole chat.
     */
    override fun getMessages(jid: String?, count: Int, offset: Int): List<ZangiMessage> {
        Logger.info(ServiceTags.tag(), "!!!!!getMessages jid = $jid")
        return getMessageDao().getMessagesPage(jid, count, offset)
    }

    override fun getMessage(id: Long): ZangiMessage? {
        Logger.info(ServiceTags.tag(), "!!!!!getMessages id = $id")
        return getMessageDao().getMessageById(id)
    }

    /**
     * Same paging, but limited to messages before the given row id.
     */
    override fun getMessages(jid: String?, count: Int, offset: Int, msgId: Long): List<ZangiMessage> {
        Logger.info(ServiceTags.tag(), "!!!!!getMessages jid = $jid msgId = $msgId")
        return getMessageDao().getMessagesBeforeId(jid, count, offset, msgId)
    }

    override fun deleteGroup(group: ZangiGroup?): Boolean {
        // Despite its name, this calls updateGroupWithMembers for a non-null group and returns its
        // result; null gives false.
        return if (group == null) false else getGroupDao().updateGroupWithMembers(group)
    }

    fun saveMessageLink(link: MessageLink?) {
        getMessageLinkDao().insert(link)
    }

    override fun getSearchMessages(searchKey: String?, jid: String?, searchBy: SearchBy): List<ZangiMessage> {
        return getMessageDao().searchMessages(searchKey, jid, searchBy)
    }

    override fun removeMute(item: MuteItem?): Boolean {
        return getMuteDao().remove(item)
    }

    override fun getConversationMediaMessages(jid: String?, searchKey: String?, mediaTypes: MediaCategory): List<ZangiMessage> {
        return getMessageDao().getMessagesByFilter(jid, searchKey, mediaTypes)
    }

    override fun saveMessageStatusInfo(info: MessageStatusInfo?) {
        getMsgStatusDao().insert(info)
    }

    override fun saveRecent(recent: RecentCall?): Boolean {
        return getRecentDao().saveRecent(recent)
    }

    override fun updateGiphy(giphy: Giphy?) {
        getGiphyDao().update(giphy, false)
    }

    override fun updateRecentName(id: Long?, name: String?) {
        getRecentDao().updateRecentName(id, name)
    }

    /**
     * Reads conversations through the given database handle instead of the cache that
     * getAllConversations uses.
     */
    override fun loadConversations(database: SQLiteDatabase?): List<Conversation>? {
        return getConversationDao().loadConversations(database)
    }

    /**
     * Like getBooleanSetting but with a nullable default, so a missing key can return null.
     */
    override fun getBooleanSettingValue(key: String, defaultValue: Boolean?): Boolean? {
        val value = getSettingsDao().getSetting(key)
        if (value != null) {
            return value.toBoolean()
        }
        return defaultValue
    }

    /**
     * Deletes only the message row; links, statuses and files stay, unlike deleteMessageWithFiles.
     */
    override fun deleteMessage(message: ZangiMessage?) {
        if (message == null) {
            return
        }
        getMessageDao().deleteByMsgId(message.msgId)
    }

    override fun saveConversationSize(size: ConversationSize?) {
        getConversationSizeDao().insertSize(size)
    }

    override fun insertProfile(profile: Profile?, id: String?) {
        getUserProfileDao().insertProfile(profile, id)
    }

    override fun insertImageAndVideo(item: ImageAndVideo?): Long? {
        return getUserDao().insert2(item, context)
    }

    /**
     * When no database handle is given, the writable core database is used. Crypt messages leave
     * the conversation unchanged. Otherwise the conversation's lastMessageId becomes the message's
     * id, or 0 when the message is null, and its zangiMessages field holds the message. Example:
     * with lastUpdateDate 1000, a message at time 1200 moves the date to 1200 and calls the
     * listener; one at time 900 still becomes the last message but leaves the date alone and calls
     * no listener.
     */
    override fun updateConversationLastMessage(conversation: Conversation?, message: ZangiMessage?, database: SQLiteDatabase?) {
        var db = database
        if (db == null) {
            db = DatabaseManager.getWritableCoreDb(context)
        }
        if (message != null && message.messageType == MessageType.crypt) {
            return
        }
        var lastMessageId = 0L
        if (message != null && conversation != null) {
            lastMessageId = message.id
            if (message.time > conversation.lastUpdateDate) {
                conversation.lastUpdateDate = message.time
                // A null text is sent to the listener as an empty string.
                val msg = if (message.msg != null) message.msg else ""
                chatListener?.onConversationUpdated(msg!!, conversation)
            }
        }
        if (conversation != null) {
            conversation.lastMessageId = lastMessageId
        }
        if (conversation != null) {
            conversation.zangiMessages = message
        }
        // The conversation record is written through the chosen handle only when both exist.
        if (conversation != null && db != null) {
            getConversationDao().updateConversationRecord(conversation, db)
        }
    }

    override fun getMessagesHistoryList(database: SQLiteDatabase?): List<ZangiMessage> {
        return getMessageDao().getConversationHistory(database)
    }

    override fun saveChatMember(member: ChatMember?) {
        getGroupMembersDao().insertMember(member)
    }

    /**
     * Deletes the whole conversation: group member and group rows go only while no recent call
     * references the group id, and that id must be non-null for group conversations. After that
     * come messages, the conversation row, its size record, links and statuses, and finally
     * CONVERSATION_DELETED is posted with the jid. The jid itself must be non-null.
     */
    override fun deleteConversation(conversation: Conversation?) {
        if (conversation == null) {
            return
        }
        if (conversation.isGroup) {
            if (getRecentByGroupId(conversation.groupId!!) == null) {
                getGroupMembersDao().deleteMembersByGroupId(conversation.groupId)
                getGroupDao().deleteGroup(conversation.groupId)
            }
        }
        deleteMessagesByJid(conversation.conversationJid!!)
        getConversationDao().deleteByJid(conversation.conversationJid)
        getConversationSizeDao().deleteSize(getConversationSizeDao().getByJid(conversation.conversationJid))
        removeMessageLinks(conversation.conversationJid!!)
        deleteMessageStatus(conversation.conversationJid!!)
        NotificationCenter.postNotification(NotificationCenter.NotificationId.CONVERSATION_DELETED, conversation.conversationJid)
    }

    override fun getMegIdListByType(jid: String?, type: Int): List<String> {
        return getMessageDao().getMsgIdsByChatAndType(jid, type)
    }

    override fun deleteImageAndVideo(item: ImageAndVideo?) {
        getUserDao().delete(item, context)
    }

    override fun updateMessageLink(link: MessageLink?) {
        getMessageLinkDao().update(link)
    }

    override fun addMute(item: MuteItem?): Boolean {
        return getMuteDao().insert(item)
    }

    override fun getMsgStatusByMsgIdAndStatus(msgId: String?, status: Int): List<MessageStatusInfo> {
        return getMsgStatusDao().listByMsgAndStatus(msgId, status)
    }

    override fun updateMessageStatusInfo(info: MessageStatusInfo?) {
        getMsgStatusDao().update(info)
    }

    override fun saveGiphy(giphy: Giphy?) {
        getGiphyDao().upsert(giphy)
    }

    /**
     * Inserts through the given handle; a null conversation is passed on with isGroup false.
     */
    override fun saveConversation(conversation: Conversation?, db: SQLiteDatabase) {
        getConversationDao().insertConversationInDb(conversation, conversation?.isGroup ?: false, db)
    }

    override fun getMessagesByConvIdVER25(convId: Long, database: SQLiteDatabase?): List<ZangiMessage> {
        return getMessageDao().getMessagesByConversation(convId, database)
    }

    /**
     * Partial update through the caller's handle; nothing happens when either the message or the
     * handle is null.
     */
    override fun saveMessageWith(message: ZangiMessage?, db: SQLiteDatabase?) {
        if (message != null && db != null) getMessageDao().updatePartialFields(message, db)
    }

    /**
     * Deletes by row id through the caller's handle; a null message or handle makes it a no-op.
     */
    override fun deleteMessageWith(message: ZangiMessage?, db: SQLiteDatabase?) {
        if (message != null && db != null) getMessageDao().deleteMessageById(message.id, db)
    }

    override fun saveConversationWith(conversation: Conversation?, db: SQLiteDatabase?) {
        if (conversation != null && db != null) getConversationDao().updateConversationInDb(conversation, db)
    }

    /**
     * Inserts through the DAO's group-aware insert; unlike insertMessage(message) above, no links
     * are saved.
     */
    override fun insertMessage(message: ZangiMessage?, database: SQLiteDatabase?) {
        getMessageDao().insertMessageWithGroup(message)
    }

    override fun getMessageIds(jid: String?, db: SQLiteDatabase): List<Long>? {
        return getConversationDao().getIdsByJid(jid, db)
    }

    /**
     * For each child id: loads the child, deletes its thumbnail and, for incoming children, the
     * full jpg in incomingDir, recalculates the size against the parent message, then deletes the
     * child row; ids with no stored message are skipped.
     */
    override fun deleteGroupedMessages(message: ZangiMessage?, messagesIdsList: List<Long>) {
        val size = messagesIdsList.size
        for (i in 0 until size) {
            val groupedMessage = getMessage(messagesIdsList[i])
            if (groupedMessage != null) {
                val thumbPath = groupedMessage.getThumbPath()
                val file = File(thumbPath)
                if (file.exists()) {
                    file.delete()
                }
                if (groupedMessage.isIncoming) {
                    val imagePath = StoragePaths.incomingDir + groupedMessage.msgId + ".jpg"
                    val imageFile = File(imagePath)
                    if (imageFile.exists()) {
                        imageFile.delete()
                    }
                }
                // The size is recalculated with the parent message and the child together, before
                // the child row is deleted.
                ConversationSize.recalculate(message, groupedMessage, false)
                getMessageDao().deleteMessageById(messagesIdsList[i])
            }
        }
    }

    override fun setSecurityKey(key: SecurityKey?) {
        getSecurityKeyDao().setSecurityKey(key)
    }

    /**
     * Stores the subscription and returns the crypt status the DAO reports.
     */
    override fun setUserSubscription(subscription: UserSubscription?): CryptStatusInfo? {
        return getEnd2EndSubscriptionDao().setUserSubscription(subscription)
    }

    override fun saveVirtualNetwork(network: VirtualNetwork?) {
        if (network == null) {
            return
        }
        getVirtualNetworkDao().save(network)
    }

    override fun updateNetwork(networkId: Long?, callName: String?) {
        getRecentDao().updateNetworkCallName(networkId, callName)
    }

    override fun saveVirtualNetworks(collection: Collection<VirtualNetwork>?) {
        getVirtualNetworkDao().saveAll(collection)
    }

    override fun updateConversationSize(_conversationSize: ConversationSize) {
        getConversationSizeDao().updateSize(_conversationSize, true)
    }

    override fun profileFromCursor(cursor: Cursor): Profile? {
        return getUserProfileDao().cursorToProfile(cursor)
    }

    override fun updateImageAndVideo(item: ImageAndVideo?): Int {
        return getUserDao().update(item)
    }

    /**
     * Upserts each field by its id, updating existing rows and inserting new ones, and returns
     * every id as text in input order; fields 4 (stored) and 7 (new) give an update, an insert and
     * ["4", "7"].
     */
    override fun saveAdditionalProfileFields(additionalProfileField: ArrayList<AdditionalProfileField>): ArrayList<String> {
        val list = ArrayList<String>()
        val size = additionalProfileField.size
        for (i in 0 until size) {
            if (getAdditionalProfileFieldDao().getById(additionalProfileField[i].id.toString()) != null) {
                val dao = getAdditionalProfileFieldDao()
                val field = additionalProfileField[i]
                dao.update(field)
                list.add(field.id.toString())
            } else {
                val dao = getAdditionalProfileFieldDao()
                val field = additionalProfileField[i]
                dao.insert(field)
                list.add(field.id.toString())
            }
        }
        return list
    }

    /**
     * Thin pass-through to the DAO's find-or-create, taking the group and notification flags from
     * the caller rather than from a message.
     */
    override fun createConversation(jid: String, email: String?, isGroup: Boolean, isNotification: Boolean): Conversation? {
        return getConversationDao().getOrCreateConversation(jid, email, isGroup, isNotification)
    }

    // ZangiDatabase members under the names its callers use.
    override fun getMessageById(msgId: String?): ZangiMessage? = getMessageByMsgId(msgId)

    /**
     * Forwards the filtered flag to the two-argument msgId lookup.
     */
    override fun getMessageByIdFiltered(messageId: String?, filtered: Boolean): ZangiMessage? = getMessageByMsgId(messageId, filtered)

    override fun getConversationByName(name: String?): Conversation? = getConversation(name)

    override fun getConversationByJid(jid: String?): Conversation? = getConversation(jid)

    /**
     * Int.MAX_VALUE as the page size with offset 0 returns every message of the chat in one call.
     */
    override fun getMessagesByJid(jid: String?): List<ZangiMessage>? = getMessages(jid, Int.MAX_VALUE, 0)

    /**
     * Same lookup by msgId as getMessageById.
     */
    override fun getLatestMessage(msgId: String?): ZangiMessage? = getMessageByMsgId(msgId)

    /** Marks the message seen in storage. */
    override fun clearMessageFlags(message: ZangiMessage?) {
        // A null message is ignored; otherwise the chat and msgId identify the row passed to
        // markMessageSeen.
        message ?: return
        getMessageDao().markMessageSeen(message.chat, message.msgId)
    }

    /** Callers also save a message again after changing it: one already stored (it has its row id) is updated. */
    override fun saveMessage(message: ZangiMessage?) =
        if (message != null && message.id > 0L) updateMessage(message) else saveMessageToConversation(message)

    /**
     * Takes a msgId string and runs the full delete of deleteMessageWithFiles, including reply,
     * links, statuses, files and last-message repair.
     */
    override fun deleteMessageById(messageId: String?) = deleteMessageWithFiles(messageId)

    /**
     * Removes the whole conversation through deleteConversation, not just its messages.
     */
    override fun clearConversation(contact: Conversation?) {
        deleteConversation(contact)
    }

    /**
     * Passes its msgId argument on as the conversation id for the per-conversation message query.
     */
    override fun loadMessages(msgId: Long, db: SQLiteDatabase?): List<ZangiMessage?>? = getMessagesByConvIdVER25(msgId, db)

    /**
     * Reads the whole message history through the given handle.
     */
    override fun loadAllMessages(db: SQLiteDatabase?): List<ZangiMessage?>? = getMessagesHistoryList(db)

    /**
     * A null userId gives null; otherwise it returns a copy of the user's items, sorted newest
     * first by getImageAndVideoList.
     */
    override fun getSmsList(userId: String?): ArrayList<ImageAndVideo?>? = userId?.let { ArrayList<ImageAndVideo?>(getImageAndVideoList(it)) }

    /**
     * Searches items by path with the given key; null key or null search result gives null.
     */
    override fun getSmsListByJid(userIds: String?): ArrayList<ImageAndVideo?>? = userIds?.let { searchImageAndVideo(it)?.let { list -> ArrayList<ImageAndVideo?>(list) } }

    override fun getSmsByUuid(uid: String?): ImageAndVideo? = uid?.let { getImageAndVideoByName(it) }

    override fun getSmsByJid(id: String?): ImageAndVideo? = id?.let { getLastImageAndVideo(it) }

    /**
     * Deletes every image-and-video item of the user one at a time; a null userId deletes nothing.
     */
    override fun deleteSms(userId: String?) {
        userId?.let { getImageAndVideoList(it).forEach { item -> deleteImageAndVideo(item) } }
    }

    override fun getAllProfiles(): List<Profile?>? = getUserProfileDao().getAllProfiles()

    override fun saveProfile(contact: Profile?, jid: String?) = saveOrUpdateProfile(contact, jid)

    /**
     * The profile row is removed by jid alone.
     */
    override fun deleteProfile(contact: Profile?, jid: String?) {
        getUserProfileDao().deleteProfile(jid)
    }

    override fun getMessageStatusInfos(messageId: String?, status: Int): List<MessageStatusInfo?>? = getMsgStatusByMsgIdAndStatus(messageId, status)

    override fun getGroup(jid: String?): ZangiGroup? = getGroupByUid(jid)

    /**
     * A null key or a missing setting returns defaultValue; unlike getStringSetting, both key and
     * default may be null.
     */
    override fun getStringValue(key: String?, defaultValue: String?): String? = key?.let { getSettingsDao().getSetting(it) } ?: defaultValue
}
