/*
 * Turns epoch-millisecond timestamps into short display strings and hands out date patterns chosen
 * from the app's stored language code. The init block calls setLocale, which reads the language
 * setting and builds the four cached formatters (time of day, weekday, day-month, two-digit-year
 * date). formatTimestamp and formatTimeWithPattern read those formatters, so setLocale must have
 * run at least once. Errors while formatting are logged and turned into an empty string.
 */
package com.zalrebex.zangi.utils

import android.content.res.Resources
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.sms.gallery.CachedDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

object AppFormats {
    private val logTag: String = AppFormats::class.java.canonicalName

    private lateinit var fDay: CachedDateFormat
    private lateinit var fWeek: CachedDateFormat
    private lateinit var fMonth: CachedDateFormat
    private lateinit var fYear: CachedDateFormat

    /**
     * Picks the formatter from the gap between the timestamp and now. A gap of 365 days or more
     * either way gives the dotted date, and the same calendar day gives the time. Yesterday gives
     * the time when under eight hours old, otherwise the weekday. Two to six days back gives the
     * weekday, and anything else gives the day and month. Example: today is day 100 and the
     * timestamp falls on day 96, so difDay is -4 and the weekday is shown.
     */
    fun formatTimestamp(timestamp: Long): String {
        try {
            val c = Calendar.getInstance()
            // Today's day is read before the same Calendar is moved to the timestamp.
            val day = c[Calendar.DAY_OF_YEAR]

            c.timeInMillis = timestamp
            val difDay = c[Calendar.DAY_OF_YEAR] - day
            // 365 days in milliseconds, 31,536,000,000, with no leap day.
            val year: Long = 60L * 60 * 24 * 365 * 1000

            if (abs(System.currentTimeMillis() - timestamp) >= year) {
                return fYear.formatDate(Date(timestamp))
            }

            return when (difDay) {
                0 -> fDay.formatDate(Date(timestamp))
                -1 -> if (System.currentTimeMillis() - timestamp < 28800000) {//8 hour
                    fDay.formatDate(Date(timestamp))
                } else {
                    fWeek.formatDate(Date(timestamp))
                }
                else -> if (difDay > -7 && difDay <= -1) {
                    fWeek.formatDate(Date(timestamp))
                } else {
                    fMonth.formatDate(Date(timestamp))
                }
            }
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }
        return ""
    }

    private var formatUsDate = "MM/dd/yyyy"
    private var formatEuDate = "dd/MM/yyyy"
    private var formatDotDate = "dd.MM.yyyy"
    private var formatMonthDay = "MMM dd"
    private var formatDayMonth = "dd MMM"
    private var formatDmySlash = "dd/MM/yyyy"

    fun getFormatDmySlash() = formatDmySlash

    private var languageCode: String = "en";

    init {
        setLocale(Locale.getDefault())
    }

    /**
     * Matching is by substring on the stored code; for example "ru" yields dd/MM/yyyy and "de"
     * yields dd.MM.yyyy.
     */
    fun getDateFormat(): String {
        val format: String?
        if (languageCode.contains("en") || languageCode.contains("default")) {
            format = formatUsDate
        } else if (languageCode.contains("ru") || languageCode.contains("hy") || languageCode.contains("uk")) {
            format = formatEuDate
        } else {
            format = formatDotDate
        }
        return format
    }

    fun formatTimeWithPattern(timestamp: Long, pattern: String) : String {
        try {
            val c = Calendar.getInstance()
            c.timeInMillis = timestamp
            return when (pattern) {
                "h:mm a" -> fDay.formatDate(Date(timestamp))
                else -> fDay.formatDate(Date(timestamp))
            }
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }
        return ""
    }

    private fun createFormatter(loc: Locale, pattern: String): CachedDateFormat {
        return CachedDateFormat.getInstance(pattern, loc)
    }

    /**
     * The stored language code drives getDateFormat and getMonthDayFormat, while loc drives the
     * formatters; "default" is replaced by the system's language. The 12- or 24-hour choice is
     * read only here, so a later change needs another call.
     */
    fun setLocale(loc: Locale) {
        languageCode = BaseCallScreenFragment.getSettings().getString(AppConstants.languageCodeKey, "")
        if (languageCode == "default") {
            languageCode = Resources.getSystem().configuration?.locale?.language!!.toString()
        }
        fDay =
            if (DateTimeUtils.is12HourFormat()) createFormatter(loc, "h:mm a") else createFormatter(
                loc,
                "HH:mm"
            )
        fWeek = createFormatter(loc, "EEE")
        fMonth = createFormatter(loc, "dd MMM")
        fYear = createFormatter(loc, "dd.MM.yy")
    }

    fun getMonthDayFormat() : String {
        var format: String? = formatDayMonth
        if (languageCode.contains("en") || languageCode.contains("hy") || languageCode.contains("tl")) {
            format = formatMonthDay
        }
        return format!!
    }
}
