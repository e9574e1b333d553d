/*
 * One country's description, phone and country codes, with numeric mobile and lendline values
 * defaulting to 0.0.
 */
package com.zalrebex.zangi.core.model.http

class CountriesRateResponseItem {
    var description: String = ""
    var phoneCode: String = ""
    var countryCode: String = ""
    var mobile: Double = 0.0
    var lendline: Double = 0.0
}
