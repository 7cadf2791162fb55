// Stand-in for the host platform's permission log (kd.bos): numbers of permission-log entries.
package kd.bos.permission.log.util;

import kd.bos.db.DB;

public class PermLogUtil {

    private PermLogUtil() {
    }

    /** A new, unique number for a permission-log entry. */
    public static String getPermLogFnumber() {
        return "PL" + DB.genLongId("perm_log");
    }
}
