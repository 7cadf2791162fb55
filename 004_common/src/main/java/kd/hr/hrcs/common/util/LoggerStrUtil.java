/*
 * Static helpers that render a QFilter or a map for log lines; mapToString writes each entry as
 * key=value between braces and hands any QFilter value to qFilterToString.
 */
package kd.hr.hrcs.common.util;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Turns filters and maps into text for log lines; null becomes "null".
 */
public class LoggerStrUtil {

    private LoggerStrUtil() {
    }

    public static String qFilterToString(QFilter qFilter) {
        return qFilter == null ? "null" : qFilter.toString();
    }

    public static String mapToString(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // The builder holds only "{" before the first entry, so a length above 1 means a
            // separator is needed, as in {a=1, b=2}.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            Object value = entry.getValue();
            // Other values go through String.valueOf, so a null value prints as null.
            sb.append(entry.getKey()).append('=')
                .append(value instanceof QFilter ? qFilterToString((QFilter) value) : String.valueOf(value));
        }
        return sb.append('}').toString();
    }
}
