/*
 * Holds one search result as nine nullable strings, all starting null, so any field left unset
 * reads as null.
 */
package com.zalrebex.zangi.core.model.http

class ScSearchResultObj {
    var avatar: String? = null
    var country: String? = null
    var email: String? = null
    var expertise: String? = null
    var firstname: String? = null
    var focus: String? = null
    var lastname: String? = null
    var nickname: String? = null
    var number: String? = null
}
