/*
 * Models one request that RequestServiceNativeController sends on a worker thread, tagged with a
 * unique id that is written into its parameter map. setupRequestService sets the type,
 * createRequest stores the map, and sendRequestAsync sends it. didFinish clears the in-flight flag
 * and passes the data to the stored completion. cancelRequest drops that completion, so a later
 * didFinish reports nothing.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.utils.ThreadUtils
import java.util.concurrent.atomic.AtomicLong

open class RequestServiceNative : RequestService() {

    companion object {
        private val lastId = AtomicLong(0)

        /**
         * A compare-and-set loop picks the larger of last+1 and the clock, so the value is
         * strictly increasing even within one millisecond. With last at 1000 and the clock at
         * 1000, next is 1001. If another thread changes lastId first, the loop retries.
         */
        private fun nextId(): Long {
            while (true) {
                val last = lastId.get()
                val next = maxOf(last + 1, System.currentTimeMillis())
                if (lastId.compareAndSet(last, next)) return next
            }
        }
    }

    /**
     * Fixed at construction from the clock, and kept strictly increasing so two instances never
     * share one id.
     */
    val id = "msgId${nextId()}"
    var parametrs = HashMap<String, Any?>()
    var requestNativeType: RequestServiceNativeType = RequestServiceNativeType.none
    var sendTime: Long = 0

    override fun cancelRequest() {
        isInRequest = false
        completion = null
    }

    fun createRequest(urlParametrsDict: HashMap<String, Any?>) {
        this.parametrs = urlParametrsDict
        // The same map object is kept, so the caller's map also gains the "id" entry.
        urlParametrsDict["id"] = id
    }

    fun didFinish(data: Any?) {
        isInRequest = false
        if (completion != null) {
            completion?.invoke(data, null, null)
        }
    }

    override open fun sendRequestAsync(d: ((Any?, Error?, Any?) -> Unit)?) {
        // A second send is ignored while one is still in flight.
        if (isInRequest) return
        isInRequest = true
        completion = d
        if (isRechable()) {
            ThreadUtils.runOnWorkerThread{
                RequestServiceNativeController.sendRequest(this)
            }
        } else {
            // When the network is not reachable, the request completes at once with null data on
            // the calling thread.
            didFinish(null)
        }
    }

    fun setupRequestService(type: RequestServiceNativeType) {
        this.requestNativeType = type
    }
}
