/*
 * Gson-mapped pair of a number and a status, used as the elements of participantMuteMap in
 * conference messages.
 */
package com.zalrebex.zangi.core.Signaling

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ConferenceMut {

    @SerializedName("number")
    @Expose
    var number: String? = null

    @SerializedName("status")
    @Expose
    var status: String? = null
}
