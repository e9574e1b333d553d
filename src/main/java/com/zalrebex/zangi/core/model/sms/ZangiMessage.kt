/*
 * Holds one chat message and moves it between database rows, incoming signaling events, outgoing
 * JSON maps and media files on disk. The cursor constructor reads the common columns first, then
 * the columns for the message's type, then the encryption columns. configure applies an incoming
 * event, and toMap builds the payload that is sent. Several properties load on their first read
 * and keep the result in their backing field: file info, system info, contact cards, message info,
 * live duration and conversation. The media helpers work out local file and thumbnail paths, and
 * they create or load thumbnails through the shared bitmap cache.
 */
package com.zalrebex.zangi.core.model.sms

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.text.Spanned
import android.text.TextUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.Signaling.SignalingMessage
import com.zalrebex.zangi.core.dataaccess.dao.LiveDurationDao
import com.zalrebex.zangi.core.dataaccess.dao.MessageInfoDao
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.enums.GalleryObjectType
import com.zalrebex.zangi.core.managers.CalculationManager
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.enums.SystemMsgInfoType
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.core.model.sms.links.MessageLink
import com.zalrebex.zangi.core.cache.MessageCache
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.Typed
import com.zalrebex.zangi.core.utils.enummap.MessageContentType
import com.zalrebex.zangi.ZangiEngine
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap

class ZangiMessage : Serializable, Comparable<ZangiMessage>, Typed {

    /**
     * addLink appends to this list, and nothing in this class removes entries from it.
     */
    @JsonIgnore
    var messageLinks: ArrayList<MessageLink> = ArrayList()
    private val TAG: String = ZangiMessage::class.java.simpleName

