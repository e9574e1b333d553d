/*
 * Rate details for a single country: its description and codes, a rate, and a list of
 * CountryPriceItems.
 */
package com.zalrebex.zangi.core.model.http

class CountryRateResponse {
     var description: String = ""
     var countryCode: String = ""
     var rate: Double = 0.0
    var code: String = ""
     var price : ArrayList<CountryPriceItems> = arrayListOf()
}
