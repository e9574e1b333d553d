/*
 * Pairs a privacy flag with a non-null list of string codes.
 */
package com.zalrebex.zangi.core.model.http

import java.util.ArrayList

class SCLangAndCountryObject {
    var isPrivate: Boolean = false
    var codes: ArrayList<String> = ArrayList()
}
