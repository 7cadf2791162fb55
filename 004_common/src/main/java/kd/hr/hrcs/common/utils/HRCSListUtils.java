package kd.hr.hrcs.common.utils;

import java.util.Collection;

/**
 * Collection helpers of the HR common services.
 */
public class HRCSListUtils {

    /**
     * Joins the elements' text with the separator, in the collection's iteration order; null or
     * empty gives "".
     */
    public static String join(Collection<?> items, String separator) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        StringBuilder joined = new StringBuilder();
        for (Object item : items) {
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(item);
        }
        return joined.toString();
    }
}
