/*
 * Static shortcuts that write strings and read booleans through the engine's transport service
 * settings, passing the caller's default to each read.
 */
package com.zalrebex.zangi.core.utils;

import com.zalrebex.zangi.ZangiEngine;

public class PreferencesHelper {
    public static void putString(String key, String value) {
        ZangiEngine.getInstance().getTransportService().saveSetting(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return ZangiEngine.getInstance().getTransportService().getBooleanSetting(key, defaultValue);
    }
}