    // Parsed lazily from groupMessagesIds
    var messagesIdsList: List<Long>? = null
        get() {
            // Parses only while the list is still null and the id string is non-empty. Each
            // comma-separated entry is read as "id/ratio", so "12/0,15/1" gives ids [12, 15] and,
            // as a side effect, ratios [0, 1] in aspectRatioList.
            if (field == null && !TextUtils.isEmpty(groupMessagesIds)) {
                val ids = ArrayList<Long>()
                val ratios = ArrayList<Int>()
                val strings = listOf(*groupMessagesIds!!.split(",").toTypedArray())
                for (i in 0 until strings.size) {
                    val parts = strings[i].split("/").toTypedArray()
                    ids.add(i, parts[0].toLong())
                    ratios.add(i, parts[1].toInt())
                }
                // Storing the parsed list means later reads skip parsing. The setter of
                // groupMessagesIds also writes this field directly.
                field = ids
                aspectRatioList = ratios
            }
            return field
        }
    /**
     * Holds one ratio for each id in messagesIdsList, in the same order. It stays null until
     * groupMessagesIds has been parsed by that setter or by the messagesIdsList getter.
     */
    var aspectRatioList: List<Int>? = null
    @JsonIgnore
    private var mSpannedHtml: Spanned? = null
    @JsonIgnore
    @Volatile
    private var contactMessageInfos: List<ContactMessageInfo>? = null
    @JsonIgnore
    var imageUrl: String? = null
    var id: Long = 0
    @JsonIgnore
    var img: ByteArray? = null
    var internal: Boolean = false
    var msgType: String? = null
        set(value) {
            // Assigning the string type also derives messageType, which keeps the two in step.
            // Assigning messageType directly does not update msgType.
            field = value
            messageType = MessageTypeHelper.messageTypeFromString(value)
        }
    @JsonIgnore
    var cryptInfo: CryptType? = null
        get() {
            // An unset encryption state reads as DO_NOT_ENCRYPT and is stored that way, so this
            // getter never returns null.
            if (field == null) {
                field = CryptType.DO_NOT_ENCRYPT
            }
            return field
        }
    var isE2ESupport: Int = 0
    var isE2e: String? = null
    var partCount: Int = 0
    /**
     * -1 means no message-info row is waiting to be loaded. Any other value is a row id that the
     * message-info getter loads once and then resets to -1.
     */
    private var zangiMessageInfoColValue: Long = -1L
    @JsonIgnore
    var zangiMessageInfo: ZangiMessageInfo? = null
        get() {
            // The lookup runs only while a row id is pending, and the id is cleared afterwards.
            // The DAO is therefore queried at most once for each id taken from the cursor.
            if (zangiMessageInfoColValue != -1L) {
                var info = MessageInfoDao(MainApplication.context).findById(zangiMessageInfoColValue)
                // A missing row, or a row without a msgId, is replaced by a fresh info object
                // reset to this message's msgId, so callers get an object tied to this message.
                if (info == null) {
                    info = ZangiMessageInfo()
                    info.reset(msgId)
                } else if (info.msgId == null) {
                    info = ZangiMessageInfo()
                    info.reset(msgId)
                }
                field = info
                zangiMessageInfoColValue = -1L
            }
            return field
        }
    @JsonIgnore
    @Volatile
    var zangiFileInfo: ZangiFileInfo? = null
        get() {
            // Double-checked locking on the volatile field. The lock is the class object, so
            // parsing in every instance of this class is serialized.
            if (field == null) {
                synchronized(ZangiMessage::class.java) {
                    if (field == null) {
                        val mapper = ObjectMapper()
                        try {
                            // When msgInfo is empty nothing is parsed and the getter returns null,
                            // so each later read checks again.
                            if (msgInfo != "") {
                                field = mapper.readValue<ZangiFileInfo>(msgInfo, object : TypeReference<ZangiFileInfo>() {})
                            }
                        } catch (e: IOException) {
                            // A parse failure stores an empty info object, which stops later reads
                            // from retrying the parse.
                            field = ZangiFileInfo()
                            Logger.error("ZangiMessageFile", e.toString())
                        }
                    }
                }
            }
            return field
        }
    var messageType: MessageType = MessageType.text
    var msgId: String? = ""
        get() {
            // A null assigned here reads back as "", and the same rule holds for msg, msgInfo,
            // ext, chat, description and title, so these getters never return null.
            if (field == null) {
                field = ""
            }
            return field
        }
    var msg: String? = ""
        get() {
            if (field == null) {
                field = ""
            }
            return field
        }
    var msgInfo: String? = ""
        get() {
            if (field == null) {
                field = ""
            }
            return field
        }
    @get:JsonIgnore
    @set:JsonIgnore
    @JsonIgnore
    var isNewInGroupMessage: Boolean = false
    @get:JsonIgnore
    @set:JsonIgnore
    @JsonIgnore
    var isFirstInGroup: Boolean = false
    var ext: String? = ""
        get() {
            if (field == null) {
                field = ""
            }
            return field
        }
    /**
     * toMap rewrites this field on every call: it becomes 1 when an encrypted payload replaced a
     * plain field and 0 otherwise.
     */
    var isExistKey: Int = -1
    @JsonIgnore
    var aspectRatio: Int = -1
    var from: String? = null
    var to: String? = null
    var chat: String? = ""
        get() {
            if (field == null) {
                field = ""
            }
            return field
        }
    var rel: String? = null
    var repId: String? = null
    var time: Long = 0
    var email: String? = null
    @JsonIgnore
    var replyMessage: ZangiMessage? = null
    var alias: String? = null
    @JsonIgnore
    var conversation: Conversation? = null
        get() {
            // The conversation is looked up by chat id on first read. While the lookup returns
            // null, every read repeats it.
            if (field == null) {
                val transportService = ZangiEngine.getInstance().transportService
                field = transportService.getConversation(chat)
            }
            return field
        }
        set(value) {
            // Keeps convId in step with the conversation that is set; clearing the conversation
            // stores -1.
            this.convId = if (value != null) value.conversationFildId else -1
            field = value
        }
    var isVerified: Boolean = false
    @JsonIgnore
    var isGroup: Boolean = false
    var status: MessageStatus = MessageStatus.pending
    @get:JsonIgnore
    @set:JsonIgnore
    @JsonIgnore
    var liveDuration: LiveDuration? = null
        get() {
            // Works like the message-info getter: a pending row id is looked up once and then
            // cleared. If the lookup finds nothing, the previous value is kept.
            if (liveDurationColValue != -1L) {
                val duration = LiveDurationDao(MainApplication.context).getById(liveDurationColValue)
                if (duration != null) {
                    field = duration
                }
                liveDurationColValue = -1L
            }
            return field
        }
    /**
     * -1 means nothing is pending for the live-duration getter.
     */
    var liveDurationColValue: Long = -1L
    var transferStatus: MessageTransferStatus = MessageTransferStatus.transferNone
    @JsonIgnore
    var isSeen: Boolean = false
    var isUnread: Boolean = false
    @JsonIgnore
    var convId: Long = 0
    @JsonIgnore
    var isIncoming: Boolean = false
    @JsonIgnore
    var isSilent: Boolean = false
    @JsonIgnore
    var isEdited: Boolean = false
    var blocked: Boolean = false
    var isOutgoingSMS: Boolean = false
    var isPersonal: Boolean = false
    var fileSize: Long = 0
    @JsonIgnore
    @get:JvmName("isNeedToDownload")
    var needToDownload: Boolean = false
    @get:JsonIgnore
    @set:JsonIgnore
    @JsonIgnore
    var fileTransferId: Int = 0
    var resendCount: Int = 0
    var encryptMessage: String? = null
    var encryptThumbnailData: ByteArray? = null
    var encryptMessageInfo: String? = null
    var encryptFileRemotePath: String? = null
    var number: ContactNumber? = null
    // Local path of the message file, resolved from the message type when not set
    @JsonIgnore
    var filePath: String? = ""
        get() {
            // Incoming files of the file type always use the incoming storage path, and the cached
            // field is not consulted for them.
            if (isIncoming && messageType == MessageType.file) {
                return StoragePaths.getIncomingFilePath(this)
            }
            // Picks the extension from the type: an image with ext "gif" gets ".gif", other images
            // ".jpg", video ".mp4", voice ".m4a", and every other type gets no extension.
            val extension = when (messageType) {
                MessageType.video -> ".mp4"
                MessageType.image -> if (isGif()) ".gif" else ".jpg"
                MessageType.voice -> ".m4a"
                else -> ""
            }
            // The path is resolved only while the field is empty. A path stored earlier, such as
            // the extra column of an outgoing message, is returned unchanged, apart from the gif
            // step below.
            if (field == "") {
                // PDF files keep their own name and type
                val isPdf = TextUtils.isEmpty(extension) && zangiFileInfo != null && zangiFileInfo!!.fileType != null &&
                        zangiFileInfo!!.fileType.toLowerCase().contains("pdf")
                // A PDF is stored under its own name and type, passed through pathInDir. Anything
                // else is named by msgId and extension, so an image with msgId "m1" resolves to
                // the files dir plus "m1.jpg".
                val path = if (isPdf) {
                    pathInDir(StoragePaths.getFilesDir(), zangiFileInfo!!.fileName + "." + zangiFileInfo!!.fileType)
                } else {
                    StoragePaths.getFilesDir() + msgId + extension
                }
                field = path
                // When the primary file is missing, the secondary files dir is tried. If neither
                // file exists, the primary path is kept, so callers still get a path that does not
                // exist yet.
                if (!File(path).exists()) {
                    val secondaryPath = if (isPdf) {
                        pathInDir(StoragePaths.getSecondaryFilesDir(), zangiFileInfo!!.fileName + "." + zangiFileInfo!!.fileType)
                    } else {
                        StoragePaths.getSecondaryFilesDir() + msgId + extension
                    }
                    if (File(secondaryPath).exists()) {
                        field = secondaryPath
                    }
                }
            }
            // For gifs, extra and the remote path are copied from the stored copy of this message
            // when both are empty. The path is then rebuilt from extra on every read, and if that
            // fails the earlier path is kept.
            if (isGif()) {
                if (extra == "" && fileRemotePath == "") {
                    val message = ZangiEngine.getInstance().transportService.getMessageByMsgId(msgId)
                    extra = message!!.extra
                    fileRemotePath = message.fileRemotePath
                }
                try {
                    field = Giphy.gifPath(extra)
                } catch (e: Exception) {
                }
            }
            if (field == null) {
                field = ""
            }
            return field
        }
    var firstName: String? = null
    var lastName: String? = null
    var avatarHash: String? = null
    var isReset: Boolean = false
    @JsonIgnore
    var extra: String = ""
    @JsonIgnore
    var isVideoUrl: Boolean = false
    @JsonIgnore
    var description: String? = ""
        get() {
            if (field == null) {
                field = ""
            }
            return field
        }
    @JsonIgnore
    var title: String? = ""
        get() {
            if (field == null) {
                field = ""
            }
            return field
        }
    @JsonIgnore
    var cannonicalUrl: String? = null
    @JsonIgnore
    var byteData: ByteArray? = null
    var zGroup: ZangiGroup? = null
    @get:JsonIgnore
    @set:JsonIgnore
    @JsonIgnore
    var fileDuration: Int = 0
    @JsonIgnore
    var fileHeight: Int = 0
    @JsonIgnore
    var fileWidth: Int = 0
    @JsonIgnore
    var fileDescription: String? = null
    var parentId: Long = 0
    @get:JsonIgnore
    @set:JsonIgnore
    var groupMessagesSet: ArrayList<ZangiMessage>? = null
    // Comma separated "id/aspectRatio" pairs
    @JsonIgnore
    var groupMessagesIds: String? = null
        set(value) {
            // Setting the id string parses it at once into messagesIdsList and aspectRatioList. A
            // null or empty value leaves both lists as they were.
            field = value
            if (!TextUtils.isEmpty(value)) {
                val ids = ArrayList<Long>()
                val ratios = ArrayList<Int>()
                val strings = Arrays.asList(*field!!.split(",").toTypedArray())
                for (i in 0 until strings.size) {
                    val parts = strings[i].split("/").toTypedArray()
                    ids.add(i, parts[0].toLong())
                    ratios.add(i, parts[1].toInt())
                }
                messagesIdsList = ids
                aspectRatioList = ratios
            }
        }
    @get:JvmName("isShowDate")
    @get:JsonIgnore
    @set:JsonIgnore
    @JsonIgnore
    var showDate: Boolean = false
    @JsonIgnore
    private var seenDelivered: Boolean = false
    @get:JsonIgnore
    @set:JsonIgnore
    @JsonIgnore
    var timeString: String? = null
    var fileRemotePath: String = ""
        get() {
            // A gif without its own remote path reports extra instead. The backing field is not
            // changed.
            if (isGif() && field == "") {
                return extra
            }
            return field
        }
    @JsonIgnore
    var systemMessageInfo: SystemMessageInfo? = null
        get() {
            // Parses msgInfo as system info under the class lock. A failed parse is logged and
            // leaves the field null, so the next read tries again.
            if (field == null && msgInfo != "") {
                synchronized(ZangiMessage::class.java) {
                    try {
                        field = ObjectMapper().readValue<SystemMessageInfo>(msgInfo, object : TypeReference<SystemMessageInfo>() {})
                    } catch (e: IOException) {
                        Logger.debug(TAG, "getSystemMessageInfo e = " + e)
                    }
                }
            }
            return field
        }
    var conversationType: MessageConversationType? = null
    /**
     * Filled by toMap, which records msgId under the group uid or the receiver number whenever a
     * profile-sync payload is attached.
     */
    var sincProfileMaps: HashMap<String, String>? = null
    @JsonIgnore
    var cachedThumb: Bitmap? = null
    @JsonIgnore
    var galleryVideoId: Int = -1

