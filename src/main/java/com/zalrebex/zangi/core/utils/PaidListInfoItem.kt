/*
 * Gson model of one paid entry, holding amount, callee, countryName, duration, eventDate and
 * operator, each bound to the JSON key in its @SerializedName. A key missing from the input leaves
 * that field null.
 */
package com.zalrebex.zangi.core.utils

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PaidListInfoItem {
    @SerializedName("amount")
    @Expose
    var amount: String? = null
    @SerializedName("callee")
    @Expose
    var callee: String? = null
    @SerializedName("countryName")
    @Expose
    var countryName: String? = null
    @SerializedName("duration")
    @Expose
    var duration: String? = null
    @SerializedName("eventDate")
    @Expose
    var eventDate: Long? = null
    @SerializedName("operator")
    @Expose
    var operator: String? = null
}
