// Stand-in for the host platform (kd.bos): the system's time zone (this machine's).
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {

    private KDDateUtils() {
    }

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }
}
