// Stand-in for the HR base platform (kd.hr.hbp): date formatting.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /** the date in the pattern, or null for no date */
    public static String dateToString(Date date, DatePattern pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern.getValue()).format(date);
    }
}
