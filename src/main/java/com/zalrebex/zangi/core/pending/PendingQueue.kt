/*
 * Keeps outgoing signaling messages in an in-memory PendingStore mirrored by PendingMessageStore
 * rows, and sends them through ZangiWrapper while the network is up. Messages enter through
 * enqueue, enqueueAndSend, enqueueBatch or requeueAll, and the store's 4-second timer then calls
 * onTick, which runs drainPending. drainPending folds waiting messages into a batch, then
 * dispatches the next unsent entry. dispatch routes each entry by kind and marks it blockBatch
 * afterwards, so it is not merged or chosen as a batch target again. Most store changes run under
 * synchronized(this), and JVM monitors are reentrant, so the nested locks on the drain path do not
 * deadlock.
 */
package com.zalrebex.zangi.core.pending

import com.zalrebex.zangi.core.pending2.PendingMessageStore
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.services.impl.CallSettings
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.lang.ref.WeakReference

class PendingQueue : PendingListener {

    private val store: PendingStore = PendingStore()

    init {
        // The store holds the queue only weakly, so its timer does not keep the queue alive; once
        // the queue is collected, ticks do nothing.
        store.listener = WeakReference(this)
    }

    /**
     * Runs on the timer thread via onTick and again from send paths that drop an entry, so one
     * failed or empty message moves the queue on to the next.
     */
    private fun drainPending() {
        synchronized(this) {
            if (store.size() > 0) {
                flushBatch()
                // Looked up after flushBatch, so messages just moved into a batch are no longer
                // returned on their own.
                val pending = findFirstUnsent()
                if (pending != null) {
                    dispatch(pending)
                } else {
                    Logger.info(PendingQueueTag.tag, "pending object's finish")
                }
            }
        }
    }

    private fun obtainBatch(): PendingMessage {
        // Prefers a batch already in memory, then the next persisted pending row, and only then
        // makes and stores a new batch.
        return findSendable() ?: PendingMessageStore.loadNextPending() ?: createBatch()
    }

    private fun createBatch(): PendingMessage {
        val batch = PendingMessage()
        // blockBatch is false so later drains can find this batch again through findSendable and
        // keep adding to it; this runs under drainPending's lock, so storePending is not wrapped
        // here.
        batch.internal = true
        batch.time = System.currentTimeMillis()
        // The id is built from the creation time, for example time 5000 gives "msgId5000".
        batch.messageId = "msgId" + batch.time
        batch.blockBatch = false
        batch.type = PendingType.batch
        PendingMessageStore.upsert(batch)
        storePending(batch)
        return batch
    }

    private fun createLockBatch(): PendingMessage {
        val lockBatch = PendingMessage()
        lockBatch.internal = true
        lockBatch.time = System.currentTimeMillis()
        lockBatch.messageId = "msgId" + lockBatch.time
        // blockBatch true keeps findSendable from ever choosing this batch, so waiting messages
        // are never merged into it.
        lockBatch.blockBatch = true
        lockBatch.type = PendingType.lockBatch
        PendingMessageStore.upsert(lockBatch)
        // Locked here because enqueueBatch calls this outside drainPending's lock.
        synchronized(this) {
            storePending(lockBatch)
        }
        return lockBatch
    }

    private fun findSendable(): PendingMessage? {
        // Returns any non-blocked batch with a type other than none; HashMap order decides which
        // one.
        if (store.pendings.size == 0) return null
        for ((_, pending) in store.pendings) {
            if (pending.blockBatch || pending.type == PendingType.none || !pending.isBatch) continue
            return pending
        }
        return null
    }

    private fun findFirstUnsent(): PendingMessage? {
        // Starts from the store's head and replaces it with the first non-batch entry in map
        // order; if every entry is a batch, the head itself is returned.
        var first = store.first
        synchronized(this) {
            for ((_, pending) in store.pendings) {
                if (!pending.isBatch) {
                    first = pending
                    break
                }
            }
        }
        return first
    }

