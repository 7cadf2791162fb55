// Stand-in for the HR base platform (kd.hr.hbp): string helpers.
package kd.hr.hbp.common.util;

public class HRStringUtils {

    public static final String EMPTY = "";

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
