package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.utils.ThreadUtils

open class RequestServiceNative : RequestService() {

    /**
     * Fixed at construction from the clock, so two instances created in the same millisecond share
     * one id.
     */
    val id = "msgId${System.currentTimeMillis()}"
    var parametrs = HashMap<String, Any?>()
    var requestNativeType: RequestServiceNativeType = RequestServiceNativeType.none
    var sendTime: Long = 0

    override fun cancelRequest() {
        isInRequest = false
        completion = null
    }

    /**
     * Stores the caller's map itself and then writes "id" into it, so the caller sees that key
     * added.
     */
    fun createRequest(urlParametrsDict: HashMap<String, Any?>) {
        this.parametrs = urlParametrsDict
        urlParametrsDict["id"] = id
    }

    fun didFinish(data: Any?) {
        isInRequest = false
        if (completion != null) {
            completion?.invoke(data, null, null)
        }
    }

    /**
     * A request already in flight ignores further calls and keeps the first completion; when not
     * reachable, the completion runs at once with null data on the calling thread.
     */
    override open fun sendRequestAsync(d: ((Any?, Error?, Any?) -> Unit)?) {
        if (isInRequest) return
        isInRequest = true
        completion = d
        if (isRechable()) {
            // The send runs off the caller's thread, so the completion may be invoked from a
            // worker thread.
            ThreadUtils.runOnWorkerThread{
                RequestServiceNativeController.sendRequest(this)
            }
        } else {
            didFinish(null)
        }
    }

    fun setupRequestService(type: RequestServiceNativeType) {
        this.requestNativeType = type
    }
}