    private fun collectUnsent(): ArrayList<PendingMessage> {
        val unsent = ArrayList<PendingMessage>()
        for ((_, pending) in store.pendings) {
            // Blocked messages are skipped because they have been sent already or are meant to go
            // alone.
            if (pending.isBatch || pending.blockBatch) continue
            unsent.add(pending)
        }
        return unsent
    }


    fun enqueue(obj: PendingMessage?) {
        if (obj == null) {
            Logger.error(PendingQueueTag.tag, "MQ -> Critical Error -> message not send, beacause pending is NULL")
            return
        }
        // Set before sending, so collectUnsent never merges this message into a batch.
        obj.blockBatch = true
        if (SystemServiceManager.isNetworkConnected()) {
            dispatch(obj)
        }
        PendingMessageStore.upsert(obj)
        synchronized(this) {
            storePending(obj)
        }
    }


    fun enqueueAndSend(obj: PendingMessage?) {
        if (obj == null) {
            Logger.error(PendingQueueTag.tag, "MQ -> Critical Error -> message not send, beacause pending is NULL")
            return
        }
        if (SystemServiceManager.isNetworkConnected()) {
            dispatch(obj)
        } else {
            // When offline, only a message arriving at an empty store is held out of batching;
            // with one or more entries already waiting it stays eligible to be merged.
            obj.blockBatch = store.size() == 0
        }
        PendingMessageStore.upsert(obj)
        synchronized(this) {
            storePending(obj)
        }
    }

    fun takeMessagesById(msgId: String): ArrayList<PendingMessage> {
        // Taken before removal, because once the message is gone it can no longer be compared with
        // the head.
        val first = findFirstUnsent()
        val result = findByMessageId(msgId)
        removeMessage(msgId)
        if (first?.messageId == msgId) {
            // Only a removed head triggers a drain, so the next message is sent without waiting
            // for the timer.
            drainPending()
        }
        return result
    }

    private fun sendConferenceAction(obj: PendingMessage) {
        val json = obj.getMessageJson()
        // An empty body is dropped from memory without sending; messageTypes outside the when
        // below are neither sent nor removed.
        if (json == "") {
            removeFromStore(obj)
            return
        }
        when (obj.messageType) {
            PendingMessageType.muteMemberInConference -> ZangiWrapper.sendMuteConference(json)
            PendingMessageType.muteUnMuteAllMembersInConference -> ZangiWrapper.sendMuteAllConference(json)
            PendingMessageType.changeConferenceInitiator -> ZangiWrapper.sendChangeInitiatorConference(json)
            PendingMessageType.cancelMemberInConferenece -> ZangiWrapper.sendCancelMember(json)
            PendingMessageType.checkConferenceCallExist -> ZangiWrapper.sendConfCallExistenceInGroup(json)
            else -> {}
        }
    }


    private fun sendBatch(obj: PendingMessage) {
        val map = obj.getMap()
        if (map == null) {
            removeFromStore(obj)
            // A batch with no map is dropped and the queue moves on to the next entry straight
            // away.
            drainPending()
            return
        }
        if (obj.type == PendingType.batch) {
            Logger.info(PendingQueueTag.tag, "SIGNALING_EVENT -> send batch " + map)
        } else if (obj.type == PendingType.lockBatch) {
            Logger.info(PendingQueueTag.tag, "SIGNALING_EVENT -> send lock batch " + map)

        }
        // The native side takes string values; every value of a batch map is text.
        ZangiWrapper.sendMessageBatch(HashMap(map.mapValues { it.value?.toString() ?: "" }))
    }

    // Merges waiting messages into a batch only when at least two are waiting or the batch already holds some
    private fun flushBatch() {
        val takens = collectUnsent()
        val batch = obtainBatch()
        // Example: one waiting message and an empty batch merge nothing, and that message is later
        // sent alone; two waiting messages are both moved into the batch and taken out of the
        // store's top level.
        if (takens.size >= 2 || batch.pendings.size != 0) {
            batch.addPendingList(takens)
            removeAllFromStore(takens)
            PendingMessageStore.update(batch)
            linkBatchChildren(batch)
        }
    }

