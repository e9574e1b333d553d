/*
 * Owns the app's SQLite schema: it builds every table for a fresh install and migrates older
 * databases, step by step, up to schema version 76. onCreate writes each table in its current
 * shape, while onUpgrade runs a chain of `oldVersion < N` blocks in ascending order. Those blocks
 * add tables or columns through the idempotent columnExists/addColumn pair and rewrite stored
 * values where codes or formats changed. Several steps also rename files, change profile settings,
 * or hand the open db to ZangiEngine services so that they read and write the schema being
 * migrated. The companion object caches one helper, moves a legacy database file to the current
 * name before the first open, and close() clears that cache.
 */
package com.zalrebex.zangi.core.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.emoji.EmojiCatalog
import com.zalrebex.zangi.core.emoji.StringPair
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.MessageAndhardware
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.ArrayList
import java.util.TreeMap

/**
 * The database file name comes from MessageAndhardware.getName, and the schema version is 76.
 * SQLiteOpenHelper calls onCreate when no database exists and onUpgrade when the stored version is
 * lower. A schema change therefore needs three things: a higher number here, a matching onUpgrade
 * block, and the new shape already present in onCreate's tables. Fresh installs never run
 * onUpgrade.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, MessageAndhardware.getName("zangi") + ".db", null, 76) {
    @Override
    override fun close() {
        // Clearing the cached instance after closing means the next getOrCreate call constructs a
        // helper again instead of returning the closed one.
        super.close()
        instance = null
    }

    @Override
    override fun onCreate(db: SQLiteDatabase?) {
        // Every create helper below skips its statement when db is null, so a null argument
        // creates nothing. settings is keyed by its text key, so a second row with the same key
        // cannot be stored.
        if (db != null) {
            db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT);")
        }
        // Tables are created in their final shape, already holding the columns that onUpgrade adds
        // piecemeal, so the addColumn calls never apply to a fresh database.
        createZibilConversationsTable(db)
        createRecentsTable(db)
        createNumbersTable(db)
        createContactsTable(db)
        createBucketTables(db)
        createBlockedNumbersTable(db)
        createUserProfileTable(db)
        // createGifTable uses IF NOT EXISTS, so the same call in step 41 of onUpgrade is harmless
        // when gif_Table is already there.
        createGifTable(db)
        createMessageTable(db)
        createConversationTable(db)
        createGroupTable(db)
        createChatMembersTable(db)
        createMessageLinkTable(db)
        createMuteItemsTable(db)
        createMessageLiveDurationTable(db)
        createChatSizeTable(db)
        createMessageInfoTable(db)
        createSecurityKeyTable(db)
        createEnd2EndSubscriptionTable(db)
        createMemberConfigurationTable(db)
        createVirtualNetworkTable(db)
        // createEmojiTable also starts a background thread that fills emoji_us, so onCreate
        // returns before any emoji rows exist.
        createEmojiTable(db)
        createPendingTable(db)
        createSubProductTable(db)
        createProfileSubServiceTable(db)
        createOfferSubProductTable(db)
        createOfferSubServiceTable(db)
        createSubBusinessTable(db)
        createAdditionalProfileFieldTable(db)
        createImageAndVideoTable(db)
        // The file-worker table comes from FileWorkerDao rather than a local helper; step 67 of
        // onUpgrade makes the same call.
        FileWorkerDao.createFileWorkerTable(db)
        if (db != null) {
            // createContactsTable has already built contacts_name_idx, and createNumbersTable has
            // built numbers_contact_id_idx. IF NOT EXISTS is what keeps these repeats from
            // failing.
            db.execSQL("CREATE INDEX IF NOT EXISTS contacts_name_idx ON contacts (name)")
        }
        if (db != null) {
            db.execSQL("CREATE INDEX IF NOT EXISTS numbers_contact_id_idx ON numbers (contact_id)")
        }
        // The message table created above has no relID column, so it is added here. columnExists
        // also returns false for a null db, but the null check then skips the ALTER.
        if (!columnExists(db, "message", "relID") && db != null) {
            db.execSQL("ALTER TABLE message ADD COLUMN relID TEXT")
        }
        // t_msg_status is created last; step 25 of onUpgrade adds it to older databases.
        createMessageStatusTable(db)
        Logger.info(TAG, "Tables created")
    }

    @Override
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Each block runs when the stored version is older than its number. A database at version
        // 50 therefore passes through every block from 51 to 76, and one at version 3 runs them
        // all. Versions with no block, such as 35, 38, 40, 54 and 60, change nothing.
        // SQLiteOpenHelper runs this inside a transaction, so a thrown exception rolls back
        // database changes. File renames and profile-manager writes made along the way are not
        // part of that transaction.
        if (db == null) {
            return
        }
        Logger.info(TAG, "Upgrade sqlite to newVersion=$newVersion")
        if (oldVersion < 4) {
            // Clears the sync-done flag through the profile manager; steps 5, 13 and 18 repeat the
            // same call.
            ZangiEngine.getInstance().getProfileManager().setBoolean(AppConstants.syncDoneKey, false, true)
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_prefix TEXT")
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_suffix TEXT")
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_middle TEXT")
            Logger.info(TAG, "Upgrade sqlite to version 4")
        }
        if (oldVersion < 5) {
            ZangiEngine.getInstance().getProfileManager().setBoolean(AppConstants.syncDoneKey, false, true)
            Logger.info(TAG, "Upgrade sqlite to version 5")
        }
        if (oldVersion < 6) {
            // This is a plain CREATE INDEX without IF NOT EXISTS, so it relies on indexextId not
            // existing yet.
            db.execSQL("CREATE INDEX indexextId ON contacts(extId);")
            Logger.info(TAG, "Upgrade sqlite to version 6")
        }
        if (oldVersion < 7) {
            // Renames a custom background image, if one is present, to a name derived from
            // MessageAndhardware.getName. File.renameTo returns false rather than throwing when it
            // fails, and the file then keeps its old name.
            val oldFile = File(StoragePaths.backgroundsDir + "customBackground.jpg")
            if (oldFile.exists()) {
                val newPath: String = MessageAndhardware.getName("customBackground").toString() + ".jpg"
                oldFile.renameTo(File(StoragePaths.backgroundsDir + newPath))
            }
            // Current values are copied from the profile manager into the transport service
            // settings and the settings table. The defaults written in each call apply when
            // nothing is stored.
            val background = ZangiEngine.getInstance().getProfileManager().getString("DEFAULT_BACKGROUND_PATH", "def")
            ZangiEngine.getInstance().getTransportService().saveSetting("DEFAULT_BACKGROUND_PATH", background)
            ZangiEngine.getInstance().getTransportService().saveSetting("SHOW_ONLINE_STATUS", ZangiEngine.getInstance().getProfileManager().getBoolean("SHOW_ONLINE_STATUS", true).toString())
            insertSetting(AppConstants.switchToLeftKey, false.toString(), db)
            insertSetting(AppConstants.quickChatEnableKey, ZangiEngine.getInstance().getProfileManager().getBoolean(AppConstants.quickChatEnableKey, false).toString(), db)
            insertSetting("SHOW_TYPING", ZangiEngine.getInstance().getProfileManager().getBoolean("SHOW_TYPING", true).toString(), db)
            insertSetting("SHOW_ONLINE_STATUS", ZangiEngine.getInstance().getProfileManager().getBoolean("SHOW_ONLINE_STATUS", true).toString(), db)
            // The flag counts as done if it was already true, or else if the transport service
            // already holds contacts. For example, false with three stored contacts is written as
            // true, while false with none stays false.
            var syncDone: Boolean = ZangiEngine.getInstance().getProfileManager().getBoolean(AppConstants.syncDoneKey, false)
            if (!syncDone) {
                val contactList = ZangiEngine.getInstance().getTransportService().getAllContactsList()
                syncDone = !contactList.isEmpty()
            }
            insertSetting(AppConstants.syncDoneKey, syncDone.toString(), db)
        }
        if (oldVersion < 11) {
            // The seen column is added, and setMessagesSeen then gives every existing message seen
            // = 1.
            db.execSQL("ALTER TABLE message ADD COLUMN seen INT")
            setMessagesSeen(db)
        }
        if (oldVersion < 12) {
            // createBucketTables has no IF NOT EXISTS, so this step relies on the bucket tables
            // being absent.
            createBucketTables(db)
            updateOldStickerValues(db)
            // INSERT OR REPLACE overwrites the syncDone row that step 7 may have written.
            // insertSetting's plain insert would leave that row untouched, because key is the
            // primary key.
            db.execSQL("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)", arrayOf<Any?>(AppConstants.syncDoneKey, false.toString()))
            db.execSQL("ALTER TABLE contacts ADD COLUMN zangi INT")
        }
        if (oldVersion < 13) {
            ZangiEngine.getInstance().getProfileManager().setBoolean(AppConstants.syncDoneKey, false, true)
        }
        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE message ADD COLUMN file_duration INT")
        }
        if (oldVersion < 15) {
            createBlockedNumbersTable(db)
        }
        if (oldVersion < 16) {
            ZangiEngine.getInstance().getTransportService().saveSetting("DEFAULT_BACKGROUND_PATH", "def")
            // Clears the value under this fixed profile-manager key by storing null; steps 17, 27
            // and 31 repeat the same call.
            ZangiEngine.getInstance().getProfileManager().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        if (oldVersion < 17) {
            ZangiEngine.getInstance().getProfileManager().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        if (oldVersion < 18) {
            createUserProfileTable(db)
            db.execSQL("ALTER TABLE contacts ADD COLUMN contact_pp_uri TEXT")
            ZangiEngine.getInstance().getProfileManager().setBoolean(AppConstants.syncDoneKey, false, true)
            ZangiEngine.getInstance().getSyncService().onSyncError(ImageFileUtils.getBackgroundsBucketDestination())
        }
        if (oldVersion < 19) {
            ZangiEngine.getInstance().getSyncService().onSyncError(ImageFileUtils.getBackgroundsBucketDestination())
            val context: Context = MainApplication.getContext()
            // Removes one key from the SharedPreferences file whose name is the profile prefix
            // plus the current profile's key. commit writes synchronously, so the removal is done
            // before the upgrade continues.
            context.getSharedPreferences(AppConstants.profilePreferencesPrefix + ZangiEngine.getInstance().getZangiProfileService().getMyProfile().key, 0).edit().remove(AppConstants.profilePreferencesKey).commit()
        }
        if (oldVersion < 20) {
            // Existing recents rows get call_traffic -1 through the column default, the same
            // default createRecentsTable declares.
            db.execSQL("ALTER TABLE recents ADD COLUMN call_traffic INT DEFAULT -1")
        }
        if (oldVersion < 21) {
            // The old conversations table is renamed, not dropped. Next, the new t_conversation,
            // t_group, t_chat_members and message tables are created. The messages loaded through
            // the transport service are then deleted one by one with this db, and the renamed
            // table is emptied.
            db.execSQL("ALTER TABLE conversations RENAME TO zibil_conversations;")
            createConversationTable(db)
            createGroupTable(db)
            createChatMembersTable(db)
            createMessageTable(db)
            for (mess: ZangiMessage? in ZangiEngine.getInstance().getTransportService().loadAllMessages(db).orEmpty()) {
                ZangiEngine.getInstance().getTransportService().deleteMessageWith(mess, db)
            }
            db.delete("zibil_conversations", null, null)
            createMessageLinkTable(db)
            createMuteItemsTable(db)
            db.execSQL("ALTER TABLE recents ADD COLUMN call_id TEXT")
            // Each existing recents row gets call_id copied from its primary-key id. Those values
            // are all distinct, so the unique index that follows can be built.
            db.execSQL("UPDATE recents SET call_id=id")
            db.execSQL("CREATE UNIQUE INDEX call_id_idx ON recents(call_id)")
        }
        if (oldVersion < 22) {
            // Steps 22, 23 and 59 check columnExists by hand, which is the same guard addColumn
            // applies. Re-running them on a table that already has the column does nothing.
            if (!columnExists(db, "message", "msg_file_transfer_id")) {
                db.execSQL("ALTER TABLE message ADD COLUMN msg_file_transfer_id INT DEFAULT -1")
            }
        }
        if (oldVersion < 23) {
            if (!columnExists(db, "bucket", "is_for_info")) {
                db.execSQL("ALTER TABLE bucket ADD COLUMN is_for_info INT DEFAULT 0")
            }
            if (!columnExists(db, "bucket", "is_sticker_seen")) {
                db.execSQL("ALTER TABLE bucket ADD COLUMN is_sticker_seen INT DEFAULT 1")
            }
        }
        if (oldVersion < 24) {
            val values: ContentValues = ContentValues()
            // The update has no where clause, so every conversation's c_incomplete_text becomes
            // empty. relID is then added only if it is still missing.
            values.put("c_incomplete_text", "")
            db.update("t_conversation", values, null, null)
            addColumn(db, "message", "relID", DbType.DBSTRING)
        }
        if (oldVersion < 25) {
            createMessageStatusTable(db)
        }
        if (oldVersion < 26) {
            addColumn(db, "t_conversation", "c_conv_pinned", DbType.DBINT_DEFAULT)
            addColumn(db, "t_conversation", "c_conv_pin_date", DbType.DBBIGINT_DEFAULT)
        }
        if (oldVersion < 27) {
            // normalizeConversationJids rewrites conversation and message jids that contain '@'
            // before step 29 runs.
            normalizeConversationJids(db)
            ZangiEngine.getInstance().getProfileManager().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        if (oldVersion < 28) {
            addColumn(db, "message", "message_edit", DbType.DBINT_DEFAULT)
        }
        // Every stored conversation is checked for duplicates, since the jids were already
        // rewritten by step 27.
        if (oldVersion < 29) {
            removeDuplicateConversations(db, ZangiEngine.getInstance().getTransportService().loadConversations(db).orEmpty().filterNotNull())
        }
        if (oldVersion < 30) {
            addColumn(db, "message", "msg_byte_data", DbType.DBBLOB_DEFAULT)
        }
        if (oldVersion < 31) {
            ZangiEngine.getInstance().getProfileManager().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        if (oldVersion < 32) {
            addColumn(db, "message", "msg_calulation_info", DbType.DBINT)
            addColumn(db, "message", "reply_message_id", DbType.DBINT)
            createMessageInfoTable(db)
            // message_info is created, and then every positive message status is shifted up by
            // one; see incrementMessageStatus.
            incrementMessageStatus(db)
        }
        if (oldVersion < 33) {
            createMessageLiveDurationTable(db)
            addColumn(db, "message", "msg_Live_duration", DbType.DBINT)
        }
        if (oldVersion < 34) {
            createChatSizeTable(db)
        }
        if (oldVersion < 36) {
            addColumn(db, "message", "need_to_download", DbType.DBINT)
        }
        if (oldVersion < 37) {
            addColumn(db, "message", "table_message_aspect_ratio", DbType.DBINT)
        }
        if (oldVersion < 39) {
            addColumn(db, "message", "table_message_image_url", DbType.DBSTRING)
        }
        if (oldVersion < 41) {
            createGifTable(db)
            addColumn(db, "message", "ext", DbType.DBSTRING)
        }
        if (oldVersion < 42) {
            // gif_path, gif_thumb_path and gif_height are already in createGifTable's statement.
            // On a table built by step 41, these addColumn calls find the columns and return.
            addColumn(db, "gif_Table", "gif_path", DbType.DBSTRING)
            addColumn(db, "gif_Table", "gif_thumb_path", DbType.DBSTRING)
        }
        if (oldVersion < 43) {
            addColumn(db, "gif_Table", "gif_height", DbType.DBSTRING)
        }
        if (oldVersion < 44) {
            addColumn(db, "numbers", "display_email", DbType.DBSTRING)
        }
        if (oldVersion < 45) {
            addColumn(db, "message", "table_message_email", DbType.DBSTRING)
        }
        if (oldVersion < 46) {
            addColumn(db, "recents", "email", DbType.DBSTRING)
        }
        if (oldVersion < 47) {
            addColumn(db, "t_conversation", "c_conversation_email", DbType.DBSTRING)
        }
        if (oldVersion < 48) {
            addColumn(db, "t_chat_members", "m_chatemail", DbType.DBSTRING)
        }
        if (oldVersion < 49) {
            addColumn(db, "t_c_size", "t_c_voice_size", DbType.DBINT)
        }
        if (oldVersion < 50) {
            addColumn(db, "contacts", "favorite", DbType.DBINT)
        }
        if (oldVersion < 51) {
            addColumn(db, "t_conversation", "is_outgoing_sms", DbType.DBINT)
            addColumn(db, "message", "table_message_is_outgoing_sms", DbType.DBINT)
        }
        if (oldVersion < 52) {
            addColumn(db, "message", "table_message_encrypt_message", DbType.DBSTRING)
            addColumn(db, "message", "table_message_encrypt_info", DbType.DBSTRING)
            addColumn(db, "message", "table_message_remote_path", DbType.DBSTRING)
            addColumn(db, "message", "table_message_encrypt_thumb", DbType.DBINT)
            addColumn(db, "message", "table_message_resend_count", DbType.DBBLOB_DEFAULT)
            addColumn(db, "message", "e2e_encrypt_info", DbType.DBINT)
            createSecurityKeyTable(db)
            createEnd2EndSubscriptionTable(db)
        }
        if (oldVersion < 53) {
            addColumn(db, "t_conversation", "c_conversation_last_message", DbType.DBSTRING)
        }
        if (oldVersion < 55) {
            addColumn(db, "message", "table_message_exist_key", DbType.DBINT)
            // columnExists also returns false when the table is missing, because its SELECT then
            // throws. This creates end_to_end_subscription when that query fails.
            if (!columnExists(db, "end_to_end_subscription", "end_to_end_subscription_id")) {
                createEnd2EndSubscriptionTable(db)
            }
        }
        if (oldVersion < 56) {
            // IF NOT EXISTS lets these statements run on tables that already carry the indexes
            // from createContactsTable and createNumbersTable.
            db.execSQL("CREATE INDEX IF NOT EXISTS contacts_name_idx ON contacts (name)")
            db.execSQL("CREATE INDEX IF NOT EXISTS numbers_contact_id_idx ON numbers (contact_id)")
        }
        if (oldVersion < 57) {
            createMemberConfigurationTable(db)
            // The configuration table and the id columns come first; updateChatMemberRoles then
            // remaps the existing role codes.
            addColumn(db, "t_group", "g_configuration_id", DbType.DBINT)
            addColumn(db, "t_chat_members", "m_member_configuration_id", DbType.DBINT)
            updateChatMemberRoles(db)
        }
        if (oldVersion < 58) {
            createVirtualNetworkTable(db)
            // The new table is filled from the JSON list kept in the settings table; see
            // migrateVirtualNetworks.
            migrateVirtualNetworks(db)
        }
        if (oldVersion < 59) {
            if (!columnExists(db, "recents", "network_id")) {
                db.execSQL("ALTER TABLE recents ADD COLUMN network_id INT DEFAULT 0")
            }
            if (!columnExists(db, "recents", "network_call_name")) {
                db.execSQL("ALTER TABLE recents ADD COLUMN network_call_name TEXT")
            }
        }
        if (oldVersion < 61) {
            addColumn(db, "recents", "recent_back_termination", DbType.DBINT_DEFAULT)
            addColumn(db, "numbers", "is_syncProfile", DbType.DBBIGINT)
            addColumn(db, "t_group", "g_syncProfile", DbType.DBBIGINT)
        }
        if (oldVersion < 62) {
            addColumn(db, "t_conversation", "TABLE_CONVERSATION_SERVER", DbType.DBINT_DEFAULT)
            addColumn(db, "message", "TABLE_MESSAGE_VERIFIED", DbType.DBBIGINT)
            addColumn(db, "user_profile", "TABLE_USER_PROFILE_PATH", DbType.DBSTRING)
        }
        if (oldVersion < 63) {
            addColumn(db, "message", "TABLE_MESSAGE_DESCRIPTION", DbType.DBSTRING)
            addColumn(db, "message", "TABLE_MESSAGE_TITLE", DbType.DBSTRING)
        }
        if (oldVersion < 64) {
            addColumn(db, "message", "TABLE_MESSAGE_CANNONICAL_URL", DbType.DBSTRING)
        }
        if (oldVersion < 65) {
            addColumn(db, "message", "TABLE_MESSAGE_IS_VIDEO_URL", DbType.DBINT)
        }
        if (oldVersion < 66) {
            createEmojiTable(db)
            addColumn(db, "recents", "recent_group_fled_uid", DbType.DBINT)
            addColumn(db, "t_group", "g_recent_id", DbType.DBINT)
            addColumn(db, "t_conversation", "c_conversation_unread_messages_count", DbType.DBINT)
            addColumn(db, "t_conversation", "c_reply_message_id", DbType.DBBIGINT)
            addColumn(db, "t_conversation", "c_edit_message_id", DbType.DBBIGINT)
            // updateMessageTypes runs first, and the single remap of 112 to 10 follows. Former
            // type-23 and type-112 rows both end up as type 10.
            updateMessageTypes(db)
            createPendingTable(db)
            addColumn(db, "message", "TABLE_MESSAGE_FIELD_PARENT_ID", DbType.DBBIGINT)
            addColumn(db, "message", "TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", DbType.DBSTRING)
            // contacts and numbers are dropped along with all their rows and rebuilt in their
            // final shape. For databases that pass through here, the contacts addColumn calls
            // below and the numbers columns of steps 68 and 69 find their columns present and do
            // nothing.
            dropAndRecreateContacts(db)
            dropAndRecreateNumbers(db)
            updateMessageType("112", "10", db)
            createSubProductTable(db)
            createProfileSubServiceTable(db)
            createOfferSubServiceTable(db)
            createOfferSubProductTable(db)
            createSubBusinessTable(db)
            createAdditionalProfileFieldTable(db)
            // Databases that ran step 18 with createUserProfileTable's current statement already
            // have every column listed here. For them, each addColumn finds its column and
            // returns.
            addColumn(db, "user_profile", "tb_user_profile_country", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_avatarTransferState", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_dating", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_employees", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_friends", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_gender", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_imageTransferState", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_investment", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_investmantOpporation", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_other", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_suppliers", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_country_private", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_gender_private", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_first_and_last_name_private", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_what_are_you_loocking_private", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_languages", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_privatelanguages", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_hobbies", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_genderstatus", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_income", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_offerdating", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_offerfriendship", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_offerinvestment", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_offerloans", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_offerproducts", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_offerservices", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_description", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_privatedescription", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_privatebussiness", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_privatebussinessjob", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_privatehobbies", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_privateincome", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_privatenickname", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_privatestatus", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_privatewhatdoyouoffer", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_privatewhatisbusines", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_products", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_relationshipstatus", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_nick_name", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_sub_services_offer_id", DbType.DBBIGINT)
            addColumn(db, "user_profile", "tb_user_profile_sub_product_offer_id", DbType.DBBIGINT)
            addColumn(db, "user_profile", "tb_user_profile_sub_business_id", DbType.DBBIGINT)
            addColumn(db, "user_profile", "tb_user_profile_sub_product_id", DbType.DBBIGINT)
            addColumn(db, "user_profile", "tb_user_profile_sub_service_id", DbType.DBBIGINT)
            addColumn(db, "user_profile", "tb_user_profile_private_first_name", DbType.DBBIGINT)
            addColumn(db, "user_profile", "tb_user_profile_private_last_name", DbType.DBBIGINT)
            addColumn(db, "user_profile", "tb_user_profile_business_industry_ids", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_business_industry_services_ids", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_business_job_ids", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_business_income_ids", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_business_hobbies_ids", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_business_status_ids", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_business_offer_parents_ids", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_business_offer_services_ids", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_business_offer_products_ids", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_business_looking_parents_ids", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_business_looking_services_ids", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_business_looking_products_ids", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_expertise", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_company_name", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_private_expertise", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_private_company_names", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_facebook_links", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_instagram_links", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_linkedin_links", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_snapchat_links", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_twitter_links", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_tik_tok_links", DbType.DBSTRING)
            addColumn(db, "user_profile", "tb_user_profile_private_facebook_links", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_private_instagram_links", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_private_linkedin_links", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_private_snapchat_links", DbType.DBINT)
            addColumn(db, "user_profile", "tb_user_profile_private_twitter_links", DbType.DBINT)
            addColumn(db, "contacts", "table_contacts_invite_friends_status", DbType.DBINT)
            // createImageAndVideoTable builds its index without IF NOT EXISTS, so it runs only
            // once per database.
            createImageAndVideoTable(db)
        }
        if (oldVersion < 67) {
            FileWorkerDao.createFileWorkerTable(db)
        }
        if (oldVersion < 68) {
            addColumn(db, "numbers", "table_number_engine_version", DbType.DBSTRING)
            addColumn(db, "message", "TABLE_MESSAGE_PART_COUNT", DbType.DBINT)
            // TABLE_MESSAGE_TRANSFER_STATUS must exist before updateMessageStatuses runs, because
            // its statements both read and set that column.
            addColumn(db, "message", "TABLE_MESSAGE_TRANSFER_STATUS", DbType.DBINT_DEFAULT)
            updateMessageStatuses(db)
        }
        if (oldVersion < 69) {
            addColumn(db, "numbers", "table_number_id_number", DbType.DBINT_DEFAULT)
        }
        if (oldVersion < 70) {
            addColumn(db, "contacts", "table_contacts_is_my_refer", DbType.DBINT)
        }
        if (oldVersion < 71) {
            addColumn(db, "user_profile", "tb_user_profile_profile_other", DbType.DBSTRING)
        }
        if (oldVersion < 72) {
            addColumn(db, "contacts", "table_contacts_invite_friend_text", DbType.DBSTRING)
        }
        if (oldVersion < 73) {
            // A t_image_and_video table created in step 66 already has both columns, so these
            // calls are no-ops for it.
            addColumn(db, "t_image_and_video", "t_image_and_video_author_name", DbType.DBSTRING)
            addColumn(db, "t_image_and_video", "t_image_and_video_file_name", DbType.DBSTRING)
        }
        if (oldVersion < 74) {
            addColumn(db, "user_profile", "tb_user_profile_media_count", DbType.DBINT)
        }
        if (oldVersion < 75) {
            // createChatMembersTable already declares m_member_nike_name, so t_chat_members tables
            // built by step 21 skip this call.
            addColumn(db, "t_chat_members", "m_member_nike_name", DbType.DBSTRING)
        }
        if (oldVersion < 76) {
            // Both columns are already in the contacts and user_profile create statements, so
            // tables rebuilt by earlier steps skip them.
            addColumn(db, "contacts", "table_contacts_create_date", DbType.DBBIGINT)
            addColumn(db, "user_profile", "tb_user_profile_private_tik_tok_links", DbType.DBINT)
        }
    }

    /**
     * Rewrites every message of one type code to another in a single UPDATE. Both codes go into
     * the SQL text as given, so callers pass bare numbers such as "112", and a null db changes
     * nothing.
     */
    private fun updateMessageType(currentType: String?, newType: String?, db: SQLiteDatabase?): Unit {
        if (db != null) {
            db.execSQL("UPDATE message SET type = $newType WHERE type=$currentType")
        }
    }

    /**
     * Builds an EmojiCatalog and saves each pair's first and second values through the transport
     * service, one call per pair, in list order.
     */
    private class EmojiSeeder : Runnable {
        override fun run() {
            val catalog: EmojiCatalog = EmojiCatalog()
            val list: ArrayList<StringPair> = catalog.getEmojis()
            for (i in 0 until list.size) {
                val pair: StringPair = list[i]
                ZangiEngine.getInstance().getTransportService().saveEmojiSearchCode(pair.first, pair.second)
            }
        }
    }

    /**
     * Creates emoji_us and starts a thread running EmojiSeeder without waiting for it. The thread
     * starts even when db is null.
     */
    private fun createEmojiTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createEmojiTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE emoji_us (emoji_name TEXT, emoji_code TEXT );")
        }
        // Fills the emoji table in the background
        Thread(EmojiSeeder()).start()
    }

    /**
     * security_key holds one row per text id, with the public key and record data as BLOBs and the
     * record length as an integer.
     */
    private fun createSecurityKeyTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createSecurityKeyTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE security_key (security_key_id TEXT PRIMARY KEY , security_key_rec_data_length INTEGER, security_key_o_key_public BLOB, security_key_record_data BLOB );")
        }
    }

    /**
     * end_to_end_subscription_status defaults to 0 for rows inserted without a status.
     */
    private fun createEnd2EndSubscriptionTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createEnd2EndSubscriptionTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE end_to_end_subscription (end_to_end_subscription_id TEXT PRIMARY KEY , end_to_end_subscription_status INT DEFAULT 0 );")
        }
    }

    /**
     * t_m_c_id is AUTOINCREMENT, so SQLite never reuses an id after its row is deleted.
     */
    private fun createMemberConfigurationTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createSecurityKeyTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE t_member_configuration (t_m_c_id INTEGER PRIMARY KEY AUTOINCREMENT, t_m_c_add_member INT, t_m_c_admin_state INT, t_m_c_edit_name INT, t_m_c_edit_photo INT, t_m_c_group_id TEXT, t_m_c_member_id TEXT );")
        }
    }

    /**
     * t_v_n_id is a primary key without AUTOINCREMENT, so migrateVirtualNetworks supplies every id
     * from the stored JSON.
     */
    private fun createVirtualNetworkTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createSecurityKeyTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE t_virtual_network (t_v_n_id INTEGER PRIMARY KEY, t_v_n_nikname TEXT, t_v_n_label TEXT, t_v_n_callname TEXT );")
        }
    }

    /**
     * The column list already includes m_chatemail, m_member_configuration_id and
     * m_member_nike_name, which steps 48, 57 and 75 add to older tables.
     */
    private fun createChatMembersTable(db: SQLiteDatabase?): Unit {
        if (db != null) {
            db.execSQL("CREATE TABLE t_chat_members (m_id INTEGER PRIMARY KEY AUTOINCREMENT, m_chatjid TEXT, m_chatemail TEXT, m_member_group_id BIGINT, m_member_chat_uid TEXT,m_memberrole INT,m_member_configuration_id INT,m_member_nike_name TEXT,m_memberjid TEXT);")
        }
    }

    /**
     * Includes g_configuration_id, g_syncProfile and g_recent_id, which steps 57, 61 and 66 add to
     * older tables; g_type appears only in this statement.
     */
    private fun createGroupTable(db: SQLiteDatabase?): Unit {
        if (db != null) {
            db.execSQL("CREATE TABLE t_group (g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, g_name TEXT, g_uid TEXT, g_state INT, g_status TEXT, g_members TEXT, g_avatar TEXT, g_configuration_id INT, g_syncProfile INT, g_type INT, g_recent_id INT);")
        }
    }

    /**
     * This statement already carries every user_profile column that steps 62 through 76 add, so
     * addColumn finds them all present on a table it builds.
     */
    private fun createUserProfileTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE user_profile (id INTEGER PRIMARY KEY , first_name TEXT, last_name TEXT, photo_hash TEXT, profile_state INT, cont_extid INT, TABLE_USER_PROFILE_PATH TEXT, tb_user_profile_country TEXT, tb_user_profile_avatarTransferState INT, tb_user_profile_dating INT, tb_user_profile_employees INT, tb_user_profile_friends INT, tb_user_profile_gender INT, tb_user_profile_imageTransferState INT, tb_user_profile_investment INT, tb_user_profile_investmantOpporation INT, tb_user_profile_other INT, tb_user_profile_suppliers INT, tb_user_profile_country_private INT, tb_user_profile_gender_private INT, tb_user_profile_first_and_last_name_private INT, tb_user_profile_what_are_you_loocking_private INT, tb_user_profile_languages TEXT, tb_user_profile_privatelanguages INT, tb_user_profile_hobbies TEXT, tb_user_profile_genderstatus INT, tb_user_profile_income INT, tb_user_profile_offerdating INT, tb_user_profile_offerfriendship INT, tb_user_profile_offerinvestment INT, tb_user_profile_offerloans INT, tb_user_profile_offerproducts INT, tb_user_profile_offerservices INT, tb_user_profile_description TEXT, tb_user_profile_privatedescription INT, tb_user_profile_privatebussiness INT, tb_user_profile_privatebussinessjob INT, tb_user_profile_privatehobbies INT, tb_user_profile_privateincome INT, tb_user_profile_privatenickname INT, tb_user_profile_privatestatus INT, tb_user_profile_privatewhatdoyouoffer INT, tb_user_profile_privatewhatisbusines INT, tb_user_profile_products INT, tb_user_profile_relationshipstatus INT, tb_user_profile_nick_name TEXT, tb_user_profile_sub_services_offer_id BIGINT, tb_user_profile_sub_product_offer_id BIGINT, tb_user_profile_sub_business_id BIGINT, tb_user_profile_sub_product_id BIGINT, tb_user_profile_sub_service_id BIGINT, tb_user_profile_private_first_name BIGINT, tb_user_profile_private_last_name BIGINT, tb_user_profile_private_expertise INT, tb_user_profile_private_company_names INT, tb_user_profile_business_industry_ids TEXT, tb_user_profile_business_industry_services_ids TEXT, tb_user_profile_business_job_ids TEXT, tb_user_profile_business_income_ids TEXT, tb_user_profile_business_offer_parents_ids TEXT, tb_user_profile_business_offer_services_ids TEXT, tb_user_profile_business_offer_products_ids TEXT, tb_user_profile_business_looking_parents_ids TEXT, tb_user_profile_business_looking_services_ids TEXT, tb_user_profile_business_looking_products_ids TEXT, tb_user_profile_business_status_ids TEXT, tb_user_profile_business_hobbies_ids TEXT, tb_user_profile_expertise TEXT, tb_user_profile_company_name TEXT, tb_user_profile_facebook_links TEXT, tb_user_profile_instagram_links TEXT, tb_user_profile_linkedin_links TEXT, tb_user_profile_snapchat_links TEXT, tb_user_profile_twitter_links TEXT, tb_user_profile_tik_tok_links TEXT, tb_user_profile_private_facebook_links INT, tb_user_profile_private_instagram_links INT, tb_user_profile_private_linkedin_links INT, tb_user_profile_private_snapchat_links INT, tb_user_profile_private_twitter_links INT, tb_user_profile_profile_other TEXT, tb_user_profile_media_count INT, tb_user_profile_private_tik_tok_links INT );")
        }
    }

    /**
     * table_links has no primary key, and table_links_uri_status starts at 0.
     */
    private fun createMessageLinkTable(db: SQLiteDatabase?) {
        Logger.info(TAG, "createMessageLinkTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE table_links (table_links_msg_id TEXT , table_links_conv_jid TEXT , table_links_uri TEXT, table_links_uri_status INT DEFAULT 0 , table_links_title TEXT, table_links_description TEXT, table_links_image_name TEXT );")
        }
    }

    /**
     * t_msg_status has no key, so the same conversation, message and user can appear on several
     * rows.
     */
    private fun createMessageStatusTable(db: SQLiteDatabase?) {
        Logger.info(TAG, "createMessageStatusTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE t_msg_status (t_msg_status_conv_jid TEXT,t_msg_status_msg_id TEXT,t_msg_status_msg_status INT,t_msg_status_time INT,t_msg_status_user_id TEXT );")
        }
    }

    /**
     * call_id is UNIQUE here, matching the unique index step 21 builds for older recents tables,
     * so two rows cannot share a call id.
     */
    private fun createRecentsTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT, status INT, startTime BIGINT, endTime BIGINT, e164number TEXT, number TEXT, email TEXT, call_traffic INT DEFAULT -1, call_id TEXT UNIQUE, network_id INT, recent_back_termination INT DEFAULT 0, network_call_name TEXT, recent_group_fled_uid INT);")
        }
    }

    private fun createImageAndVideoTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE t_image_and_video (t_image_and_video_field_id INTEGER PRIMARY KEY AUTOINCREMENT, t_image_and_video_user_number TEXT, t_image_and_video_file_id INT, t_image_and_video_path TEXT, t_image_and_video_description TEXT, t_image_and_video_author_name TEXT, t_image_and_video_file_name TEXT, t_image_and_video_date BIGINT, t_image_and_video_is_video INT);")
        }
        db?.execSQL("CREATE INDEX t_image_and_video_t_image_and_video_user_number_idx ON t_image_and_video (t_image_and_video_user_number)")
    }

    /**
     * Dropping contacts also drops its index, which lets createContactsTable recreate
     * contacts_name_idx without a name clash.
     */
    private fun dropAndRecreateContacts(db: SQLiteDatabase): Unit {
        db.execSQL("DROP TABLE contacts")
        createContactsTable(db)
    }

    /**
     * Dropping numbers removes numbers_contact_id_idx with it, so createNumbersTable can build
     * that index again.
     */
    private fun dropAndRecreateNumbers(db: SQLiteDatabase): Unit {
        db.execSQL("DROP TABLE numbers")
        createNumbersTable(db)
    }

    /**
     * The table statement uses IF NOT EXISTS but the index statement does not, so a second call on
     * the same database fails at the index.
     */
    private fun createContactsTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS contacts (contact_field_id INT, extId INT, name TEXT, firstName TEXT, lastName TEXT, name_prefix TEXT, name_suffix TEXT, name_middle TEXT, modifyDate INT ,contact_status INT, contact_pp_uri TEXT, zangi INT, favorite INT, table_contacts_invite_friends_status INT, table_contacts_is_my_refer INT, table_contacts_invite_friend_text TEXT, table_contacts_create_date BIGINT, version INT);")
        }
        db?.execSQL("CREATE INDEX contacts_name_idx ON contacts (name)")
    }

    /**
     * Neither statement uses IF NOT EXISTS, so this runs only on a database without the numbers
     * table.
     */
    private fun createNumbersTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE numbers (number_field_id INTEGER PRIMARY KEY AUTOINCREMENT, display_number TEXT, display_email TEXT, e164number TEXT, label TEXT, contact_id INT, is_zangi INT, is_favorite INT, is_syncProfile INT, table_number_id_number INT, table_number_engine_version TEXT);")
        }
        db?.execSQL("CREATE INDEX numbers_contact_id_idx ON numbers (contact_id)")
    }

    /**
     * Reads at most one row and asks the cursor for the column's index, where -1 means absent. The
     * column list comes from the query itself, so an empty table still answers correctly. A
     * missing table, a failing query, or a null db (turned into the thrown NullPointerException)
     * is logged and yields false. The cursor is closed on every path.
     */
    fun columnExists(db: SQLiteDatabase?, tableName: String?, fieldName: String?): Boolean {
        var isFieldExist = false
        var cursor: Cursor? = null
        try {
            cursor = db?.rawQuery("SELECT * from $tableName limit 1", null)
            if (cursor != null) {
                val colIndex: Int = cursor.getColumnIndex(fieldName)
                isFieldExist = colIndex != -1
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
            Logger.error(TAG, "isFieldExist() e = $e")
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
        Logger.info(TAG, "tableName = $tableName fieldName = $fieldName isFieldExist()  = $isFieldExist")
        return isFieldExist
    }

    /**
     * Adds a column only when columnExists reports it missing, which lets upgrade steps run again
     * on tables that already have it. The SQL type text comes from DbType.format. If the table
     * itself is missing, columnExists returns false and the ALTER then throws out of this method.
     */
    fun addColumn(db: SQLiteDatabase?, tableName: String?, columnName: String, type: DbType) {
        if (columnExists(db, tableName, columnName)) {
            return
        }
        if (db != null) {
            db.execSQL("ALTER TABLE $tableName ADD COLUMN $columnName ${DbType.format(type)}")
        }
    }

    /**
     * Builds the four sticker tables. bucket's is_sticker_seen defaults to 1 and is_for_info to 0,
     * the same defaults step 23 gives older bucket tables.
     */
    private fun createBucketTables(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE bucket (id INTEGER PRIMARY KEY AUTOINCREMENT, key INT , title TEXT, path TEXT, downloaded INT , fake INT, show INT, sort_id INT, is_sticker_seen INT DEFAULT 1, is_for_info INT DEFAULT 0);")
        }
        if (db != null) {
            db.execSQL("CREATE TABLE bucket_images (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, title TEXT, path TEXT );")
        }
        if (db != null) {
            db.execSQL("CREATE TABLE bucket_box (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, row_count INT, column_count INT );")
        }
        if (db != null) {
            db.execSQL("CREATE TABLE box_images (box_id INT, image_id INT, x_count INT, y_count INT, x_position INT, y_position INT, file_path TEXT );")
        }
    }

    private fun createBlockedNumbersTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE blocked_numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, ext_field TEXT );")
        }
    }

    /**
     * IF NOT EXISTS lets step 41 call this even when gif_Table already exists.
     */
    private fun createGifTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS gif_Table (gif_id TEXT, gif_path TEXT, gif_thumb_path TEXT, gif_time BIGINT, gif_height INT, gif_width INT );")
        }
    }

    /**
     * UNIQUE (msgId) makes a second insert with the same msgId fail. The column list already holds
     * every message column that upgrade steps add, except relID, which onCreate and step 24 add
     * separately.
     */
    private fun createMessageTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE message (message_id INTEGER PRIMARY KEY AUTOINCREMENT,msgId TEXT,date INT,chatWith TEXT,msgFrom TEXT,msgTo TEXT,message_msg TEXT,extra TEXT,info TEXT,type INT,message_edit INT DEFAULT 0,file_size INT,file_duration INT,isUnread INT,status INT,isIncoming INT,isGroup INT,seen INT,conv_id BIGINT, msg_file_transfer_id INT DEFAULT -1, msg_byte_data BLOB DEFAULT NULL, msg_calulation_info INT, msg_Live_duration INT, reply_message_id INT, ext TEXT, need_to_download INT DEFAULT 0, table_message_aspect_ratio INT, table_message_image_url TEXT, table_message_is_outgoing_sms INT DEFAULT 0, table_message_email TEXT,table_message_encrypt_thumb BLOB DEFAULT NULL, table_message_encrypt_info TEXT, table_message_remote_path TEXT, table_message_encrypt_message TEXT, table_message_resend_count INT, table_message_exist_key INT, e2e_encrypt_info INT, TABLE_MESSAGE_VERIFIED INT, TABLE_MESSAGE_DESCRIPTION TEXT, TABLE_MESSAGE_TITLE TEXT, TABLE_MESSAGE_CANNONICAL_URL TEXT, TABLE_MESSAGE_IS_VIDEO_URL INT, TABLE_MESSAGE_FIELD_PARENT_ID BIGINT, TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID TEXT, TABLE_MESSAGE_PART_COUNT INT DEFAULT -1, TABLE_MESSAGE_TRANSFER_STATUS INT DEFAULT 0, UNIQUE (msgId) );")
        }
    }

    /**
     * Uses the older message layout and also keeps UNIQUE (msgId).
     */
    private fun createZibilConversationsTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE zibil_conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT,msgId TEXT,date INT,chatWith TEXT,msgFrom TEXT,msgTo TEXT,message TEXT,extra TEXT,info TEXT,type INT,file_size INT,file_duration INT,isUnread INT,status INT,isIncoming INT,isGroup INT,isDelivered INT,seen INT,seenDelivered INT, UNIQUE (msgId) );")
        }
    }

    /**
     * c_conv_pinned and is_outgoing_sms default to 0; every other conversation column starts as
     * NULL unless a value is given.
     */
    private fun createConversationTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE t_conversation (c_conversation_id INTEGER PRIMARY KEY AUTOINCREMENT, c_background TEXT, c_incomplete_text TEXT, c_last_message_id BIGINT,c_reply_message_id BIGINT,c_edit_message_id BIGINT,c_last_update_date BIGINT,c_conversation_jid TEXT,c_conversation_email TEXT,c_conversation_last_message TEXT,c_conv_pinned INT DEFAULT 0,is_outgoing_sms INT DEFAULT 0,c_conv_pin_date BIGINT,c_group_id BIGINT,c_conversation_unread_messages_count INT,TABLE_CONVERSATION_SERVER INT);")
        }
    }

    /**
     * Each size counter for a jid starts at 0, so a new row means nothing has been counted yet.
     */
    private fun createChatSizeTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE t_c_size (t_c_size_field_id INTEGER PRIMARY KEY AUTOINCREMENT,t_c_size_jid TEXT,t_c_images_size INT DEFAULT 0,t_c_videos_size INT DEFAULT 0,t_c_files_size INT DEFAULT 0,t_c_voice_size INT DEFAULT 0);")
        }
    }

    /**
     * The flag and width columns default to -1, which keeps "not set" apart from a stored 0.
     */
    private fun createMessageInfoTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE message_info (messageInfo_id INTEGER PRIMARY KEY AUTOINCREMENT,zangiMessageInfo_hasLink INT DEFAULT -1,zangiMessage_id TEXT,zangiMessageInfo_width INT DEFAULT -1,zangimessageInfo_lWidth INT DEFAULT -1,zangiMessageInfo_hasSmile INT DEFAULT -1);")
        }
    }

    private fun createMessageLiveDurationTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE message_live_duration (message_live_duration_id INTEGER PRIMARY KEY AUTOINCREMENT,message_live_duration_msg_id TEXT,message_live_duration_time INT DEFAULT 0);")
        }
    }

    /**
     * mute_item_strid is UNIQUE, so each string id has at most one mute row.
     */
    private fun createMuteItemsTable(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("CREATE TABLE mute_items (mute_id INTEGER PRIMARY KEY AUTOINCREMENT, mute_item_strid TEXT UNIQUE, mute_item_convid INT, mute_item_znumid INT, mute_type INT, mute_time INT, mute_delta INT);")
        }
    }

    private fun createPendingTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createPendingTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE Pending (pending_id INTEGER PRIMARY KEY AUTOINCREMENT, pending_message TEXT, pending_time INT, pending_message_id TEXT, pending_is_internal INT, pending_type INT, pending_parent_id INT, pending_message_type INT, pending_is_block_batch INT);")
        }
    }

    /**
     * This table and the four sub-product, sub-service and profile-field tables are created only
     * here at install time and in step 66 of onUpgrade.
     */
    private fun createSubBusinessTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createProfileSubBusinessTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE tb_profile_sub_business (tb_sub_business_id INTEGER PRIMARY KEY AUTOINCREMENT, tb_sub_business_education INT, tb_sub_business_fashion INT, tb_sub_business_film INT, tb_sub_business_finance INT, tb_sub_business_government INT, tb_sub_business_heavyindustry INT, tb_sub_business_it INT, tb_sub_business_joblevelbusiness INT, tb_sub_business_joblevelproffession INT, tb_sub_business_legal INT, tb_sub_business_media INT, tb_sub_business_music INT, tb_sub_business_other INT, tb_sub_business_realestate INT, tb_sub_business_restaurants INT, tb_sub_business_services INT, tb_sub_business_sport INT, tb_sub_business_trading INT, tb_sub_business_user_number TEXT, tb_sub_business_transport INT);")
        }
    }

    private fun createSubProductTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createProfileSubProductTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE tb_profile_sub_product (tb_sub_product_id INTEGER PRIMARY KEY AUTOINCREMENT, tb_sub_product_automotive INT, tb_sub_product_entertainment INT, tb_sub_product_fashion INT, tb_sub_product_foodandbeverage INT, tb_sub_product_industrialgoods INT, tb_sub_product_jewelry INT, tb_sub_product_technology INT);")
        }
    }

    private fun createProfileSubServiceTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createProfileSubServiceTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE tb_profile_sub_service (tb_sub_service_id INTEGER PRIMARY KEY AUTOINCREMENT, tb_sub_service_companionship INT, tb_sub_service_concierge INT, tb_sub_service_entertainment INT, tb_sub_service_finance INT, tb_sub_service_foodandbeverage INT, tb_sub_service_healthcase INT, tb_sub_service_hospitality INT, tb_sub_service_it INT, tb_sub_service_legal INT, tb_sub_service_media INT, tb_sub_service_model INT, tb_sub_service_realestate INT, tb_sub_service_sport INT);")
        }
    }

    private fun createOfferSubProductTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createOfferProfileSubProductTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE tb_offer_profile_sub_product (tb_offer_sub_product_id INTEGER PRIMARY KEY AUTOINCREMENT, tb_offer_sub_product_automotive INT, tb_offer_sub_product_entertainment INT, tb_offer_sub_product_fashion INT, tb_offer_sub_product_foodandbeverage INT, tb_offer_sub_product_industrialgoods INT, tb_offer_sub_product_jewelry INT, tb_offer_sub_product_technology INT);")
        }
    }

    private fun createOfferSubServiceTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createOfferProfileSubServiceTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE tb_offer_profile_sub_service (tb_offer_sub_service_id INTEGER PRIMARY KEY AUTOINCREMENT, tb_offer_sub_service_companionship INT, tb_offer_sub_service_concierge INT, tb_offer_sub_service_entertainment INT, tb_offer_sub_service_finance INT, tb_offer_sub_service_foodandbeverage INT, tb_offer_sub_service_healthcase INT, tb_offer_sub_service_hospitality INT, tb_offer_sub_service_it INT, tb_offer_sub_service_legal INT, tb_offer_sub_service_media INT, tb_offer_sub_service_model INT, tb_offer_sub_service_realestate INT, tb_offer_sub_service_sport INT);")
        }
    }

    private fun createAdditionalProfileFieldTable(db: SQLiteDatabase?) {
        Logger.debug(TAG, "createAdditionalProfileFieldTable()")
        if (db != null) {
            db.execSQL("CREATE TABLE tb_additional_profile_field (tb_additional_profile_field_id INTEGER PRIMARY KEY AUTOINCREMENT, tb_additional_profile_field_type INT, tb_additional_profile_field_other TEXT);")
        }
    }

    /**
     * Converts stored values to the MessageStatus and MessageTransferStatus codes with seven
     * UPDATEs. Each statement sees the rows as the previous one left them. Transfer failure is
     * marked first, while the old negative statuses still exist. The later pending update depends
     * on that mark, and the final transfer-done update depends on statuses already rewritten, so
     * reordering changes which rows each statement matches.
     */
    private fun updateMessageStatuses(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("UPDATE message SET TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferFailed.value +
                    " WHERE (status<0 AND type!= " + MessageType.file.value + ")")
        }
        if (db != null) {
            db.execSQL("UPDATE message SET status = " + MessageStatus.preAckServer.value + " WHERE status=0")
        }
        if (db != null) {
            db.execSQL("UPDATE message SET status = " + MessageStatus.serverRecived.value + " WHERE status=1")
        }
        if (db != null) {
            // Every message with seen=1 takes the seen status here, whatever the two updates above
            // gave it.
            db.execSQL("UPDATE message SET status = " + MessageStatus.seen.value + " WHERE seen=1")
        }
        if (db != null) {
            // Incoming messages whose status, after the updates above, is at or below pending
            // become delivery.
            db.execSQL("UPDATE message SET status = " + MessageStatus.delivery.value + " WHERE (isIncoming=1 AND status<=" +
                    MessageStatus.pending.value + ")")
        }
        if (db != null) {
            // Rows flagged transferFailed by the first update now get pending, overriding whatever
            // status the updates between set.
            db.execSQL("UPDATE message SET status = " + MessageStatus.pending.value + " WHERE TABLE_MESSAGE_TRANSFER_STATUS=" + MessageTransferStatus.transferFailed.value)
        }
        if (db != null) {
            // Image, video, both thumbnail types, file and voice messages whose status is above
            // pending are marked transferDone.
            db.execSQL("UPDATE message SET TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferDone.value +
                    " WHERE (type=" + MessageType.image.value + " OR type=" + MessageType.video.value + " OR type=" + MessageType.thumb_image.value +
                    " OR type=" + MessageType.thumb_video.value + " OR type=" + MessageType.file.value + " OR type=" + MessageType.voice.value + ") AND " +
                    "status>" + MessageStatus.pending.value)
        }
    }

    /**
     * One UPDATE shifts each positive status up by one, so 1 becomes 2 and 2 becomes 3, while 0
     * and negative values stay. Doing it in a single statement means no row is shifted twice.
     */
    private fun incrementMessageStatus(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("UPDATE message SET status = status + 1 WHERE status>0")
        }
    }

    /**
     * The order matters: 0 becomes 2 first, then 3 becomes 0. Reversed, a row holding 3 would
     * become 0 and then 2.
     */
    private fun updateChatMemberRoles(db: SQLiteDatabase?) {
        if (db != null) {
            db.execSQL("UPDATE t_chat_members SET m_memberrole = 2 WHERE m_memberrole=0")
        }
        if (db != null) {
            db.execSQL("UPDATE t_chat_members SET m_memberrole = 0 WHERE m_memberrole=3")
        }
    }

    /**
     * The remaps run one at a time, so a code that is a target must not be rewritten by a later
     * call. The order keeps that rule: 12 becomes 104 before 18 becomes 12, so a former 18 ends as
     * 12, not 104. The same holds for 13, 11, 15 and 16, which are moved out before 19, 22, 21 and
     * 25 move into them.
     */
    private fun updateMessageTypes(db: SQLiteDatabase?) {
        updateMessageType("6", "9", db)
        updateMessageType("7", "115", db)
        updateMessageType("8", "101", db)
        updateMessageType("11", "106", db)
        updateMessageType("12", "104", db)
        updateMessageType("13", "103", db)
        updateMessageType("15", "17", db)
        updateMessageType("16", "17", db)
        updateMessageType("18", "12", db)
        updateMessageType("19", "13", db)
        updateMessageType("20", "14", db)
        updateMessageType("21", "15", db)
        updateMessageType("22", "11", db)
        updateMessageType("23", "10", db)
        updateMessageType("25", "16", db)
        updateMessageType("26", "113", db)
        updateMessageType("35", "114", db)
        updateMessageType("36", "27", db)
        updateMessageType("39", "160", db)
        updateMessageType("41", "162", db)
        updateMessageType("42", "163", db)
        updateMessageType("43", "164", db)
        updateMessageType("44", "175", db)
    }

    /**
     * Rewrites each old sticker name in message.info to its numeric code with one UPDATE per name;
     * for example, info 'ok' becomes 1000_1004. No code equals a name, so the TreeMap's
     * alphabetical order doesn't affect the result. A failure on one name is logged and the loop
     * continues.
     */
    fun updateOldStickerValues(db: SQLiteDatabase?) {
        Logger.error(TAG, "!!!!!Update old stickers to new numeric values")
        val stickers: TreeMap<String, String> = TreeMap<String, String>()
        stickers.put("yes", "1000_1000")
        stickers.put("zangi", "1000_1001")
        stickers.put("no", "1000_1002")
        stickers.put("sheep", "1000_1019")
        stickers.put("worm_apple", "1000_1008")
        stickers.put("scul", "1000_1024")
        stickers.put("cat", "1000_1023")
        stickers.put("cactoos", "1000_1003")
        stickers.put("iceman", "1000_1017")
        stickers.put("ok", "1000_1004")
        stickers.put("hahaha", "1000_1030")
        stickers.put("wtf", "1000_1015")
        stickers.put("wow", "1000_1005")
        stickers.put("great", "1000_1018")
        stickers.put("of", "1000_1010")
        stickers.put("crash", "1000_1033")
        stickers.put("hello", "1000_1012")
        stickers.put("bye", "1000_1014")
        stickers.put("thanku", "1000_1013")
        stickers.put("callme", "1000_1011")
        stickers.put("beer", "1000_1027")
        stickers.put("lips", "1000_1034")
        stickers.put("hearts", "1000_1009")
        stickers.put("box", "1000_1026")
        stickers.put("flower_stik", "1000_1016")
        stickers.put("clock", "1000_1029")
        stickers.put("cup", "1000_1028")
        for (key: String? in stickers.navigableKeySet()) {
            try {
                val value: String? = stickers.get(key)
                val whereClause: String = "info='$key'"
                val values: ContentValues = ContentValues()
                values.put("info", value)
                if (db != null) {
                    db.update("message", values, whereClause, null)
                }
            } catch (exception: Exception) {
                Logger.error(TAG, "!!!!!Can't update conversation func_updateOldStickerValues")
                Logger.error(TAG, key)
            }
        }
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing when the key already exists, so an
     * existing row keeps its old value. The catch covers other failures, and a null db writes
     * nothing.
     */
    fun insertSetting(key: String?, value: String?, db: SQLiteDatabase?) {
        Logger.error(TAG, "!!!!!Insert setting key=$key value$value")
        try {
            val values: ContentValues = ContentValues()
            values.put("key", key)
            values.put("value", value)
            if (db != null) {
                db.insert("settings", null, values)
            }
        } catch (exception: Exception) {
            Logger.error(TAG, "!!!!!Can't insert settings")
            Logger.error(TAG, exception.message)
        }
    }

    /**
     * One update with no where clause marks every message as seen; a failure is logged, not
     * thrown.
     */
    fun setMessagesSeen(db: SQLiteDatabase?) {
        Logger.error(TAG, "!!!!!Update conversation table for seen functionality")
        try {
            val values: ContentValues = ContentValues()
            values.put("seen", 1)
            db?.update("message", values, null, null)
        } catch (exception: Exception) {
            Logger.error(TAG, "!!!!!Can't update conversation")
            Logger.error(TAG, exception.message)
        }
    }

    /**
     * Copies the virtual network list, stored as JSON under a fixed key in settings, into
     * t_virtual_network. Because key is the settings primary key, the loop sees at most one row. A
     * missing or empty value inserts nothing. A query error is logged, but a JSON parse error from
     * Gson is outside the try and propagates.
     */
    private fun migrateVirtualNetworks(db: SQLiteDatabase?) {
        val columns = arrayOf("key", "value")
        var c: Cursor? = null
        var data: String? = null
        try {
            c = db?.query("settings", columns, "key='com.zalrebex.sociosnetwork.VIRTUAL_NETWORK_LIST'", null, null, null, null)
            if (c != null && c.moveToFirst()) {
                do {
                    data = c.getString(c.getColumnIndex("value"))
                } while (c.moveToNext())
            }
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        } finally {
            if (c != null) {
                if (!c.isClosed) {
                    c.close()
                }
            }
        }
        var list = ArrayList<VirtualNetwork>()
        if (data != null && data.length > 0) {
            val gson = Gson()
            // The TypeToken keeps the generic element type, so Gson builds VirtualNetworkDto
            // objects rather than maps.
            val type = object : TypeToken<ArrayList<DatabaseHelper.VirtualNetworkDto>>() {}.type
            val virtualNetworks: List<VirtualNetworkDto>? = gson.fromJson(data, type)
            virtualNetworks?.forEach { f: DatabaseHelper.VirtualNetworkDto ->
                list.add(VirtualNetwork(f.networkId, f.nickname, f.label, f.callName))
            }
            // map is used only for its side effect. Each insert returns -1 without throwing when
            // that t_v_n_id is already present.
            list.map {
                val values = ContentValues()
                values.put("t_v_n_id", it.networkId)
                values.put("t_v_n_nikname", it.nickname)
                values.put("t_v_n_label", it.label)
                values.put("t_v_n_callname", it.callName)
                return@map db?.insert("t_virtual_network", null, values)
            }
        }
    }

    /**
     * When getMessageIds returns more than one id for a conversation's jid, the t_conversation row
     * whose c_conversation_id equals the first returned id is deleted. One exception ends the
     * whole pass and is only logged.
     */
    private fun removeDuplicateConversations(db: SQLiteDatabase, conversations: List<Conversation>) {
        try {
            for (conversation: Conversation in conversations) {
                val ids: List<Number> = ZangiEngine.getInstance().getTransportService().getMessageIds(conversation.conversationJid, db).orEmpty()
                if (ids.size > 1) {
                    db.delete("t_conversation", "c_conversation_id = '" + ids[0].toLong() + "'", null)
                }
            }
        } catch (ex: Exception) {
            Logger.error(TAG, ex.message)
        }
    }

    /**
     * For each loaded conversation whose jid contains '@', a new jid comes from
     * MessageAndhardware.getIdentityDisplayName. Each of its messages gets that jid in chat, and
     * in from if incoming or to if outgoing, and is saved; the conversation is saved after its
     * messages. The rewritten conversations are returned. One exception stops the pass and is
     * logged, leaving the ones already handled rewritten.
     */
    private fun normalizeConversationJids(db: SQLiteDatabase?): List<Conversation> {
        val conversations: MutableList<Conversation> = ArrayList()
        try {
            for (conversation: Conversation in ZangiEngine.getInstance().getTransportService().loadConversations(db).orEmpty().filterNotNull()) {
                val conversationJid: String? = conversation.conversationJid
                if (conversationJid != null && conversationJid.contains("@")) {
                    val messages: List<ZangiMessage> = ZangiEngine.getInstance().getTransportService().loadMessages(conversation.conversationFildId, db).orEmpty().filterNotNull()
                    val newJid: String = MessageAndhardware.getIdentityDisplayName(conversationJid)
                    for (mess: ZangiMessage in messages) {
                        if (mess.isIncoming) {
                            mess.chat = newJid
                            mess.from = newJid
                        } else {
                            mess.chat = newJid
                            mess.to = newJid
                        }
                        ZangiEngine.getInstance().getTransportService().saveMessageWith(mess, db)
                    }
                    conversation.conversationJid = newJid
                    ZangiEngine.getInstance().getTransportService().saveConversationWith(conversation, db)
                    conversations.add(conversation)
                }
            }
        } catch (ex: Exception) {
            Logger.error(TAG, ex.message)
            Logger.error(TAG, ex.toString())
        }
        return conversations
    }

    // Gson reads the stored list by these keys
    class VirtualNetworkDto {
        /**
         * Gson assigns these fields by reflection, so the private setters don't block
         * deserialization, while code outside the class can only read them.
         */
        @SerializedName("c")
        var networkId: Long? = null
            private set
        @SerializedName("d")
        var nickname: String? = null
            private set
        @SerializedName("b")
        var label: String? = null
            private set
        @SerializedName("a")
        var callName: String? = null
            private set
    }

    /**
     * Holds the one cached helper that getOrCreate hands out; close() resets it.
     */
    companion object DatabaseManager {
        private val TAG = DatabaseHelper::class.java.canonicalName
        private var instance: DatabaseHelper? = null

        /**
         * On the first call, moves the database file with the legacy name to the current name, but
         * only when no file with the current name exists yet, so an existing current database is
         * never replaced. Once instance is set, later calls return it without touching any files.
         */
        fun getOrCreate(context: Context): DatabaseHelper? {
            if (instance == null) {
                // Both paths come from Context.getDatabasePath, so both files sit in the app's
                // database directory.
                val newDbFile: File = context.getDatabasePath(MessageAndhardware.getName("zangi").toString() + ".db")
                val oldFile: File = context.getDatabasePath("zangi.db")
                if (oldFile.exists()) {
                    Logger.info(TAG, "!!!!!App.db exist ${oldFile.exists()}")
                    if (!newDbFile.exists()) {
                        Logger.error(TAG, "!!!!!newDbFile.getName ${newDbFile.name}")
                        Logger.info(TAG, "!!!!!App.db exist ${newDbFile.exists()}")
                        oldFile.renameTo(newDbFile)
                    }
                }
                if (MessageAndhardware.getName("zangi") != "zangi") {
                    instance = DatabaseHelper(context)
                } else {
                    DatabaseHelper(context)
                }
            }
            return instance
        }

        /**
         * Returns what Context.deleteDatabase reports, which is true only when the file was
         * deleted, and false if that call throws.
         */
        fun deleteDatabase(_context: Context, name: String): Boolean {
            var result: Boolean = false
            try {
                result = _context.deleteDatabase(name)
            } catch (exception: Exception) {
            }
            return result
        }
    }
}
