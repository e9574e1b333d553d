/*
 * Runs HTTPS requests on a background thread and reports each outcome through a completion
 * callback of (result, error, extra). Callers set the public fields or call setupRequestService,
 * can build urlParametrs with createUrl, then call sendRequestAsync for ordinary calls, or
 * sendRequestWithStreameAsync to upload the file at path with PUT or to download into it with GET.
 * Ordinary GET and POST calls parse the JSON body into a map and pass it to the overridable
 * createResponseObject. Streaming calls copy bytes in chunks sized by bufferLength and report
 * progress. They also poll isBreakRequest, which cancelRequest sets and response(code, e) clears.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.services.impl.SslUtils
import com.zalrebex.zangi.core.services.impl.ZangiHostnameVerifier
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.fasterxml.jackson.core.type.TypeReference
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import java.util.HashMap
import javax.net.ssl.HttpsURLConnection


/**
 * Open so that subclasses can override createResponseObject, cancelRequest and sendRequestAsync.
 */
open class RequestService {
    private val TAG: String = RequestService::class.java.simpleName

    var isStreaming = false
    private var url: URL? = null

    var urlFormat = UrlStringFormat.FORMAT_EMPTY
    var contentType = ContentType.CT_URL_ENCODED
    var responseContent = ResponseContent.RC_DICTIONARY
    var requestType = RequestType.RT_NONE
    var httpMethod = HttpMethod.GET
    var path = ""
    var requestUrl: String? = null
    var urlParametrs = ""
    /**
     * Set only by sendRequestWithStreameAsync, which refuses to start while it is true;
     * response(code, e) clears it.
     */
    var isInRequest = false

    var isCancel = false
    /**
     * For PUT, this turns on fixed-length streaming with length. For downloads, when length is not
     * positive, it fills length from the server's Content-Length.
     */
    var isSetContentLenght = false
    val maxBufferLength = 16 * 1024
    /**
     * Upload byte threshold (200000) at which the progress counter in
     * takeBufferFormDirectoryAndSend resets.
     */
    val progressCounterBufferSize = 20 * 10000
    var isCheckServerFaild = false
    var isBreakRequest = false
    /**
     * Arguments are result, error and extra. Streaming calls get true or false with an error.
     * Ordinary GET and POST calls get the parsed object or an error from response(retValue).
     */
    var completion: ((Any?, Error?, Any?) -> Unit)? = null
    /**
     * Arguments are a byte count (a chunk for downloads, an accumulated count for uploads), the
     * bytes done so far, and the total.
     */
    var progress: ((Long, Long, Long) -> Unit)? = null
    var isNeedAutorization = false

    /**
     * Expected byte count; setupRequestService sets it to -1 to mean unknown.
     */
    var length: Long = 0

    /**
     * Caps chunks at 16 KB and uses the full cap when the size is unknown. For example, a length
     * of 5000 gives a 5000-byte buffer, while 100000, 0 or -1 give 16384.
     */
    private val bufferLength: Int
        get() = if (length >= maxBufferLength || length == -1L || length == 0L) maxBufferLength else length.toInt()


    var requestStartTime: Long = 0

    var requestEndTime: Long = 0
    var requestDuration: Long = 0

    /**
     * Any method other than GET, POST or PUT is sent as DELETE.
     */
    private val requestMethod: String
        get() {
            when (httpMethod) {
                HttpMethod.GET -> return "GET"
                HttpMethod.POST -> return "POST"
                HttpMethod.PUT -> return "PUT"
                else -> return "DELETE"
            }
        }

