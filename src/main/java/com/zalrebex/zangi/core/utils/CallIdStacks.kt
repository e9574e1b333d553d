/*
 * Keeps a bounded list of recent call ids, each paired with a CallStatus, so callers can ask
 * whether a call id has been seen and in which status. New entries are appended at the end, and
 * once the list is full the oldest entry is dropped from the front. Every public method except
 * addCallIdWithoutSync takes lock before it touches the list or the stackSize counter.
 */
package com.zalrebex.zangi.core.utils

object CallIdStacks {

    /**
     * Each add raises this counter and each removal lowers it, so it matches the size of
     * callIdStack.
     */
    private var stackSize = 0
    /**
     * The add check is stackSize <= maxStackSize, so the list grows to 6 entries. At size 5 the
     * check still passes, and the add makes 6.
     */
    private var maxStackSize = 5

    private val callIdKey = "callId"
    private val statusKey = "status"

    private val tag = CallIdStacks::class.java.canonicalName
    private val lock = Any()

    /**
     * Entries are ordered oldest first, and each map holds one call id under callIdKey and its
     * CallStatus under statusKey. Adding does not reject duplicate call ids.
     */
    private val callIdStack = ArrayList<HashMap<String, Any>>()

    enum class CallStatus {
        IN_CALL,
        CALL_FINISHED
    }

    fun addCallId(callId: String?, status: CallStatus) {
        Logger.info(tag, "CallId Stacks -> addCallId Waiting for synchronized")
        synchronized(lock) {
            if (callId == null) {
                Logger.info(tag, "CallIdStacks -> addCallId callId is null")
                return
            }

            Logger.info(tag, "CallIdStacks -> addCallId callId $callId status $status")

            // Worked case: with 6 entries, stackSize is 6 and fails the check. The else branch
            // drops index 0, leaving 5, and the retried add brings the list back to 6.
            if (stackSize <= maxStackSize) {
                val map = HashMap<String, Any>()
                map[statusKey] = status
                map[callIdKey] = callId

                callIdStack.add(map)
                stackSize++
            } else {
                // When full, the oldest entry (index 0) is dropped, and then the add is retried.
                stackSize--
                if (callIdStack.size > 0) {
                    callIdStack.removeAt(0)
                }
                addCallIdWithoutSync(callId, status)
            }
        }
    }

    /**
     * Runs the same add logic but takes no lock itself. The callers here run it while they already
     * hold lock. After an eviction it recurses once.
     */
    fun addCallIdWithoutSync(callId: String?, status: CallStatus) {
        Logger.info(tag, "CallIdStacks -> addCallIdWOSync")

        if (callId == null) {
            Logger.info(tag, "CallIdStacks -> addCallId callId is null")
            return
        }

        Logger.info(tag, "CallIdStacks -> addCallId callId $callId status $status")


        if (stackSize <= maxStackSize) {
            val map = HashMap<String, Any>()
            map[statusKey] = status
            map[callIdKey] = callId

            callIdStack.add(map)
            stackSize++
        } else {
            stackSize--
            if (callIdStack.size > 0) {
                callIdStack.removeAt(0)
            }

            addCallIdWithoutSync(callId, status)
        }
    }

    /**
     * Only the first entry with this call id is checked. The result is true when its status equals
     * status, and false when the status differs or no entry matches.
     */
    fun checkStatus(callId: String?, status: CallStatus): Boolean {
        if (callId == null) {
            Logger.info(tag, "CallIdStacks -> checkStatus callId is null")
            return false
        }

        Logger.info(tag, "CallIdStacks -> checkStatus Waiting for synchronized")
        synchronized(lock) {

            Logger.info(tag, "CallIdStacks -> checkStatus callId $callId status $status")

            for (map in callIdStack) {
                if (map[callIdKey] == callId) {
                    if (map[statusKey] == status) {
                        Logger.info(tag, "CallIdStacks -> checkStatus CallId's status $status already exist  $callId")
                        return true
                    }
                    Logger.info(tag, "CallIdStacks -> checkStatus CallId's status $status not exist  $callId")
                    return false
                }
            }

            return false
        }

    }

    /**
     * Removes the first entry for this call id and appends a new one with the new status. The
     * updated id becomes the newest entry and the last to be evicted. If no entry matched, this
     * just adds the id.
     */
    fun updateCallIdStatus(callId: String?, status: CallStatus) {
        if (callId == null) {
            Logger.info(tag, "CallIdStacks -> updateCallIdStatus callId is null")
            return
        }

        Logger.info(tag, "CallIdStacks -> updateCallIdStatus Waiting for synchronized")
        synchronized(lock) {
            Logger.info(tag, "CallIdStacks -> updateCallIdStatus callId $callId status $status")

            for (map in callIdStack) {
                if (map[callIdKey] == callId) {
                    stackSize--
                    callIdStack.remove(map)
                    break
                }
            }

            addCallIdWithoutSync(callId, status)
        }
    }

    /**
     * True when any entry holds this call id, whatever its status.
     */
    fun checkCallId(callId: String?): Boolean {
        if (callId == null) {
            Logger.info(tag, "CallIdStacks -> checkStatus callId is null")
            return false
        }

        Logger.info(tag, "CallIdStacks -> checkCallId Waiting for synchronized")
        synchronized(lock) {

            Logger.info(tag, "CallIdStacks -> checkCallId callId $callId")

            for (map in callIdStack) {
                if (map[callIdKey] == callId) {
                    Logger.info(tag, "CallIdStacks -> checkCallId CallId already exist $callId")
                    return true
                }
            }

            Logger.info(tag, "CallIdStacks -> checkCallId CallId not exist $callId")
            return false
        }
    }
}