    private fun linkBatchChildren(batch: PendingMessage) {
        for (p in batch.pendings) {
            // Only children not yet linked to this batch are rewritten, which avoids repeated
            // persistence writes on later flushes.
            if (p.parentId == batch.pendingId) continue
            p.parentId = batch.pendingId
            PendingMessageStore.update(p)
        }
    }

    private fun removeAllFromStore(list: ArrayList<PendingMessage>) {
        for (p in list) {
            removeFromStore(p)
        }
    }

    private fun sendMessageByType(obj: PendingMessage) {
        val msg = obj.getMessageJson()
        when (obj.messageType) {
            PendingMessageType.delivery -> ZangiWrapper.sendDeliveryMessage(msg)
            // Ack types send just the messageId, while delivery and seen send the JSON body.
            PendingMessageType.deliveryAck -> ZangiWrapper.messageProcessEnd(obj.messageId)
            PendingMessageType.seen -> ZangiWrapper.sendMessageSeen(msg)
            PendingMessageType.seenAck -> ZangiWrapper.messageSeenAck(obj.messageId)
            else -> {
                Logger.info(PendingQueueTag.tag, "SIGNALING_EVENT -> send message " + msg)
                if (msg != "") {
                    val bytes = msg.toByteArray(Charsets.UTF_8)
                    ZangiWrapper.sendMessage(bytes, null)
                } else {
                    // An empty body is dropped and the queue moves on instead of sending zero
                    // bytes.
                    removeFromStore(obj)
                    drainPending()
                }
            }
        }
    }

    fun enqueueBatch(pendings: ArrayList<PendingMessage>) {
        if (pendings.size == 0) return
        // The lock batch is persisted and stored before children are added; the children are
        // persisted but not stored in memory one by one.
        val lock = createLockBatch()
        addAllToBatch(pendings, lock)
        PendingMessageStore.update(lock)
        linkBatchChildren(lock)
        // Sent at once instead of waiting for a tick.
        dispatch(lock)
    }

    fun requeueAll(pendings: ArrayList<PendingMessage>) {
        if (pendings.size == 0) return
        for (p in pendings) {
            // Clearing blockBatch makes these messages eligible again for merging and for being
            // chosen as a batch target.
            p.blockBatch = false
        }
        PendingMessageStore.saveAll(pendings)
        synchronized(this) {
            storeAll(pendings)
        }
        drainPending()
    }

    fun removeMessage(msgId: String) {
        synchronized(this) {
            // Matches are gathered first and removed from the map after the loop, since removing
            // during HashMap iteration would throw ConcurrentModificationException.
            val removeList = ArrayList<PendingMessage>()
            for ((_, obj) in store.pendings) {
                if (obj.messageId == msgId) {
                    removeList.add(obj)
                    PendingMessageStore.deleteByMessageId(obj.messageId)
                    // A matched batch takes all its children with it, both their persisted rows
                    // and their in-memory entries.
                    if (obj.isBatch) {
                        val middleList = ArrayList<PendingMessage>()
                        for (internal in obj.pendings) {
                            PendingMessageStore.deleteByMessageId(internal.messageId)
                            middleList.add(internal)
                            removeList.add(internal)
                        }
                        for (p in middleList) {
                            obj.removePending(p)
                        }
                    }
                    continue
                }
                if (obj.isBatch) {
                    val middleList = ArrayList<PendingMessage>()
                    for (pending in obj.pendings) {
                        if (pending.messageId == msgId) {
                            Logger.info(PendingQueueTag.tag, "MQ -> removeMessageFromQueue remove from batch " + pending.messageId)
                            // This deletes the child's own stored row; the batch row stays.
                            PendingMessageStore.deleteByMessageId(pending.messageId)
                            middleList.add(pending)
                        }
                    }
                    for (p in middleList) {
                        obj.removePending(p)
                    }
                    // A batch emptied by removing children is itself deleted, so no empty batch is
                    // left to be sent.
                    if (obj.pendings.size == 0) {
                        Logger.info(PendingQueueTag.tag, "MQ -> removeMessageFromQueue batch " + obj.messageId)
                        PendingMessageStore.deleteByMessageId(obj.messageId)
                        removeList.add(obj)
                    }
                }
            }
            for (p in removeList) {
                removeFromStore(p)
            }
        }
        Logger.info(PendingQueueTag.tag, "MQ -> removeMessageFromQueue")
    }

