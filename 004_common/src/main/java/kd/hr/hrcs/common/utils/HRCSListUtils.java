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
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                joined.append(separator);
            }
            // append(Object) prints a null element as "null"; a null separator is appended as
            // "null" too.
            joined.append(item);
            first = false;
        }
        return joined.toString();
    }
}
