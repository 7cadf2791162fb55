package kd.hr.hrcs.bussiness.servicehelper.perm;

/**
 * Helpers for field permissions (no read / no write flags).
 */
public class HRListFieldPermServiceHelper {

    private HRListFieldPermServiceHelper() {
    }

    /** A stored flag ("1" or "true") as a boolean; anything else is false. */
    public static boolean getBlValue(String flag) {
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }
}
