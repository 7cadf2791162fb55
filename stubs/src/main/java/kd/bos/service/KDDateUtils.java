// Stand-in for the host platform (kd.bos): the system clock and time zone (this machine's).
package kd.bos.service;

import java.util.Date;
import java.util.TimeZone;

public class KDDateUtils {

    private KDDateUtils() {
    }

    public static Date now() {
        return new Date();
    }

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }
}
