/*
 * Models one entry of an outgoing message queue: either a single item carrying a JSON map, or a
 * batch that wraps child entries. A batch row read from a cursor loads its children through
 * PendingMessageStore.loadByParentId, while any other row parses its stored JSON into the map.
 * getMap and getMessageJson produce the wire form, first giving the entry a generated messageId if
 * it has none, and buildBatchMap flattens a batch into one transport envelope. The message string
 * acts as a cached JSON form, and removePending clears it so the next call rebuilds it.
 */
package com.zalrebex.zangi.core.pending

import android.database.Cursor
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.pending2.PendingMessageStore
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.utils.Logger
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class PendingMessage {
    var pendingId: Int = -1
    var time: Long = 0
    var message: String? = null
    private var map: HashMap<String, Any?>? = null
    var messageId: String? = null
    var `internal` = true
    var type: PendingType = PendingType.batch
    /**
     * Child entries of a batch; addPending keeps them free of duplicates under equals, and
     * buildBatchMap sorts them in place by time.
     */
    val pendings: ArrayList<PendingMessage> = ArrayList()
    var parentId: Int = -1
    var blockBatch = true
    var messageType = PendingMessageType.message

    val isBatch: Boolean
        get() {
            return type == PendingType.batch || type == PendingType.lockBatch
        }

    constructor()

    constructor(cursor: Cursor) : this() {
        pendingId = cursor.getInt(cursor.getColumnIndex("pending_id"))
        time = cursor.getLong(cursor.getColumnIndex("pending_time"))
        message = cursor.getString(cursor.getColumnIndex("pending_message"))
        blockBatch = cursor.getInt(cursor.getColumnIndex("pending_is_block_batch")) == 1
        `internal` = cursor.getInt(cursor.getColumnIndex("pending_is_internal")) == 1
        messageId = cursor.getString(cursor.getColumnIndex("pending_message_id"))
        type =
            PendingType.lookup(cursor.getInt(cursor.getColumnIndex("pending_type"))) ?: PendingType.none
        parentId = cursor.getInt(cursor.getColumnIndex("pending_parent_id"))
        messageType = PendingMessageType.lookup(cursor.getInt(cursor.getColumnIndex("pending_message_type"))) ?: PendingMessageType.message
        // For a batch row that has stored children, message is dropped so that getMessageJson
        // rebuilds the envelope from the children instead of returning the stored text; with no
        // children the stored text stays.
        if (isBatch) {
            val list = PendingMessageStore.loadByParentId(pendingId)
            if (list.size > 0) {
                message = null
                for (pending in list) {
                    this.addPending(pending)
                }
            }
        } else {
            // Parsing happens only when getMessageJson yields non-empty text; otherwise map stays
            // null and getMap returns null for this entry.
            if (getMessageJson() != "") {
                map = JsonUtils.parseMap(message) as HashMap<String, Any?>?
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    constructor(map: HashMap<String, out Any?>, time: Long, msgId: String, `internal`: Boolean, messageType: PendingMessageType, type: PendingType = PendingType.none) : this() {
        this.map = map as HashMap<String, Any?>
        this.time = time
        this.messageId = msgId
        this.`internal` = `internal`
        this.type = type
        this.messageType = messageType
    }

    /**
     * Returns null for a non-batch entry with no map. Any other entry gets a messageId if it lacks
     * one, e.g. time 1234 gives "msgId1234". The none and setting types return the stored map;
     * every other type gets a newly built batch envelope.
     */
    fun getMap(): HashMap<String, Any?>? {
        if (map == null && !isBatch)
            return null

        if (this.messageId == null) {
            this.time = System.currentTimeMillis()
            this.messageId = "msgId" + this.time
        }

        if (type == PendingType.none || type == PendingType.setting)
            return this.map

        return buildBatchMap()
    }

    /**
     * A non-empty cached message is returned unchanged. For none and setting, the map's JSON is
     * cached in message, or an empty string when conversion gives null. Other types rebuild the
     * envelope on every call without caching it.
     */
    fun getMessageJson(): String {
        if (message != null && message != "") return message!!

        if (this.messageId == null) {
            this.time = System.currentTimeMillis()
            this.messageId = "msgId" + this.time
        }

        if (type == PendingType.none || type == PendingType.setting) {
            message = JsonUtils.toJsonMap(this.map)
            if (message == null) message = ""
            return message!!
        }

        val pendingBatchMap = buildBatchMap()
        return JsonUtils.toJsonMap(pendingBatchMap) ?: ""
    }

    // Wraps the child pendings, sorted by time, into a single transport message
    private fun buildBatchMap(): HashMap<String, Any?> {
        val pendingBatchMap = HashMap<String, Any?>()
        pendingBatchMap["to"] = ""
        if (type == PendingType.lockBatch) {
            pendingBatchMap["msgType"] = MessageType.fromType(MessageType.transport_locked) as Any
        } else {
            pendingBatchMap["msgType"] = MessageType.fromType(MessageType.transport) as Any
        }
        // Needs messageId to be set already, which getMap and getMessageJson both ensure before
        // calling.
        pendingBatchMap["msgId"] = messageId!!

        val messageArrayList = ArrayList<HashMap<String, Any>>()
        val statusesArrayList = ArrayList<HashMap<String, Any>>()

        if (pendings.size > 0) {
            if (pendings.size > 1) {
                pendings.sortWith(TimeComparator())
            }
            for (pending in pendings) {
                var mapItem: HashMap<String, Any?>? = pending.map
                // A child without a map is filled from its own JSON and the result is cached on
                // the child; a child whose JSON is empty or unparseable is skipped.
                if (mapItem == null) {
                    if (pending.getMessageJson() == "") continue
                    pending.map = JsonUtils.parseMap(pending.message) as HashMap<String, Any?>? ?: continue
                    mapItem = pending.map
                }

                // Children of kind message go to messages; every other kind, such as delivery,
                // seen or the conference actions, goes to statuses.
                if (pending.messageType == PendingMessageType.message) {
                    messageArrayList.add(mapItem as HashMap<String, Any>)
                } else {
                    statusesArrayList.add(mapItem as HashMap<String, Any>)
                }

                // For lockBatch, "to" is taken from the earliest child in time order that supplies
                // a non-empty value; later children do not overwrite it.
                if (type == PendingType.lockBatch) {
                    if (pendingBatchMap["to"] as String == "") {
                        pendingBatchMap["to"] = mapItem["to"] ?: ""
                    }

                }
            }
        }

        val info = HashMap<String, Any?>()
        info["messages"] = messageArrayList
        info["statuses"] = statusesArrayList
        val jsonObject = JsonUtils.toJsonMap(info)
        // msgInfo holds both lists as a nested JSON string, not as objects, and becomes an empty
        // string if conversion yields null.
        pendingBatchMap["msgInfo"] = jsonObject ?: ""
        return pendingBatchMap
    }

    /**
     * Skips an entry that equals an existing child; because equals also looks one level into
     * pendings, an entry matching a child's own child is rejected too.
     */
    fun addPending(pending: PendingMessage) {
        if (!pendings.contains(pending))
            pendings.add(pending)
    }

    fun addPendingList(pendingList: ArrayList<PendingMessage>) {
        for (pending in pendingList) {
            // Entries without a messageId are logged and dropped, because equals never matches a
            // null id and so duplicates could not be detected.
            if (pending.messageId == null) {
                Logger.error(TAG, "MQ -> Critical Error -> messageId is NULL")
            } else {
                addPending(pending)
            }
        }
    }

    fun removePending(pending: PendingMessage?) {
        if (pending == null) return
        removePendingItem(pending)
        // Dropping the cached JSON makes getMessageJson rebuild the envelope from the remaining
        // children.
        message = null
    }

    private fun removePendingItem(pending: PendingMessage) {
        val index = pendings.indexOf(pending)
        pendings.removeAt(index)
    }

    /**
     * Equal when messageId, messageType and type all match, either directly or between one side
     * and a direct child of the other, so a batch equals each of its children. A null messageId on
     * either side is never equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other is PendingMessage) {
            val msgId = messageId ?: return false
            val otherMessageId = other.messageId ?: return false
            if ( otherMessageId == msgId && other.messageType == messageType && other.type == type ) return true
            for (pending in pendings) {
                if (pending.messageId == other.messageId && other.messageType == pending.messageType && other.type == pending.type) return true
            }
            for (pending in other.pendings) {
                if (messageId == pending.messageId && messageType == pending.messageType && type == pending.type) return true
            }
            return false
        }

        return false
    }

    class TimeComparator : Comparator<PendingMessage> {

        /**
         * Orders by ascending time, and a null entry counts as time 0.
         */
        override fun compare(p0: PendingMessage?, p1: PendingMessage?): Int {
            val time0 = p0?.time ?: 0
            val time1 = p1?.time ?: 0
            return time0.compareTo(time1)
        }
    }

    companion object {
        private val mapper = ObjectMapper().apply {
            configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true)
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true)
        }
    }
}
