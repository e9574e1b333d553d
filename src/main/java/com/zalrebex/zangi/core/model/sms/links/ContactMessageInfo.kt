/*
 * Serializable contact entry, the element type read through ContactMessageInfoTypeReference. Every
 * field is nullable. The empty constructor leaves them all null, and the second constructor sets
 * all five at once.
 */
package com.zalrebex.zangi.core.model.sms.links

import java.io.Serializable

class ContactMessageInfo : Serializable {
    var fullNumber: String? = null
    var number: String? = null
    var email: String? = null
    var type: String? = null
    var zangi: Boolean? = null

    constructor()

    constructor(fullNumber: String, number: String, email: String, type: String, zangi: Boolean) {
        this.fullNumber = fullNumber
        this.number = number
        this.email = email
        this.type = type
        this.zangi = zangi
    }
}
