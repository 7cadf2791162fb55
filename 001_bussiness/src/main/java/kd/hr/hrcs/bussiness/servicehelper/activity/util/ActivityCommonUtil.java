package kd.hr.hrcs.bussiness.servicehelper.activity.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Which task statuses allow which actions on an activity instance. Task statuses: 10 waiting for
 * a handler, 20 being handled, 30 rejected, 40 consented, 50 terminated, 70 revoked.
 */
public class ActivityCommonUtil {

    /**
     * Status codes as stored in taskstatus. These two are the running statuses.
     */
    public static final String STATUS_WAIT_ASSIGN = "10";
    public static final String STATUS_HANDLING = "20";

    private ActivityCommonUtil() {
    }

    /**
     * A running task (waiting for a handler or being handled) may be rejected.
     */
    public static boolean canRejectStatus(DynamicObject taskInsInfo) {
        return isRunning(taskInsInfo);
    }

    /**
     * Only a task that is being handled can be consented or terminated.
     */
    public static boolean canConsentOrTerminateStatus(DynamicObject taskInsInfo) {
        // Only status 20 passes. A task at 10 can still be rejected or reassigned, but it cannot
        // be consented or terminated.
        return taskInsInfo != null && STATUS_HANDLING.equals(taskInsInfo.getString("taskstatus"));
    }

    /**
     * A running task may be assigned or transferred to another handler.
     */
    public static boolean canAssignOrTransferStatus(DynamicObject taskInsInfo) {
        return isRunning(taskInsInfo);
    }

    private static boolean isRunning(DynamicObject taskInsInfo) {
        // A missing task allows no action.
        if (taskInsInfo == null) {
            return false;
        }
        String status = taskInsInfo.getString("taskstatus");
        return STATUS_WAIT_ASSIGN.equals(status) || STATUS_HANDLING.equals(status);
    }
}