    /**
     * Leaves every field at its default; callers fill the message afterwards, for example through
     * configure or the JSON-filling method.
     */
    constructor()

    constructor(cursor: Cursor) {
        // configureMessage runs first because the type-specific readers below switch on the
        // messageType it sets.
        configureMessage(cursor)
        when (messageType) {
            MessageType.image, MessageType.video, MessageType.file, MessageType.voice -> configureMedia(cursor)
            MessageType.text -> configureUrlMessage(cursor)
            MessageType.sticker -> configureStickerMessage(cursor)
            MessageType.contact -> configureContactMessage(cursor)
            else -> {
            }
        }
        // Text messages keep msgInfo empty. Every other type reads it from the "info" column, and
        // the lazy file, system and contact parsers depend on that value.
        if (messageType != MessageType.text) {
            var i = cursor.getColumnIndex("info")
            if (i > -1) {
                msgInfo = cursor.getString(i)
            }
        }
        // Runs last because setCryptInfo and the choice of which encrypted columns to read both
        // depend on isIncoming, which configureMessage has already set.
        configureEncryptionFromCursor(cursor)
    }

    /**
     * Fills this message from a message object.
     *
     * @param json - message object as json
     */
    fun ZangiMessage(json: String?, to: String?) {
        // Fills the fields from a JSON message map rather than building a new object. Any parse or
        // cast failure is caught and logged, and the fields assigned before the failure stay set.
        try {
            //create message from json with json descrlaizetion
            val mapper = ObjectMapper();
            var map = mapper.readValue<HashMap<*, *>>(json, HashMap::class.java);
            if (map.containsKey("type")) {
                conversationType = MessageConversationType.fromString(map["type"] as String? ?: "")
            }
            if (conversationType != null) {
                // In a group chat "from" is read as "sender/chat": "222/g1" gives from "222" and
                // chat "g1". Single chats, and maps without a known type, use "from" as both the
                // sender and the chat.
                if (conversationType!!.ordinal == MessageConversationType.GROUP_CHAT.ordinal) {
                    val s = map["from"] as String
                    from = s.split("/").toTypedArray()[0]
                    chat = s.split("/").toTypedArray()[1]
                } else if (conversationType!!.ordinal == MessageConversationType.SINGLE_CHAT.ordinal) {
                    chat = map["from"] as String? ?: ""
                    from = chat
                }
            } else {
                chat = map["from"] as String? ?: ""
                from = chat
            }
            // time arrives as a string. A missing key means the current clock time, and a present
            // key with a null value means 0.
            time = if (map.containsKey("time")) {
                (map["time"] as String?)?.toLong() ?: 0L
            } else {
                System.currentTimeMillis()
            }
            if (map.containsKey("internal"))
                internal = map["internal"] as Boolean
            if (map.containsKey("email"))
                this.email = map["email"] as String?

            if (map.containsKey("isExistKey"))
                isExistKey = map["isExistKey"] as Int
            if (map.containsKey("blocked"))
                blocked = map["blocked"] as Boolean
            if (map["fileSize"] != null)
                fileSize = (map["fileSize"] as String?)?.toLong() ?: 0L
            msgType = map["msgType"] as String?
            msg = map["msg"] as String? ?: ""
            msgId = map["msgId"] as String? ?: ""
            msgInfo = map["msgInfo"] as String? ?: ""
            alias = map["alias"] as String?
            fileRemotePath = map["fileRemotePath"] as String? ?: ""
            this.to = to
        } catch (e: Exception) {
            Logger.error(TAG, e.message, e)
        }

    }

    private fun configureContactMessage(cursor: Cursor) {
        // The contact cards are parsed on the main executor so that the cursor constructor does
        // not block on JSON parsing. The result is cached by the contactMessageInfo getter.
        MainApplication.mainExecutor.execute {
            contactMessageInfo
        }
    }

    private fun configureEncryptionFromCursor(cursor: Cursor) {
        var i = cursor.getColumnIndex("e2e_encrypt_info");
        // A value of -1 in this column picks the default for the message's direction; see
        // setCryptInfo.
        if (i > -1) {
            setCryptInfo(cursor.getInt(i));
        }
        i = cursor.getColumnIndex("table_message_resend_count");
        if (i > -1) {
            resendCount = cursor.getInt(i);
        }
        i = cursor.getColumnIndex("table_message_exist_key");
        if (i > -1) {
            setIsExistKey(cursor.getInt(i));
        }
        // The stored encrypted payloads are loaded only for outgoing messages, because toMap sends
        // them in place of the plain fields.
        if (!isIncoming) {
            i = cursor.getColumnIndex("table_message_encrypt_message");
            if (i > -1) {
                encryptMessage = cursor.getString(i);
            }
            i = cursor.getColumnIndex("table_message_encrypt_thumb");
            if (i > -1) {
                encryptThumbnailData = cursor.getBlob(i);
            }
            i = cursor.getColumnIndex("table_message_encrypt_info");
            if (i > -1) {
                encryptMessageInfo = cursor.getString(i)
            }
            i = cursor.getColumnIndex("table_message_remote_path");
            if (i > -1) {
                encryptFileRemotePath = cursor.getString(i)
            }
        }
    }

    /**
     * Reads image-specific columns, including the parent id and the group id list. Assigning
     * groupMessagesIds parses it at once through its setter.
     */
    private fun configureImageMessage(cursor: Cursor) {
        var i = cursor.getColumnIndex("table_message_image_url")
        if (i > -1) {
            imageUrl = cursor.getString(i)
        }
        i = cursor.getColumnIndex("TABLE_MESSAGE_FIELD_PARENT_ID")
        if (i > -1) {
            parentId = cursor.getLong(i)
        }
        i = cursor.getColumnIndex("TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID")
        if (i > -1) {
            groupMessagesIds = cursor.getString(i)
        }
        i = cursor.getColumnIndex("msg_byte_data")
        if (i > -1) {
            byteData = cursor.getBlob(i)
        }
        i = cursor.getColumnIndex("table_message_aspect_ratio")
        if (i > -1) {
            aspectRatio = cursor.getInt(i)
        }
    }

    /**
     * Reads the columns shared by all media first, then the type-specific ones. Extra is read last
     * so that its copy into filePath happens after the other media fields are set.
     */
    private fun configureMedia(cursor: Cursor) {
        var i = cursor.getColumnIndex("ext")
        if (i > -1) {
            ext = cursor.getString(i)
        }
        i = cursor.getColumnIndex("TABLE_MESSAGE_PART_COUNT")
        if (i > -1) {
            partCount = cursor.getInt(i)
        }
        i = cursor.getColumnIndex("TABLE_MESSAGE_TRANSFER_STATUS")
        if (i > -1) {
            transferStatus = MessageTransferStatus.fromInt(cursor.getInt(i))
        }
        i = cursor.getColumnIndex("file_size")
        if (i > -1) {
            fileSize = cursor.getLong(i)
        }
        i = cursor.getColumnIndex("msg_file_transfer_id")
        if (i > -1) {
            fileTransferId = cursor.getInt(i)
        }
        when (messageType) {
            MessageType.image -> configureImageMessage(cursor)
            MessageType.video -> configureVideoMessage(cursor)
            MessageType.voice -> configureVoiceMessage(cursor)
            else -> {
            }
        }
        getAndSetExtraFromCursor(cursor)
    }

