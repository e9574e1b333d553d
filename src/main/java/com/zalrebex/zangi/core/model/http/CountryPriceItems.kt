/*
 * One priced destination entry: a code, destination text and a price defaulting to 0.0.
 */
package com.zalrebex.zangi.core.model.http

class CountryPriceItems {
    var code: String = ""
    var price: Double = 0.0
    var destination: String = ""

}
