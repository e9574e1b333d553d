/*
 * Pairs a privacy flag and a code list with a nullable other string.
 */
package com.zalrebex.zangi.core.model.http

import java.util.ArrayList

class SCLangObject {
    var isPrivate: Boolean = false
    var other: String? = null
    var codes: ArrayList<String> = ArrayList()
}
