/*
 * Declares the HTTP endpoints that HTTPServices calls. Retrofit generates the implementation from
 * the annotations, so the paths, field names and query names here form the wire contract with the
 * server. Most auth and service endpoints take a {prefix} path segment and return ServiceResult,
 * while the call-rate and virtual network endpoints return RequestResponse. Relative paths resolve
 * against the base URL, paths beginning with "/" keep only its host, and full URLs ignore it.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.http.CountriesRateResponse
import com.zalrebex.zangi.core.model.http.CountryRateResponse
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.google.gson.internal.LinkedTreeMap

import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface HTTPServicesApi {
    @FormUrlEncoded
    @POST("v3/auth/signInVN/{prefix}")
    fun signIn(@Path("prefix") prefix: String, @Field("username") username: String?, @Field("verifyCode") smskey: String?, @Field("device_token") device_token: String?, @Field("device_name") device_name: String?, @Field("platform_version") platform_version: String?,
               @Field("app_version") app_version: String?, @Field("engine_version") engine_version: String?, @Field("language") language: String?, @Field("platform") platform: String, @Field("pushToken") pushToken: String, @Field("countryCode") countryCode: String,
               @Field("regionCode") regionCode: String, @Field("dev") dev: String): Call<ServiceResult<SignInResponse>>

    /**
     * Absolute URL, so this call ignores the base URL.
     */
    @GET("https://test-api.chatservice.example/v3/auth/check/{prefix}")
    fun getPinFromEmail(@Path("prefix") prefix: String, @Query("email") email: String?): Call<ServiceResult<Any>>

    /**
     * A null regionCode leaves that query parameter out; the other parameters are non-null.
     */
    @GET("v3/auth/signInByEmailVN/{prefix}")
    fun signInByEmail(@Path("prefix") prefix: String, @Query("regionCode") regionCode: String?, @Query("device_name") device_name: String, @Query("platform_version") platform_version: String,
                      @Query("app_version") app_version: String, @Query("platform") platform: String, @Query("device_token") device_token: String, @Query("verifyCode") verifyCode: String, @Query("email") email: String,
                      @Query("engine_version") engine_version: String, @Query("language") language: String): Call<ServiceResult<EmailRegistrationResponse>>

    @GET("v3/auth/validateByEmail/{prefix}")
    fun validateByEmail(@Path("prefix") prefix: String, @Query("email") email: String, @Query("regionCode") regionCode: String): Call<ServiceResult<String>>

    /**
     * Same fields as signInByEmailPassword, with username in place of email; HTTPServices picks
     * between the two depending on whether the email is empty.
     */
    @FormUrlEncoded
    @POST("v3/auth/signInByPassword/{prefix}")
    fun signInByPassword(@Path("prefix") prefix: String, @Field("username") username: String?, @Field("password") password: String?, @Field("device_token") device_token: String?, @Field("device_name") device_name: String?, @Field("platform_version") platform_version: String?,
                         @Field("app_version") app_version: String?, @Field("engine_version") engine_version: String?, @Field("language") language: String?, @Field("platform") platform: String, @Field("pushToken") pushToken: String, @Field("dev") dev: String): Call<ServiceResult<SignInResponse>>

    @FormUrlEncoded
    @POST("v3/auth/signInByEmailPass/{prefix}")
    fun signInByEmailPassword(@Path("prefix") prefix: String, @Field("email") email: String, @Field("password") password: String?, @Field("device_token") device_token: String?, @Field("device_name") device_name: String?, @Field("platform_version") platform_version: String?,
                              @Field("app_version") app_version: String?, @Field("engine_version") engine_version: String?, @Field("language") language: String?, @Field("platform") platform: String, @Field("pushToken") pushToken: String, @Field("dev") dev: String): Call<ServiceResult<SignInResponse>>


    @GET("/v3/GetPaymentHistory/{prefix}")
    fun getCreditData(@Path("prefix") prefix: String): Call<ServiceResult<List<CreditListInoItem>>>

    @GET("/v3/getCallHistory/{prefix}")
    fun getPaidData(@Path("prefix") prefix: String): Call<ServiceResult<List<PaidListInfoItem>>>

    @GET("/v3/getServiceByToken/{prefix}")
    fun getServicesToken(@Path("prefix") prefix: String, @Query("token") token: String): Call<ServiceResult<Map<String, String>>>

    @GET("/v3/joinService/{prefix}")
    fun joinService(@Path("prefix") prefix: String, @Query("serviceId") serviceId: String): Call<ServiceResult<Map<String, String>>>

    /**
     * LinkedTreeMap is the element type Gson deserializes into here; changing it changes how the response
     * list is parsed.
     */
    @GET("/v3/getUserServices/{prefix}")
    fun getJoinedServicesList(@Path("prefix") prefix: String): Call<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>

    @GET("/v3/leaveService/{prefix}")
    fun leaveService(@Path("prefix") prefix: String, @Query("serviceId") serviceId: String): Call<ServiceResult<Any>>

    /**
     * Has no {prefix} segment, unlike the other v3 calls.
     */
    @GET("/v2/location2")
    fun getLocation(): Call<ServiceResult<Map<String, String>>>

    /**
     * Relative path, so it is appended to the base URL's path; currency is URL-encoded into its
     * segment.
     */
    @GET("call-rates/{currency}")
    fun getCountriesPriceList(@Path("currency") currency: String): Call<RequestResponse<CountriesRateResponse>>

    /**
     * Two path segments; for example, currency USD with countryCode US gives call-rates/USD/US
     * under the base URL.
     */
    @GET("call-rates/{currency}/{countryCode}")
    fun getCountryPrice(@Path("currency") currency: String, @Path("countryCode") countryCode: String): Call<RequestResponse<CountryRateResponse>>


    // Virtual Network
    @GET("https://v4-services.chatservice.example/v4/networks/{token}")
    fun getVirtualNetwork(@Path("token") networkID: String): Call<RequestResponse<VirtualNetwork>>

    /**
     * Sends the invitation token as a form field named token, whereas getVirtualNetwork puts the
     * same token in the path.
     */
    @FormUrlEncoded
    @POST("https://v4-services.chatservice.example/v4/networks")
    fun joinVirtualNetwork(@Field("token") token: String): Call<RequestResponse<VirtualNetwork>>

    /**
     * The Long id is written in decimal into the path, so 42 gives /v4/networks/42.
     */
    @DELETE("https://v4-services.chatservice.example/v4/networks/{networkId}")
    fun leaveVirtualNetwork(@Path("networkId") networkId: Long): Call<RequestResponse<LeaveVirtualNetwork>>

}
