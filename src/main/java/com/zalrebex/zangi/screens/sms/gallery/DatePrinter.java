package com.zalrebex.zangi.screens.sms.gallery;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates with one pattern, time zone and locale; safe to share between threads.
 */
class DatePrinter {
    private final String pattern;
    private final TimeZone timeZone;
    private final Locale locale;
    private final SimpleDateFormat format;

    DatePrinter(String pattern, TimeZone timeZone, Locale locale) {
        this.pattern = pattern;
        // The resolved defaults are stored, so equals, hashCode and the getters see the actual
        // zone and locale.
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
        this.locale = locale != null ? locale : Locale.getDefault();
        format = new SimpleDateFormat(pattern, this.locale);
        format.setTimeZone(this.timeZone);
    }

    /**
     * Synchronized because SimpleDateFormat is not safe for concurrent use.
     */
    public synchronized String format(Date date) {
        return format.format(date);
    }

    /**
     * Takes a Date, a Calendar or a Long of milliseconds.
     */
    public synchronized StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        // A Calendar is printed by its instant in this printer's zone, not in the Calendar's own
        // zone.
        if (obj instanceof Calendar) {
            obj = ((Calendar) obj).getTime();
        } else if (obj instanceof Long) {
            obj = new Date((Long) obj);
        }
        return format.format(obj, toAppendTo, pos);
    }

    public String getPattern() {
        return pattern;
    }

    public Locale getLocale() {
        return locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DatePrinter)) {
            return false;
        }
        DatePrinter other = (DatePrinter) obj;
        return pattern.equals(other.pattern) && timeZone.equals(other.timeZone) && locale.equals(other.locale);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal printers hash alike.
        return pattern.hashCode() + 13 * (timeZone.hashCode() + 13 * locale.hashCode());
    }
}
