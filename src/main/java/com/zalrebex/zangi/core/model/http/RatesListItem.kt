/*
 * Gson model for one rate entry: codes, description, landline and mobile values, and a nested
 * Price list with one price per destination.
 */
package com.zalrebex.zangi.core.model.http

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RatesListItem {
    @SerializedName("code")
    @Expose
    var code: String? = null

    @SerializedName("phoneCode")
    @Expose
    var phoneCode: String? = null

    @SerializedName("description")
    @Expose
    var description: String? = null

    /**
     * A String here, while mobile below is a Double, so the two need parsing before they can be
     * compared.
     */
    @SerializedName("landline")
    @Expose
    var landline: String? = null

    @SerializedName("mobile")
    @Expose
    var mobile: Double? = null

    @SerializedName("prices")
    @Expose
    var prices: List<Price>? = null

    /**
     * A nested class referenced as RatesListItem.Price, holding a code, a destination and a
     * nullable Double price.
     */
    class Price {
        @SerializedName("code")
        @Expose
        var code: String? = null

        @SerializedName("destination")
        @Expose
        var destination: String? = null

        @SerializedName("price")
        @Expose
        var price: Double? = null
    }
}
