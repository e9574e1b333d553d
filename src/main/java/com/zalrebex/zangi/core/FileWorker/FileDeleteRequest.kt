/*
 * Builds delete requests in two forms. The list constructor POSTs a bucket, method DELETE and a
 * JSON path list to the signed URL list endpoint. The URL constructor sends a DELETE with no
 * authorization, content type or content length to a given URL. The response map is returned
 * unchanged.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

class FileDeleteRequest: RequestService {

    constructor(remotePaths: ArrayList<String>, bucket: String): super() {
        setupRequestService(ZangiWrapper.getUrlByType(ApiMethod.GET_SIGNED_URL_LIST.ordinal))
        // If the list cannot be turned into JSON, an empty path list string is sent.
        val params = JsonUtils.toJsonStringList(remotePaths) ?: ""
        val parameters = hashMapOf<String, Any>()
        parameters["bucket"] = bucket
        parameters["method"] = "DELETE"
        parameters["pathList"] = params
        httpMethod = HttpMethod.POST
        urlFormat = UrlStringFormat.FORMAT_ALL
        createUrl(parameters)
    }

    constructor(requestUrl: String): super() {
        setupRequestService(requestUrl)
        httpMethod = HttpMethod.DELETE
        contentType = ContentType.CT_NONE
        isNeedAutorization = false
        isSetContentLenght = false
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        return responseDict;
    }
}
