/*
 * Holds a nullable integer id list with a nullable privacy flag.
 */
package com.zalrebex.zangi.core.model.http

import java.util.ArrayList

class SCOnliIdObject {
    var isPrivate: Boolean? = false
    var ids: ArrayList<Int>? = ArrayList<Int>()
}
