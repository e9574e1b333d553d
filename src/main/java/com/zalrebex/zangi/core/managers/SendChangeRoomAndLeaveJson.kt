/*
 * Request body naming a room, an email and an owner, serialized to JSON with Jackson.
 */
package com.zalrebex.zangi.core.managers

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException

class SendChangeRoomAndLeaveJson(var requestId: String, var room_name: String, var email: String, var owner: String) {

    @JsonIgnore
    fun toJsonString(): String? {
        val mapper = ObjectMapper()
        var jsonString: String? = null
        try {
            // Any IOException is swallowed, leaving the result null for callers to check.
            jsonString = mapper.writeValueAsString(this)
        } catch (e: IOException) {
        }
        return jsonString
    }
}
