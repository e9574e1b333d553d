/*
 * Data class holding a nullable email, its label and a flag; toString lists all three.
 */
package com.zalrebex.zangi.core.model.contact

data class ContactEmail(var email: String? = null,
                        var label: String,
                        var isZangi: Boolean)
{
    override fun toString(): String {
        return "ContactEmail(email=$email, label=$label, isZangi=$isZangi)"
    }
}