    /**
     * Builds and configures the connection. For POST and GET it also sends the body, reads the
     * whole response and delivers the parsed result through response(retValue) before returning,
     * so callers then only read the status code. Any failure is logged and rethrown with
     * requestUrl appended to the message.
     */
    @Throws(Exception::class)
    private fun openConnection(): HttpsURLConnection {
        try {

            requestStartTime = System.currentTimeMillis()
            val url = if (urlParametrs != "" && httpMethod == HttpMethod.GET) requestUrl + "?" + urlParametrs else requestUrl
            this.url = URL(url)
            val urlConnection = this.url!!.openConnection() as HttpsURLConnection

            urlConnection.doInput = true
            // Output is enabled for every method except GET, because POST and PUT write a body.
            urlConnection.doOutput = httpMethod != HttpMethod.GET
            urlConnection.useCaches = false
            urlConnection.connectTimeout = 45000
            urlConnection.readTimeout = 45000
            // Redirects are not followed, so a 3xx status reaches response(code, e) as a failure.
            urlConnection.instanceFollowRedirects = false
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15")

            urlConnection.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5")
            urlConnection.setRequestProperty("Accept-Charset", "utf-8")
            // The custom hostname verifier and socket factory apply only when the URL contains the
            // host from the wrapper's HOST_NAME entry.
            if (requestUrl!!.contains(ZangiWrapper.getUrlByType(ApiMethod.HOST_NAME.ordinal))) {
                urlConnection.hostnameVerifier = ZangiHostnameVerifier()
                urlConnection.sslSocketFactory = SslUtils.SslSocketFactoryHolder.factory
            }
            // The auth headers come from the default display number, a stored profile string that
            // defaults to empty, and the wrapper's PREFIX entry.
            if (isNeedAutorization) {
                val phoneNumber = PhoneUtils.getDefaultDisplayName()
                urlConnection.setRequestProperty("x-access-number", phoneNumber)
                val password = ZangiEngine.getInstance().profileService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
                urlConnection.setRequestProperty("x-access-token", password)
                urlConnection.setRequestProperty("x-access-prefix", ZangiWrapper.getUrlByType(ApiMethod.PREFIX.ordinal))
            }

            urlConnection.requestMethod = requestMethod
            setContentMode(urlConnection)
            // Fixed-length mode needs exactly length bytes to be written, which holds only when
            // length matches the file sent by takeBufferFormDirectoryAndSend.
            if (isSetContentLenght) {
                if (httpMethod == HttpMethod.PUT) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        urlConnection.setFixedLengthStreamingMode(length)
                    }
                }
            }
            // PUT and DELETE do no body I/O here; for PUT, takeBufferFormDirectoryAndSend writes
            // the body afterwards.
            if (httpMethod == HttpMethod.POST) {
                val retValue = post(urlConnection)
                response(retValue)
            } else if (httpMethod == HttpMethod.GET) {
                val retValue = readReturnValue(urlConnection)
                response(retValue)
            }

