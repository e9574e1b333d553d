/*
 * Stores chat conversations in the t_conversation table and copies every successful write into
 * ConversationCache, which the read methods query instead of the database. Construction first
 * creates the message and chat-member DAOs. It then loads all conversations through one query that
 * joins group, last message, profile, contact and mute data, and seeds the cache with the result.
 * Inserts write the row, store the returned row id on the Conversation, link a ContactNumber for
 * non-group chats and register the object in the cache; updates rewrite columns matched by that
 * id. Variants that take a SQLiteDatabase work on a handle the caller supplies and skip contact
 * linking, and insertConversationInDb also leaves the cache untouched.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.mute.MuteItem
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ConversationCache
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.StringUtils
import java.util.Date

class ConversationDao(private val context: Context) {
    private val tag = ConversationDao::class.java.simpleName
    private val groupDao = GroupDao(context)

    /**
     * The two DAO instances are discarded, so only the effects of their constructors remain, and
     * those run before the conversation load in the later init block.
     */
    init {
        MessageDao(context)
        ChatMemberDao(context)
    }

    /**
     * Projection used only by findConversationByJid. It leaves out the unread count, reply and
     * edit ids and the TABLE_CONVERSATION_SERVER flag, so Conversation(cur) built from it cannot
     * read those values.
     */
    private val columns: Array<String> = arrayOf(
        "c_conversation_id",
        "c_incomplete_text",
        "c_background",
        "c_last_message_id",
        "c_last_update_date",
        "c_group_id",
        "c_conv_pinned",
        "c_conv_pin_date",
        "is_outgoing_sms",
        "c_conversation_jid",
        "c_conversation_email",
        "c_conversation_last_message"
    )

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so tag, groupDao and
     * columns are already set when this load runs, and the cache is seeded once for each DAO
     * instance.
     */
    init {
        ConversationCache.addConversations(loadConversations(DatabaseManager.getReadableCoreDb(context)))
    }

    /**
     * The lookup is by jid only. On a hit the cached object is returned unchanged and email and
     * fromServer are ignored. On a miss the new conversation gets an empty background and
     * insertConversation adds it to the cache; if that insert throws, the error is only logged and
     * the object is still returned.
     */
    fun getOrCreateConversation(jid: String, email: String?, isGroup: Boolean, fromServer: Boolean): Conversation {
        var conversation = ConversationCache.getConversationByJid(jid)
        if (conversation == null) {
            conversation = Conversation()
            conversation.conversationJid = jid
            conversation.backgroundPath = ""
            conversation.displayEmail = email
            conversation.isFromServer = fromServer
            insertConversation(conversation, isGroup)
        }
        return conversation
    }

    /**
     * Strips every '+' from the jid before the cache lookup, e.g. "+37491..." becomes "37491...".
     * When conv gets inserted, its jid is replaced by the stripped value first, so the row and the
     * cache entry match later lookups.
     */
    fun normalizeConversation(conv: Conversation): Conversation {
        var jid = conv.conversationJid
        // The '+' characters are removed only when the jid begins with one, so "374+91" is looked
        // up unchanged. A null jid fails at the !! below.
        if (jid != null && jid.startsWith("+")) {
            jid = jid.replace("+", "")
        }
        val cached = ConversationCache.getConversationByJid(jid!!)
        // On a hit, only the draft text is copied onto the cached instance and returned. Nothing
        // is written to the database here, so persisting the draft is left to a later call such as
        // updateIncompleteText.
        if (cached != null) {
            cached.incompleteText = conv.incompleteText
            return cached
        }
        conv.conversationJid = jid
        insertConversation(conv, conv.isGroup)
        return conv
    }

    /**
     * Writes only the last-message text, storing null as "". It returns false only for a null
     * conversation and true even when the update threw.
     */
    fun updateLastMessage(conv: Conversation?): Boolean {
        if (conv == null) return false
        try {
            val db = DatabaseManager.getWritableCoreDb(context)
            val values = ContentValues()
            if (conv.lastMessage != null) {
                values.put("c_conversation_last_message", conv.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }
            db.update(
                "t_conversation",
                values,
                "c_conversation_id" + "='" + conv.conversationFildId + "'",
                null
            )
            ConversationCache.addOrUpdateConversation(conv)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
        return true
    }

    /**
     * Writes the unread count to the database alone, without updating the cache. It has no
     * try/catch, so database exceptions reach the caller.
     */
    fun updateUnreadCount(conv: Conversation) {
        val values = ContentValues()
        values.put("c_conversation_unread_messages_count", conv.unreadMsgCount)
        val db = DatabaseManager.getWritableCoreDb(context)
        db.update(
            "t_conversation",
            values,
            "c_conversation_id" + "='" + conv.conversationFildId + "'",
            null
        )
    }

    /**
     * Saves the draft together with the reply and edit message ids. The result is true only when
     * neither the update nor the cache write threw.
     */
    fun updateIncompleteText(conv: Conversation): Boolean {
        try {
            val db = DatabaseManager.getWritableCoreDb(context)
            val values = ContentValues()
            values.put("c_incomplete_text", conv.incompleteText)
            values.put("c_reply_message_id", conv.replyMessageId)
            values.put("c_edit_message_id", conv.editMessageId)
            db.update("t_conversation", values, "c_conversation_id" + "='" + conv.conversationFildId + "'", null)
            ConversationCache.addOrUpdateConversation(conv)
            return true
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
        return false
    }

    /**
     * Rewrites the row, including pin state, the server flag and the unread count. It relinks the
     * contact number before caching, so the cached object carries it. The result is true for any
     * non-null input, even after a logged exception.
     */
    fun updateConversation(conv: Conversation?): Boolean {
        if (conv == null) return false
        try {
            val db = DatabaseManager.getWritableCoreDb(context)
            val values = ContentValues()
            values.put("c_incomplete_text", conv.incompleteText)
            values.put("c_background", conv.backgroundPath)
            values.put("c_last_message_id", conv.lastMessageId)
            values.put("c_last_update_date", conv.lastUpdateDate)
            values.put("c_group_id", conv.groupId)
            values.put("c_conversation_jid", conv.conversationJid)
            values.put("c_conversation_email", conv.displayEmail)
            if (conv.lastMessage != null) {
                values.put("c_conversation_last_message", conv.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }
            values.put("c_conv_pinned", conv.isPinned)
            values.put("c_conv_pin_date", conv.pinnedDate)
            values.put("is_outgoing_sms", if (conv.isOutgoingSMS) 1 else 0)
            values.put("TABLE_CONVERSATION_SERVER", if (conv.isFromServer) 1 else 0)
            values.put("c_conversation_unread_messages_count", conv.unreadMsgCount)
            db.update("t_conversation", values, "c_conversation_id" + "='" + conv.conversationFildId + "'", null)
            attachContactNumber(conv)
            ConversationCache.addOrUpdateConversation(conv)
        } catch (e: Exception) {
            Logger.error(tag, e.message)

        }
        return true
    }

    /**
     * Deletes every row that has this jid, since several rows can share one (see getIdsByJid), and
     * then drops the jid from the cache. A null jid does nothing.
     */
    fun deleteByJid(jid: String?) {
        if (jid == null) return
        try {
            val db = DatabaseManager.getWritableCoreDb(context)
            db?.delete("t_conversation",
                "c_conversation_jid" + " = ?", arrayOf(jid))
            ConversationCache.removeConversation(jid)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
    }

    /**
     * Empties t_conversation and the cache. Message and group tables are not touched here.
     */
    fun clearAll() {
        try {
            val db = DatabaseManager.getWritableCoreDb(context)
            db?.delete("t_conversation", null, null)
            ConversationCache.clear()
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
    }

    fun getCachedGroupConversations(): List<Conversation> {
        return ConversationCache.getGroupConversations().orEmpty()
    }

    fun getCachedConversations(): List<Conversation> {
        return ConversationCache.getConversations()
    }

    /**
     * The argument is matched through getConversationByEmail, not as a jid.
     */
    fun getCachedConversation(jid: String?): Conversation? {
        if (jid == null) return null
        return ConversationCache.getConversationByEmail(jid)
    }

    fun getCachedByJid(jid: String?): Conversation? {
        if (jid == null) return null
        return ConversationCache.getConversationByJid(jid)
    }

    fun getCachedById(id: Long?): Conversation? {
        if (id == null) return null
        return ConversationCache.getConversationById(id)
    }

    fun getTotalUnreadCount(): Int {
        return ConversationCache.getTotalUnreadCount()
    }

    fun getUnreadCount(jid: String): Int {
        return ConversationCache.getUnreadCountByJid(jid)
    }

    fun containsJid(jid: String): Boolean {
        return ConversationCache.containsJid(jid)
    }

    /**
     * Reads the table directly rather than the cache, without ORDER BY. A jid shared by several
     * rows appears once per row. A null database or an error gives the list collected so far.
     */
    fun getAllJids(): List<String> {
        val jids = ArrayList<String>()
        var cur: Cursor? = null
        try {
            val db = DatabaseManager.getReadableCoreDb(context)
            if (db != null) {
                cur = db.query(
                    "t_conversation",
                    arrayOf("c_conversation_jid"),
                    null, null, null, null, null
                )
                if (cur != null && cur.moveToFirst()) {
                    do {
                        val jid = cur.getString(cur.getColumnIndex("c_conversation_jid"))
                        jids.add(jid)
                    } while (cur.moveToNext())
                }
            }
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        } finally {
            cur?.close()
        }
        return jids
    }

    /**
     * Conversations come back newest c_last_update_date first. Each joined row becomes its own
     * Conversation, so a conversation that matches more than one mute_items prefix or numbers row
     * appears once per match.
     */
    fun loadConversations(db: SQLiteDatabase?): List<Conversation> {
        val conversations = ArrayList<Conversation>()
        if (db == null) return conversations
        var cur: Cursor? = null
        try {
            val sql = conversationQuery()
            cur = db.rawQuery(sql, null)
            if (cur != null && cur.moveToFirst()) {
                do {
                    val conv = conversationFromCursor(cur)
                    if (conv.zangiMessages != null || !TextUtils.isEmpty(conv.incompleteText)) {
                        conversations.add(conv)
                    }
                } while (cur.moveToNext())
            }
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        } finally {
            cur?.close()
        }
        return conversations
    }

    /**
     * The jid is stripped by PhoneUtils.stripDomainSuffix first. Because startsWith implies
     * contains, the first group of the condition is always true whenever the rest holds. The net
     * rule is that a non-null stripped jid starting with the fixed prefix, ignoring case, gets
     * flagged, while one that only contains the prefix later does not. The flag is never cleared
     * here.
     */
    private fun setMessageInfo(conv: Conversation, msg: ZangiMessage) {
        val str = PhoneUtils.stripDomainSuffix(conv.conversationJid)
        val num = StringUtils.parseLongOrDefault(str, -1L)

        // The system account's conversation is flagged as a system message
        if ((num == -1L || str == null || str.contains("12434613672")) && str != null && str.startsWith("12434613672", true)) {
            conv.isSystemMessage = true
        }

        conv.displayDate = Date(msg.time)
        conv.isComplete = true
    }

    @Synchronized
    fun insertConversation(conv: Conversation?, isGroup: Boolean) {
        if (conv == null) return
        try {
            val db = DatabaseManager.getWritableCoreDb(context)
            if (isGroup) {
                val group = groupDao.getOrCreateGroupByUid(conv.conversationJid)
                conv.zangiGroup = group
                conv.groupId = group?.filedId
            }
            val newId = db.insert("t_conversation", null, toContentValues(conv))
            conv.conversationFildId = newId
            Logger.info("DB_INSERT_ID", "CONVERSATION_INSERT_ID$newId")
            attachContactNumber(conv)
            // Mute state comes from the notification service here, while loaded conversations take
            // theirs from the mute_items join.
            conv.currentMute = ZangiEngine.getInstance().getNotificationService().getMuteItem(conv)
            ConversationCache.addConversation(conv)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
    }

    /**
     * Does the same insert on the caller's handle but without contact linking, mute lookup or
     * caching. findConversationByJid therefore returns an uncached conversation when it creates
     * one.
     */
    @Synchronized
    fun insertConversationInDb(conv: Conversation?, isGroup: Boolean, db: SQLiteDatabase) {
        if (conv == null) return
        try {

            if (isGroup) {
                val group = groupDao.getOrCreateGroupByUid(conv.conversationJid)
                conv.zangiGroup = group
                conv.groupId = group?.filedId
            }
            val newId = db.insert("t_conversation", null, toContentValues(conv))
            conv.conversationFildId = newId
            Logger.info("DB_INSERT_ID", "CONVERSATION_INSERT_ID$newId")
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
    }

    /**
     * Updates fewer columns than updateConversation: pin state, outgoing flag, server flag and
     * unread count are left as stored. It uses ConversationCache.updateConversation rather than
     * addOrUpdateConversation, and reports nothing to the caller.
     */
    fun updateConversationInDb(conv: Conversation, db: SQLiteDatabase) {
        try {
            val values = ContentValues()
            values.put("c_incomplete_text", conv.incompleteText)
            values.put("c_background", conv.backgroundPath)
            values.put("c_last_message_id", conv.lastMessageId)
            values.put("c_last_update_date", conv.lastUpdateDate)
            values.put("c_group_id", conv.groupId)
            values.put("c_conversation_jid", conv.conversationJid)
            values.put("c_conversation_email", conv.displayEmail)
            if (conv.lastMessage != null) {
                values.put("c_conversation_last_message", conv.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }

            db.update("t_conversation", values, "c_conversation_id" + "='" + conv.conversationFildId + "'", null)
            ConversationCache.updateConversation(conv)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
    }

    /**
     * Matches updateConversation without the server flag and unread count and without contact
     * linking. It returns true for any non-null input, even after a logged exception.
     */
    fun updateConversationRecord(conv: Conversation?, db: SQLiteDatabase): Boolean {
        if (conv == null) return false
        try {
            val values = ContentValues()
            values.put("c_incomplete_text", conv.incompleteText)
            values.put("c_background", conv.backgroundPath)
            values.put("c_last_message_id", conv.lastMessageId)
            values.put("c_last_update_date", conv.lastUpdateDate)
            values.put("c_group_id", conv.groupId)
            values.put("c_conversation_jid", conv.conversationJid)
            values.put("c_conversation_email", conv.displayEmail)
            if (conv.lastMessage != null) {
                values.put("c_conversation_last_message", conv.lastMessage)
            } else {
                values.put("c_conversation_last_message", "")
            }
            values.put("c_conv_pinned", conv.isPinned)
            values.put("c_conv_pin_date", conv.pinnedDate)
            values.put("is_outgoing_sms", if (conv.isOutgoingSMS) 1 else 0)
            db.update("t_conversation", values, "c_conversation_id" + "='" + conv.conversationFildId + "'", null)
            ConversationCache.addOrUpdateConversation(conv)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
        return true
    }

    /**
     * Bypasses the cache and reads the first row with this jid. A stored group id loads its group.
     * With no row, a new conversation is inserted on the given handle, and isGroup matters only on
     * that path. The return inside try still closes the cursor through finally.
     */
    fun findConversationByJid(jid: String, isGroup: Boolean, db: SQLiteDatabase?): Conversation? {
        if (db == null) return null
        var conv: Conversation? = null
        var cur: Cursor? = null
        try {
            val sql = "(" + "c_conversation_jid" + " = ?)"
            cur = db.query("t_conversation", columns, sql, arrayOf(jid), null, null, null)
            if (cur == null) return null
            if (cur.moveToFirst()) {
                conv = Conversation(cur)
                val gid = conv.groupId
                if (gid != null) {
                    conv.zangiGroup = groupDao.getGroupById(gid)
                }
                return conv
            }
            conv = Conversation()
            conv.conversationJid = jid
            conv.backgroundPath = ""
            insertConversationInDb(conv, isGroup, db)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        } finally {
            cur?.close()
        }
        return conv
    }

    /**
     * A null isPinned counts as unpinned, and the pin date is reset to now on both pin and unpin.
     * For example, setPinned(c, null) writes c_conv_pinned=0 with the current time. The object is
     * changed before the write, so a failed update returns false but leaves the new values in
     * memory.
     */
    fun setPinned(conv: Conversation?, isPinned: Boolean?): Boolean {
        if (conv == null) return false
        conv.isPinned = isPinned ?: false
        conv.pinnedDate = System.currentTimeMillis()
        try {
            val db = DatabaseManager.getWritableCoreDb(context)
            val values = ContentValues()
            values.put("c_conv_pinned", if (isPinned == true) 1 else 0)
            values.put("c_conv_pin_date", conv.pinnedDate)
            db.update(
                "t_conversation",
                values,
                "c_conversation_id" + "='" + conv.conversationFildId + "'",
                null
            )
            ConversationCache.addOrUpdateConversation(conv)
            return true
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
        return false
    }

    /**
     * Returns every row id for the jid in ascending order, or an empty list for a null jid, a null
     * database or an error. Only c_conversation_id is read from the selected columns.
     */
    fun getIdsByJid(jid: String?, db: SQLiteDatabase?): List<Long> {
        val ids = ArrayList<Long>()
        if (jid == null) return ids
        var cur: Cursor? = null
        try {
            if (db != null) {
                val raw = "SELECT * FROM " + "t_conversation" + " WHERE " +
                        "c_conversation_jid" + " = ? ORDER BY " +
                        "c_conversation_id" + " ASC "
                cur = db.rawQuery(raw, arrayOf(jid))
                if (cur != null && cur.moveToFirst()) {
                    do {
                        val id = cur.getLong(cur.getColumnIndex("c_conversation_id"))
                        ids.add(id)
                    } while (cur.moveToNext())
                }
            }
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        } finally {
            cur?.close()
        }
        return ids
    }

    /**
     * All joins are LEFT OUTER, so a conversation without a group, message, profile, contact or
     * mute row is still returned, with those columns null.
     */
    private fun conversationQuery(): String {
        return "SELECT * FROM " + "t_conversation" + groupJoin() + messageJoin() + profileJoin() + contactJoin() + muteJoin() + " ORDER BY " + "c_last_update_date" + " DESC "
    }

    /**
     * The conversation, its mute item and its last message are all built from the same joined row.
     * Group rows go through applyMessageInfo and the others through setMessageInfo. When the
     * stored last message is empty, the transport listener receives the joined message text or "",
     * and this already happens during the constructor's cache load.
     */
    private fun conversationFromCursor(cur: Cursor): Conversation {
        val conversation = Conversation(cur)

        val mute = MuteItem(cur)
        conversation.currentMute = mute

        val message = ZangiMessage(cur)
        conversation.zangiMessages = message

        if (conversation.zangiGroup != null) {
            applyMessageInfo(conversation, message)
        } else {
            setMessageInfo(conversation, message)
        }

        val last = conversation.lastMessage
        if (last == null || last.isEmpty()) {
            val callback = ZangiEngine.getInstance().getTransportService().getListener()
            if (callback != null)
            {
                val msg = message.msg ?: ""
                callback.onConversationUpdated(msg, conversation)
            }
        }
        attachNumber(cur, conversation)
        return conversation
    }

    /**
     * An id of 0 is taken as no joined numbers row, and a number is then built from the
     * conversation instead. The profile is set from the cursor in both cases.
     */
    private fun attachNumber(cur: Cursor, conversation: Conversation) {
        if (conversation.isGroup) return

        var contactNumber = ContactNumber(cur)
        if (contactNumber.id == 0L) {
            contactNumber = conversation.createContactNumberForConversationIfNeeded()
        } else {
            addContactToNumber(cur, contactNumber)
        }
        setProfileFromCursor(cur, contactNumber)
        contactNumber.addConversation(conversation)
        conversation.contactNumber = contactNumber
    }

    private fun setProfileFromCursor(cursor: Cursor, number: ContactNumber) {
        val profile = ZangiEngine.getInstance().getTransportService().profileFromCursor(cursor)
        number.profile = profile
    }

    /**
     * A number without fullNumber keeps its current profile. A number the location service does
     * not know gets an empty Profile.
     */
    private fun loadProfile(number: ContactNumber) {
        val fullNumber = number.fullNumber
        if (fullNumber != null)
        {
            var profile = ZangiEngine.getInstance().getLocationService().getProfile(fullNumber)
            if (profile == null) profile = Profile()
            number.profile = profile
        }
    }

    /**
     * Contact and number are linked both ways only when extId is non-null and not 0; the inner
     * null check never fails after the outer one. Any exception while reading the contact columns
     * is ignored, leaving the number without a contact.
     */
    private fun addContactToNumber(cursor: Cursor, number: ContactNumber) {
        try {
            val contact = ZangiContact(cursor)
            if (contact.extId != null) {
                val id = contact.extId
                if (id == null || id != 0L) {
                    contact.numbers.add(number)
                    number.addContact(contact)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Used for group rows. The raw jid is tested without stripping the domain suffix, and a null
     * message leaves displayDate unchanged.
     */
    private fun applyMessageInfo(conversation: Conversation, zangiMessage: ZangiMessage?) {
        if (conversation.conversationJid != null && conversation.conversationJid!!.startsWith("12434613672", true)) {
            conversation.isSystemMessage = true
        }
        if (zangiMessage != null) {
            conversation.displayDate = Date(zangiMessage.time)
        }

        conversation.isComplete = true
    }

    private fun attachContactNumber(conversation: Conversation) {
        linkContactNumber(conversation)
    }

    /**
     * The key is the display email when it is non-empty, otherwise the jid. A miss in the contacts
     * cache falls back to a number created from the conversation, and the !! throws if that also
     * gives null. The profile comes from the location service, not from the cursor as it does at
     * load time.
     */
    private fun linkContactNumber(conv: Conversation) {
        if (conv.isGroup) return
        val key = if (TextUtils.isEmpty(conv.displayEmail)) conv.conversationJid else conv.displayEmail
        var contactNumber = ZangiEngine.getInstance().contactService.getContactsCache().getContactNumbersMap().get(key)
        if (contactNumber == null) {
            contactNumber = conv.createContactNumberForConversationIfNeeded()
        }
        loadProfile(contactNumber!!)
        contactNumber.addConversation(conv)
        conv.contactNumber = contactNumber
    }

    private fun contactJoin(): String {
        return " LEFT OUTER JOIN numbers ON e164number" + " = " + "c_conversation_jid" + " LEFT OUTER JOIN contacts ON contact_id = extId"
    }

    private fun messageJoin(): String {
        return " LEFT OUTER JOIN message ON " + "c_last_message_id" + " = " + "message_id"
    }

    private fun groupJoin(): String {
        return " LEFT OUTER JOIN t_group ON " + "c_group_id" + " = " + "g_group_id"
    }

    private fun profileJoin(): String {
        return " LEFT OUTER JOIN user_profile ON id = " + "c_conversation_jid"
    }

    private fun muteJoin(): String {
        // This is a prefix match: a jid "X@host" matches a mute_items row whose mute_item_strid is
        // "X". SQLite LIKE ignores ASCII case, and '%' or '_' inside mute_item_strid act as
        // wildcards.
        return " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' "
    }

    /**
     * Builds the insert values, without pin state, reply and edit ids, or c_conversation_id.
     * insertConversation takes insert's returned row id as conversationFildId.
     */
    private fun toContentValues(conv: Conversation): ContentValues {
        val values = ContentValues()
        values.put("c_incomplete_text", conv.incompleteText)
        values.put("c_background", conv.backgroundPath)
        values.put("c_last_message_id", conv.lastMessageId)
        values.put("c_last_update_date", conv.lastUpdateDate)
        values.put("c_group_id", conv.groupId)
        values.put("c_conversation_jid", conv.conversationJid)
        values.put("c_conversation_email", conv.displayEmail)
        if (conv.lastMessage != null) {
            values.put("c_conversation_last_message", conv.lastMessage)
        } else {
            values.put("c_conversation_last_message", "")
        }
        values.put("is_outgoing_sms", if (conv.isOutgoingSMS) 1 else 0)
        values.put("TABLE_CONVERSATION_SERVER", if (conv.isFromServer) 1 else 0)
        values.put("c_conversation_unread_messages_count", conv.unreadMsgCount)

        return values
    }
}