    private fun configureMessage(cursor: Cursor) {
        // Each column is read only if the cursor has it, so partial projections leave the other
        // fields at their defaults. An integer column is treated as true only when it equals 1.
        var i = cursor.getColumnIndex("type");
        if (i > -1) {
            messageType = MessageTypeHelper.messageTypeFromInt(cursor.getInt(i));
        }
        i = cursor.getColumnIndex("message_id");
        if (i > -1) {
            id = cursor.getLong(i)
        }
        i = cursor.getColumnIndex("date");
        if (i > -1) {
            time = cursor.getLong(i)
        }
        i = cursor.getColumnIndex("chatWith");
        if (i > -1) {
            chat = cursor.getString(i)
        }
        i = cursor.getColumnIndex("msgFrom");
        if (i > -1) {
            from = cursor.getString(i)
        }
        i = cursor.getColumnIndex("msgTo");
        if (i > -1) {
            to = cursor.getString(i)
        }
        i = cursor.getColumnIndex("message_msg");
        if (i > -1) {
            msg = cursor.getString(i)
        }
        i = cursor.getColumnIndex("msgId");
        if (i > -1) {
            msgId = cursor.getString(i)
        }
        i = cursor.getColumnIndex("relID");
        if (i > -1) {
            rel = cursor.getString(i)
        }
        i = cursor.getColumnIndex("isUnread");
        if (i > -1) {
            isUnread = 1 == cursor.getInt(i)
        }
        i = cursor.getColumnIndex("status");
        if (i > -1) {
            status = MessageStatus.fromInt(cursor.getInt(i))
        }
        i = cursor.getColumnIndex("isIncoming");
        if (i > -1) {
            isIncoming = 1 == cursor.getInt(i)
        }
        i = cursor.getColumnIndex("isGroup");
        if (i > -1) {
            isGroup = 1 == cursor.getInt(i)
        }
        i = cursor.getColumnIndex("seen");
        if (i > -1) {
            isSeen = 1 == cursor.getInt(i)
        }
        i = cursor.getColumnIndex("conv_id");
        if (i > -1) {
            convId = cursor.getLong(i)
        }
        i = cursor.getColumnIndex("message_edit");
        if (i > -1) {
            isEdited = 1 == cursor.getInt(i)
        }
        i = cursor.getColumnIndex("table_message_email");
        if (i > -1) {
            email = cursor.getString(i)
        }
        i = cursor.getColumnIndex("TABLE_MESSAGE_VERIFIED");
        if (i > -1) {
            isVerified = cursor.getInt(i) == 1
        }
        // The message info and the reply are resolved after msgId is known, because the info
        // fallback resets to msgId. The reply lookup queries the transport service once for each
        // row.
        getAndSetMessageInfoFromCursor(cursor)
        getAndSetReplyMessageFromDb(cursor)
    }

    private fun configureStickerMessage(cursor: Cursor) {
        // Only an integer of exactly 1 marks the sticker as still needing a download.
        val nNDI = cursor.getColumnIndex("need_to_download");
        if (nNDI > -1) {
            needToDownload = 1 == cursor.getInt(nNDI);
        }
    }

    /**
     * Text messages can carry a link preview, and these columns fill its description, title,
     * canonical URL and image.
     */
    private fun configureUrlMessage(cursor: Cursor) {
        var i = cursor.getColumnIndex("TABLE_MESSAGE_DESCRIPTION")
        if (i > -1) {
            description = cursor.getString(i)
        }
        i = cursor.getColumnIndex("TABLE_MESSAGE_TITLE")
        if (i > -1) {
            title = cursor.getString(i)
        }
        i = cursor.getColumnIndex("TABLE_MESSAGE_CANNONICAL_URL")
        if (i > -1) {
            cannonicalUrl = cursor.getString(i)
        }
        i = cursor.getColumnIndex("table_message_image_url");
        if (i > -1) {
            imageUrl = cursor.getString(i)
        }
    }

    private fun configureVideoMessage(cursor: Cursor) {
        var i = cursor.getColumnIndex("TABLE_MESSAGE_IS_VIDEO_URL")
        if (i > -1) {
            isVideoUrl = 1 == cursor.getInt(i)
        }
        i = cursor.getColumnIndex("file_duration")
        if (i > -1) {
            fileDuration = cursor.getInt(i)
        }
        i = cursor.getColumnIndex("msg_byte_data");
        if (i > -1) {
            byteData = cursor.getBlob(i)
        }
        i = cursor.getColumnIndex("table_message_aspect_ratio");
        if (i > -1) {
            aspectRatio = cursor.getInt(i)
        }
    }

    private fun configureVoiceMessage(cursor: Cursor) {
        var i = cursor.getColumnIndex("file_duration")
        if (i > -1) {
            fileDuration = cursor.getInt(i)
        }
        i = cursor.getColumnIndex("msg_byte_data");
        if (i > -1) {
            byteData = cursor.getBlob(i)
        }
    }

    private fun getAndSetExtraFromCursor(cursor: Cursor) {
        // A null extra column becomes "".
        val columnIndex = cursor.getColumnIndex("extra");
        if (columnIndex > -1) {
            extra = cursor.getString(columnIndex) ?: "";
        }
        // Outgoing media keep their local source path in extra, so it becomes filePath. An empty
        // extra leaves filePath empty, and the getter then resolves the path from msgId.
        if (!isIncoming && columnIndex > -1) {
            filePath = extra;
        }
    }

    private fun getAndSetLiveDurationFromCursor(cursor: Cursor) {
        // When the row joins the live-duration table, the duration is read directly from the
        // cursor. Otherwise the column value is kept as a row id for the getter to load later.
        val columnIndex = cursor.getColumnIndex("msg_Live_duration");
        val fsIndex = cursor.getColumnIndex("message_live_duration_id");
        if (columnIndex > -1 && fsIndex > -1) {
            val liveDuration = LiveDurationDao(MainApplication.context).readCursor(cursor);
            if (liveDuration != null) {
                this.liveDuration = liveDuration;
            }
            liveDurationColValue = -1;
        } else {
            liveDurationColValue = cursor.getLong(columnIndex);
        }
    }

    private fun getAndSetMessageInfoFromCursor(cursor: Cursor) {
        // When the row joins the info table, the info is built from this cursor and any pending id
        // is cleared. When only the id column is present, the id is stored so the getter can load
        // the info later.
        val fsIndex = cursor.getColumnIndex("messageInfo_id");
        val columnIndex = cursor.getColumnIndex("msg_calulation_info");
        if (columnIndex > -1 && fsIndex > -1) {
            zangiMessageInfoColValue = -1;
            val interinfo = ZangiMessageInfo(cursor)
            if (interinfo.msgId == null) {
                interinfo.reset(msgId)
            }
            zangiMessageInfo = interinfo;
        } else if (columnIndex > -1) {
            zangiMessageInfoColValue = cursor.getLong(columnIndex);
        }
    }

    private fun getAndSetReplyMessageFromDb(cursor: Cursor) {
        val fsIndex = cursor.getColumnIndex("reply_message_id");

        // A reply id of 0 or -1 means the message has no reply, and replyMessage is then left
        // unchanged.
        if (fsIndex > -1) {
            val id = cursor.getLong(fsIndex);
            if (id != -1L && id != 0L) {
                val transportService = ZangiEngine.getInstance().transportService
                replyMessage = transportService.getMessage(id);
            }
        }
    }

