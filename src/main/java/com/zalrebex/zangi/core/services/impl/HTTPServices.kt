/*
 * Builds one OkHttp client and Retrofit proxy for HTTPServicesApi, and exposes methods that start
 * asynchronous calls through it. On first access the object loads an access number, token and
 * prefix. createRetrofit then assembles the client: an optional host-rewriting interceptor, the
 * header interceptor onIntercept and, on some API levels, a custom TLS socket factory. Each
 * request method forwards its arguments, with small conversions such as dev to "1" or "0", and
 * passes the caller's Callback to enqueue. refresh reloads the number and token and rebuilds the
 * client, so calls made after it use the new values.
 */
package com.zalrebex.zangi.core.services.impl

import android.os.Build
import android.text.TextUtils

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.model.http.CountriesRateResponse
import com.zalrebex.zangi.core.model.http.CountryRateResponse
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.google.gson.internal.LinkedTreeMap

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.TimeUnit

import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * As a Kotlin object its init block runs once, on first access, so the configuration service and
 * the URL lookup must be ready before any request method is first called.
 */
object HTTPServices {

    /**
     * Sent as the x-access-number header only when non-empty; a null display name becomes "" and
     * so suppresses the header.
     */
    private var XAccessNumber = ""
    /**
     * Read from the configuration service with "" as the default; an empty value means no
     * x-access-token header is sent.
     */
    private var XAccessToken = ""
    /**
     * Used both as the x-access-prefix header, which is sent even when empty, and as the {prefix}
     * path segment of most calls; refresh does not reload it, so it keeps its first value.
     */
    private var XAccessPrefix = ""

    /**
     * All four are lateinit and are set only by createRetrofit; init calls it before any request
     * method can run, so none is read uninitialized.
     */
    private lateinit var httpClientBuilder: OkHttpClient.Builder
    private lateinit var httpClient: OkHttpClient
    private lateinit var retrofit: Retrofit
    private lateinit var httpServicesApi: HTTPServicesApi

    /**
     * onIntercept reads the three fields when each request is sent, not when the client is built,
     * so new values reach the headers of later requests.
     */
    init {
        XAccessNumber = PhoneUtils.getDefaultDisplayName() ?: ""
        XAccessToken = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        // The ordinal of ApiMethod.PREFIX is the type selector, so reordering that enum changes
        // which value is returned.
        XAccessPrefix = ZangiWrapper.getUrlByType(ApiMethod.PREFIX.ordinal)
        createRetrofit()
    }


