package com.zalrebex.zangi.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.zalrebex.zangi.utils.AppFormats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/** The dates the chat list, the recent calls and the conversation list rows show. */
@RunWith(RobolectricTestRunner.class)
public class ChatDateFormatTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Context context;

    @Before
    public void twentyFourHourClock() {
        context = RuntimeEnvironment.getApplication();
        // The system clock setting decides between 24- and 12-hour times. The expected patterns
        // below use HH, so the tests start at 24.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    private static String format(String pattern, long time) {
        // Expected text, formatted in English in the default time zone.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(time));
    }

    @Test
    public void aChatRowShowsTheTimeTodayTheWeekdayThisWeekElseTheDate() {
        long now = System.currentTimeMillis();
        long threeDaysAgo = now - 3 * DAY;
        long tenDaysAgo = now - 10 * DAY;
        long tomorrow = now + DAY;

        // One second back shows as HH:mm, three days back as the weekday name, and ten days back
        // as dd.MM.yy.
        assertEquals(format("HH:mm", now - 1000), DateFormatHelper.formatRelative(now - 1000, context));
        assertEquals(format("EEEE", threeDaysAgo), DateFormatHelper.formatRelative(threeDaysAgo, context));
        assertEquals(format("dd.MM.yy", tenDaysAgo), DateFormatHelper.formatRelative(tenDaysAgo, context));
        // A time in the future also falls back to the full date.
        assertEquals(format("dd.MM.yy", tomorrow), DateFormatHelper.formatRelative(tomorrow, context));
    }

    @Test
    public void aRecentCallShowsDateAndTimeAfterTheClockSetting() {
        long time = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30).getTimeInMillis();

        // Day/month/two-digit year, then " ,  " with two spaces, then the time.
        assertEquals("05/03/24 ,  14:30", DateFormatHelper.formatDateTime(time, context));

        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        // Under the 12-hour setting 14:30 shows as 2:30. Only the prefix is checked, so whatever
        // follows the time is left open.
        assertTrue(DateFormatHelper.formatDateTime(time, context).startsWith("05/03/24 ,  2:30"));
    }

    @Test
    public void aConversationRowShowsTheTimeTodayElseDayAndMonthElseTheYear() {
        // The locale is set so month names match the English expected text.
        AppFormats.INSTANCE.setLocale(Locale.ENGLISH);
        long now = System.currentTimeMillis();
        long monthAgo = now - 30 * DAY;
        // 2 × 365 days back, which lands in an earlier calendar year.
        long twoYearsAgo = now - 2 * 365 * DAY;

        assertEquals(format("HH:mm", now), AppFormats.INSTANCE.formatTimestamp(now));
        assertEquals(format("dd MMM", monthAgo), AppFormats.INSTANCE.formatTimestamp(monthAgo));
        assertEquals(format("dd.MM.yy", twoYearsAgo), AppFormats.INSTANCE.formatTimestamp(twoYearsAgo));
    }
}
