package com.zalrebex.zangi.core.interfaces

import com.zalrebex.zangi.core.model.http.ServiceResult

/**
 * Steps of a background server request: onPreExecute runs before it is sent, onPostExecute with
 * its result.
 */
interface ServiceCallback {
    fun onPreExecute(): Any?
    fun onPostExecute(response: ServiceResult<*>?): Any?
}
