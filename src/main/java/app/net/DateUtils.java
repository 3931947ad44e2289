/*
 * Formats Calendar values as fixed-pattern text, parses such text back as UTC, and moves a
 * Calendar between UTC and the local zone. Formatting uses the Calendar's own zone, so the same
 * instant gives UTC text after toUtc and local text after toLocalTime. daysBetween counts calendar
 * days by mapping each date to a UTC midnight.
 */
package app.net;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期工具。数据库里的时间一律是 UTC，形如 SQLite DATETIME('now') 的 "yyyy-MM-dd HH:mm:ss"，
 * 以便与表的默认值按文本比较。格式化时使用 Calendar 自身的时区。
 */
public class DateUtils {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static String format(Calendar calendar, String pattern) {
        if (calendar == null) return "";
        // A new SimpleDateFormat is made on each call because instances are not thread-safe;
        // Locale.US keeps ASCII digits whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    public static Calendar utcNow() {
        return Calendar.getInstance(UTC);
    }

    public static Calendar now() {
        return Calendar.getInstance();
    }

    /**
     * This is today at midnight in the default zone.
     */
    public static Calendar startOfDay() {
        Calendar calendar = now();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static String utcNowIsoString() {
        return formatIsoDateTime(utcNow());
    }

    public static String formatIsoDateTime(Calendar calendar) {
        return format(calendar, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatMillis(Calendar calendar) {
        return format(calendar, "yyyy-MM-dd HH:mm:ss.SSS");
    }

    public static String formatDate(Calendar calendar) {
        return format(calendar, "yyyy-MM-dd");
    }

    public static String formatMinuteDateTime(Calendar calendar) {
        return format(calendar, "yyyy-MM-dd HH:mm");
    }

    public static String getFormatDateTime(Calendar calendar) {
        return format(calendar, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatDotDate(Calendar calendar) {
        return format(calendar, "yyyy.MM.dd");
    }

    public static String formatDotDateAlt(Calendar calendar) {
        return format(calendar, "yyyy.MM.dd HH:mm");
    }

    public static String formatTime(Calendar calendar) {
        return format(calendar, "HH:mm");
    }

    /**
     * 解析 "yyyy-MM-dd"、"yyyy-MM-dd HH:mm:ss"、"yyyy-MM-ddTHH:mm:ss"，可带毫秒，按 UTC 读。
     * 空或无法解析时返回 null。
     */
    public static Calendar parseCalendar(String text) {
        if (text == null) return null;
        // An ISO T separator becomes the space the patterns expect.
        String value = text.trim().replace('T', ' ');
        String pattern;
        if (value.length() == 10) {
            pattern = "yyyy-MM-dd";
        } else if (value.length() == 19) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        } else if (value.length() > 20 && value.charAt(19) == '.') {
            pattern = "yyyy-MM-dd HH:mm:ss.SSS";
            value = (value + "00").substring(0, 23);
        } else {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(UTC);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        try {
            Calendar calendar = Calendar.getInstance(UTC);
            calendar.setTime(format.parse(value));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    public static Calendar parseCalendarWithMillis(String text) {
        return parseCalendar(text);
    }

    private static Calendar moveTo(Calendar calendar, TimeZone zone) {
        if (calendar == null) return null;
        long time = calendar.getTimeInMillis();
        // The instant is saved and set again so it stays the same; only the zone and the field
        // values change.
        calendar.setTimeZone(zone);
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /** 原地转为本地时区并返回它。 */
    public static Calendar toLocalTime(Calendar calendar) {
        return moveTo(calendar, TimeZone.getDefault());
    }

    /** 原地转为 UTC 并返回它。 */
    public static Calendar toUtc(Calendar calendar) {
        return moveTo(calendar, UTC);
    }

    public static boolean isSameDay(Calendar a, Calendar b) {
        return a != null && b != null && formatDate(a).equals(formatDate(b));
    }

    /** a 减 b 的天数，按各自时区的日期算；b 为空时视为很久以前。 */
    public static int daysBetween(Calendar a, Calendar b) {
        // MAX_VALUE makes a missing date count as older than any threshold.
        if (b == null) return Integer.MAX_VALUE;
        long dayA = dayNumber(a);
        long dayB = dayNumber(b);
        return (int) (dayA - dayB);
    }

    private static long dayNumber(Calendar calendar) {
        Calendar day = Calendar.getInstance(UTC);
        day.clear();
        // Takes the date fields in the calendar's own zone and rebuilds that date at UTC midnight,
        // so daylight-saving days of 23 or 25 hours cannot shift the division.
        day.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return day.getTimeInMillis() / 86400000L;
    }
}
