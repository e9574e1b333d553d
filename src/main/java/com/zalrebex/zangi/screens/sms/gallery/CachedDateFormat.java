/*
 * Formats and parses dates with one DatePrinter and one DateParser built from the same pattern,
 * time zone and locale. Instances come from the static FormatCache through getInstance, which
 * passes a null time zone; the protected constructors are reached through the cache's
 * createInstance. Formatting goes to the printer and parsing to the parser, while equality,
 * hashing and toString depend on the printer alone.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CachedDateFormat extends Format {

    private static final long serialVersionUID = 2L;

    private final DatePrinter printer;

    /**
     * Builds instances with the three-argument constructor, so formats obtained from this cache
     * are created with a null century start.
     */
    private static final FormatCache<CachedDateFormat> cache =
            new FormatCache<CachedDateFormat>() {
                @Override
                protected CachedDateFormat createInstance(
                        String pattern, TimeZone timeZone, Locale locale) {
                    return new CachedDateFormat(pattern, timeZone, locale);
                }
            };

    public static CachedDateFormat getInstance(final String pattern, final Locale locale) {
        return cache.getInstance(pattern, null, locale);
    }

    protected CachedDateFormat(final String pattern, final TimeZone timeZone, final Locale locale) {
        this(pattern, timeZone, locale, null);
    }

    protected CachedDateFormat(
            final String pattern, final TimeZone timeZone, final Locale locale, final Date centuryStart) {
        printer = new DatePrinter(pattern, timeZone, locale);
        // centuryStart reaches only the parser; the printer is built without it.
        parser = new DateParser(pattern, timeZone, locale, centuryStart);
    }

    public String formatDate(Date date) {
        return printer.format(date);
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof CachedDateFormat)) {
            return false;
        }
        final CachedDateFormat rhs = (CachedDateFormat) obj;
        // Two formats with equal printers count as equal whatever their parsers hold, which keeps
        // this consistent with hashCode.
        return printer.equals(rhs.printer);
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        printer.format(obj, toAppendTo, pos);
        // Returns the same buffer it was given, after the printer has appended to it.
        return toAppendTo;
    }

    @Override
    public int hashCode() {
        return printer.hashCode();
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        return parser.parseObject(source, pos);
    }

    @Override
    public String toString() {
        return "FastDateFormat[" + printer.getPattern()
                + "," + printer.getLocale()
                + "," + printer.getTimeZone().getID() + "]";
    }
    private final DateParser parser;
}
