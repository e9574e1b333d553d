package com.zalrebex.zangi.utils

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.DateFormatHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Dates and times as the chat, call and feed screens show them. Day headers are cached per day;
 * resetCache drops them when the date, time or time zone changes.
 */
object DateTimeUtils {
    /**
     * 48 hours in milliseconds: 172,800,000.
     */
    private const val HOURS_48 = 48L * 60 * 60 * 1000
    /**
     * Keyed by the day's start, so every message of one day shares one header string.
     */
    private val dayCache = ConcurrentHashMap<Long, String>()

    /** Whether the device shows times on a 12-hour clock. */
    @JvmStatic
    fun is12HourFormat(): Boolean = !DateFormat.is24HourFormat(MainApplication.context)

    @JvmStatic
    fun resetCache() {
        dayCache.clear()
    }

    /** A message sent less than 48 hours ago (messages younger than that can still be removed for everyone). */
    @JvmStatic
    fun isWithin48Hours(time: Long): Boolean = System.currentTimeMillis() - time < HOURS_48

    /** A length of time as "m:ss", or "h:mm:ss" from an hour on; negative lengths count as 0. */
    @JvmStatic
    fun formatDuration(millis: Long): String {
        // Example: 3,725,000 ms is 3725 s and gives "1:02:05"; 65,000 ms gives "1:05". Any part of
        // a second is dropped.
        val total = maxOf(0L, millis) / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        // Locale.ENGLISH keeps the digits ASCII whatever the device language.
        return if (h > 0) String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ENGLISH, "%d:%02d", m, s)
    }

    /** The time of day, "3:05 PM" or "15:05" after the device's clock setting. */
    @JvmStatic
    fun formatTimeWithSuffix(time: Long, context: Context?): String {
        val pattern = if (is12HourFormat()) "h:mm a" else "HH:mm"
        // A new formatter on each call, since SimpleDateFormat isn't thread-safe and the method
        // may be called from any thread.
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))
    }

    @JvmStatic
    fun formatMessageTime(time: Long, context: Context?): String = formatTimeWithSuffix(time, context)

    @JvmStatic
    fun getTimeForConversation(time: Long, context: Context?): String = formatTimeWithSuffix(time, context)

    /** The day time falls on, as a day header: "Today", "Yesterday", else the date (with the year when it isn't this year's). */
    @JvmStatic
    fun formatRelativeDate(context: Context?, time: Long): String {
        val dayStart = MediaSender.getDayStartMillis(time)
        // A cached label is kept until resetCache, "Today" and "Yesterday" included, though these
        // depend on the current day.
        return dayCache.getOrPut(dayStart) {
            val now = System.currentTimeMillis()
            val today = MediaSender.getDayStartMillis(now)
            // today - 1 is the last millisecond of yesterday, so its day start is yesterday's.
            if (dayStart == today || dayStart == MediaSender.getDayStartMillis(today - 1)) {
                // At DAY_IN_MILLIS resolution this gives "Today" or "Yesterday" in the device's
                // language.
                DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString()
            } else {
                // Both years are taken in the default time zone.
                val sameYear = Calendar.getInstance().apply { timeInMillis = time }.get(Calendar.YEAR) ==
                        Calendar.getInstance().get(Calendar.YEAR)
                var flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
                flags = flags or if (sameYear) DateUtils.FORMAT_NO_YEAR else DateUtils.FORMAT_SHOW_YEAR
                // Falls back to the application context when none is passed.
                DateUtils.formatDateTime(context ?: MainApplication.context, time, flags)
            }
        }
    }

    /** A moment such as a last visit: its day header and its time, "Yesterday, 15:05". */
    @JvmStatic
    fun formatMessageDate(context: Context?, calendar: Calendar): String {
        val time = calendar.timeInMillis
        return formatRelativeDate(context, time) + ", " + formatTimeWithSuffix(time, context)
    }

    /** Date and time of a call or a status change, "05/03/24 ,  14:30". */
    @JvmStatic
    fun formatCallTime(time: Long, context: Context): String = DateFormatHelper.formatDateTime(time, context)

    @JvmStatic
    fun formatDateTimeWithTimeFormat(time: Long, context: Context): String = DateFormatHelper.formatDateTime(time, context)

    /** A list row's date: the time today, the weekday within the week, else day and month. */
    @JvmStatic
    fun formatDate(time: Long): String = AppFormats.formatTimestamp(time)

    /** Day and month in the order the app's language writes them ("Mar 05" or "05 Mar"); "" without a date. */
    @JvmStatic
    fun formatShortDate(time: Long?): String {
        if (time == null) return ""
        return SimpleDateFormat(AppFormats.getMonthDayFormat(), Locale.getDefault()).format(Date(time))
    }
}
