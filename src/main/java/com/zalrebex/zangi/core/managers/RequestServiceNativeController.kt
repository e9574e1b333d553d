package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.Signaling.SignalingTransferFileUrls
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.SuspendableTimer
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

private const val TAG = "RequestServiceNativeController"

object RequestServiceNativeController {

    /**
     * Pending requests keyed by id; a request leaves the map on a response, a timeout or a
     * disconnect.
     */
    private var requests: HashMap<String, RequestServiceNative> = HashMap()
    private var timer: SuspendableTimer? = null
    private var timeOutTime = 45.0

    /**
     * Suspends any running timer before replacing it, so every new request restarts the one shared
     * timer.
     */
    private fun createTimer() {
        timer?.suspend()
        timer = SuspendableTimer(2L).also {
            it.callback = { this.onTimerFired() }
        }
        timer?.resume()
    }

    private val currentDouble: Long
        get() = System.currentTimeMillis()

    private fun invalidateTimer() {
        timer?.suspend()
        timer = null
    }

    /**
     * Removes the request under the lock but calls didFinish outside it, then stops the timer once
     * no request is left.
     */
    private fun onResponse(rsn: RequestServiceNative, value: Any?) {
        synchronized(this) {
            requests.remove(rsn.id)
        }

        rsn.didFinish(value)

        synchronized(this) {
            if (requests.isEmpty()) {
                invalidateTimer()
            }
        }
    }

    /**
     * Expired requests are gathered under the lock and finished afterwards. Example: a request
     * sent at 1000 ms and checked at 46500 ms is 45500 ms old, which exceeds 45000, so it finishes
     * with null.
     */
    private fun onTimerFired() {
        val disconnectedRequests = ArrayList<RequestServiceNative>()
        synchronized(this) {
            for ((_, request) in requests) {
                // sendTime comes from currentTimeMillis, so this difference is in milliseconds;
                // timeOutTime is in seconds, as the 45 s of RequestService's own timeouts.
                if (currentDouble - request.sendTime > timeOutTime * 1000) {
                    disconnectedRequests.add(request)
                }
            }
        }

        for (request in disconnectedRequests) {
            Logger.error(TAG, "on timer fired for (request by id ${request.id})")
            onResponse(request, null)
        }
    }


    private fun prepareRequestAndStartTimer(rsn: RequestServiceNative) {
        rsn.sendTime = currentDouble

        synchronized(this) {
            requests[rsn.id] = rsn
        }
        createTimer()
    }

    private fun sendRequestToServer(rsn: RequestServiceNative) {
        if (rsn.requestNativeType === RequestServiceNativeType.transferPaths) {
            ZangiWrapper.getTransferFilePaths(rsn.parametrs)
        }
    }

    /**
     * Finishes every pending request with null while still holding the lock, then empties the map
     * and stops the timer.
     */
    fun disconnected() {
        synchronized(this) {
            for ((_, request) in requests) {
                request.didFinish(null)
                Logger.error(TAG, "closing request by id " + request.id)
            }
            requests.clear()
            invalidateTimer()
        }
    }

    fun recivePaths(event: SignalingTransferFileUrls) {
        // Throws if the event has no id; an id that is no longer pending, such as one that already
        // timed out, is ignored.
        val rsn = requests[event.id!!]
        if (rsn != null) {
            onResponse(rsn, event.urls)
        }
    }

    /**
     * Resends each pending request, which restamps its send time and restarts the timer.
     */
    fun register() {
        for ((_, value) in requests) {
            sendRequest(value)
        }
    }

    /**
     * The request is stamped and stored before it is sent, so a fast response can find it by id.
     * Only transferPaths requests reach the server.
     */
    fun sendRequest(request: RequestServiceNative) {
        RequestServiceNativeController.prepareRequestAndStartTimer(request)
        RequestServiceNativeController.sendRequestToServer(request)
    }


}
