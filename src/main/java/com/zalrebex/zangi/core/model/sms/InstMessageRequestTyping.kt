/*
 * Request model whose toJsonString writes to, is_group and email as a flat JSON object of string
 * values.
 */
package com.zalrebex.zangi.core.model.sms

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException

class InstMessageRequestTyping(var to: String, var isGroup: Int, var email: String) {

    @JsonIgnore
    fun toJsonString(): String? {
        val map = HashMap<String, String>()
        map["to"] = to
        map["is_group"] = Integer.toString(this.isGroup)
        map["email"] = email
        val mapper = ObjectMapper()
        var json: String? = null
        try {
            // On an IOException the result stays null and nothing is logged.
            json = mapper.writeValueAsString(map)
        } catch (e: IOException) {
        }

        return json
    }

    override fun toString(): String {
        return "InstMessageRequestTyping(to='$to', isGroup=$isGroup, email='$email')"
    }
}
