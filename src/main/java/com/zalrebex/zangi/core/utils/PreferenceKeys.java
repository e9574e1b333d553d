/*
 * String keys for stored settings, such as server expiration time, registration id, app and SDK
 * versions, display size and OS, plus UNSET_VALUE, a null constant.
 */
package com.zalrebex.zangi.core.utils;

public class PreferenceKeys {
    public static final String UNSET_VALUE = null;

    public static String SERVER_EXPIRATION_TIME_KEY = "onServerExpirationTimeMs";
    public static String REGISTRATION_ID_KEY = "registration_id";
    public static String APP_VERSION_KEY = "appVersion";
    public static String SDK_VERSION_KEY = "sdkVersion";
    public static String DISPLAY_SIZE_KEY = "DISPLAY_SIZE";
    public static String PHONE_MOBILE_OS = "PHONE_MOBILE_OS";

}
