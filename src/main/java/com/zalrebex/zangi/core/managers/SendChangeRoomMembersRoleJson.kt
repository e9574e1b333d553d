/*
 * Role-change request for a list of members in one room, serialized to JSON by Jackson.
 */
package com.zalrebex.zangi.core.managers

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException

class SendChangeRoomMembersRoleJson(var requestId: String, var room_name: String, var command: Int, var role: Int, var members: List<String>) {
    @JsonIgnore
    fun toJsonString(): String? {
        val mapper = ObjectMapper()
        var jsonString: String? = null
        try {
            // The members list is written as a JSON array; on IOException the method returns null.
            jsonString = mapper.writeValueAsString(this)
        } catch (e: IOException) {
        }
        return jsonString
    }
}
