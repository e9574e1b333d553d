/*
 * Holds four nullable sponsor strings, each starting as empty text.
 */
package com.zalrebex.zangi.core.model.http

class SponsorResponse {
    var username: String? = ""

    var nickname: String? = ""

    var email: String? = ""

    var referenceCode: String? = ""
}
