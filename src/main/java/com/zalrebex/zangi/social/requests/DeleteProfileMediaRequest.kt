package com.zalrebex.zangi.social.requests

import com.zalrebex.zangi.core.FileWorker.HttpMethod
import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.FileWorker.UrlStringFormat
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

/**
 * Removes a profile photo or video, named by its file name, from the server's list of the user's
 * profile media. The answer is the server's whole response map.
 */
class DeleteProfileMediaRequest(fileName: String) : RequestService() {

    init {
        // The URL is looked up by the ordinal of ApiMethod, so reordering that enum changes which
        // URL is used.
        setupRequestService(ZangiWrapper.getUrlByType(ApiMethod.SC_REMOVE_PROFILE_MEDIA.ordinal))
        val parameters = hashMapOf<String, Any>()
        // The server reads the file name from the "name" parameter.
        parameters["name"] = fileName
        httpMethod = HttpMethod.POST
        urlFormat = UrlStringFormat.FORMAT_ALL
        createUrl(parameters)
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        // The raw map is returned unparsed, so callers read its fields themselves.
        return responseDict
    }
}
