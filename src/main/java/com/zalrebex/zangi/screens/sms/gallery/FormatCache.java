package com.zalrebex.zangi.screens.sms.gallery;

import java.text.Format;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps one format per pattern, time zone and locale; a null zone or locale stands for the
 * default one.
 */
abstract class FormatCache<F extends Format> {
    private final ConcurrentMap<String, F> instances = new ConcurrentHashMap<>();

    protected abstract F createInstance(String pattern, TimeZone timeZone, Locale locale);

    public F getInstance(final String pattern, TimeZone timeZone, Locale locale) {
        if (pattern == null) {
            throw new NullPointerException("pattern must not be null");
        }
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // For example "[HH:mm, UTC, en_US]". Built after defaults are filled in, so null and the
        // explicit default share one entry.
        final String key = Arrays.asList(pattern, timeZone.getID(), locale.toString()).toString();
        F format = instances.get(key);
        if (format == null) {
            format = createInstance(pattern, timeZone, locale);
            // Two threads may both create one; the first stored wins and both return it, so a key
            // never maps to two instances.
            final F previous = instances.putIfAbsent(key, format);
            if (previous != null) {
                format = previous;
            }
        }
        return format;
    }
}
