/*
 * Holds non-null first and last name strings with a privacy flag.
 */
package com.zalrebex.zangi.core.model.http

class SCNameObject {
    var isPrivate: Boolean = false
    var firstname: String = ""
    var lastname: String = ""
}
