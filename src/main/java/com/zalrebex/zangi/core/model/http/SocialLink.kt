/*
 * Holds one link url with an id starting at -1 and a nullable privacy flag.
 */
package com.zalrebex.zangi.core.model.http

class SocialLink {
    var isPrivate: Boolean? = false
    var url: String? = ""
    var id: Int? = -1
}
