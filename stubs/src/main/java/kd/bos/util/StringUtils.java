// Stand-in for the host platform (kd.bos): text checks.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    public static boolean isNotEmpty(String s) { return !isEmpty(s); }

    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    public static boolean isNotBlank(String s) { return !isBlank(s); }

    public static String getEmpty() { return ""; }
}
