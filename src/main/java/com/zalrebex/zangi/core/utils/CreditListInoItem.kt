/*
 * Gson model of one credit entry, holding amount, currency, method and paymentDate under the JSON
 * keys named by @SerializedName. A key missing from the input leaves its field null.
 */
package com.zalrebex.zangi.core.utils

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CreditListInoItem {
    @SerializedName("amount")
    @Expose
    var amount: String? = null
    @SerializedName("currency")
    @Expose
    var currency: String? = null
    @SerializedName("method")
    @Expose
    var method: String? = null
    @SerializedName("paymentDate")
    @Expose
    var paymentDate: Long? = null
}
