// Stand-in for the HR base platform (kd.hr.hbp): date and time helpers.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * The date of epoch milliseconds.
     */
    public static Date convertDate(Long epochMillis) {
        return epochMillis == null ? null : new Date(epochMillis);
    }

    /**
     * 365 days before the date of epoch milliseconds.
     */
    public static Date convertBefore365DayDate(Long epochMillis) {
        if (epochMillis == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochMillis);
        calendar.add(Calendar.DAY_OF_YEAR, -365);
        return calendar.getTime();
    }

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd".
     */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("null", 0);
        }
        String value = text.trim();
        String[] patterns = {DEFAULT_PATTERN, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            if (value.length() == pattern.length()) {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(value);
            }
        }
        throw new ParseException(value, 0);
    }

    /**
     * The difference end - start in the unit: "s" seconds, "m" minutes, "h" hours, "d" days.
     */
    public static long dateDiff(String unit, Date start, Date end) {
        long millis = end.getTime() - start.getTime();
        switch (unit) {
            case "s":
                return millis / 1000L;
            case "m":
                return millis / 60000L;
            case "h":
                return millis / 3600000L;
            case "d":
                return millis / 86400000L;
            default:
                throw new IllegalArgumentException("unit " + unit);
        }
    }
}