    /**
     * Starts from a fresh builder on every call, so refresh replaces the whole client and Retrofit
     * instance instead of adding more interceptors to the old builder.
     */
    private fun createRetrofit() {
        httpClientBuilder = OkHttpClient.Builder()
        // A connect or read timeout surfaces as SocketTimeoutException, which onIntercept catches.
        httpClientBuilder.connectTimeout(1, TimeUnit.MINUTES)
        httpClientBuilder.readTimeout(30, TimeUnit.SECONDS)
        httpClientBuilder.writeTimeout(15, TimeUnit.SECONDS)
        // With the setting zangi.server (a base URL), every request goes to that server, the
        // absolute hosts written in HTTPServicesApi included; without it they stay as written.
        System.getProperty("zangi.server")?.let { HttpUrl.parse(it) }?.let { server ->
            httpClientBuilder.addInterceptor {
                val url = it.request().url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build()
                it.proceed(it.request().newBuilder().url(url).build())
            }
        }
        // Application interceptors run in the order they are added, so the headers go onto the
        // already rewritten request.
        httpClientBuilder.addInterceptor { onIntercept(it) }
        // TLS socket factory is only installed on API levels 16..21
        if (android.os.Build.VERSION.SDK_INT > 15 && android.os.Build.VERSION.SDK_INT < 22) {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            try {
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                trustManagerFactory.init(null as KeyStore?)
                val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
                // The two-argument sslSocketFactory needs exactly one X509TrustManager; anything
                // else throws into the catch.
                if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                    throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
                }
                val trustManager = trustManagers[0] as X509TrustManager
                // The trust manager is passed alongside the factory so that OkHttp can verify
                // certificates on connections made with that factory.
                httpClientBuilder.sslSocketFactory(TLSSocketFactory(), trustManager)
                httpClient = httpClientBuilder.build()
            } catch (e: Exception) {
                e.printStackTrace()
                httpClient = httpClientBuilder.build()
            }
        } else {
            httpClient = httpClientBuilder.build()
        }
        val builder = Retrofit.Builder()
        // The ordinal of BASE_LINK selects the base URL; Retrofit requires it to end in "/" and
        // throws otherwise. Relative endpoint paths are appended to it, while paths starting with
        // "/" keep only its scheme, host and port.
        builder.baseUrl(ZangiWrapper.getUrlByType(ApiMethod.BASE_LINK.ordinal))
        // Gson maps the JSON bodies onto the ServiceResult and RequestResponse types declared in
        // HTTPServicesApi.
        builder.addConverterFactory(GsonConverterFactory.create())
        builder.client(httpClient)
        retrofit = builder.build()
        httpServicesApi = retrofit.create<HTTPServicesApi>(HTTPServicesApi::class.java)
    }

    @Throws(IOException::class)
    fun onIntercept(chain: Interceptor.Chain): Response? {
        lateinit var request: Request
        var response: Response? = null
        try {
            val builder = chain.request().newBuilder()
            if (XAccessNumber.isNotEmpty()) {
                builder.addHeader("x-access-number", XAccessNumber)
            }
            if (XAccessToken.isNotEmpty()) {
                builder.addHeader("x-access-token", XAccessToken)
            }
            builder.addHeader("x-access-prefix", XAccessPrefix)
            request = builder.build()
            response = chain.proceed(request)
        } catch (t: SocketTimeoutException) {
            t.printStackTrace()
            request = chain.request()
            response = chain.proceed(request)
        }
        return response
    }

    /**
     * Rebuilds the client so that the reloaded number and token are in effect; the prefix and both
     * URLs are not reloaded.
     */
    fun refresh() {
        XAccessNumber = PhoneUtils.getDefaultDisplayName() ?: ""
        XAccessToken = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        createRetrofit()
    }


    fun requestPinEmail(email: String, callback: Callback<ServiceResult<Any>>) {
        // enqueue runs the call off the calling thread. onResponse fires for any HTTP status, with
        // body() null on error codes, and onFailure fires on network or conversion errors.
        httpServicesApi.getPinFromEmail(XAccessPrefix, email).enqueue(callback)
    }

    fun requestValidateByEmail(email: String, regionCode: String, callback: Callback<ServiceResult<String>>) {
        httpServicesApi.validateByEmail(XAccessPrefix, email, regionCode).enqueue(callback)
    }

    /**
    sign in region
     */
    fun requestSignIn(username: String, verifyCode: String, deviceToken: String, deviceName: String, platformVersion: String, appVersion: String, engineVersion: String, language: String, platform: String, pushToken: String, countryCode: String,
                      regionCode: String, dev: Boolean, callback: Callback<ServiceResult<SignInResponse>>) {
        // The endpoint expects dev as the string "1" for true or "0" for false.
        val dv = if (dev) "1" else "0"
        httpServicesApi.signIn(XAccessPrefix, username, verifyCode, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, countryCode, regionCode, dv).enqueue(callback)
    }

    /**
    sign in by email validate
     */

    fun requestSignInByEmail(regionCode: String, device_name: String, platform_version: String, app_version: String, platform: String, device_token: String, verifyCode: String, email: String, engine_version: String, language: String, callback: Callback<ServiceResult<EmailRegistrationResponse>>) {
        httpServicesApi.signInByEmail(XAccessPrefix, regionCode, device_name, platform_version, app_version, platform, device_token, verifyCode, email, engine_version, language).enqueue(callback)
    }

    /**
    sign in by password
     */
    fun requestSignInByPassword(userName: String, userEmail: String, password: String, deviceToken: String, deviceName: String, platformVersion: String, appVersion: String, engineVersion: String, language: String, platform: String, pushToken: String, dev: Boolean, callback: Callback<ServiceResult<SignInResponse>>) {
        val dv = if (dev) "1" else "0"
        // TextUtils.isEmpty treats null and "" alike. An empty email selects the username
        // endpoint; otherwise the email endpoint is used, with the same remaining fields.
        if (TextUtils.isEmpty(userEmail)) {
            httpServicesApi.signInByPassword(XAccessPrefix, userName, password, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, dv).enqueue(callback)
        } else {
            httpServicesApi.signInByEmailPassword(XAccessPrefix, userEmail, password, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, dv).enqueue(callback)
        }
    }

    /**
    get payment history
     */
    fun requestCredit(callback: Callback<ServiceResult<List<CreditListInoItem>>>) {
        httpServicesApi.getCreditData("zz").enqueue(callback)
    }

    /**
    get call history
     */
    fun requestPaid(callback: Callback<ServiceResult<List<PaidListInfoItem>>>) {
        httpServicesApi.getPaidData("zz").enqueue(callback)
    }

    /**
    get services from backEnd
     */
    fun requestGetServicesByToken(serviesToken: String, callback: Callback<ServiceResult<Map<String, String>>>) {
        httpServicesApi.getServicesToken(XAccessPrefix, serviesToken).enqueue(callback)
    }

    /**
    request join to services
     */
    fun requestJoinedService(serviceInviteId: String, callback: Callback<ServiceResult<Map<String, String>>>) {
        httpServicesApi.joinService(XAccessPrefix, serviceInviteId).enqueue(callback)
    }

    /**
    get joined services list
     */
    fun requestGetJoinedServiceList(callback: Callback<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>) {
        httpServicesApi.getJoinedServicesList(XAccessPrefix).enqueue(callback)
    }

    /**
    leave services
     */
    fun requestLiveService(serviceId: String, callback: Callback<ServiceResult<Any>>) {
        httpServicesApi.leaveService(XAccessPrefix, serviceId).enqueue(callback)
    }

    /**
    get location from backEnd
     */
    fun requestGetLocation(callback: Callback<ServiceResult<Map<String, String>>>) {
        // Takes no prefix and no parameters, but onIntercept still adds the access headers.
        httpServicesApi.getLocation().enqueue(callback)
    }

    /**
    get call rates of all countries
     */
    fun requestCountriesPriceList(currency: String, callback: Callback<RequestResponse<CountriesRateResponse>>) {
        // Returns RequestResponse rather than ServiceResult; the rate and virtual network calls
        // all use this wrapper.
        httpServicesApi.getCountriesPriceList(currency).enqueue(callback)
    }

    /**
    get call rate of one country
     */
    fun requestCountryPrice(currency: String, countryCode: String, callback: Callback<RequestResponse<CountryRateResponse>>) {
        httpServicesApi.getCountryPrice(currency, countryCode).enqueue(callback)
    }

    /**
    get virtual network by invitation token
     */
    fun requestGetVirtualNetwork(invitationToken: String, callback: Callback<RequestResponse<VirtualNetwork>>) {
        // The three virtual network calls use absolute URLs, so the base URL does not apply; only
        // zangi.server can redirect them.
        httpServicesApi.getVirtualNetwork(invitationToken).enqueue(callback)
    }

    /**
    join virtual network
     */
    fun requestJoinVirtualNetwork(invitationToken: String, callback: Callback<RequestResponse<VirtualNetwork>>) {
        httpServicesApi.joinVirtualNetwork(invitationToken).enqueue(callback)
    }

    /**
    leave virtual network
     */
    fun requestLeaveVirtualNetwork(networkId: Long, callback: Callback<RequestResponse<LeaveVirtualNetwork>>) {
        httpServicesApi.leaveVirtualNetwork(networkId).enqueue(callback)
    }

}
