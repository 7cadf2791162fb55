// Stand-in for the HR base platform (kd.hr.hbp): date and time helpers.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class HRDateTimeUtils {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMdd"};

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date, String pattern, TimeZone zone) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (zone != null) {
            format.setTimeZone(zone);
        }
        return format.format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                return parseDate(text.trim(), pattern);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new ParseException("not a date: " + text, 0);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    public static Date addDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** The date with its time of day cut off. */
    public static Date getTrancateDateFromDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date dateFormatDate(Date date) {
        return getTrancateDateFromDate(date);
    }

    public static Date getSysTimeZoneToday() {
        return getTrancateDateFromDate(new Date());
    }

    public static Date getNowDateTime() {
        return new Date();
    }

    /** True when the first date's day lies before the second's. */
    public static boolean dayBefore(Date first, Date second) {
        return getTrancateDateFromDate(first).before(getTrancateDateFromDate(second));
    }

    /** A moment given as epoch milliseconds. */
    public static Date convertDate(Long millis) {
        return millis == null ? null : new Date(millis);
    }

    public static Date convertBefore365DayDate(Long millis) {
        return millis == null ? null : addDay(new Date(millis), -365);
    }

    public static String getDateStrWithoutMin(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** The difference second - first in the unit named: "d", "h", "m" or "s". */
    public static long dateDiff(String unit, Date first, Date second) {
        long millis = second.getTime() - first.getTime();
        switch (unit) {
            case "d":
                return millis / 86_400_000L;
            case "h":
                return millis / 3_600_000L;
            case "m":
                return millis / 60_000L;
            default:
                return millis / 1000L;
        }
    }
}
