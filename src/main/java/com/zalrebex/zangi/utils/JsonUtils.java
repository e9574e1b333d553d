/*
 * Serializes any object to a JSON string with a new Jackson ObjectMapper on each call, logs the
 * result and returns null when serialization fails.
 */
package com.zalrebex.zangi.utils;

import com.zalrebex.zangi.core.utils.Logger;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonUtils {
    public static String toJson(Object obj) {
        String json = null;

        // Built fresh on every call, so no mapper state is shared between calls.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        try {
            // Jackson's JsonProcessingException extends IOException, so a serialization failure
            // lands in the catch below and the method returns null.
            json = mapper.writeValueAsString(obj);
            Logger.info("P2PLog", "Parsing json  "+json);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return json;
    }
}
