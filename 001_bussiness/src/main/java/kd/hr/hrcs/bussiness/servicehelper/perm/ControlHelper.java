package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.List;
import java.util.Map;

import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * Writes the dimension controls that the dimension-group pages of a role build into their main
 * page's cache, one writer at a time, so that pages loading together do not lose each other's
 * controls.
 */
public class ControlHelper {

    private ControlHelper() {
    }

    /** Keeps the control keys of each dimension group (group id -> control keys). */
    public static synchronized void setSyncGrpControlMap(PermPageCacheUtil pageCacheUtil, Map<String, List<String>> grpControlMap) {
        pageCacheUtil.setGrpControlMap(grpControlMap);
    }

    /** Keeps the dimension controls (control key -> control info). */
    public static synchronized void setSyncControlMap(PermPageCacheUtil pageCacheUtil, Map<String, Map<String, Object>> controlMap) {
        // Both methods are static synchronized and so lock the same ControlHelper class monitor.
        // This write therefore also waits for any group-map write in progress, from any page.
        pageCacheUtil.setControlMap(controlMap);
    }
}
