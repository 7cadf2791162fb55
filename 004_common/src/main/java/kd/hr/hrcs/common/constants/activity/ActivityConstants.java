package kd.hr.hrcs.common.constants.activity;

/**
 * Flow control values of an activity in an activity scheme (field flowparam of the scheme's
 * activity settings).
 */
public interface ActivityConstants {

    /**
     * The workflow moves on only when the activity task is handled: consent, reject and terminate
     * also complete the workflow task.
     */
    Integer FLOW_BY_HANDLE = 1;

    /**
     * The workflow moved on when the activity task was activated: handling the task changes only
     * the task itself.
     */
    Integer FLOW_BY_ACTIVATE = 2;
}
