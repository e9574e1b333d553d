/*
 * Gson model for one country's rate row; SerializedName fixes each JSON key, and Expose marks
 * every field for Gson's expose filtering.
 */
package com.zalrebex.zangi.core.model.http

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RateCountry {
    @SerializedName("countryName")
    @Expose
    var countryName: String? = null

    @SerializedName("countryCode")
    @Expose
    var countryCode: String? = null

    @SerializedName("phoneCode")
    @Expose
    var phoneCode: String? = null

    /**
     * landline is a String while mobile is a Double.
     */
    @SerializedName("landline")
    @Expose
    var landline: String? = null

    @SerializedName("mobile")
    @Expose
    var mobile: Double? = null
}
