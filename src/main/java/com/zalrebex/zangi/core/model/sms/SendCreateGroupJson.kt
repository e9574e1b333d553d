/*
 * Collects the fields of a group-creation request and serializes them to JSON with Jackson.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.core.utils.Logger
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException

class SendCreateGroupJson {
    private val TAG = SendCreateGroupJson::class.java!!.getCanonicalName()
    var roomUid: String? = null
    var title: String? = null
    var avatarSize: Long = 0
    var type: Int = 0
    var description: String? = null
    var email: String? = null
    var members: MutableList<String> = ArrayList<String>()
    var admins: MutableList<String> = ArrayList<String>()

    /**
     * Builds a new ObjectMapper on each call and writes the public properties. members and admins
     * start as empty lists, so they appear as [] rather than null. On failure it logs the error
     * and returns null, so callers must handle a null result.
     */
    @JsonIgnore
    fun toJsonString(): String? {
        val gson = ObjectMapper()
        var str: String? = null
        try {
            str = gson.writeValueAsString(this)
        } catch (e: IOException) {
            Logger.error(TAG, e.message, e)
        }

        return str
    }
}
