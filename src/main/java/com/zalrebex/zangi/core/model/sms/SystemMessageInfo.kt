/*
 * Plain holder for a system message's label, number, image and verified flag, all null until set.
 */
package com.zalrebex.zangi.core.model.sms

class SystemMessageInfo {
    var label: String? = null
    var number: String? = null
    var image: ImageSystemMessage? = null
    var verified: Boolean? = null
}
