/*
 * Carries the sign-in result, whose string fields start as empty text and may be set to null.
 */
package com.zalrebex.zangi.core.model.http

import java.util.ArrayList

class SignInResponse {

    var accessToken: String? = ""

    var prefix: String? = ""

    var number: String? = ""

    var inviteUrl: String? = ""

    var email: String? = ""

    var sponsor: String? = ""

    /**
     * Unlike the string fields, this list starts null until a network list is assigned.
     */
    var virtualNetworkList : ArrayList<VirtualNetwork>? = null
}
