/*
 * Serializable record of a profile field: numeric id, integer type and nullable text.
 */
package com.zalrebex.zangi.core.model.contact

import java.io.Serializable

class AdditionalProfileField : Serializable {
    var id: Long = 0
    var type: Int = 0
    var other: String? = ""

}
