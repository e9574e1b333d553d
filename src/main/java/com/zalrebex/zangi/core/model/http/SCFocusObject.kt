/*
 * Focus text with a nullable privacy flag that defaults to false.
 */
package com.zalrebex.zangi.core.model.http

class SCFocusObject {
    var isPrivate: Boolean? = false
    var focus: String? = ""
}
