/*
 * Carries an integer id list, an other string and a privacy flag, all nullable.
 */
package com.zalrebex.zangi.core.model.http

import java.util.ArrayList

class SCObjectContainIdsList {
    var isPrivate: Boolean? = false
    var other: String? = ""
    var ids: ArrayList<Int>? = ArrayList<Int>()
}
