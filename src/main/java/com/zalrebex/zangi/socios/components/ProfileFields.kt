/*
 * Holds nullable profile texts that start empty, plus a dirty flag that the class never sets
 * itself.
 */
package com.zalrebex.zangi.socios.components

class ProfileFields {
    var name: String? = ""
    var email: String? = ""
    var phone: String? = ""
    var address: String? = ""
    var notes: String? = ""

    var dirty: Boolean = false
}
