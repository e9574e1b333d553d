/*
 * Holds group metadata that toJsonString serializes with Jackson, returning null after logging
 * when serialization throws.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.core.utils.Logger
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.io.Serializable

class GroupInfoJson : Serializable {
    var roomUid: String? = null

    var type: Int = 0
    var email: String? = null
    var title: String? = null
    var description: String? = null
    var avatarSize: Long = 0
    private val TAG = GroupInfoJson::class.java.canonicalName
    /**
     * members and owners default to empty lists, so they serialize as [] when never set.
     */
    var members: List<String> = ArrayList()
    var owners: List<String> = ArrayList()

    @JsonIgnore
    fun toJsonString(): String? {
        val mapper = ObjectMapper()
        var json: String?
        try {
            json = mapper.writeValueAsString(this)
        } catch (e: IOException) {
            json = null
            Logger.error(TAG, e.message, e)
        }

        return json
    }
}
