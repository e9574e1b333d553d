/*
 * Describes a registration lookup that Gson fills by the @SerializedName keys. @Expose lets the
 * fields through a Gson built to include only exposed fields.
 */
package com.zalrebex.zangi.core.model.http

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserRegistrationStatus {
    @SerializedName("number")
    @Expose
    var number: String? = null

    /**
     * Typed as Any, so the value is whatever Gson parsed, and callers must cast it.
     */
    @SerializedName("email")
    @Expose
    var email: Any? = null

    @SerializedName("nickname")
    @Expose
    var nickname: Any? = null

    @SerializedName("username")
    @Expose
    var username: Any? = null

    /**
     * Boolean? lets callers tell a missing flag (null) from false.
     */
    @SerializedName("passwordExist")
    @Expose
    var passwordExist: Boolean? = null

    @SerializedName("firstLogin")
    @Expose
    var firstLogin: Boolean? = null

    @SerializedName("userExist")
    @Expose
    var userExist: Boolean? = null
}
