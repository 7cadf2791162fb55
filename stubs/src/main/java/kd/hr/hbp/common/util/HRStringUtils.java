// Stand-in for the HR base platform (kd.hr.hbp): string helpers.
package kd.hr.hbp.common.util;

public class HRStringUtils {

    public static final String EMPTY = "";

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A text compared with a value of any type (equal only to the same text). */
    public static boolean equals(String a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** A value of any type: not null and not an empty text. */
    public static boolean isNotEmpty(Object o) {
        return o != null && !o.toString().isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
