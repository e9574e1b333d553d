package com.zalrebex.zangi.core.interfaces

import com.zalrebex.zangi.core.model.http.ServiceResult

/**
 * Steps of a background server request: onPreExecute runs before it is sent, onPostExecute with
 * its result. The services take it as the ResultCallback it names in another form.
 */
interface ServiceCallback : ResultCallback {
    fun onPreExecute(): Any?
    fun onPostExecute(response: ServiceResult<*>?): Any?

    override fun getResult(): Any? = onPreExecute()
    /**
     * Both ResultCallback methods forward here, so implementers write only onPreExecute and
     * onPostExecute.
     */
    override fun handleResult(result: ServiceResult<*>?): Any? = onPostExecute(result)
}
