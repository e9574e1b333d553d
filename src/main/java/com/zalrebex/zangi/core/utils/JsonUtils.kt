/*
 * Converts lists, maps and byte arrays to and from JSON, using one shared Jackson ObjectMapper and
 * one shared Gson held in the companion. Maps and TypeReference reads go through Jackson with the
 * lenient settings applied in init. Lists and class-based reads go through Gson. Null input yields
 * null, and the reading methods and toJsonList log failures under the Json tag and return null.
 */
package com.zalrebex.zangi.core.utils

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import java.nio.charset.Charset

class JsonUtils {

    /**
     * Subclassing TypeReference keeps the HashMap<String, Any> type argument available at runtime,
     * so Jackson can build that map type in parseMap.
     */
    class MapTypeReference : TypeReference<HashMap<String, Any>>()

    companion object {
        private val objectMapper = ObjectMapper()
        private val gson = Gson()

        init {
            objectMapper.apply {
                // With these settings Jackson accepts a backslash before any character and raw
                // control characters inside strings. It also ignores JSON fields that have no
                // matching property in the target type.
                configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true)
                configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true)
            }
        }

        fun toJsonArray(list: ArrayList<Any>?): String? {
            list ?: return null
            return gson.toJson(list).toString()
        }

        fun toJsonStringList(list: List<String?>?): String? {
            list ?: return null
            return gson.toJson(list)
        }

        fun toJsonMap(map: Map<String, Any?>?): String? {
            map ?: return null
            // Unlike the reading methods, this catches no exception, so a serialization failure
            // reaches the caller.
            return objectMapper.writeValueAsString(map)
        }

        fun parseMap(s: String?): HashMap<String, Any>? {
            s ?: return null
            return try {
                val map: HashMap<String, Any> = objectMapper.readValue(s, MapTypeReference())
                map
            } catch (e: Exception) {
                Logger.error(tag, e.localizedMessage)
                null
            }
        }

        fun toJsonList(list: List<Any>): String? {
            return try {
                Gson().toJson(list)
            } catch (e: Exception) {
                Logger.error(tag, e.localizedMessage)
                null
            }
        }

        fun <T> fromBytes(bs: ByteArray?, classOfT: Class<T>): T? {
            bs ?: return null
            try {
                // The bytes are decoded as UTF-8 before Gson parses them into classOfT.
                return gson.fromJson(String(bs, Charset.forName("UTF-8")), classOfT)
            } catch (e: Exception) {
                Logger.error(tag, e.localizedMessage)
                return null
            }
        }

        fun <T> fromBytesWithType(bs: ByteArray?, typeOfT: TypeReference<T>): T? {
            bs ?: return null
            try {
                return objectMapper.readValue<T>(bs, typeOfT)
            } catch (e: Exception) {
                Logger.error(tag, e.localizedMessage)
                return null
            }
        }
    }
}