    private fun dispatch(obj: PendingMessage) {
        // Offline, the whole in-memory store is emptied, which also stops the timer; persisted
        // rows stay, so reloadFromCache can bring them back.
        if (!SystemServiceManager.isNetworkConnected()) {
            Logger.error(PendingQueueTag.tag, "don't have internet connection can't send messages")
            synchronized(this) {
                store.clear()
            }
            return
        }
        if (obj.isBatch) {
            sendBatch(obj)
        } else if (obj.type == PendingType.setting) {
            sendConferenceAction(obj)
        } else {
            sendMessageByType(obj)
        }
        // Marking the entry as blocked after the send keeps collectUnsent and findSendable from
        // picking it up again.
        if (!obj.blockBatch) {
            obj.blockBatch = true
            PendingMessageStore.update(obj)
        }
    }

    private fun storeAll(list: ArrayList<PendingMessage>) {
        for (p in list) {
            storePending(p)
        }
    }

    private fun storePending(obj: PendingMessage) {
        store.add(obj)
    }

    private fun removeFromStore(obj: PendingMessage) {
        store.remove(obj)
    }

    fun findByMessageId(msgId: String): ArrayList<PendingMessage> {
        val result = ArrayList<PendingMessage>()
        synchronized(this) {
            for ((_, obj) in store.pendings) {
                if (obj.messageId == msgId) {
                    result.add(obj)
                    // A top-level match returns the entry followed by its children; otherwise only
                    // children in other batches whose own id matches are returned.
                    if (obj.isBatch) {
                        for (internal in obj.pendings) {
                            if (internal.messageId == null) continue
                            result.add(internal)
                        }
                    }
                    continue
                }
                if (obj.isBatch) {
                    for (pending in obj.pendings) {
                        if (pending.messageId == msgId && pending.messageId != null) {
                            result.add(pending)
                        }
                    }
                }
            }
        }
        return result
    }

    fun reloadFromCache() {
        synchronized(this) {
            store.clear()
        }
        val list = PendingMessageStore.loadAll()
        if (list.size > 0) {
            // Sorting oldest first means the earliest message becomes the store's head, because
            // the store sets its head on the first add to an empty map.
            val sorted = list.sortedWith(DaoComparator())
            synchronized(this) {
                for (p in sorted) {
                    storePending(p)
                }
            }
        }
        drainPending()
    }

    fun addAllToBatch(pendings: ArrayList<PendingMessage>, batchPending: PendingMessage) {
        for (pending in pendings) {
            // Messages without an id are skipped, since the store keys entries by messageId.
            if (pending.messageId == null) {
                Logger.error(PendingQueueTag.tag, "MQ -> Critical Error -> messageId is NULL")
                continue
            }
            batchPending.addPending(pending)
            PendingMessageStore.upsert(pending)
        }
    }

    fun hasMessage(msgId: String): Boolean {
        // Checks persisted rows only, so a message cleared from memory while offline still counts.
        return PendingMessageStore.loadByMessageId(msgId).size > 0
    }

    internal class DaoComparator : Comparator<PendingMessage> {
        override fun compare(obj1: PendingMessage, obj2: PendingMessage): Int {
            // Orders by time ascending, oldest first.
            return compareValues(obj1.time, obj2.time)
        }
    }

    override fun onTick() {
        // Skipping while offline keeps dispatch from clearing the in-memory store on every tick.
        if (!SystemServiceManager.isNetworkConnected()) {
            return
        }
        drainPending()
    }
}
