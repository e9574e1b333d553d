/*
 * Small string helpers for cleaning up whitespace, parsing numbers with a fallback instead of an
 * exception, and producing random tokens.
 */
package com.zalrebex.zangi.core.utils;

import android.text.TextUtils;

import java.security.SecureRandom;

public class StringUtils {

    static SecureRandom random = new SecureRandom();
    final static String KEY = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public static String normalizeSpaces(String data) {
        // Only the space character is collapsed, e.g. "  a   b " becomes "a b"; tabs and newlines
        // between words stay.
        return data.trim().replaceAll(" +", " ");
    }

    public static boolean isEmpty(String string) {
        return TextUtils.isEmpty(string);
    }

    public static long parseLongOrDefault(String value, long defaultNumber) {
        try {
            if (isEmpty(value)) return defaultNumber;

            // A leading plus is stripped, so "+123" gives 123, while "+" alone leaves an empty
            // string that fails to parse and yields the default.
            if (value.startsWith("+")) {
                return Long.parseLong(value.substring(1));
            }
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultNumber;
        }
    }

    public static int parseIntOrDefault(String value, int defaultNumber) {
        try {
            if (isEmpty(value)) return defaultNumber;

            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultNumber;
        }
    }

    public static String randomAlphanumeric(final int count) {
        final StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; ++i) {
            // Each character is drawn uniformly from the 62 in KEY using SecureRandom; a count of
            // 0 gives an empty string.
            builder.append(KEY.charAt(random.nextInt(KEY.length())));
        }
        return builder.toString();
    }

    public static String emptyString() {
        return "";
    }

    public static CharSequence emptyText() {
        return emptyString();
    }
}
