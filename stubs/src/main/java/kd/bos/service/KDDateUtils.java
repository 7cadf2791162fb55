// Stand-in for the host platform (kd.bos): date helpers on the system clock.
package kd.bos.service;

import java.util.Date;
import java.util.TimeZone;

public class KDDateUtils {

    public static Date now() {
        return new Date();
    }

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }
}