    /**
     * Applies an incoming signaling event, so the message is always marked incoming. Empty time or
     * file-size strings leave the previous values, and an unparsable file size is ignored.
     */
    fun configure(event: SignalingMessage) {
        msgType = event.msgType;
        to = event.to;
        from = event.from;
        email = event.email;
        alias = event.alias;

        if (event.time != null && event.time != "") {
            time = event.time?.toLong()?: 0L
        }

        msg = event.msg?:""
        msgId = event.msgId?:""

        if (event.fileSize != null && event.fileSize != "") {
            try {
                fileSize = event.fileSize!!.toLong()
            } catch (e: Exception) {
            }

        }
        msgInfo = event.msgInfo ?: ""
        fileRemotePath = event.fileRemotePath ?: ""
        repId = event.repId
        rel = event.rel
        ext = event.ext?:""
        // A missing event type is passed to fromString as "". If that yields null, the
        // chat-routing step below is skipped and chat is left unchanged.
        conversationType = MessageConversationType.fromString(event.type ?: "")
        partCount = event.partCount
        firstName = event.firstName
        lastName = event.lastName
        avatarHash = event.avatarHash
        isExistKey = event.isExistKey
        isReset = event.reset == 1
        isIncoming = true
        if (conversationType == MessageConversationType.GROUP_CHAT || conversationType == MessageConversationType.GROUP_CHAT_SYNC) {
            isGroup = true
        }
        // The transfer status is copied only when its value is greater than transferCloud's value.
        // Lower values keep the current status.
        if (event.transferStatus > MessageTransferStatus.transferCloud.value) {
            transferStatus = MessageTransferStatus.fromInt(event.transferStatus)
        }
        if (conversationType != null) {
            // The sync variants first update the sender's stored profile from the name and avatar
            // fields, and then become the plain SINGLE_CHAT or GROUP_CHAT type. Group senders
            // "222/g1" split into from "222" and chat "g1", the same as for GROUP_CHAT.
            when (conversationType) {
                MessageConversationType.SINGLE_CHAT_SYNC -> {
                    ZangiEngine.getInstance().zangiProfileService.updateProfileFields(firstName, lastName, avatarHash, from)
                    chat = from ?: ""
                    conversationType = MessageConversationType.SINGLE_CHAT
                }

                MessageConversationType.GROUP_CHAT_SYNC -> {
                    // A group sync sender without a slash leaves from and chat unchanged, but the
                    // type still becomes GROUP_CHAT and isGroup stays true from the check above.
                    if (from != null && from!!.contains("/")) {
                        val zangiNumber = from!!.split("/").toTypedArray()[0]
                        ZangiEngine.getInstance().zangiProfileService.updateProfileFields(firstName, lastName, avatarHash, zangiNumber)
                        chat = from!!.split("/").toTypedArray()[1]
                        from = zangiNumber
                        isGroup = true
                    }
                    conversationType = MessageConversationType.GROUP_CHAT
                }

                MessageConversationType.SINGLE_CHAT -> chat = from ?: ""
                MessageConversationType.GROUP_CHAT -> if (from != null && from!!.contains("/")) {
                    val zangiNumber = from!!.split("/").toTypedArray()[0]
                    chat = from!!.split("/").toTypedArray()[1]
                    from = zangiNumber
                    isGroup = true
                }
                else -> {
                }
            }
        }
    }

    @JsonIgnore
    fun addGroupMessageItem(message: ZangiMessage) {
        if (groupMessagesSet == null) {
            groupMessagesSet = ArrayList()
        }
        var inList = false
        for (zangiMessage in groupMessagesSet!!) {
            if (zangiMessage.msgId == message.msgId) {
                inList = true
            }
        }
        if (!inList) {
            groupMessagesSet!!.add(message)
        }
    }

    @JsonIgnore
    fun addLink(_messageLink: MessageLink) {
        messageLinks.add(_messageLink)
    }

    /**
     * Logs the numeric status value before storing it.
     */
    fun changeTransferStatus(tStatus: MessageTransferStatus) {
        Logger.info(TAG, "transferStatus -> change message status to " + tStatus.value);
        transferStatus = tStatus
    }

