package com.zalrebex.zangi.profilemedia.requests

import com.zalrebex.zangi.core.FileWorker.HttpMethod
import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.FileWorker.UrlStringFormat
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

/**
 * Registers an uploaded profile photo or video on the server: its file name, caption, place, kind
 * and whether it is shown. The answer is the server's whole response map, whose "body" holds
 * "isAdded".
 */
class SendMediaInfoRequest(fileName: String, caption: String?, location: String?, messageType: Any, visible: Boolean) : RequestService() {

    init {
        setupRequestService(ZangiWrapper.getUrlByType(ApiMethod.SC_ADD_PROFILE_MEDIA.ordinal))
        val parameters = hashMapOf<String, Any>()
        parameters["name"] = fileName
        // A missing caption or place is sent as an empty string rather than left out.
        parameters["caption"] = caption ?: ""
        parameters["location"] = location ?: ""
        // Sent in its toString form, for example an enum's name.
        parameters["type"] = messageType.toString()
        // The shown/hidden flag goes out under the key "media".
        parameters["media"] = visible
        httpMethod = HttpMethod.POST
        urlFormat = UrlStringFormat.FORMAT_ALL
        createUrl(parameters)
    }

    /**
     * The raw map is returned unchanged; callers read "isAdded" from its "body" themselves.
     */
    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        return responseDict
    }
}
