/*
 * Gson-mapped object with nullable "id" and "number" JSON keys, both marked @Expose.
 */
package com.zalrebex.zangi.core.managers

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MemberStreamId {
    @Expose
    @SerializedName("id")
    var id: Int? = null

    @Expose
    @SerializedName("number")
    var number: String? = null
}