    /**
     * Returns true without decoding when a non-empty thumbnail file already exists, and also when
     * the Base64 input is null or empty. It returns false only when an IOException occurs.
     */
    fun createThumbnailFromBase64(s: String?, zangiMessage: ZangiMessage): Boolean {
        val path = this.getThumbPath()
        val file = File(path)
        if (file.exists() && file.length() > 0) {
            return true
        }
        if (s != null && s.length > 0) {
            try {
                val bytes = android.util.Base64.decode(s, android.util.Base64.DEFAULT);
                val bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(bytes));
                // When the decoded bitmap gives an orientation other than -1, it is stored as the
                // aspect ratio of the message that was passed in. That message is persisted before
                // the thumbnail file is written.
                val o = ImageFileUtils.getBitmapOrientation(bitmap);
                if (o != -1) {
                    zangiMessage.aspectRatio = o;
                }

                ZangiEngine.getInstance().transportService.updateMessage(zangiMessage);

                ImageFileUtils.saveAndRecycleBitmap(path, bitmap)
            } catch (e: IOException) {
                Logger.error(TAG, e.message)
                return false;
            }

        }
        return true;
    }

    /**
     * The orientation is taken and the passed message is persisted even when the thumbnail file
     * already exists. Only the writing of the file is skipped in that case.
     */
    fun createThumbnailFromByteData(bArr: ByteArray?, message: ZangiMessage) {
        val path = this.getThumbPath()
        val file = File(path)

        if (bArr != null && bArr.size > 0) {
            try {
                val decodeStream = BitmapFactory.decodeStream(ByteArrayInputStream(bArr));

                val o = ImageFileUtils.getBitmapOrientation(decodeStream);
                if (o != -1) {
                    message.aspectRatio = o;
                }

                ZangiEngine.getInstance().transportService.updateMessage(message);
                if (file.exists() && file.length() > 0) {
                    return
                }
                ImageFileUtils.saveAndRecycleBitmap(path, decodeStream)
            } catch (e: IOException) {
                Logger.error(TAG, e.message)
            }

        }
    }

    /**
     * Does nothing when the thumbnail already exists. If the resolved file path is missing, extra
     * is tried as the source, and if that is missing too the method returns.
     */
    fun createThumbnails() {
        val path = this.getThumbPath()
        var file = File(path)
        if (file.exists() && file.length() > 0) {
            return
        }
        var sourcePath = filePath

        file = File(sourcePath!!);
        if (!file.exists()) {
            sourcePath = extra
            file = File(sourcePath)
            if (!file.exists()) {
                return
            }
        }

        var bitmap: Bitmap? = null
        // Images are loaded scaled to the maximum image size, and videos get a mini-kind frame
        // thumbnail. Other types produce no bitmap, so nothing is written.
        if (messageType == MessageType.image) {
            bitmap = ImageFileUtils.loadScaledBitmap(sourcePath, ImageFileUtils.getMaxImageSize())
        } else if (messageType == MessageType.video) {
            bitmap = ThumbnailUtils.createVideoThumbnail(sourcePath, MediaStore.Images.Thumbnails.MINI_KIND)
        }

        if (bitmap != null) {
            ImageFileUtils.saveAndRecycleBitmap(path, bitmap)
            val o = ImageFileUtils.getBitmapOrientation(bitmap);
            if (o != -1) {
                aspectRatio = o;
            }
            // After a new thumbnail is written, the memory-cache entry keyed by msgId is removed
            // so that a stale bitmap is not served.
            BitmapCache.removeBitmap(msgId!!);
        }
    }

    @JsonIgnore
    fun getCalculationObject(): MessageCache {
        val calculationObject = MessageCache();
        getCalculationObject(calculationObject);
        return calculationObject;
    }

    @get:JsonIgnore
    val contactMessageInfo: List<ContactMessageInfo> get() {
        // Double-checked locking on this instance. Parsing is lenient: unknown properties,
        // backslash escapes and unquoted control characters are all accepted.
        if (contactMessageInfos == null) {
            synchronized(this){
                if (contactMessageInfos == null) {
                    val mapper = ObjectMapper();
                    mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
                    try {
                        // Empty msgInfo and parse failures both produce an empty list, so the
                        // field is never null after the first read and parsing is not retried.
                        if (msgInfo != "") {
                            contactMessageInfos =
                                mapper.readValue<List<ContactMessageInfo>>(msgInfo, object : TypeReference<List<ContactMessageInfo>>() {})
                        }else{
                            contactMessageInfos = ArrayList();
                        }
                    } catch (e: IOException) {
                        contactMessageInfos = ArrayList();
                        Logger.error("ZangiMessageFile", e.toString());
                    }
                }
            }
        }
        return contactMessageInfos as List<ContactMessageInfo>;
    }

    @JsonIgnore
    fun getFileName(): String {
        // Returns the part after the last "/": "/a/b/c.jpg" gives "c.jpg", and a path without a
        // slash is returned whole.
        if (filePath == ""){
            return "";
        }
        val index = filePath!!.lastIndexOf("/") + 1;
        return filePath!!.substring(index);
    }

    // Remote path built from the sender (or receiver) and the message id
    val fileRemotePathLikeIos: String
        get() {
            // The path segment is the receiver for outgoing single chats and the sender otherwise.
            // Outgoing to "111" with msgId "m1" gives "111/m1"; a group "g1" with sender "222"
            // gives "g1/222/m1".
            val to = if (!isIncoming && !isGroup) this.to else from
            if (isGroup) {
                return chat + "/" + to + "/" + msgId
            }
            return to + "/" + msgId
        }

    @JsonIgnore
    fun getGifThumb(): ByteArray {
        // Reads the gif thumbnail in the temp dir into an array sized to the file length. A
        // missing file has length 0, so an empty array is returned, and read errors are printed
        // and leave the array as it is.
        var f: File = File(StoragePaths.tempDir + extra + ".jpg")
        val size = f.length().toInt();
        var bytes = ByteArray(size)
        try {
            val buf = BufferedInputStream(FileInputStream(f))
            buf.read(bytes, 0, bytes.size)
            buf.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bytes;
    }

    @JsonIgnore
    fun getGroupMessagesCount(): Int {
        var groupMessagesCount = 0;
        // A non-empty in-memory set takes priority. Otherwise the count comes from the parsed id
        // list, and it is 0 when neither exists.
        if (groupMessagesSet != null && !groupMessagesSet!!.isEmpty()) {
            return groupMessagesSet!!.size;
        }
        if (messagesIdsList != null) groupMessagesCount = messagesIdsList!!.size
        return groupMessagesCount;
    }

    fun getIsExistKey(): Int {
        return isExistKey
    }

    @JsonIgnore
    fun getMsgStrictType(isIncoming: Boolean): Int {
        var resultType = -1
        when (messageType) {
            MessageType.system -> {
                // A system message gives -1 when its info is missing, when its info has no enum
                // type, or when the type is not INVITE, INVITE_RESPONSE or COMPLIED.
                // INVITE_RESPONSE shares the event code.
                if(systemMessageInfo != null && systemMessageInfo!!.enumType != null){
                    when(systemMessageInfo!!.enumType){
                        SystemMsgInfoType.INVITE -> resultType = MESSAGE_TYPE_STRICT_SYSTEM_INVITE;
                        SystemMsgInfoType.INVITE_RESPONSE -> resultType = MESSAGE_TYPE_STRICT_EVENT;
                        SystemMsgInfoType.COMPLIED -> resultType = MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED;
                        else -> return -1;
                    }
                    if(isIncoming){
                        resultType -= MESSAGE_TYPE_STRICT_INCREMENT;
                    }
                }else{
                    resultType = -1;
                }
            }

            MessageType.thumb_image, MessageType.sticker,MessageType.text, MessageType.contact, MessageType.image, MessageType.thumb_video, MessageType.video, MessageType.location, MessageType.voice, MessageType.file -> {
                resultType = MESSAGE_TYPE_STRICT_MESSAGE
                if(isIncoming){
                    resultType -= MESSAGE_TYPE_STRICT_INCREMENT;
                }
            }

            MessageType.leave, MessageType.decline_group_call, MessageType.end_group_call, MessageType.join,
            MessageType.kick, MessageType.delete, MessageType.changename, MessageType.change_avatar, MessageType.group_create,
            MessageType.group_delete, MessageType.join_group_call, MessageType.leave_group_call,
            MessageType.start_group_call, MessageType.contact_join -> {
                resultType = MESSAGE_TYPE_STRICT_EVENT
                if(isIncoming){
                    resultType -= MESSAGE_TYPE_STRICT_INCREMENT;
                }
            }
            MessageType.unread -> {
                resultType = MESSAGE_TYPE_UNREAD_INFO
                if(isIncoming){
                    resultType -= MESSAGE_TYPE_STRICT_INCREMENT;
                }
            }
            else -> {
            }
        }
        return resultType;
    }

    @JsonIgnore
    fun getSpanned(): Spanned? {
        return mSpannedHtml
    }

    @JsonIgnore
    fun setmSpannedHtml(mSpannedHtml: Spanned?) {
        this.mSpannedHtml = mSpannedHtml
    }

    @JsonIgnore
    fun getThumbPath(): String {
        if (isGif()) {
            return StoragePaths.tempDir + extra + ".jpg";
        } else {
            val fileRemotePath = fileRemotePathLikeIos;
            return StoragePaths.getPath(fileRemotePath, MessageContentType.thumbnail);
        }
    }

    fun getThumbWithHaight() {

    }

    @JsonIgnore
    fun getThumbnail(context: Context?): Bitmap? {
        var bitmap: Bitmap? = BitmapCache.getBitmap("thumb_" + msgId!!)
        if (bitmap != null) {
            return bitmap
        }

        try {
            val file = File(getThumbPath())
            if (!file.exists()) {
                var path: String? = filePath
                // Returns null when the thumbnail file and the source file are both missing.
                if (!File(path!!).exists()) {
                    return null
                }
                if (messageType == MessageType.image) {
                    bitmap = ImageFileUtils.loadSampledBitmap(path, ImageFileUtils.getMaxImageSize())
                } else if (messageType == MessageType.video) {
                    path = filePath
                    bitmap = ThumbnailUtils.createVideoThumbnail(path ?: "", MediaStore.Images.Thumbnails.MINI_KIND)
                    bitmap = ImageFileUtils.createThumbnail(bitmap, ImageFileUtils.getMaxImageSize(), context)
                }
                ImageFileUtils.saveBitmapToFile(getThumbPath(), bitmap, false)
            } else {
                bitmap = BitmapFactory.decodeFile(file.path)
            }

            // A failed decode returns null without touching the cache. Any exception is swallowed,
            // and whatever bitmap was reached so far is returned.
            if (bitmap == null) {
                return bitmap;
            }

            BitmapCache.putBitmap("thumb_" + msgId!!, bitmap)
        } catch (ignore: Exception) {
        }

        return bitmap
    }

    @JsonIgnore
    fun getTmpCompressFilePath(): String {
        if (isThumbnailMessage) {
            return StoragePaths.tempDir + "compress" + getFileName();
        } else {
            return StoragePaths.tempDir + "compress" + getFileName();
        }
    }

    @JsonIgnore
    fun getTmpFilePath(): String? {
        if (isThumbnailMessage) {
            return StoragePaths.tempDir + getFileName();
        } else {
            return StoragePaths.tempDir + getFileName();
        }
    }

    @JsonIgnore
    override fun getType(): GalleryObjectType {
        return GalleryObjectType.ZANGI_MESSAGE
    }

    @JsonIgnore
    fun getVideoScreenPath(): String {
        return this.getThumbPath();
    }

    /** Kotlin callers read these checks as properties as well as call them. */
    @get:JsonIgnore
    val isFileMessage: Boolean @JvmName("isFileMessageValue") get() = isFileMessage()
    @get:JsonIgnore
    val isGif: Boolean @JvmName("isGifValue") get() = isGif()
    @get:JsonIgnore
    val isMessageTransferStatusFaild: Boolean @JvmName("isMessageTransferStatusFaildValue") get() = isMessageTransferStatusFaild()
    @get:JsonIgnore
    val isValidGif: Boolean @JvmName("isValidGifValue") get() = isValidGif()
    @get:JsonIgnore
    val isVideoMessage: Boolean @JvmName("isVideoMessageValue") get() = isVideoMessage()

    @JsonIgnore
    fun isFileMessage(): Boolean {
        return (MessageType.image == messageType ||
                MessageType.video == messageType ||
                MessageType.thumb_image == messageType ||
                MessageType.thumb_video == messageType ||
                MessageType.voice == messageType ||
                MessageType.file == messageType);
    }

    @JsonIgnore
    fun isGif(): Boolean {
        return ext!!.length > 0 && this.ext == "gif"
    }

    @JsonIgnore
    fun isImageMessage(): Boolean {
        return messageType === MessageType.image || messageType === MessageType.thumb_image;
    }

    fun isImageOrVideoMessage(): Boolean {
        return messageType === MessageType.image || messageType === MessageType.video ||
                messageType === MessageType.thumb_image || messageType === MessageType.thumb_video
    }

    /**
     * Downloads count as well as sends.
     */
    fun isInSendingProcess(): Boolean {
        return transferStatus == MessageTransferStatus.transferSending || transferStatus == MessageTransferStatus.transferDownloading
    }

    @JsonIgnore
    fun isInfoMessage(): Boolean {
        when (messageType) {
            MessageType.changename, MessageType.change_avatar, MessageType.decline_group_call, MessageType.end_group_call, MessageType.join, MessageType.leave,
            MessageType.kick, MessageType.group_create, MessageType.group_delete, MessageType.start_group_call, MessageType.join_group_call, MessageType.leave_group_call, MessageType.delete, MessageType.unread -> return true
            else -> return false
        }
    }

    fun isMedia(): Boolean {
        when (messageType) {
            MessageType.image, MessageType.thumb_image, MessageType.thumb_video, MessageType.video, MessageType.voice -> return true
            else -> return false
        }
    }

    fun isMessageTransferStatusFaild(): Boolean {
        // Each of the five listed outcomes counts, including cancellation and the low-data,
        // encryption and premium failures.
        return transferStatus == MessageTransferStatus.transferFailed ||
                transferStatus == MessageTransferStatus.transferCancel ||
                transferStatus == MessageTransferStatus.transferFaildByLowDataUsage ||
                transferStatus == MessageTransferStatus.transferFaildByEncryption ||
                transferStatus == MessageTransferStatus.transferFaildByPremium
    }

    val isThumbnailMessage: Boolean
        @JsonIgnore
        get() = messageType == MessageType.thumb_image || messageType == MessageType.thumb_video

    @JsonIgnore
    fun isValidFile(): Boolean {
        val srcFile = File(filePath!!)
        return if (!srcFile.exists() || srcFile.length() < fileSize) {
            false
        } else true
    }

    @JsonIgnore
    fun isValidGif(): Boolean {
        if (isMessageTransferStatusFaild()) {
            return false
        }
        if (ext!!.length > 0) {
            return true
        }
        return false
    }

    @JsonIgnore
    fun isVideoMessage(): Boolean {
        return messageType === MessageType.video || messageType === MessageType.thumb_video
    }

    @JsonIgnore
    fun isZangi(): Boolean {
        return internal
    }

    fun ressetEncryption() {
        // Clearing the stored encrypted payloads makes the next toMap send the plain msg, msgInfo
        // and remote path instead.
        encryptMessage = null
        encryptMessageInfo = null
        encryptThumbnailData = null
        encryptFileRemotePath = null
    }

    fun ressetMessage() {
        // Returns the message to pending and unseen, and drops its encrypted payloads.
        isSeen = false
        status = MessageStatus.pending;
        ressetEncryption()
    }

    @JsonIgnore
    fun setCryptInfo(i: Int) {
        // Any value other than -1 is used as an index into CryptType.values(), so it has to be a
        // valid ordinal. -1 gives DECRYPTED_OK for incoming messages and ENCRYPTED_OK for outgoing
        // ones.
        if (i != -1) {
            cryptInfo = CryptType.values()[i]
        } else if (isIncoming) {
            cryptInfo = CryptType.DECRYPTED_OK
        } else {
            cryptInfo = CryptType.ENCRYPTED_OK
        }
    }

    fun setIsExistKey(v: Int) {
        this.isExistKey = v
    }

    @JsonIgnore
    fun getCalculationObject(a1: MessageCache?): MessageCache {
        CalculationManager.getCalculationObject(a1!!, this)
        return a1
    }

    @JsonIgnore
    fun getPictureBucket(isGroup: Boolean): String {
        if (isGroup) {
            return "sociosgroupfiletransfer";
        } else {
            return "sociosfiletransfer";
        }
    }

    /**
     * Non-group messages give "" rather than the chat id.
     */
    fun groupId(): String {
        return if (isGroup) this.chat!! else ""
    }

    @Throws(IOException::class)
    fun toConfirmJson(): String {
        val confirmation = MsgConfirmation(this)
        val mapper = ObjectMapper()
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true)
        return mapper.writeValueAsString(confirmation)
    }

    fun toJson(): String {
        // The map is turned into JSON with org.json, so the map's values decide the JSON types,
        // for example numbers for partCount and reset.
        val objMap = toMap()
        return JSONObject(objMap).toString()
    }

    fun toMap(): HashMap<String, Any> {
        val objMap = HashMap<String, Any>()
        // to must be set before calling. isExistKey is reset to 0 here and set to 1 each time an
        // encrypted payload replaces a plain field, so the field on this object changes as a side
        // effect.
        objMap["to"] = to!!
        objMap["email"] = this.email ?: ""

        isExistKey = 0
        if (encryptMessage != null) {
            objMap["msg"] = encryptMessage!!
            isExistKey = 1
        } else objMap["msg"] = msg!!
        try {
            objMap["time"] = time.toString()
        } catch (e: Exception) {
        }

        objMap["msgId"] = msgId!!
        objMap["msgType"] = MessageTypeHelper.stringFromMessageType(messageType)
        objMap["fileSize"] = fileSize.toString()
        objMap["outgoingSMS"] = isOutgoingSMS.toString()
        objMap["ext"] = ext!!
        objMap["transferStatus"] = transferStatus.value

        if (encryptMessageInfo != null) {
            objMap["msgInfo"] = encryptMessageInfo!!
            isExistKey = 1
        } else objMap["msgInfo"] = msgInfo!!


        // A group join adds the sender's role: the ADMIN ordinal when the conversation's admin
        // state is ALL_ADMIN, the MEMBER ordinal otherwise. Nothing is added when no conversation
        // is found.
        if(messageType == MessageType.join && isGroup){
            val conversation = ZangiEngine.getInstance().transportService.getConversation(this.to);
            if(conversation != null){
                if(conversation.getAdminState() == AdminState.ALL_ADMIN){
                    objMap["role"] = MemberRole.ADMIN.ordinal
                }else{
                    objMap["role"] = MemberRole.MEMBER.ordinal
                }
            }
        }

        if (encryptFileRemotePath != null) {
            objMap["fileRemotePath"] = encryptFileRemotePath!!
            isExistKey = 1
        } else {
            // Only media and file messages send a remote path: the stored one if it is set, else
            // the one built by fileRemotePathLikeIos. Other types send "".
            if (isMedia() || messageType === MessageType.file) {
                if (fileRemotePath != "") {
                    objMap["fileRemotePath"] = fileRemotePath;
                } else {
                    objMap["fileRemotePath"] = fileRemotePathLikeIos
                }
            } else {
                objMap["fileRemotePath"] = ""
            }
        }
        var typeStr: String;
        if (isGroup) {
            typeStr = MessageConversationType.GROUP_CHAT.value;
            // If the group or contact number has not yet synced the profile, the type gets the
            // suffix "|syncProfile" and own-profile fields are added ("" when no profile exists).
            // msgId is then recorded in sincProfileMaps.
            if (zGroup != null) {
                if (zGroup!!.isSyncProfile() == false) {
                    sincProfileMaps!![zGroup!!.getFiledUid()] = msgId!!
                    val myProfile = ZangiEngine.getInstance().zangiProfileService.getMyProfile()
                    if (myProfile != null) {
                        objMap["avatarHash"] = myProfile.getImg() ?: ""
                        objMap["firstName"] = myProfile.getFirstName() ?: ""
                        objMap["lastName"] = myProfile.getLastName() ?: ""
                    } else {
                        objMap["avatarHash"] = ""
                        objMap["firstName"] = ""
                        objMap["lastName"] = ""
                    }
                    typeStr = typeStr + "|syncProfile"
                }
            }
        } else {
            typeStr = MessageConversationType.SINGLE_CHAT.value
            if (number != null) {
                if (number!!.isSyncProfile == false) {
                    var receiverNumber: String? = null;
                    // The receiver key is the full number when it is present, and otherwise the
                    // number reformatted by numberFromNumber.
                    if(!number!!.fullNumber.isNullOrEmpty()){
                        receiverNumber = number!!.fullNumber;
                    }else{
                        receiverNumber = numberFromNumber(number!!);
                    }

                    (sincProfileMaps as HashMap<String?, String>)[receiverNumber] = msgId!!

                    val myProfile = ZangiEngine.getInstance().zangiProfileService.getMyProfile()
                    if (myProfile != null) {
                        objMap["avatarHash"] = myProfile.getImg() ?: ""
                        objMap["firstName"] = myProfile.getFirstName() ?: ""
                        objMap["lastName"] = myProfile.getLastName() ?: ""
                    } else {
                        objMap["avatarHash"] = ""
                        objMap["firstName"] = ""
                        objMap["lastName"] = ""
                    }

                    typeStr = typeStr + "|syncProfile"
                }
            }
        }

        // Only the image bounds are decoded, so no bitmap memory is allocated. The resolution is
        // sent as width "x" height of the thumbnail file, for example "640x480".
        if (isImageOrVideoMessage()) {
            var decodeOptions: BitmapFactory.Options;
            decodeOptions = BitmapFactory.Options()
            decodeOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(getThumbPath(), decodeOptions)
            val resolution = decodeOptions.outWidth.toString() + "x" + decodeOptions.outHeight
            objMap["resolution"] = resolution;
        }
        objMap["partCount"] = partCount
        objMap["type"] = typeStr
        if (rel != null) {
            objMap["rel"] = rel!!
        }
        if (replyMessage != null) {
            // The reply is referenced by its rel value, and the reply message must have one.
            objMap["repId"] = replyMessage!!.rel!!
        }
        objMap["reset"] = if (isReset) 1 else 0

        if (isExistKey == 1) {
            objMap["isExistKey"] = isExistKey
        } else {
            objMap["isExistKey"] = 0
        }
        return objMap
    }

    private fun pathInDir(dir: String?, name: String): String {
        // Keeps only the last path segment, so "../x.pdf" becomes "x.pdf" inside dir. An empty
        // name, "." or ".." falls back to msgId, and a null dir counts as "".
        val baseName = File(name).name
        if (baseName.isEmpty() || baseName == "." || baseName == "..") {
            return (dir ?: "") + msgId
        }
        return (dir ?: "") + baseName
    }

    private fun numberFromNumber(number: ContactNumber): String? {
        val str = number.number
        val result: String?
        if (str != null && str.startsWith("+")) {
            result = number.number!!.replace("+", "")
        } else {
            result = PhoneUtils.toNumberWithoutPlus(number.number, PhoneUtils.getArmenianZipCode(), false)
        }
        return result
    }

    override fun toString(): String {
        // Reading filePath here runs its getter, which can check files on disk or query the
        // transport service.
        return "\nZangiMessage object {\n from    = " + this.from + "\n to      = " + this.to +
                "\n email   = " + this.email + "\n msg     = " + this.msg +
                "\n msgInfo = " + this.msgInfo + "\n type    = " + this.messageType +
                "\n chat    = " + this.chat + "\n filePath    = " + this.filePath +
                "\n outgoingSMS    = " + this.isOutgoingSMS + "\n }\n";
    }

    fun tryToFindFrom(json: String?): String? {
        // Returns null when the JSON cannot be parsed or "from" is missing; errors are logged.
        try {
            val mapper = ObjectMapper()
            var map = mapper.readValue(json, HashMap::class.java) as HashMap<*, *>
            return map["from"] as String?
        } catch (e: Exception) {
            Logger.error(TAG, e.message, e)
        }

        return null
    }

    fun tryToFindMsgId(json: String?): String? {
        // Returns null when the JSON cannot be parsed or "msgId" is missing; errors are logged.
        try {
            val mapper = ObjectMapper()
            var map = mapper.readValue(json, HashMap::class.java) as HashMap<*, *>
            return map["msgId"] as String?
        } catch (e: Exception) {
            Logger.error(TAG, e.message, e)
        }

        return null
    }

    override fun compareTo(other: ZangiMessage): Int {
        // Messages are ordered by time first, with ties broken by comparing msgId strings, so two
        // messages compare equal only if both match.
        var `val` = java.lang.Long.compare(time, other.time)
        if (`val` == 0) {
            `val` = msgId!!.compareTo(other.msgId!!)
        }
        return `val`
    }

    /**
     * The confirmation payload that toConfirmJson serializes: msgId plus the sender as the "to"
     * address, where a missing sender becomes "".
     */
    class MsgConfirmation(msg: ZangiMessage) {
        var msgId: String?
        var to: String

        init {
            this.msgId = msg.msgId
            this.to = msg.from ?: ""
        }
    }

    companion object {
        /**
         * getMsgStrictType builds its codes from these constants; incoming codes are the outgoing
         * code minus MESSAGE_TYPE_STRICT_INCREMENT.
         */
        const val MESSAGE_TYPE_STRICT_EVENT = 122
        const val MESSAGE_TYPE_STRICT_INCREMENT = 100
        const val MESSAGE_TYPE_STRICT_MESSAGE = 100
        const val MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED = 133
        const val MESSAGE_TYPE_STRICT_SYSTEM_INVITE = 131
        const val MESSAGE_TYPE_UNREAD_INFO = 126

        val VERTICAL = 0
        var HORIZONTAL = 1
            private set
        var SQUARE = 2
            private set
    }
}
