package com.zalrebex.zangi.screens.sms.gallery;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses dates written with one pattern, time zone and locale; two-digit years fall in the
 * hundred years from centuryStart when it is given. Safe to share between threads.
 */
class DateParser {
    private final SimpleDateFormat format;

    DateParser(String pattern, TimeZone timeZone, Locale locale, Date centuryStart) {
        format = new SimpleDateFormat(pattern, locale != null ? locale : Locale.getDefault());
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        // Out-of-range fields such as month 13 fail the parse instead of rolling into the next
        // year.
        format.setLenient(false);
        if (centuryStart != null) {
            format.set2DigitYearStart(centuryStart);
        }
    }

    /**
     * Synchronized because SimpleDateFormat keeps working state and is not safe for concurrent
     * use.
     */
    public synchronized Object parseObject(String source, ParsePosition pos) {
        return format.parse(source, pos);
    }
}
