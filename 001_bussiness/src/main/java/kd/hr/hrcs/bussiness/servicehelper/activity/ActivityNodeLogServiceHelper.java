/*
 * Appends one hrcs_activitynodelog row per call, recording a task's move from preTaskStatus to
 * taskStatus with the event, operator, workflow process instance and node, timestamped with
 * TimeServiceHelper.now().
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Writes the node log of activity instances (hrcs_activitynodelog): one row per status change.
 */
public class ActivityNodeLogServiceHelper {

    private static final String ENTITYNAME_LOG = "hrcs_activitynodelog";

    private ActivityNodeLogServiceHelper() {
    }

    public static void save(String preTaskStatus, String taskStatus, String event, Long operatorId,
        Long wfProcessInsId, String wfNode) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITYNAME_LOG);
        // Always starts from an empty row and never looks up an existing one, so repeating a call
        // for the same change adds a second row.
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("pretaskstatus", preTaskStatus);
        log.set("taskstatus", taskStatus);
        log.set("event", event);
        log.set("operator", operatorId);
        log.set("wfprocessinsid", wfProcessInsId);
        log.set("wfnode", wfNode);
        log.set("createtime", TimeServiceHelper.now());
        helper.saveOne(log);
    }
}
