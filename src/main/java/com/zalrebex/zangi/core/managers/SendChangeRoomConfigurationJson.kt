/*
 * Room configuration request pairing a command code with an allow value, serialized to JSON with
 * Jackson.
 */
package com.zalrebex.zangi.core.managers

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException

class SendChangeRoomConfigurationJson(var requestId: String, var room_name: String, var command: Int, var allow: Int) {
    @JsonIgnore
    fun toJsonString(): String? {
        val mapper = ObjectMapper()
        var jsonString: String? = null
        try {
            // On IOException the exception is swallowed and null is returned.
            jsonString = mapper.writeValueAsString(this)
        } catch (e: IOException) {
        }
        return jsonString
    }
}
