// Stand-in for the host platform (kd.bos): array checks.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isEmpty(Object[] a) { return a == null || a.length == 0; }

    public static boolean isNotEmpty(Object[] a) { return !isEmpty(a); }
}
