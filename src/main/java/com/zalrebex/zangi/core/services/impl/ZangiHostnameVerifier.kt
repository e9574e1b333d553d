/*
 * Accepts a TLS host only when it equals the configured HOST_NAME value and the platform default
 * verifier also accepts it for the session; both checks must pass.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class ZangiHostnameVerifier : HostnameVerifier {

    override fun verify(hostname: String, session: SSLSession): Boolean {
        return hostname == ZangiWrapper.getUrlByType(ApiMethod.HOST_NAME.ordinal) &&
                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }
}
