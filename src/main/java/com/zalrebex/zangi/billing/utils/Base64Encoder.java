package com.zalrebex.zangi.billing.utils;

import android.util.Base64;

/**
 * Base64 text of bytes, on one line, as the billing request's extra data carries it.
 */
public class Base64Encoder {
    public static String encode(byte[] data) {
        // NO_WRAP keeps the output on one line, with no line breaks inserted.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
