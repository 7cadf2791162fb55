// Stand-in for the host platform (kd.bos): collection checks.
package kd.bos.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }

    public static boolean isEmpty(Map<?, ?> m) { return m == null || m.isEmpty(); }

    public static boolean isNotEmpty(Collection<?> c) { return !isEmpty(c); }

    public static boolean isNotEmpty(Map<?, ?> m) { return !isEmpty(m); }
}
