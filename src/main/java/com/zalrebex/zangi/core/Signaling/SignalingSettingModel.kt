/*
 * Gson model holding five string settings. It does not extend SignalingBase, and the factory never
 * produces it.
 */
package com.zalrebex.zangi.core.Signaling

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SignalingSettingModel {

    @SerializedName("stInvite")
    @Expose
    var stInvite: String? = null
    @SerializedName("stShare")
    @Expose
    var stShare: String? = null
    @SerializedName("abc")
    @Expose
    var abc: String? = null
    @SerializedName("premium")
    @Expose
    var premium: String? = null
    @SerializedName("reseller")
    @Expose
    var reseller: String? = null
}
