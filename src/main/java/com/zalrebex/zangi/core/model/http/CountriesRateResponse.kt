/*
 * Rate reply holding a code, a rate string, a top list and per-country items.
 */
package com.zalrebex.zangi.core.model.http

class CountriesRateResponse {
    var code: String = ""
    var rate: String = ""
    var top: ArrayList<String> = arrayListOf()
    var countries: ArrayList<CountriesRateResponseItem> = arrayListOf()
}
