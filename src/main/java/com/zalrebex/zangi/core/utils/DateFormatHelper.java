/*
 * Formats timestamps for display, using the app's saved language code as the locale and the system
 * 12/24-hour setting for times. formatRelative shows a time for today, a weekday name for the rest
 * of the past six days and a short date otherwise, while formatDateTime always shows date and
 * time. The methods share the static calendars and dateFormat, and each call overwrites them, so
 * correct results depend on calls not overlapping across threads.
 */
package com.zalrebex.zangi.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.SystemServiceManager;

import com.zalrebex.sociosnetwork.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateFormatHelper {

    private final static String TAG = "g0";

    /**
     * Holds the timestamp whose DAY_OF_WEEK picks the weekday name in formatRelative.
     */
    protected static Calendar weekCalendar = GregorianCalendar.getInstance();

    static Calendar mainCalendar = new GregorianCalendar();
    static final Calendar todayCalendar = Calendar.getInstance();
    static final Calendar yesterdayCalendar = new GregorianCalendar();

    static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        // Compares day, month and year fields, each read in its own calendar's time zone.
        return (cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
    }

    public static String formatDateTime(long date, Context context) {
        String languageCode = ZangiEngine.getInstance().getProfileService().getString(AppConstants.languageCodeKey, "default");
        // The stored language code, or "default" when none is saved, becomes the locale's language
        // with no region.
        Locale currentLocale = new Locale(languageCode);

        dateFormat = new SimpleDateFormat("dd/MM/yy", currentLocale);
        mainCalendar.setTime(new Date(date));

        // The setting is null when absent, and any value other than "12", including null, selects
        // the 24-hour pattern.
        String strTimeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

        DateFormat format;
        if (strTimeFormat != null && strTimeFormat.equals("12")) {
            format = new SimpleDateFormat("h:mm a", currentLocale);  // 2:30 pm
        } else {
            format = new SimpleDateFormat("HH:mm", currentLocale);  // 14:30
        }
        // The comma is inserted as its own argument, so the result has the shape "dd/MM/yy ,
        // 14:30", with one space before the comma and two after.
        String result = String.format("%s %s  %s", dateFormat.format(mainCalendar.getTime()), ",", format.format(mainCalendar.getTime()));

        return result;
    }

    public static String formatRelative(long date, Context context) {
        long now = System.currentTimeMillis();
        String languageCode = ZangiEngine.getInstance().getProfileService().getString(AppConstants.languageCodeKey, "default");
        Locale currentLocale = new Locale(languageCode);

        dateFormat = new SimpleDateFormat("dd.MM.yy", currentLocale);
        mainCalendar.setTime(new Date(date));
        yesterdayCalendar.setTime(new Date(now - 1 * 24 * 60 * 60 * 1000L));
        todayCalendar.setTimeInMillis(now);

        // Negative for future timestamps, which skip the week branch and show a dd.MM.yy date.
        long time = now - date;

        // The window is under six whole days. A call 2 days ago (time = 172,800,000 ms) shows a
        // weekday name, while one 6 or more days ago shows dd.MM.yy.
        if ((time >= 0) && (time < 6 * 24 * 60 * 60 * 1000L)) {
            weekCalendar.setTimeInMillis(date);
            // todayCalendar is set to the current time above, so isSameDay compares against the
            // current day.
            boolean isToday = DateUtils.isToday(date) || isSameDay(mainCalendar, todayCalendar);
            if (isToday) {
                String strTimeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

                DateFormat format;
                if (strTimeFormat != null && strTimeFormat.equals("12")) {
                    format = new SimpleDateFormat("h:mm a", currentLocale);  // 2:30 pm
                } else {
                    format = new SimpleDateFormat("HH:mm", currentLocale);  // 14:30
                }
                return format.format(mainCalendar.getTime());
            }
            return getDayName(weekCalendar.get(Calendar.DAY_OF_WEEK));
        } else {
            try {
                // Any formatting failure is logged and turned into an empty string.
                return dateFormat.format(mainCalendar.getTime());
            } catch (Exception e) {
                Logger.error(TAG, "crash in Data formatter " + e.getMessage());
                return "";
            }
        }
    }

    /**
     * Maps a Calendar.DAY_OF_WEEK value, from 1 for Sunday through 7 for Saturday, to a localized
     * day name; any other value returns an empty string.
     */
    public static String getDayName(int i) {
        String languageCode = ZangiEngine.getInstance().getProfileService().getString(AppConstants.languageCodeKey, "default");
        Context context = null;
        // A saved language code localizes the context directly, while "default" uses the system
        // configuration's language instead. If setLocale gives no context, the application context
        // is used without localizing.
        if (!languageCode.equals("default")) {
            context = SystemServiceManager.INSTANCE.setLocale(MainApplication.Companion.getContext(), languageCode);
        } else {
            languageCode = Resources.getSystem().getConfiguration().locale.getLanguage();
            context = SystemServiceManager.INSTANCE.setLocale(MainApplication.Companion.getContext(), languageCode);
        }
        if (context == null) {
            context = MainApplication.Companion.getContext();
        }
        String dayName = "";
        switch (i) {
            case 1:
                dayName = context.getResources().getString(R.string.day_sunday);
                break;
            case 2:
                dayName = context.getString(R.string.day_monday);
                break;
            case 3:
                dayName = context.getString(R.string.day_tuesday);
                break;
            case 4:
                dayName = context.getString(R.string.day_wednesday);
                break;
            case 5:
                dayName = context.getString(R.string.day_thursday);
                break;
            case 6:
                dayName = context.getString(R.string.day_friday);
                break;
            case 7:
                dayName = context.getString(R.string.day_saturday);
                break;
        }
        return dayName;
    }
}
