/*
 * A native transferPaths request whose constructor sends the bucket, the urls and the method's
 * ordinal. Reordering the FileTransferPathsMethod constants therefore changes the number that is
 * sent.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.managers.RequestServiceNative
import com.zalrebex.zangi.core.managers.RequestServiceNativeType

class GetFileTransferPaths: RequestServiceNative {

    constructor(): super() {}

    constructor(urls: ArrayList<String>, bucket: String, method: FileTransferPathsMethod): super() {
        setupRequestService(RequestServiceNativeType.transferPaths)
        var params = HashMap<String, Any?>()
        params["bucket"] = bucket
        params["method"] = method.ordinal
        params["urls"] = urls
        createRequest(params)
    }
}
