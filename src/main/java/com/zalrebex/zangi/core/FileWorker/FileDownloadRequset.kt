/*
 * Builds download requests in two forms. The list constructor POSTs a bucket, method GET and a
 * JSON path list to the signed URL list endpoint. The URL constructor makes a streaming GET of
 * fileUrl against requestUrl, with no authorization.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

class FileDownloadRequset: RequestService {

    /**
     * The other constructors delegate here, so the base class is set up before their own settings
     * apply.
     */
    constructor(): super()

    constructor(remotePaths: ArrayList<String>, bucket: String): this() {
        setupRequestService(ZangiWrapper.getUrlByType(ApiMethod.GET_SIGNED_URL_LIST.ordinal))
        val parameters = hashMapOf<String, Any>()
        parameters["bucket"] = bucket
        parameters["method"] = "GET"
        val params = JsonUtils.toJsonStringList(remotePaths) ?: ""
        parameters["pathList"] = params
        httpMethod = HttpMethod.POST
        urlFormat = UrlStringFormat.FORMAT_ALL
        createUrl(parameters)
    }

    constructor(fileUrl: String, requestUrl: String, isStreaming: Boolean = false): this() {
        setupRequestService(requestUrl)
        httpMethod = HttpMethod.GET
        contentType = ContentType.CT_NONE
        requestType = RequestType.RT_STREAMING
        isNeedAutorization = false
        isSetContentLenght = true
        path = fileUrl
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        // If the map has a non-null body, only the body is returned, otherwise the whole map, so
        // callers may get either type.
        return if (responseDict["body"] != null) {
            responseDict["body"]!!
        } else {
            responseDict
        }
    }

}
