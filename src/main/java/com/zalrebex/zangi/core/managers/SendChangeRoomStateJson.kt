/*
 * Room state request holding a command code and a role value, serialized to JSON by Jackson.
 */
package com.zalrebex.zangi.core.managers

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException

class SendChangeRoomStateJson(var requestId: String, var room_name: String, var command: Int, var role: Int) {

    @JsonIgnore
    fun toJsonString(): String? {
        val mapper = ObjectMapper()
        var jsonString: String? = null
        try {
            // Failures raising IOException are swallowed, so null is returned instead.
            jsonString = mapper.writeValueAsString(this)
        } catch (e: IOException) {
        }
        return jsonString
    }
}
