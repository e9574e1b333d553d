/*
 * Pairs a username with a device token; both start as empty strings.
 */
package com.zalrebex.zangi.core.model.http

class EmailRegistrationResponse {
    var username: String? = ""
    var deviceToken: String? = ""

    constructor(username:String, deviceToken: String){
        this.username = username
        this.deviceToken = deviceToken
    }

    /**
     * The no-argument constructor keeps both fields as empty strings.
     */
    constructor()
}