            return urlConnection
        } catch (ex: Exception) {
            Logger.error(TAG, "open connection error = " + ex.localizedMessage)
            throw Exception(ex.message + " " + requestUrl)
        }

    }

    /**
     * Unlike openConnection, this always appends the parameters, sets no headers or timeouts, and
     * connects at once so that Content-Length is available. contentLength is -1 when the server
     * gives none.
     */
    @Throws(Exception::class)
    private fun openConnectionForDownload(): HttpsURLConnection {
        try {
            requestStartTime = System.currentTimeMillis()
            val url = if (urlParametrs != "") requestUrl + "?" + urlParametrs else requestUrl
            val u = URL(url)
            this.url = u
            val urlConnection = this.url!!.openConnection() as HttpsURLConnection
            if (requestUrl!!.contains(ZangiWrapper.getUrlByType(ApiMethod.HOST_NAME.ordinal))) {
                urlConnection.hostnameVerifier = ZangiHostnameVerifier()
                urlConnection.sslSocketFactory = SslUtils.SslSocketFactoryHolder.factory
            }
            urlConnection.connect()
            if (isSetContentLenght && length <= 0) {
                length = urlConnection.contentLength.toLong()
            }

            return urlConnection
        } catch (ex: Exception) {
            Logger.error(TAG, ex.localizedMessage)
            throw Exception("can't open connection for url " + requestUrl)
        }

    }

    /**
     * With no parameters, nothing is written and null is returned without reading the response.
     * Content-Length counts UTF-8 bytes, so "a=é" sends 4.
     */
    @Throws(IOException::class)
    private fun post(urlConnection: HttpsURLConnection): ByteArray? {

        if (urlParametrs == "") {
            return null
        }

        val params = urlParametrs.toByteArray(Charset.forName("UTF-8"))
        urlConnection.setRequestProperty("Content-Length", Integer.toString(params.size))
        val wr = DataOutputStream(urlConnection.outputStream)
        wr.write(params)
        return readReturnValue(urlConnection)
    }

    /**
     * The status code is read before the body is copied but reported only after the copy ends. Any
     * exception, including a cancel, is reported as code -1 with its message.
     */
    private fun prepareForDownload() {
        try {
            val connection: HttpsURLConnection
            connection = openConnectionForDownload()
            val code = connection.responseCode
            takeBufferFormServerAndSave(connection)
            response(code, null)
        } catch (e: Exception) {
            response(-1, Error(e.message))
            Logger.error(TAG, "download error = " + e.localizedMessage)
        }

    }

    /**
     * For PUT, openConnection performs no I/O, so the status comes from the upload loop.
     */
    private fun prepareForUpload() {
        try {
            val code = takeBufferFormDirectoryAndSend(openConnection())
            response(code, null)
        } catch (e: Exception) {
            Logger.error(TAG, "upload error = " + e.localizedMessage)
            response(-1, Error(e.message))
        }

    }

    /**
     * Holds the whole body in memory. On an error status, reading inputStream throws, so the
     * caller sees an exception instead of bytes.
     */
    @Throws(IOException::class)
    private fun readReturnValue(urlConnection: HttpsURLConnection): ByteArray {
        var outStream: ByteArrayOutputStream? = null
        try {
            val BUFFER_SIZE = 16 * 1024
            val buf = ByteArray(BUFFER_SIZE)
            var size: Int
            outStream = ByteArrayOutputStream()
            while (true) {
                size = urlConnection.inputStream.read(buf, 0, buf.size)
                if (size == -1) {
                    break
                }
                outStream.write(buf, 0, size)
            }
            outStream!!.flush()
            return outStream.toByteArray()
        } catch (ex: Exception) {
            throw ex
        } finally {
            if (outStream != null) {
                outStream.close()
            }
        }

    }

    /**
     * A cancel is checked first and overrides any code. Only 200 counts as success and records
     * requestDuration. Other codes yield e, or for example "request faild code = 404" when e is
     * null. Every path clears isInRequest and isBreakRequest, and the callback runs only if
     * completion is still set.
     */
    private fun response(code: Int, e: Error?) {
        this.isInRequest = false
        if (this.isBreakRequest) {
            if (this.completion != null) {
                completion!!.invoke(false, Error("request cancel"), null)
            }
        } else if (code == 200) {
            requestEndTime = System.currentTimeMillis()
            requestDuration = requestEndTime - requestStartTime
            if (this.completion != null) {
                completion!!.invoke(true, null, null)
            }
        } else {
            if (this.completion != null) {
                var error: Error
                if (e != null) {
                    error = e
                } else {
                    val codeStr = " code = " + code
                    error = Error("request faild" + codeStr)
                }
                completion!!.invoke(false, error, null)
            }

        }
        this.isBreakRequest = false
    }

    /**
     * The base version returns an empty string; subclasses map the parsed JSON dictionary to their
     * own result type.
     */
    open fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        return ""
    }

    /**
     * Any content type other than JSON or stream, including the default CT_URL_ENCODED, is sent as
     * form-urlencoded.
     */
    private fun setContentMode(urlConnection: HttpsURLConnection) {
        when (contentType) {
            ContentType.CT_JSON -> urlConnection.setRequestProperty("Content-Type", "application/json")
            ContentType.CT_STREAM -> {
                urlConnection.setRequestProperty("Content-Type", "application/octet-stream")
                urlConnection.setRequestProperty("Cache-Control", "no-cache")
            }
            else -> urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
    }

    /**
     * Streams the file at path in bufferLength chunks. Before each write it checks the cancel flag
     * under the same lock that cancelRequest uses. Errors in the loop are rethrown with a generic
     * message that names the URL.
     */
    @Throws(Exception::class)
    private fun takeBufferFormDirectoryAndSend(urlConnection: HttpsURLConnection): Int {
        var code = 0
        try {
            val file = File(path)
            val fileLength = file.length()
            var l: Long
            val fileInputStream = FileInputStream(file)
            try {
                var responseLength: Int
                val bufferLength = bufferLength
                var filePercentage = 0
                val buffer = ByteArray(bufferLength)
                responseLength = fileInputStream.read(buffer, 0, buffer.size)
                l = 0
                try {
                    while (responseLength > 0) {
                        l += responseLength.toLong()
                        synchronized(this) {

                            if (this.isBreakRequest) {
                                urlConnection.outputStream.flush()
                                fileInputStream.close()
                                urlConnection.outputStream.close()
                                throw Exception("cancel")
                            }
                        }
                        // Both branches report the current counter, and they differ only in
                        // whether it resets. With 16384-byte chunks, the counter reaches 212992
                        // after 13 chunks; the next call reports that value and resets to 0
                        // without adding its own chunk. When length is 200000 or less (for example
                        // -1), the counter only grows.
                        if (this.progress != null) {
                            if (filePercentage > progressCounterBufferSize && length > progressCounterBufferSize) {
                                progress!!(filePercentage.toLong(), l, fileLength)
                                filePercentage = 0
                            } else {
                                progress!!(filePercentage.toLong(), l, fileLength)
                                filePercentage = filePercentage + responseLength
                            }
                        }
                        urlConnection.outputStream.write(buffer, 0, responseLength)
                        responseLength = fileInputStream.read(buffer, 0, buffer.size)
                    }


                    urlConnection.outputStream.flush()
                } catch (ex: Exception) {
                    Logger.error(TAG, ex.localizedMessage)
                    throw Exception("can't take file from directory " + requestUrl)
                }

            } finally {
                fileInputStream.close()
                // The status is read in finally, after the body is sent, and is also attempted
                // after a failure in the loop.
                code = urlConnection.responseCode
            }
            return code
        } catch (ex: Exception) {
            throw ex
        }

    }

    /**
     * Overwrites the file at path, creating it through FileManager if it is missing. On cancel it
     * deletes the partial file before throwing. The streams are closed in finally on every path.
     */
    @Throws(Exception::class)
    private fun takeBufferFormServerAndSave(urlConnection: HttpsURLConnection) {
        try {
            var l: Long
            var len1: Int
            val bufferLength = bufferLength
            val data = ByteArray(bufferLength)
            val connection = urlConnection.inputStream
            val response = BufferedInputStream(connection, bufferLength)
            val file = File(path)
            if (!file.exists()) {
                FileManager.saveFile(path, null)
            }
            val output = FileOutputStream(path)
            try {
                l = 0
                while (true) {
                    len1 = response.read(data)
                    if (len1 == -1)
                        break
                    l += len1
                    synchronized(this) {
                        if (this.isBreakRequest) {
                            FileManager.deleteFile(path)
                            output.flush()
                            response.close()
                            output.close()
                            throw Exception("cancel")
                        }
                    }
                    if (progress != null) {
                        // The total passed here is length, which stays -1 when neither the caller
                        // nor the server supplied a size.
                        progress!!(len1.toLong(), l, length)
                    }
                    output.write(data, 0, len1)
                }
                output.flush()
            } catch (ex: Exception) {
                Logger.error(TAG, ex.localizedMessage)
                throw Exception("can't download file from server " + requestUrl)
            } finally {
                response.close()
                output.close()
            }
            // A final call with the chunk count at 0 marks the download as complete.
            if (progress != null) {
                progress!!(0, length, length)
            }
        } catch (ex: Exception) {
            throw ex
        }

    }

    /**
     * Streaming loops see the flag between chunks. Ordinary requests are not interrupted, and the
     * flag only changes what response(code, e) reports. Until that response runs,
     * sendRequestWithStreameAsync ignores new calls.
     */
    open fun cancelRequest() {
        synchronized(this) {
            this.isBreakRequest = true
        }
    }

    /**
     * Joins the pairs as key=value separated by "&" without URL-encoding, and a null value becomes
     * "null". For example, {a=1, b=null} gives "a=1&b=null". A null map returns null and leaves
     * urlParametrs unchanged.
     */
    fun createUrl(parametrs: Map<String, Any?>?): String? {
        if (parametrs == null) {
            return null
        }
        urlParametrs = ""
        for ((key, value) in parametrs) {
            val temp = "$key=$value&"
            urlParametrs += temp
        }
        if (urlParametrs.length > 0) {
            urlParametrs = urlParametrs.substring(0, urlParametrs.length - 1)
        }

        when (urlFormat) {
            UrlStringFormat.TWO_B -> urlParametrs.replace("+", "%2B")
            else -> urlParametrs.replace("+", "")
        }

        return urlParametrs
    }

    /**
     * Reports the network service's active flag; no request method here checks it.
     */
    fun isRechable() : Boolean {
        return ZangiEngine.getInstance().networkService.isActive
    }

    /**
     * By the time the status code is read, openConnection has already delivered the parsed body
     * for GET and POST.
     */
    open fun sendRequestAsync(completion: ((Any?, Error?, Any?) -> Unit)?) {
        this.completion = completion

        ThreadUtils.runOffMainThread {
            try {
                val connection = openConnection()
                val code = connection.responseCode
                response(code, null)
            } catch (e: Exception) {
                response(-1, Error(e.localizedMessage))
            }
        }
    }

    /**
     * A call made while a transfer is running or a cancel is pending is dropped without any
     * callback. PUT uploads, GET downloads, and other methods start nothing.
     */
    fun sendRequestWithStreameAsync(progress: ((Long, Long, Long) -> Unit)? , completion: (Any?, Error?, Any?) -> Unit) {

        ThreadUtils.runInBackground {
            if (isInRequest || isBreakRequest) {

            } else {
                isInRequest = true

                this.completion = completion
                this.progress = progress
                if (httpMethod == HttpMethod.PUT) {
                    prepareForUpload()
                } else if (httpMethod == HttpMethod.GET) {
                    prepareForDownload()
                }
            }
        }
    }

    /**
     * Resets the fields to streaming defaults, with length -1 so that downloads take the size from
     * Content-Length and use 16 KB buffers. httpMethod, path, urlParametrs and the callbacks are
     * left as they are.
     */
    fun setupRequestService(requestUrl: String?) {
        this.requestUrl = requestUrl
        length = -1L
        isBreakRequest = false
        isInRequest = false
        isCheckServerFaild = true
        isStreaming = true
        urlFormat = UrlStringFormat.FORMAT_EMPTY
        contentType = ContentType.CT_URL_ENCODED
        responseContent = ResponseContent.RC_DICTIONARY
        requestType = RequestType.RT_NONE
        isSetContentLenght = true
        isNeedAutorization = true
    }

    /**
     * Parses the bytes as a JSON map and hands it to createResponseObject, or reports "Response is
     * Null" when parsing gives no map. Clearing completion afterwards means the later
     * response(code, e) in sendRequestAsync finds no callback and does not report a second time.
     */
    private fun response(retValue: ByteArray?) {
        val typeRef: TypeReference<HashMap<String, Any>> = object : TypeReference<HashMap<String, Any>>() {}
        val responseDict = JsonUtils.fromBytesWithType(retValue, typeRef) as? HashMap<Any, Any>
        if (responseDict != null) {
            val reasponseObject = createResponseObject(responseDict)
            completion!!.invoke(reasponseObject, null, null)
        } else {
            completion!!.invoke(null, Error("Response is Null"), null)
        }
        completion = null
    }
}
