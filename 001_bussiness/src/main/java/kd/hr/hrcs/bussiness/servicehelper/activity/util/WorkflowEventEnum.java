package kd.hr.hrcs.bussiness.servicehelper.activity.util;

/**
 * Events written to the activity node log; the log keeps the enum name.
 */
public enum WorkflowEventEnum {
    /**
     * Renaming a constant changes what new log rows store. Existing rows keep the old name.
     */
    CREATE,
    ASSIGN,
    TRANSFER,
    CONSENT,
    REJECT,
    TERMINATE,
    REVOKE
}
