/*
 * Room deletion request carrying the room name and an email, serialized to JSON by Jackson.
 */
package com.zalrebex.zangi.core.managers

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException

class SendDeleteRoomJson(var requestId: String, var room_name: String, var email: String) {

    @JsonIgnore
    fun toJsonString(): String? {
        val mapper = ObjectMapper()
        var jsonString: String? = null
        try {
            // An IOException here yields a null result rather than an exception.
            jsonString = mapper.writeValueAsString(this)
        } catch (e: IOException) {
        }
        return jsonString
    }
}
