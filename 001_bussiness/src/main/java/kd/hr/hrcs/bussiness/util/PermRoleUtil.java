package kd.hr.hrcs.bussiness.util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Date and licence helpers for role assignments.
 */
public class PermRoleUtil {

    private PermRoleUtil() {
    }

    /** The same day at 00:00:00.000. */
    public static Date formatStartDate(Date date) {
        // Calendar.getInstance uses the default time zone, so "the same day" is the server's day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The same day at 23:59:59 (milliseconds cleared). */
    public static Date formatEndDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // A time such as 23:59:59.500 lies after the value returned.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The date moved by the given number of days. */
    public static Date dateIncreaseByDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Negative days move back, and month and year roll over: Jan 31 plus 1 gives Feb 1.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Gives the users the licences of the applications and business objects they now reach
     * through a role. Nothing to do (no users or no objects) counts as done; otherwise the answer
     * is the licence service's.
     */
    public static boolean handleUserRoleLicense(List<Long> userIds, Map<String, List<String>> appEntity) {
        if (userIds == null || userIds.isEmpty() || appEntity == null || appEntity.isEmpty()) {
            return true;
        }
        LicenseCheckResult result = LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIds, appEntity);
        // A null answer from the licence service counts as failure.
        return result != null && result.getHasLicense();
    }

    /** The date moved by the given number of months. */
    /** The values as an array of the given type; numbers and texts are converted to Long, Integer or String. */
    @SuppressWarnings("unchecked")
    public static <T> T[] convertArray(Class<T> type, Object[] values) {
        T[] result = (T[]) java.lang.reflect.Array.newInstance(type, values.length);
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            // Nulls and values already of the type go in unchanged.
            if (value != null && !type.isInstance(value)) {
                if (type == Long.class) {
                    // Text is trimmed first, and text that is not a number throws
                    // NumberFormatException.
                    value = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
                } else if (type == Integer.class) {
                    // intValue keeps only the low 32 bits, so a Long beyond the int range wraps.
                    value = value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
                } else if (type == String.class) {
                    value = value.toString();
                }
            }
            // No other target type is converted, so a value of a different class throws
            // ClassCastException here.
            result[i] = type.cast(value);
        }
        return result;
    }

    public static Date dateIncreaseByMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar clamps the day, so Jan 31 plus one month is the last day of February.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /** The time as text in the local time zone ("yyyy-MM-dd HH:mm:ss"); empty for none. */
    public static String date2LocalTime(Date date) {
        if (date == null) {
            return "";
        }
        // A new formatter is made for each call because SimpleDateFormat keeps state and must not
        // be shared between threads.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** The text as a long; the default for no text or text that is not a number. */
    public static long str2LongWithDefValue(String value, long defValue) {
        if (value == null || value.trim().isEmpty()) {
            return defValue;
        }
        try {
            // Surrounding spaces are ignored: " 42 " gives 42, while "4.2" or "42x" gives the
            // default.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
