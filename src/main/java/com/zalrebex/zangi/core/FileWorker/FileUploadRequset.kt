/*
 * Builds HTTP requests for file uploads. One constructor POSTs a bucket and a JSON list of remote
 * paths to get signed PUT URLs. The other streams content with PUT to a given URL, without
 * authorization and with content length set. Responses yield their body entry when present, else
 * the whole dictionary.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

class FileUploadRequset : RequestService {

    constructor(remotePaths: List<String?>, bucket: String) : super() {
        setupRequestService(ZangiWrapper.getUrlByType(ApiMethod.GET_SIGNED_URL_LIST.ordinal))
        val urlValues = HashMap<String, Any?>()
        urlValues["bucket"] = bucket
        urlValues["method"] = "PUT"
        val jsonPathList = JsonUtils.toJsonStringList(remotePaths)
        urlValues["pathList"] = jsonPathList as Any
        httpMethod = HttpMethod.POST
        urlFormat = UrlStringFormat.FORMAT_ALL
        createUrl(urlValues)
    }

    constructor(fileUrl: String, requestUrl: String) : super() {
        setupRequestService(requestUrl)
        httpMethod = HttpMethod.PUT
        contentType = ContentType.CT_STREAM
        requestType = RequestType.RT_STREAMING
        isNeedAutorization = false
        isSetContentLenght = true
        path = fileUrl
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        responseDict["body"]?.let {
            return it
        }
        return responseDict
    }
}
