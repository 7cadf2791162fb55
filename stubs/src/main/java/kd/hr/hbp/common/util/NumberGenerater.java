// Stand-in for the HR base platform (kd.hr.hbp): a generator of unique numbers (prefix, time stamp, sequence).
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public final class NumberGenerater {

    private static final NumberGenerater INSTANCE = new NumberGenerater();

    private final AtomicLong seq = new AtomicLong();

    private NumberGenerater() {
    }

    public static NumberGenerater getInstance() {
        return INSTANCE;
    }

    /** prefix + yyyyMMddHHmmss of the date + a sequence number unique in this process. */
    public String generaterNextNumber(Date date, String prefix) {
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date == null ? new Date() : date);
        return (prefix == null ? "" : prefix) + stamp + String.format("%06d", seq.incrementAndGet());
    }
}
