/*
 * Gson model of a rates reply: currency code and rate as strings, a top list and a local entry of
 * RatesListItem, and a list of RateCountry rows.
 */
package com.zalrebex.zangi.core.model.http

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RateResponse {
    @SerializedName("currenciesCode")
    @Expose
    var currenciesCode: String? = null

    @SerializedName("currenciesRate")
    @Expose
    var currenciesRate: String? = null

    @SerializedName("topRateList")
    @Expose
    var topRateList: List<RatesListItem>? = null

    /**
     * A single item rather than a list; null when the key is missing.
     */
    @SerializedName("localRate")
    @Expose
    var localRate: RatesListItem? = null

    @SerializedName("countryList")
    @Expose
    var countryList: List<RateCountry>? = null
}
