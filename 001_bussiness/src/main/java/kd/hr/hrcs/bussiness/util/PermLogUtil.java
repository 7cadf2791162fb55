/*
 * Converts an archive-period setting into a number of days. computeArchivePeriod maps fixed codes,
 * counting a month as 30 days and a year as 365. The Day, Month and Year variants instead count
 * real calendar days from today in the system time zone, so their results depend on the current
 * date.
 */
package kd.hr.hrcs.bussiness.util;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import kd.bos.service.KDDateUtils;

public class PermLogUtil {

    private PermLogUtil() {
    }

    /**
     * Codes are matched exactly, so any other code returns 0, and a null config makes the switch
     * throw NullPointerException.
     */
    public static int computeArchivePeriod(String config) {
        switch (config) {
            case "3d":
                return 3;
            case "7d":
                return 7;
            case "15d":
                return 15;
            case "1m":
                // 一月=30日
                return 30;
            case "3m":
                // 3月=3*30=90日
                return 90;
            case "6m":
                // 6月=6*30=180日
                return 180;
            case "1y":
                // 一年取365日
                return 365;
            case "2y":
                // 两年为730日
                return 730;
            default:
                return 0;
        }
    }

    public static int computeArchivePeriodDay(int config) {
        LocalDate now = LocalDate.now(KDDateUtils.getSysTimeZone().toZoneId());
        LocalDate plus = now.plusDays(config);
        return (int) now.until(plus, ChronoUnit.DAYS);
    }

    public static int computeArchivePeriodMonth(int config) {
        LocalDate now = LocalDate.now(KDDateUtils.getSysTimeZone().toZoneId());
        // plusMonths clamps to the end of a shorter month, so for 1 month the count is between 28
        // and 31 depending on today's date.
        LocalDate plus = now.plusMonths(config);
        return (int) now.until(plus, ChronoUnit.DAYS);
    }

    public static int computeArchivePeriodYear(int config) {
        LocalDate now = LocalDate.now(KDDateUtils.getSysTimeZone().toZoneId());
        // For 1 year the count is 365 or 366, depending on whether a leap day falls inside the
        // span.
        LocalDate plus = now.plusYears(config);
        return (int) now.until(plus, ChronoUnit.DAYS);
    }
}
